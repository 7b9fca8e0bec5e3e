/*
 * Runs the launcher locally with the web API address set to a port where nothing listens yet, so
 * the news tab first shows its failure. WebApi is then started on that port over a temp folder of
 * news and hiscore files, and the test covers news paging, relative ages, hiscore lookups, an
 * unknown player and a stopped server. labels collects label texts by prefix from top to bottom,
 * and skillRecord builds the JSON a hiscore file holds.
 */
package app.playerpanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.Client;
import app.Config;
import app.net.hiscores.Hiscores;
import app.ui2.MainFrame;
import app.ui2.MainFrameTest;
import com.sun.net.httpserver.HttpServer;
import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import javax.swing.JLabel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import server.WebApi;

/** Runs under a display (xvfb-run), in a JVM of its own, against the web API stand-in. */
class NewsAndHiscoresTest {

   static List<String> labels(String prefix) {
      // Before main has built the frame, polling gets an empty list rather than a null
      // dereference.
      if (MainFrame.instance == null) {
         return List.of();
      }
      return MainFrameTest.find(MainFrame.instance, JLabel.class, l -> l.getText() != null && l.getText().startsWith(prefix))
            .stream().sorted(Comparator.comparingInt(JLabel::getY)).map(JLabel::getText).collect(Collectors.toList());
   }

   /**
    * Skill i gets rank 1000 + i and xp xpForLevel(level) + i, so values are checkable by index: at
    * level 99 skill 5 has xpForLevel(99) + 5 and skill 3 has rank 1003. Overall level is 23 *
    * level.
    */
   static String skillRecord(int level) {
      StringBuilder skills = new StringBuilder();
      for (int i = 0; i < 23; i++) {
         skills.append(i == 0 ? "" : ",").append("{\"rank\":").append(1000 + i).append(",\"level\":").append(level)
               .append(",\"xp\":").append(Client.xpForLevel(level) + i).append('}');
      }
      return "{\"overall\":{\"rank\":7,\"level\":" + 23 * level + ",\"xp\":123456},\"skills\":[" + skills + "]}";
   }

   @Test
   void newsAndHiscoresComeFromTheWebApiAndFailuresAreShown(@TempDir Path home, @TempDir Path data) throws Exception {
      System.setProperty("user.home", home.toString());
      long now = System.currentTimeMillis() / 1000;
      StringBuilder news = new StringBuilder("[");
      // Item i is i days and 3 hours old: item 0 shows as "3h", item 1 (1 day 3 hours) as "1d".
      for (int i = 11; i >= 0; i--) { // oldest first in the file
         news.append(i == 11 ? "" : ",").append("{\"timestamp\":").append(now - i * 86400L - 3 * 3600)
               .append(",\"title\":\"Headline ").append(i).append("\",\"detail\":\"d\",\"message\":\"https://game.example/").append(i).append("\"}");
      }
      Files.writeString(data.resolve("notifications.json"), news.append(']').toString());
      Files.createDirectories(data.resolve("hiscores"));
      Files.writeString(data.resolve("hiscores/alice.json"), skillRecord(50));
      Files.writeString(data.resolve("hiscores/bob_smith.json"), skillRecord(99));
      int port;
      // Port 0 picks a free port; the socket is closed so WebApi can bind it later, leaving the
      // address unanswered until then.
      try (ServerSocket free = new ServerSocket(0)) {
         port = free.getLocalPort();
      }
      Config.localWebApi = "http://127.0.0.1:" + port;

      // the stand-in is not running yet: the news tab says so
      MainFrame.main(new String[] {"local", "nodiscord"});
      MainFrameTest.await(() -> labels("Could not fetch the news").size() == 1);

      HttpServer server = WebApi.start(data, port);
      // The panel does not refetch by itself here; reload asks again now that the server answers.
      NewsPanel.reload();
      // The first page holds 10 of the 12 items, newest first.
      MainFrameTest.await(() -> labels("Headline ").size() == 10);
      assertEquals(List.of("Headline 0", "Headline 1", "Headline 2"), labels("Headline ").subList(0, 3));
      assertEquals(List.of("3h", "1d"), MainFrameTest.find(MainFrame.instance, JLabel.class,
            l -> "3h".equals(l.getText()) || "1d".equals(l.getText())).stream()
            .sorted(Comparator.comparingInt(JLabel::getY)).map(JLabel::getText).collect(Collectors.toList()));
      JLabel text = MainFrameTest.find(MainFrame.instance, JLabel.class, l -> "Load more news ..".equals(l.getText())).get(0);
      // The clickable part is a label 30 high beside the text label in the same parent; its first
      // mouse listener is called directly.
      JLabel more = MainFrameTest.find(text.getParent(), JLabel.class, l -> l.getHeight() == 30).get(0);
      EventQueue.invokeAndWait(() -> more.getMouseListeners()[0].mousePressed(new MouseEvent(more, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false)));
      // The second page brings all 12 and removes the load-more row.
      MainFrameTest.await(() -> labels("Headline ").size() == 12 && labels("Load more").isEmpty());

      // A mixed-case search finds the lower-case file bob_smith.json.
      EventQueue.invokeAndWait(() -> SkillPanel.search("Bob_Smith"));
      MainFrameTest.await(() -> Hiscores.getPlayer() != null && labels("[99]").size() == 22);
      assertEquals(Client.xpForLevel(99) + 5, Hiscores.getSkillXp(5));
      assertEquals(1003L, Hiscores.getSkillRank(3));

      EventQueue.invokeAndWait(() -> SkillPanel.search("nobody"));
      MainFrameTest.await(() -> labels("No hiscores found").size() == 1);

      // With the server stopped, a search for a player who has a file still reports none found and
      // clears the held player, and the frame stays up.
      server.stop(0);
      EventQueue.invokeAndWait(() -> SkillPanel.search("alice"));
      MainFrameTest.await(() -> labels("No hiscores found").size() == 1 && Hiscores.getPlayer() == null);
      assertTrue(MainFrame.instance.isShowing());
   }
}
