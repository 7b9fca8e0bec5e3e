package app.map.layer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import app.Client;
import app.Config;
import app.WorldData;
import app.playerpanel.TabPanel7;
import app.ui2.IconAtlas;
import app.ui2.MainFrame;
import app.ui2.MainFrameTest;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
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
 * The launcher started as its users start it (local), against the game-server stand-in serving
 * the world map of WorldData.writeWorldMap (LAND west of map x 64, WATER east of it, map y 0 to
 * 63); side tab 7 shows it. Runs under a display (xvfb-run), in a JVM of its own.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WorldMapTest {

   static final int LAND = WorldData.LAND_COLOUR, WATER = WorldData.WATER_COLOUR;

   @TempDir
   static Path folder;
   static GameServer server;
   static TabPanel7 panel;

   @BeforeAll
   static void start() throws Exception {
      WorldData.write(folder);
      WorldData.writeWorldMap(folder);
      Files.writeString(folder.resolve("accounts.txt"), "alice secret\n");
      Files.writeString(folder.resolve("world.txt"), "player 1 20 40 0 256,257,258,259,260,261,262,0,0,0,0,0 0,0,0,0,0 "
            + "65535,0,65535,65535,65535,65535,65535\n");
      server = GameServer.start(folder, 50000, 0);
      // The client must reach the game port this server opened.
      Config.worldPort = server.gamePort();
      // the running client writes to its data folder until the JVM ends: not a folder JUnit deletes
      System.setProperty("user.home", Files.createTempDirectory("home").toString());
      MainFrame.main(new String[] {"local", "nodiscord"});
      // The tab buttons are looked up only after the client reports this level.
      MainFrameTest.await(() -> Client.reporter.level == 10);
      // The tab button is found by its icon.
      JButton tab7 = MainFrameTest.find(MainFrame.instance, JButton.class, b -> b.getIcon() == IconAtlas.tab7Icon).get(0);
      EventQueue.invokeAndWait(tab7::doClick);
      panel = MainFrameTest.find(MainFrame.instance, TabPanel7.class, p -> true).get(0);
   }

   @AfterAll
   static void stop() throws Exception {
      server.close();
   }

   /** The colour the panel paints dx, dy pixels from its middle. */
   static int at(int dx, int dy) throws Exception {
      // Painted off screen. The mask drops the alpha, so 0 means black, where nothing of the map
      // is drawn.
      BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
      // Painting runs on the event thread, like the events the tests dispatch.
      EventQueue.invokeAndWait(() -> {
         Graphics g = image.getGraphics();
         panel.paint(g);
         g.dispose();
      });
      return image.getRGB(panel.getWidth() / 2 + dx, panel.getHeight() / 2 + dy) & 0xffffff;
   }

   static void wheel(int rotation) throws Exception {
      EventQueue.invokeAndWait(() -> panel.dispatchEvent(new MouseWheelEvent(panel, MouseEvent.MOUSE_WHEEL, 0, 0, 100, 100, 0,
            false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rotation)));
   }

   static void mouse(int id, int x, int y) throws Exception {
      // The button-down mask makes the dragged events count as a left-button drag.
      EventQueue.invokeAndWait(() -> panel.dispatchEvent(new MouseEvent(panel, id, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false,
            MouseEvent.BUTTON1)));
   }

   @Test
   @Order(1)
   void theMapOfTheCacheIsDrawnInTheTabAroundItsMiddleATilePerPixel() throws Exception {
      assertEquals(true, panel.isShowing());
      assertFalse(MainFrameTest.find(panel, JLabel.class, l -> true).get(0).isVisible());
      // At one pixel a tile, map x 64 is in the middle: land just left of it, water just right.
      assertEquals(LAND, at(-4, 0));
      assertEquals(WATER, at(4, 0));
      // map y 63 is 32 pixels up, map y 0 32 down
      assertEquals(LAND, at(-4, -28));
      assertEquals(0, at(-4, -36));
      assertEquals(LAND, at(-4, 28));
      assertEquals(0, at(-4, 36));
   }

   @Test
   @Order(2)
   void theWheelZoomsFromOneToEightPixelsATile() throws Exception {
      // One notch in doubles the scale to 2. Map y 63 is 32 tiles up, 64 pixels, so -60 is land
      // and -68 is past the map.
      wheel(-1);
      assertEquals(LAND, at(-4, -60));
      assertEquals(0, at(-4, -68));
      // At 8 pixels a tile, 32 tiles up is 256 pixels, so -240 is still land.
      wheel(-10); // no further than 8
      assertEquals(LAND, at(-4, -240));
      assertEquals(WATER, at(4, 240));
      // Seven notches out from 8 give back 1, one pixel per notch.
      wheel(7);
      assertEquals(0, at(-4, -36));
      wheel(3); // no further than 1
      wheel(-1);
      assertEquals(LAND, at(-4, -60));
      wheel(1);
      assertEquals(0, at(-4, -36));
   }

   @Test
   void theScaleIsThePixelsATileKeptFromOneToEightAndSnappedWhenNearAWholeNumber() {
      // 231 / 115 ≈ 2.009 snaps to 2, while 231 / 100 = 2.31 is kept. 231 / 20 = 11.55 is cut to
      // 8, and 231 / 300 = 0.77 is raised to 1.
      assertEquals(2.0F, TileMap.snapScale(231, 115));
      assertEquals(231 / 100.0F, TileMap.snapScale(231, 100));
      assertEquals(8.0F, TileMap.snapScale(231, 20));
      assertEquals(1.0F, TileMap.snapScale(231, 300));
   }

   @Test
   @Order(3)
   void loggedInTheMapIsCentredOnTheLocalPlayersTile() throws Exception {
      assertNull(Client.instance.login("alice", "secret"));
      // posX counts 128 units a tile, so >> 7 gives the tile.
      MainFrameTest.await(() -> Client.localPlayer != null && Client.localPlayer.posX >> 7 == 20);
      // tile (20, 40): map x 64 is 44 pixels right, map y 63 23 up
      assertEquals(LAND, at(40, 0));
      assertEquals(WATER, at(48, 0));
      assertEquals(LAND, at(0, -20));
      assertEquals(0, at(0, -28));
   }

   @Test
   @Order(4)
   void aDragPansTheMap() throws Exception {
      // These events run after the order-3 test, with the map centred on tile (20, 40).
      mouse(MouseEvent.MOUSE_PRESSED, 100, 100);
      mouse(MouseEvent.MOUSE_DRAGGED, 120, 105);
      mouse(MouseEvent.MOUSE_DRAGGED, 140, 110);
      // 40 pixels right and 10 down: map x 0 is 20 pixels right, map x 64 84
      assertEquals(0, at(16, 0));
      assertEquals(LAND, at(24, 0));
      assertEquals(LAND, at(80, 0));
      assertEquals(WATER, at(88, 0));
      assertEquals(LAND, at(40, -10));
      assertEquals(0, at(40, -18));
   }
}
