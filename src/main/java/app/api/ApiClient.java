package app.api;

import b.C;
import b.s;
import b.t;
import b.u;
import b.v;
import b.z;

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
import lombok.SneakyThrows;
import settings.api.ColorTypeAdapter;
import settings.api.IllegalReflectionExclusion;
import settings.api.InstantTypeAdapter;

public class ApiClient {

	private static v httpClient;
	private static Gson gson;

	static {
		u.a("application/json");
		// userAgent and baseUrl are declared below without initializers, so these assignments
		// stand. The request hook reads userAgent on every call.
		userAgent = Config.clientName + "-" + Config.clientVersion;
		baseUrl = "https://api.game.example";

		httpClient = new v.a_2()
			.a(30, TimeUnit.SECONDS)
			.a(new t() {
				@Override
				public C a(t.a_2 chain) throws IOException {
					z newRequest = chain.a().e().a("User-Agent", userAgent).a();
					return chain.a(newRequest);
				}
			}).a();

		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Instant.class, new InstantTypeAdapter());
		gsonBuilder.registerTypeAdapter(Color.class, new ColorTypeAdapter());
		// The exclusion strategy is only applied when assertions are enabled
		boolean assertionsEnabled = false;
		// The assignment only runs with assertions enabled (-ea). Writing == here would leave the
		// flag false.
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
		final s serviceUrl = s.d(baseUrl)
			.m()
				.b("notifications.js")
			.b();
		z req = new z.a_2()
			.a(serviceUrl)
			.a();
		try (
			C resp = httpClient.a(req).a()
		) {
			// A non-success status yields null rather than an exception, so callers must check for
			// it.
			if (resp.c()) {
				InputStream body = resp.f().b();
				return gson.fromJson(new InputStreamReader(body, StandardCharsets.UTF_8), Notification[].class);
			} else {
				System.out.println("Error looking up feed: " + resp);
				return null;
			}
		} catch (JsonParseException ex) {
			// Parse errors surface as IOException, thrown unchecked through @SneakyThrows.
			throw new IOException(ex);
		}
	}

	@SneakyThrows
	public static Map<String, Object> fetchHighscores(String user) {
		// This shadows the class baseUrl, so the request goes to a different host.
		final String baseUrl = "https://game.example/highscores/api.php";
		s serviceUrl = s.d(baseUrl)
			.m()
				.a("user", user)
			.b();
		z req = new z.a_2()
			.a(serviceUrl)
			.a();
		try (
			C resp = httpClient.a(req).a()
		) {
			if (resp.c()) {
				InputStream body = resp.f().b();
				// A plain Gson is used here, without the registered adapters.
				return new Gson().fromJson(new InputStreamReader(body, StandardCharsets.UTF_8), Map.class);
			} else {
                System.out.println("Error looking up hiscore: " + resp);
				return null;
			}
		} catch (IOException | JsonParseException ex) {
			// I/O and parse failures return null, the same as a non-success status.
			return null;
		}
	}

}
