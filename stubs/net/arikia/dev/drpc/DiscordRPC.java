package net.arikia.dev.drpc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the desktop chat-presence library, which is not served from a registry. It keeps
 * the library's short method names (initialise, update presence, shut down) and talks to no chat
 * program: it records the calls it receives and the last presence in public fields so a test can
 * check them. The shutdown call comes from a JVM shutdown hook, hence the synchronised methods
 * and the volatile field.
 */
public final class DiscordRPC {

   /** Each call in order: "initialize", "updatePresence" or "shutdown". */
   public static final List<String> calls = new CopyOnWriteArrayList<>();
   /** A copy of the last presence, as it was when it was passed in. */
   public static volatile DiscordRichPresence presence;

   private DiscordRPC() {
   }

   /**
    * Initialise: connect as the given application.
    */
   public static synchronized void a(String appId, DiscordEventHandlers eventHandlers,
         boolean register) {
      // Only records the call; the real library connects to the Discord client with these
      // arguments.
      calls.add("initialize");
   }

   /**
    * Update the presence shown on the user's profile.
    */
   public static synchronized void a(DiscordRichPresence richPresence) {
      calls.add("updatePresence");
      DiscordRichPresence copy = new DiscordRichPresence();
      copy.details = richPresence.details;
      copy.largeImageKey = richPresence.largeImageKey;
      copy.largeImageText = richPresence.largeImageText;
      copy.smallImageKey = richPresence.smallImageKey;
      copy.smallImageText = richPresence.smallImageText;
      presence = copy;
   }

   /**
    * Shut down: disconnect. The last presence stays recorded.
    */
   public static synchronized void a() {
      calls.add("shutdown");
   }
}
