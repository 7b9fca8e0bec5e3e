/*
 * Fetches a notification feed and a user's highscores over HTTP and decodes the JSON with Gson.
 * The static initializer builds one shared OkHttp client, which stamps the User-Agent on each
 * request, and a Gson with Instant and Color adapters that fetchNotifications uses.
 * Config.localMode picks the hosts. Both fetches return null on a non-success status, but only
 * fetchHighscores also turns I/O and parse errors into null.
 */
package app.api;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.Config;
import app.net.news.Notification;
import lombok.SneakyThrows;
import settings.api.ColorTypeAdapter;
import settings.api.IllegalReflectionExclusion;
import settings.api.InstantTypeAdapter;

public class ApiClient {

	private static OkHttpClient httpClient;
	private static Gson gson;

	static {
		MediaType.parse("application/json");
		userAgent = Config.title + "-" + Config.version;
		baseUrl = Config.localMode ? Config.localWebApi : "https://api.game.example";

		httpClient = new OkHttpClient.Builder()
			.connectTimeout(30, TimeUnit.SECONDS)
			.addInterceptor(new Interceptor() {
				@Override
				public Response intercept(Interceptor.Chain chain) throws IOException {
					// userAgent is read on each request, not captured, so reassigning the public
					// field changes later calls; header() replaces any value already set.
					Request newRequest = chain.request().newBuilder().header("User-Agent", userAgent).build();
					return chain.proceed(newRequest);
				}
			}).build();

		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Instant.class, new InstantTypeAdapter());
		gsonBuilder.registerTypeAdapter(Color.class, new ColorTypeAdapter());
		// The exclusion strategy is only applied when assertions are enabled
		boolean assertionsEnabled = false;
		// The assignment sits inside the assert expression, so it runs only under -ea; it yields
		// true, so the assertion never fails.
		assert assertionsEnabled = true;
		if (assertionsEnabled) {
			final IllegalReflectionExclusion exclusionStrategy = new IllegalReflectionExclusion();
			gsonBuilder.addSerializationExclusionStrategy(exclusionStrategy);
			gsonBuilder.addDeserializationExclusionStrategy(exclusionStrategy);
		}
		gson = gsonBuilder.create();
	}

	public static String userAgent;

	private static final String baseUrl;

	@SneakyThrows
	public static Notification[] fetchNotifications() {
		// HttpUrl.get throws IllegalArgumentException unless the base is a well-formed http or
		// https URL, so Config.localWebApi must be one.
		final HttpUrl serviceUrl = HttpUrl.get(baseUrl)
			.newBuilder()
				.addPathSegment("notifications.js")
			.build();
		Request req = new Request.Builder()
			.url(serviceUrl)
			.build();
		// Parsing must finish inside this block, because closing the response closes its body
		// stream.
		try (
			Response resp = httpClient.newCall(req).execute()
		) {
			if (resp.isSuccessful()) {
				InputStream body = resp.body().byteStream();
				return gson.fromJson(new InputStreamReader(body, StandardCharsets.UTF_8), Notification[].class);
			} else {
				System.out.println("Error looking up feed: " + resp);
				return null;
			}
		} catch (JsonParseException ex) {
			// Malformed JSON thus reaches callers as an IOException, thrown through @SneakyThrows
			// without a throws clause.
			throw new IOException(ex);
		}
	}

	@SneakyThrows
	public static Map<String, Object> fetchHighscores(String user) {
		// This local shadows the static baseUrl; highscores use a different host.
		final String baseUrl = Config.localMode ? Config.localWebApi + "/highscores/api.php" : "https://game.example/highscores/api.php";
		HttpUrl serviceUrl = HttpUrl.get(baseUrl)
			.newBuilder()
				.addQueryParameter("user", user)
			.build();
		Request req = new Request.Builder()
			.url(serviceUrl)
			.build();
		try (
			Response resp = httpClient.newCall(req).execute()
		) {
			if (resp.isSuccessful()) {
				InputStream body = resp.body().byteStream();
				// A fresh Gson is used here, without the custom adapters or the exclusion
				// strategy.
				return new Gson().fromJson(new InputStreamReader(body, StandardCharsets.UTF_8), Map.class);
			} else {
                System.out.println("Error looking up hiscore: " + resp);
				return null;
			}
		} catch (IOException | JsonParseException ex) {
			return null;
		}
	}

}
