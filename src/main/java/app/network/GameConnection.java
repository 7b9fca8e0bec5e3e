package app.network;

import java.util.LinkedList;

/**
 * The logged-in player's link to the game server: the actions the client sends, queued in order
 * until the session writes them out.
 */
public final class GameConnection {

   public final LinkedList<String> outgoing = new LinkedList<>();

   public void sendWidgetClick(int widgetId) {
      outgoing.add("click " + widgetId);
   }

   /** A typed command such as "home". */
   public void execute(String command) {
      outgoing.add("::" + command);
   }

   /** A dialogue option chosen by key. */
   public void select(int widgetId) {
      outgoing.add("select " + widgetId);
   }
}
