package app.window;

import java.util.function.BiConsumer;

/**
 * The game's state as the loading and connection code sees it: how far the game has come, the
 * error that holds it up, and the loading message to show.
 */
public final class StatusReporter {

   /**
    * How far the game has come: 5 or less while it loads, above 20 once logged in.
    */
   public volatile int level;

   /**
    * The code of the error that holds the game up, such as "js5crc" or "js5connect"; null while
    * there is none. The game loop shows it while it retries.
    */
   public volatile String error;

   /**
    * The loading progress last shown, 0 to 100, its text, and whether the whole screen was to be
    * drawn again.
    */
   public volatile int percent;
   public volatile String message;
   public volatile boolean fullRedraw;

   /**
    * Draws the progress and its text, e.g. GameCanvas::drawProgress; null draws nothing.
    */
   public volatile BiConsumer<Integer, String> view;

   /**
    * Records an error that holds the game up.
    */
   public final void report(String code) {
      // Prints only when no error was held, so reports repeated while retrying, even of another
      // code, are not printed again; the latest code is always kept.
      if (this.error == null) {
         System.err.println("Error: " + code);
      }
      this.error = code;
   }

   /**
    * Shows a loading message with its progress.
    */
   public final void showMessage(int percent, String text, boolean fullRedraw) {
      // The three fields are written one at a time, so a reader on another thread may see the new
      // percent with the old message.
      this.percent = percent;
      this.message = text;
      this.fullRedraw = fullRedraw;
      // Read once into a local, so a concurrent change of the field cannot make it null between
      // the check and the call.
      BiConsumer<Integer, String> view = this.view;
      if (view != null) {
         view.accept(percent, text);
      }
   }
}
