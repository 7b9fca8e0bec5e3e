package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the game's web API, on 127.0.0.1. It answers the two requests the client makes:
 * /notifications.js, the news feed, from notifications.json in its data folder (newest first), and
 * /highscores/api.php?user=NAME, a player's hiscore record, from hiscores/NAME.json (the name in
 * lower case, spaces as underscores). A player with no record gets 404, as a missing one would.
 * Start: java server.WebApi DATA_FOLDER [PORT], PORT 8090 by default.
 */
public final class WebApi {

   public static HttpServer start(Path data, int port) throws IOException {
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      server.createContext("/notifications.js", exchange -> {
         JsonArray news = new Gson().fromJson(Files.readString(data.resolve("notifications.json")), JsonArray.class);
         List<JsonElement> sorted = new ArrayList<>();
         news.forEach(sorted::add);
         sorted.sort(Comparator.comparingLong((JsonElement e) -> e.getAsJsonObject().get("timestamp").getAsLong()).reversed());
         JsonArray out = new JsonArray();
         sorted.forEach(out::add);
         send(exchange, 200, out.toString());
      });
      server.createContext("/highscores/api.php", exchange -> {
         String query = exchange.getRequestURI().getRawQuery();
         String user = query == null || !query.startsWith("user=") ? ""
               : URLDecoder.decode(query.substring(5), StandardCharsets.UTF_8);
         Path record = data.resolve("hiscores").resolve(user.trim().toLowerCase(Locale.ROOT).replace(' ', '_') + ".json");
         if (user.isBlank() || !Files.isRegularFile(record)) {
            send(exchange, 404, "{\"error\":\"not found\"}");
         } else {
            send(exchange, 200, Files.readString(record));
         }
      });
      server.start();
      System.out.println("Web API stand-in on http://127.0.0.1:" + server.getAddress().getPort() + " serving " + data);
      return server;
   }

   private static void send(HttpExchange exchange, int status, String body) throws IOException {
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(status, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
         out.write(bytes);
      }
   }

   public static void main(String[] args) throws IOException {
      start(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8090);
   }
}
