/*
 * Starts a GameServer over a folder holding fonts, one sprite and an accounts file, then launches
 * the client locally. The ordered tests share that client and server, so each builds on the state
 * the previous one left: the login screen drawn from the cache, an empty password caught without
 * connecting, a refused then accepted login, actions and chat reaching server.log as lines, and
 * the session ending when the server closes. type feeds characters through Client.keys, and
 * awaitMessage polls the login screen's message. The tab-7 test only needs the frame.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import app.Client;
import app.Config;
import app.render.ImageFactory;
import app.render.SpriteCache;
import app.ui2.IconAtlas;
import app.ui2.MainFrame;
import app.ui2.MainFrameTest;
import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JLabel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import server.GameServer;

/**
 * The launcher started as its users start it (local), against the game-server stand-in serving a
 * font, a sprite and two accounts; keys are typed through the component's InputHandler. Runs under
 * a display (xvfb-run), in a JVM of its own.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoginScreenTest {

   @TempDir
   static Path folder;
   static GameServer server;

   @BeforeAll
   static void start() throws Exception {
      app.WorldData.writeFonts(folder);
      // sprite 1: one 2 x 1 frame, red then blue
      write("8/1/0", new byte[] {1, 2, (byte) 0xff, 0, 0, 0, 0, (byte) 0xff, 0, 2, 0, 1, 2, 0, 0, 0, 0, 0, 2, 0, 1, 0, 1});
      // One account per line: name, space, password.
      write("accounts.txt", "alice secret\nbob pw\n".getBytes());
      server = GameServer.start(folder, 50000, 0);
      // The client is pointed at whatever game port the server reports.
      Config.worldPort = server.gamePort();
      // the running client writes to its data folder until the JVM ends: not a folder JUnit deletes
      System.setProperty("user.home", Files.createTempDirectory("home").toString());
      MainFrame.main(new String[] {"local", "nodiscord"});
      MainFrameTest.await(() -> Client.reporter.level == 10);
   }

   @AfterAll
   static void stop() throws Exception {
      server.close();
   }

   static void write(String file, byte[] bytes) throws Exception {
      Files.createDirectories(folder.resolve(file).getParent());
      Files.write(folder.resolve(file), bytes);
   }

   static void type(String text) {
      for (char c : text.toCharArray()) {
         // Each character goes in as KEY_TYPED with VK_UNDEFINED, so newlines and backspaces
         // travel the same path as letters.
         Client.keys.keyTyped(new KeyEvent(Client.instance.backBuffer, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
      }
   }

   static void awaitMessage(String message) throws InterruptedException {
      MainFrameTest.await(() -> message.equals(Client.instance.loginScreen.message));
   }

   @Test
   @Order(1)
   void theLoginScreenIsDrawnInTheScreenBufferWithTheCachesFontAndSprites() throws Exception {
      MainFrameTest.await(() -> {
         synchronized (Client.screenImage) { // a whole frame: the box and its yellow title
            // Pixel at x 210, y 160 of the 765-wide buffer: 160 * 765 + 210.
            return Client.screenImage.pixels[160 * 765 + 210] == 0x2b2218
                  && Arrays.stream(Client.screenImage.pixels).anyMatch(p -> p == 0xffff00);
         }
      });
      assertArrayEquals(new int[] {0xff0000, 0x0000ff}, SpriteCache.getSprite(1).pixels);
      // A sprite absent from the cache yields the shared blank image.
      assertSame(ImageFactory.blank, SpriteCache.getSprite(2));
   }

   @Test
   @Order(2)
   void anEmptyPasswordIsSaidWithoutConnecting() throws Exception {
      // Newline after the name only; an empty server.log shows no connection was attempted.
      type("alice\n");
      awaitMessage("Enter your password.");
      assertEquals(List.of(), server.log);
   }

   @Test
   @Order(3)
   void aWrongPasswordIsRefusedByTheServer() throws Exception {
      // Focus is now on the password field; the server refuses and logs once.
      type("nope\n");
      awaitMessage("Invalid username or password.");
      assertEquals(List.of("login alice refused"), server.log);
      assertFalse(Client.isLoggedIn());
   }

   @Test
   @Order(4)
   void theRightPasswordLogsInAndActionsReachTheServerAsPackets() throws Exception {
      // Four backspaces remove "nope" before the right password.
      type("\b\b\b\bsecret\n");
      MainFrameTest.await(Client::isLoggedIn);
      assertEquals("alice", Client.instance.myUsername);
      Client.instance.connection.sendWidgetClick(29402);
      Client.instance.connection.execute("home");
      Client.instance.connection.make(2349, 5);
      // Two login lines plus three actions make five.
      MainFrameTest.await(() -> server.log.size() == 5);
      assertEquals(List.of("login alice refused", "login alice accepted", "alice: click 29402", "alice: command home",
            "alice: make 2349 5"), server.log);
      // no world file: chat before the local player is known is sent and shown, without a rank icon
      type("hi\n");
      MainFrameTest.await(() -> Client.instance.chatMessages.contains("alice: hi"));
      // The chat line is the sixth entry.
      assertEquals("alice: chat hi", server.log.get(5));
   }

   @Test
   @Order(5)
   void theClientIsBackAtTheLoginScreenWhenTheServerEndsTheSession() throws Exception {
      // Closing the server ends the session; the client drops its connection and returns to the
      // login screen.
      server.close();
      awaitMessage("The connection to the server was lost.");
      assertFalse(Client.isLoggedIn());
      assertEquals(null, Client.instance.connection);
   }

   @Test
   void sideTab7SaysTheCacheHoldsNoWorldMap() throws Exception {
      // The server folder has no world map, so the tab shows its message.
      JButton tab7 = MainFrameTest.find(MainFrame.instance, JButton.class, b -> b.getIcon() == IconAtlas.tab7Icon).get(0);
      EventQueue.invokeAndWait(tab7::doClick);
      JLabel none = MainFrameTest.find(MainFrame.instance, JLabel.class, l -> "The cache holds no world map.".equals(l.getText())).get(0);
      MainFrameTest.await(none::isShowing);
   }
}
