package app.ui;

import app.Client;
import app.cache.ClickHandler;
import app.render2.SoftCanvas;
import app.ui.keys.InputListener;
import settings.SettingsIO;

/**
 * The login screen, drawn in the screen buffer while not logged in: the name and the password as
 * InputHandler hands on the typed keys (Tab moves between them, Enter logs in), a line that says
 * why a login did not go through, and whether the name is remembered (a click toggles it).
 */
public final class LoginScreen implements InputListener {

   public String username = "";
   public String password = "";
   /** 0 while the name is typed, 1 the password. */
   public int field;
   public volatile String message = "";
   /** Set while a login runs; typed keys wait for its answer. */
   private volatile boolean busy;
   /**
    * Starts at the current count, so a click made before this screen existed does not toggle the
    * remember line.
    */
   private int clicks = ClickHandler.clickCount;

   @Override
   public boolean isKeyDown(int keyCode) {
      return false;
   }

   @Override
   public boolean isKeyPressed(int keyCode) {
      return false;
   }

   @Override
   public boolean isCharDown(char c) {
      // While a login runs, every key is taken and dropped, so the name and password cannot change
      // under it.
      if (busy) {
         return true;
      }
      if (c == '\t') {
         // Flips between 0 and 1.
         field ^= 1;
         return true;
      }
      if (c == '\n') {
         submit();
         return true;
      }
      String text = field == 0 ? username : password;
      if (c == '\b') {
         text = text.isEmpty() ? text : text.substring(0, text.length() - 1);
      } else if (c >= ' ' && text.length() < (field == 0 ? 12 : 20)) {
         text += c;
      }
      if (field == 0) {
         username = text;
      } else {
         password = text;
      }
      return true;
   }

   /**
    * An empty name or password is said here; else the login runs off the game loop and its
    * answer is shown.
    */
   private void submit() {
      if (username.trim().isEmpty()) {
         message = "Enter your username.";
         field = 0;
         return;
      }
      if (password.isEmpty()) {
         message = "Enter your password.";
         field = 1;
         return;
      }
      busy = true;
      message = "Connecting to server...";
      // Both are copied before the thread starts, so edits made after Enter do not reach this
      // login.
      String name = username.trim();
      String pass = password;
      Thread login = new Thread(() -> {
         String refused = Client.instance.login(name, pass);
         if (refused == null) {
            // The password is cleared only when the login went through. After a refusal it stays
            // for another try.
            password = "";
         }
         message = refused == null ? "" : refused;
         // Cleared last, so keys come back only once the answer is in place.
         busy = false;
      }, "login");
      // A daemon thread, so a login that never answers does not keep the program alive on exit.
      login.setDaemon(true);
      login.start();
   }

   /**
    * One frame: a click on the remember line toggles it, then the screen is drawn.
    */
   public void draw() {
      Client client = Client.instance;
      if (clicks != ClickHandler.clickCount) {
         clicks = ClickHandler.clickCount;
         // The remember line's hit box is x 260 to 499 and y 292 to 309.
         if (ClickHandler.clickX >= 260 && ClickHandler.clickX < 500 && ClickHandler.clickY >= 292
               && ClickHandler.clickY < 310) {
            client.rememberMe = !client.rememberMe;
            SettingsIO.saveSettings();
         }
      }
      SoftCanvas.fillRect(202, 150, 360, 210, 0x2b2218);
      SoftCanvas.drawRect(202, 150, 360, 210, 0x8c7a5a);
      ChatboxUi ui = Client.ui;
      ui.titleFont.drawCenteredString("Welcome", 382, 190, 0xffff00, true);
      ui.hintFont.drawCenteredString(message, 382, 220, 0xffff00, true);
      // The cursor shows for 20 of every 40 cycles.
      String cursor = Client.cycle % 40 < 20 ? "|" : "";
      ui.labelFont.drawString(true, 260, 0xffffff, "Username: " + username + (field == 0 ? cursor : ""), 255);
      ui.labelFont.drawString(true, 260, 0xffffff,
            "Password: " + "*".repeat(password.length()) + (field == 1 ? cursor : ""), 280);
      ui.labelFont.drawString(true, 260, 0xffffff, "Remember username: " + (client.rememberMe ? "on" : "off"), 305);
      ui.hintFont.drawCenteredString("Tab: next line    Enter: log in", 382, 340, 0xc0c0c0, true);
   }
}
