package app.cache;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * A sound an animation frame plays; the class also finds constants by value and opens web pages.
 */
public final class Browser {

   /**
    * The id of the sound effect the frame plays.
    */
   public int soundId;
   /** How many times the sound loops. */
   public int loopCount;
   /** Low 5 bits: the range in tiles; 0 plays only for the local player. */
   public int flags;
   /** Low 5 bits: the radius heard at full volume, plus one. */
   public int priority;

   public Browser(int soundId, int loopCount, int flags, int priority) {
      this.soundId = soundId;
      this.loopCount = loopCount;
      this.flags = flags;
      this.priority = priority;
   }

   /**
    * Returns the entry whose value is the one given, or null when none is.
    */
   public static Valued find(Valued[] values, int value) {
      // A linear scan, so when two entries share a value the first one wins. A null array throws
      // NullPointerException.
      for(Valued entry : values) {
         if(entry.value() == value) {
            return entry;
         }
      }

      return null;
   }

   /**
    * Opens the URL in the desktop's web browser. Where that cannot be done (no desktop, no
    * browser, a malformed URL), it prints why and returns.
    */
   public static void open(String url) {
      // Checking both first avoids the UnsupportedOperationException that getDesktop or browse
      // throw when the desktop cannot browse.
      if(!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
         System.out.println("Cannot open " + url + ": this desktop has no web browser to open it in");
         return;
      }

      try {
         Desktop.getDesktop().browse(new URI(url));
      } catch(URISyntaxException e) {
         System.out.println("Cannot open " + url + ": not a valid URL (" + e.getMessage() + ")");
      } catch(IOException | UnsupportedOperationException | SecurityException e) {
         System.out.println("Cannot open " + url + ": " + e.getMessage());
      }
   }
}
