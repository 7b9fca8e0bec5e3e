package app.window;

import app.async.AsyncTaskRunner;

/**
 * Services the game window shares with the code that runs in it.
 */
public final class ClientWindow {

   /**
    * Opens the client's sockets off the game thread; ConnectionManager polls the node it returns.
    * Its daemon thread starts the first time this class is used.
    */
   public static final AsyncTaskRunner connector = new AsyncTaskRunner();

   /**
    * Holds only statics and is never instantiated.
    */
   private ClientWindow() {
   }
}
