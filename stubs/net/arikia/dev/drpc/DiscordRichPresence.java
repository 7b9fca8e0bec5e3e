package net.arikia.dev.drpc;

/**
 * Stand-in for the desktop chat-presence library's presence record, which is not served from a
 * registry: the texts and image keys the launcher shows on the user's profile.
 */
public class DiscordRichPresence {

   /**
    * The real record has more fields, such as state.
    */
   public String details;
   public String largeImageKey;
   public String largeImageText;
   public String smallImageKey;
   public String smallImageText;
}
