package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.actor.Npc;
import app.actor.Player;
import app.cache.ClickHandler;
import client.window.input.MouseHandler;
import app.scene.markers.tiles.MarkedTile;
import app.scene2.AnimatedModel;
import app.scene2.object.tile.Tile;
import app.game.varp.VarpCache;
import app.render.Widget;
import app.ui2.IconAtlas;
import app.ui2.MainFrame;
import app.ui2.MainFrameTest;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.IntPredicate;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import net.runelite.api.Perspective;
import net.runelite.api.Point;
import net.runelite.api.coords.LocalPoint;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import server.GameServer;

/**
 * The launcher started as its users start it (local), logged in on the game-server stand-in whose
 * world file holds the local player, another player and two NPCs with timed events. Runs under a
 * display (xvfb-run), in a JVM of its own.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WorldViewTest {

   static final String KITS = "256,257,258,259,260,261,262,0,0,0,0,0 0,0,0,0,0 65535,0,65535,65535,65535,65535,65535";

   @TempDir
   static Path folder;
   static GameServer server;
   static Client client;
   static Path home;

   @BeforeAll
   static void start() throws Exception {
      // The data files must exist before the server starts on this folder.
      WorldData.write(folder);
      WorldData.writeFonts(folder);
      WorldData.writeInterfaces(folder);
      // This is the account used by the login below.
      Files.writeString(folder.resolve("accounts.txt"), "alice secret\n");
      // The replace matches only the middle group. The first group also ends in five zeros, but a
      // comma comes before them, not a space, so " 0,0,0,0,0 " cannot match there.
      Files.writeString(folder.resolve("world.txt"), String.join("\n",
            "player 1 50 50 0 " + KITS,
            "player 2 48 50 0 " + KITS.replace(" 0,0,0,0,0 ", " 0,2,0,0,0 ") + " bob", // a yellow torso
            "npc 10 " + WorldData.GUARD + " 50 53",
            "npc 11 " + WorldData.SHIFTER + " 52 54",
            "npc 12 99 49 53", // no such definition: not drawn
            "npc 13 " + WorldData.SHIFTER_FORM + " 44 49", // standing on a floor mat
            "object " + WorldData.FLOOR + " 22 0 44 49",
            "object " + WorldData.WALL + " 0 0 45 52",
            "object " + WorldData.FLOOR + " 22 0 46 51",
            "object " + WorldData.OBSTACLE + " 10 0 54 51",
            "object " + WorldData.ANIMATED + " 10 0 44 54",
            "object " + WorldData.OBSTACLE_SKIPPED_TURNED + " 10 1 57 52", // turned: 1 x 2, not marked
            "object " + WorldData.OBSTACLE_SKIPPED_TURNED + " 10 0 42 51",
            "object " + WorldData.CRATE + " 10 0 55 51", // on the obstacle's second tile
            "object " + WorldData.LOW_WALL + " 0 0 51 47", // after the sized obstacles
            "at 12 remove object 0 51 47",
            "item " + WorldData.COINS + " 500 47 51",
            "item " + WorldData.GEM + " 1 55 53",
            "item " + WorldData.COINS + " 5 53 47",
            "item " + WorldData.GEM + " 1 53 47",
            "item " + WorldData.RUBY + " 1 53 47",
            "at 1 smelt",
            "at 48 dialogue " + WorldData.DIALOGUE, // after the chat box tests
            "at 45 open " + WorldData.BANK, // after the tests that look at the world
            "at 45 items " + WorldData.BANK_TAB0 + " " + WorldData.GEM + ":1," + WorldData.COINS + ":500",
            "rank 1 " + WorldData.RANK,
            "rank 2 " + WorldData.RANK,
            "tab 0 " + WorldData.INVENTORY_TAB,
            "tab 3 " + WorldData.STATS_TAB,
            "tab 4 " + WorldData.KEYBINDS_TAB,
            "tab 5 " + WorldData.SCROLL_TAB,
            "tab 6 " + WorldData.TELEPORT_TAB,
            "items " + WorldData.INVENTORY + " " + WorldData.GEM + ":1,-," + WorldData.COINS + ":500",
            "at 2 message Welcome to the world.",
            "at 2 anim npc 11 99", // no such sequence: the NPC stands
            "at 2 skill 3 10 1154",
            "at 3 hit npc 10 " + WorldData.HIT_SPLAT + " 12 " + WorldData.HEALTH_BAR + " 20",
            "at 6 varp " + WorldData.SHIFTER_VARP + " 1", ""));
      server = GameServer.start(folder, 50000, 0);
      // The port must be set before MainFrame.main, or the client would not connect to this
      // server.
      Config.worldPort = server.gamePort();
      // the running client writes to its data folder until the JVM ends: not a folder JUnit deletes
      home = Files.createTempDirectory("home");
      // This must be set before the client starts, so its data folder lands under home. Test 4
      // writes hidden_npcs.txt there and relies on that.
      System.setProperty("user.home", home.toString());
      MainFrame.main(new String[] {"local", "nodiscord"});
      MainFrameTest.await(() -> Client.reporter.level == 10);
      client = Client.instance;
      // A null result means the login succeeded.
      assertEquals(null, client.login("alice", "secret"));
      // NPC 11 arriving shows that the world file's actors have reached the client.
      MainFrameTest.await(() -> client.npcs[11] != null);
   }

   /**
    * Only the server is closed. The client runs until the JVM ends.
    */
   @AfterAll
   static void stop() throws Exception {
      server.close();
   }

   /** How many pixels of the game view pass the test on their colour. */
   static int count(IntPredicate rgb) {
      return count(rgb, Client.viewportX, Client.viewportY, Client.viewportWidth, Client.viewportHeight);
   }

   /** How many pixels within 25 of an actor's middle pass the test on their colour. */
   static int near(app.actor.Actor actor, IntPredicate rgb) {
      // Half of cachedModelId is used as the height above the ground, so the square is centred on
      // the actor's middle.
      return near(actor.posX, actor.posY, actor.cachedModelId / 2, rgb);
   }

   static int near(int x, int y, int height, IntPredicate rgb) {
      net.runelite.api.Point middle = net.runelite.api.Perspective.localToCanvas(client, new net.runelite.api.coords.LocalPoint(x, y), 0, height);
      // The 50 x 50 square starts 25 px up and left of the point, but never left of or above the
      // view.
      return count(rgb, Math.max(middle.getX() - 25, Client.viewportX), Math.max(middle.getY() - 25, Client.viewportY), 50, 50);
   }

   static int count(IntPredicate rgb, int left, int top, int width, int height) {
      int[] pixels;
      // The pixels are copied while the image's lock is held, so one count covers one snapshot
      // rather than a buffer changing under the loop.
      synchronized (Client.screenImage) {
         pixels = Client.screenImage.pixels.clone();
      }
      int count = 0;
      for (int y = top; y < top + height; y++) {
         for (int x = left; x < left + width; x++) {
            // Rows lie 765 pixels apart in the copied buffer. The top byte is masked off so that
            // every predicate compares plain 0xRRGGBB values.
            count += rgb.test(pixels[y * 765 + x] & 0xffffff) ? 1 : 0;
         }
      }
      return count;
   }

   /** A colour whose channel at shift is more than twice each of the other two. */
   static IntPredicate mostly(int shift) {
      return rgb -> {
         int c = rgb >> shift & 0xff;
         // % binds tighter than >>, and & is applied last, so this reads rgb >> ((shift + 8) % 24)
         // & 0xff. The two other channels wrap round: shift 16 (red) is compared with the channels
         // at 0 and 8, shift 8 with 16 and 0, and shift 0 with 8 and 16. The c > 40 floor keeps
         // dark, near-black pixels from counting.
         return c > 40 && c > 2 * (rgb >> (shift + 8) % 24 & 0xff) && c > 2 * (rgb >> (shift + 16) % 24 & 0xff);
      };
   }

   /** Waits for what a late tick of the world file brings: up to 30 s after the login. */
   static void awaitTick(java.util.function.BooleanSupplier done) throws InterruptedException {
      // 1200 polls of 25 ms give the 30 s. The assertion after the loop turns a timeout into a
      // failure instead of a silent pass.
      for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
         Thread.sleep(25);
      }
      assertTrue(done.getAsBoolean());
   }

   /** A mouse press at a canvas point, button 1 left, 2 right, as MouseHandler hands it on. */
   static void press(int x, int y, int button) throws InterruptedException {
      MouseHandler.mouseX = x;
      MouseHandler.mouseY = y;
      ClickHandler.handleClick(x, y, button);
      // The pause gives the client time to act on the click before the next step.
      Thread.sleep(100);
   }

   static void press(int key, int millis) throws InterruptedException {
      // The key listener is called directly, with the back buffer as the event's source.
      Client.keys.keyPressed(new KeyEvent(client.backBuffer, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
      Thread.sleep(millis);
      Client.keys.keyReleased(new KeyEvent(client.backBuffer, KeyEvent.KEY_RELEASED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
   }

   @Test
   @Order(1)
   void theWorldFileIsKeptAsPlayersAndNpcsAndDrawnThroughTheirModels() throws Exception {
      // Index 1 is "player 1" in the world file, the account that logged in.
      Player local = client.players[1];
      assertSame(local, Client.localPlayer);
      assertEquals("Alice", local.displayName);
      assertEquals(48, client.players[2].pathX[0]);
      Npc guard = client.npcs[10];
      assertEquals("Guard", guard.definition.name);
      assertEquals(53, guard.pathY[0]);
      // the players' red boxes, the guard's green pyramid and the shifter's blue box
      MainFrameTest.await(() -> count(mostly(16)) > 500 && count(mostly(8)) > 100 && count(mostly(0)) > 100);
      // the same kits in bob's colours: his torso choice 2 puts yellow in place of the kit models' red
      IntPredicate yellow = rgb -> (rgb >> 16 & 0xff) > 40 && (rgb >> 8 & 0xff) > 40 && (rgb & 0xff) * 2 < (rgb >> 8 & 0xff);
      // Only bob's kits were recoloured, so the local player shows no yellow.
      MainFrameTest.await(() -> near(client.players[2], yellow) > 50 && near(local, yellow) == 0);
      MainFrameTest.await(() -> client.chatMessages.contains("Welcome to the world."));
      assertEquals(10, Client.skillState.xp[3]);
      assertEquals(1154, Client.skillState.experience[3]);
   }

   @Test
   @Order(2)
   void aTimedHitShowsASplatAndAHealthBarOverTheNpc() throws Exception {
      Npc guard = client.npcs[10];
      // A splat counts as shown only while its slot's end cycle lies ahead of Client.cycle.
      MainFrameTest.await(() -> guard.slotEnds[0] > Client.cycle && count(rgb -> rgb == 0xaa0000) > 0);
      assertEquals(12, guard.slotLevels[0]);
      // the bar has no sprites: its filled part green, the rest red
      assertTrue(count(rgb -> rgb == 0x00ff00) > 0);
      MainFrameTest.await(() -> count(rgb -> rgb == 0xaa0000) == 0); // the splat's time is up
   }

   @Test
   @Order(3)
   void aTimedVarpTurnsTheShifterIntoItsOtherForm() throws Exception {
      MainFrameTest.await(() -> VarpCache.values[WorldData.SHIFTER_VARP] == 1);
      assertEquals("Shifted", client.npcs[11].getActiveDefinition().name);
      // the blue box gone, the tall yellow one there
      Npc shifter = client.npcs[11];
      MainFrameTest.await(() -> near(shifter, mostly(0)) == 0
            && near(shifter, rgb -> (rgb >> 16 & 0xff) > 40 && (rgb >> 8 & 0xff) > 40 && (rgb & 0xff) * 2 < (rgb >> 8 & 0xff)) > 50);
   }

   @Test
   @Order(4)
   void markedNpcsAreOutlinedNamesShownAndHiddenNpcsNotDrawn() throws Exception {
      Config.npcMarkerColor = new Color(0xff00ff);
      Config.npcMarkers = true;
      Client.markedNpcNames.add("guard");
      MainFrameTest.await(() -> count(rgb -> rgb == 0xff00ff) > 20);
      int white = count(rgb -> rgb == 0xffffff);
      Config.namesAboveHeads = true;
      MainFrameTest.await(() -> count(rgb -> rgb == 0xffffff) > white);
      Npc guard = client.npcs[10];
      int green = near(guard, mostly(8));
      Files.writeString(home.resolve(".gameclient/hidden_npcs.txt"), "Guard\n");
      client.reloadHiddenNpcs();
      // A quarter of the earlier green count leaves room for green that is not the guard's.
      MainFrameTest.await(() -> near(guard, mostly(8)) < green / 4 && count(rgb -> rgb == 0xff00ff) == 0);
   }

   @Test
   @Order(5)
   void objectsAndItemsGoOnTheirTilesByTypeAndAreDrawn() throws Exception {
      Tile[][] tiles = client.getScene().getTiles()[0];
      MainFrameTest.await(() -> tiles[55][53] != null && tiles[55][53].items != null);
      assertEquals(WorldData.WALL, tiles[45][52].gameObject.getId());
      assertEquals(WorldData.FLOOR, tiles[46][51].groundObject.getId());
      // the obstacle covers its two tiles; the animated object is rebuilt as it plays
      assertSame(tiles[54][51].sizedObjects[0], tiles[55][51].sizedObjects[0]);
      assertEquals(WorldData.OBSTACLE, tiles[54][51].sizedObjects[0].getId());
      assertTrue(tiles[44][54].sizedObjects[0].renderable instanceof AnimatedModel);
      assertNotNull(tiles[47][51].items.renderable);
      // the agility obstacles' cyan outline, but not around the one left out when turned
      MainFrameTest.await(() -> near(54 * 128 + 128, 51 * 128 + 64, 40, rgb -> rgb == 0x00ffff) > 10
            && near(42 * 128 + 128, 51 * 128 + 64, 40, rgb -> rgb == 0x00ffff) > 10);
      assertSame(tiles[57][52].sizedObjects[0], tiles[57][53].sizedObjects[0]);
      // The turned obstacle covers 57,52 and 57,53, so 52 * 128 + 128 is its middle.
      assertEquals(0, near(57 * 128 + 64, 52 * 128 + 128, 40, rgb -> rgb == 0x00ffff));
      // an obstacle that is a wall is outlined too
      MainFrameTest.await(() -> near(51 * 128 + 64, 47 * 128 + 64, 120, rgb -> rgb == 0x00ffff) > 10);
      // the floor mat goes under the NPC standing on it, whose wide box hides it
      Npc onMat = client.npcs[13];
      MainFrameTest.await(() -> near(onMat, mostly(0)) > 100);
      assertEquals(0, near(onMat, mostly(8)));
      // the pile: coins, gem and ruby each drawn, one on another
      int pileX = 53 * 128 + 64, pileY = 47 * 128 + 64;
      MainFrameTest.await(() -> near(pileX, pileY, 50, mostly(0)) > 20 && near(pileX, pileY, 500, mostly(16)) > 20);
      // its options from the item definitions: the ruby's Inspect, Take for those without
      Point pile = Perspective.localToCanvas(client, new LocalPoint(pileX, pileY), 0, 50);
      press(pile.getX(), pile.getY(), 2); // Inspect Ruby, Take Gem, Take Coins, Walk here, Cancel
      // The menu has an 18 px title with rows 15 px apart, and +5 lands inside a row. This click
      // is row 0, Inspect.
      press(pile.getX() + 5, pile.getY() + 18 + 5, 1);
      MainFrameTest.await(() -> server.log.contains("alice: option Inspect kind 4 id 3 at 53 47"));
      press(pile.getX(), pile.getY(), 2);
      // 18 + 2 * 15 + 5 lands on the third row.
      press(pile.getX() + 5, pile.getY() + 18 + 2 * 15 + 5, 1);
      MainFrameTest.await(() -> server.log.contains("alice: option Take kind 4 id 1 at 53 47"));
      // the crate shares a tile with the obstacle: a click on it takes its own option
      Point crate = Perspective.localToCanvas(client, new LocalPoint(55 * 128 + 64, 51 * 128 + 64), 0, 150);
      press(crate.getX(), crate.getY(), 1);
      MainFrameTest.await(() -> server.log.contains("alice: option Search kind 3 id 3 at 55 51"));
   }

   @Test
   @Order(6)
   void theAgilityToggleDropsAndRefindsTheObstacles() throws Exception {
      // Swing calls go through the event thread, and invokeAndWait returns only after they have
      // run.
      EventQueue.invokeAndWait(() -> MainFrame.instance.showTab2());
      JLabel name = MainFrameTest.find(MainFrame.instance, JLabel.class,
            l -> "Agility obstacle markers".equals(l.getText()) && l.getHeight() == 30).get(0);
      // The checkbox sits on the label's row, 3 px lower.
      JCheckBox toggle = MainFrameTest.find(name.getParent(), JCheckBox.class, b -> b.getY() == name.getY() + 3).get(0);
      EventQueue.invokeAndWait(toggle::doClick);
      // The red boxes are still drawn, so the missing cyan comes from the toggle and not from an
      // empty frame.
      MainFrameTest.await(() -> count(rgb -> rgb == 0x00ffff) == 0 && count(mostly(16)) > 100);
      EventQueue.invokeAndWait(toggle::doClick);
      MainFrameTest.await(() -> count(rgb -> rgb == 0x00ffff) > 10);
      // the wall obstacle's outline goes with it
      awaitTick(() -> client.getScene().getTiles()[0][51][47].gameObject == null);
      MainFrameTest.await(() -> near(51 * 128 + 64, 47 * 128 + 64, 120, rgb -> rgb == 0x00ffff) == 0);
   }

   @Test
   @Order(7)
   void markedTilesAndGroundItemNamesAreDrawnAsThePanelsSay() throws Exception {
      Config.tileMarkers = true;
      Config.tileMarkerColor = new Color(0x8000ff);
      MarkedTile marked = new MarkedTile();
      marked.x = 50;
      marked.y = 51;
      Client.markedTiles.add(marked);
      MainFrameTest.await(() -> count(rgb -> rgb == 0x8000ff) > 20);
      // Shift + right click on the ground: Walk here, Mark tile, Cancel; the tile is drawn and saved
      int drawn = count(rgb -> rgb == 0x8000ff);
      Client.keys.keyPressed(new KeyEvent(client.backBuffer, KeyEvent.KEY_PRESSED, 0, InputEvent.SHIFT_DOWN_MASK,
            KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED));
      Point ground = Perspective.localToCanvas(client, new LocalPoint(52 * 128 + 64, 48 * 128 + 64), 0, 0);
      press(ground.getX(), ground.getY(), 2);
      // The second row, Mark tile, is at 18 + 15 + 5.
      press(ground.getX() + 5, ground.getY() + 18 + 15 + 5, 1);
      MainFrameTest.await(() -> Client.markedTiles.size() == 2 && count(rgb -> rgb == 0x8000ff) > drawn + 20);
      Client.markedTiles.clear(); // as a new start has them, from the saved settings
      settings.SettingsIO.loadSettings();
      assertEquals(2, Client.markedTiles.size());
      Config.namesAboveHeads = false; // as the saved settings had it from earlier tests
      // On a tile that is already marked, the same second row unmarks it.
      press(ground.getX(), ground.getY(), 2); // a marked tile is unmarked
      press(ground.getX() + 5, ground.getY() + 18 + 15 + 5, 1);
      MainFrameTest.await(() -> Client.markedTiles.size() == 1);
      // This releases the Shift pressed above, which stays held until now.
      press(KeyEvent.VK_SHIFT, 0);
      // the gem is worth the value setting: its name in the priority colour; the coins in white
      Config.groundItems = true;
      Config.itemValue = 1000;
      Config.priorityColor = new Color(0xff8000);
      MainFrameTest.await(() -> count(rgb -> rgb == 0xff8000) > 0 && count(rgb -> rgb == 0xffffff) > 0);
      client.hiddenItems.add("coins");
      MainFrameTest.await(() -> count(rgb -> rgb == 0xffffff) == 0 && count(rgb -> rgb == 0xff8000) > 0);
      client.hiddenItems.clear();
      client.highlightedItems.add("coins");
      MainFrameTest.await(() -> count(rgb -> rgb == 0xffffff) == 0 && count(rgb -> rgb == 0xff8000) > 50);
   }

   @Test
   @Order(10)
   void sideTabsShowTheirInterfacesAndHotkeysSwitchThem() throws Exception {
      MainFrameTest.await(() -> count(rgb -> rgb == 0xff981f, 558, 205, 190, 261) > 0); // "Inventory"
      assertEquals(WorldData.GEM + 1, Widget.widgets[WorldData.INVENTORY].itemIds[0]);
      assertEquals(500, Widget.widgets[WorldData.INVENTORY].itemCounts[2]);
      press(KeyEvent.VK_F1, 50); // bound to slot 3
      MainFrameTest.await(() -> Client.tabIndex == 3 && count(rgb -> rgb == 0xffff00, 558, 205, 190, 261) > 0
            && count(rgb -> rgb == 0x3080c0, 558, 205, 190, 261) == 16 && count(rgb -> rgb == 0xff981f) == 0);
      // the row of tabs along the top: a click on its first tab opens side tab 0 again
      MainFrameTest.await(() -> count(rgb -> rgb == WorldData.TAB_FRAME_COLOUR, 4, 4, 512, 50) > 0);
      MouseHandler.mouseX = 5 + 15;
      MouseHandler.mouseY = 12 + 15;
      Thread.sleep(100);
      press(5 + 15, 12 + 15, 1);
      MainFrameTest.await(() -> Client.tabIndex == 0 && count(rgb -> rgb == 0xff981f, 558, 205, 190, 261) > 0);
   }

   @Test
   @Order(11)
   void typedChatAndCommandsReachTheServerAndFiltersHideMessages() throws Exception {
      for (char c : "hello\n::home\n".toCharArray()) {
         Client.keys.keyTyped(new KeyEvent(client.backBuffer, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
      }
      MainFrameTest.await(() -> server.log.contains("alice: chat hello") && server.log.contains("alice: command home"));
      assertTrue(Client.ui.shownMessages().contains("Welcome to the world."));
      Config.messageFilters = new String[] {"welcome"};
      assertTrue(!Client.ui.shownMessages().contains("Welcome to the world."));
      Config.messageFilters = new String[0];
      Config.endingFilters = new String[] {"world."};
      assertTrue(!Client.ui.shownMessages().contains("Welcome to the world."));
      Config.endingFilters = new String[0];
   }

   @Test
   @Order(12)
   void clicksOnAnNpcSendItsOptionsInTheOrderTheSwapsAndAttackSettingsGive() throws Exception {
      // This undoes test 4, which hid the guard.
      client.hiddenNpcs.clear();
      Npc guard = client.npcs[10];
      MainFrameTest.await(() -> near(guard, mostly(8)) > 20);
      Point at = Perspective.localToCanvas(client, guard.getLocalPoint(), 0, 60);
      press(at.getX(), at.getY(), 1); // the first option, and the player walks to the guard
      MainFrameTest.await(() -> server.log.contains("alice: option Talk-to kind 1 id 10 at 50 53")
            && server.log.contains("alice: walk 50 53"));
      Player local = Client.localPlayer;
      MainFrameTest.await(() -> local.posY == 53 * 128 + 64 && Math.abs(client.posX - local.posY) < 16);
      at = Perspective.localToCanvas(client, guard.getLocalPoint(), 0, 60);
      Config.menuEntrySwap = true;
      Client.npcOptions.put("guard", 1); // Attack swapped to the left click
      press(at.getX(), at.getY(), 1);
      MainFrameTest.await(() -> server.log.contains("alice: option Attack kind 1 id 10 at 50 53"));
      Config.npcAttackOption = 1; // attack always on the right-click menu, after Walk here
      press(at.getX(), at.getY(), 1);
      MainFrameTest.await(() -> server.log.stream().filter(l -> l.startsWith("alice: option Talk-to")).count() == 2);
      press(at.getX(), at.getY(), 2); // the menu: Talk-to, Walk here, Attack, Cancel
      // Attack is the third row, after Talk-to and Walk here.
      press(at.getX() + 10, at.getY() + 18 + 2 * 15 + 5, 1);
      MainFrameTest.await(() -> server.log.stream().filter(l -> l.startsWith("alice: option Attack")).count() == 2);
      Config.npcAttackOption = 0;
      Client.npcOptions.clear();
   }

   @Test
   @Order(13)
   void theSmeltingDialogAsksAnAmountAndSendsWhatIsChosen() throws Exception {
      MainFrameTest.await(() -> Client.ui.dialogMode == 2 && count(rgb -> rgb == 0x403020, 0, 338, 512, 165) > 0);
      press(447 + 10, 338 + 25, 1); // X: the amount prompt
      assertEquals(1, Client.ui.dialogMode);
      Client.keys.keyTyped(new KeyEvent(client.backBuffer, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n'));
      MainFrameTest.await(() -> Client.ui.dialogMode == 2); // an empty amount: nothing chosen
      assertEquals("All", app.ui.panel.SmeltingDialog.selectedQuantity);
      press(447 + 10, 338 + 25, 1);
      for (char c : "7\n".toCharArray()) {
         Client.keys.keyTyped(new KeyEvent(client.backBuffer, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
      }
      MainFrameTest.await(() -> Client.ui.dialogMode == 2);
      press(14 + 20, 338 + 51 + 20, 1); // the first bar
      MainFrameTest.await(() -> server.log.contains("alice: make 2349 7"));
      assertEquals(0, Client.ui.dialogMode);
   }

   @Test
   @Order(14)
   void aPlayersRankShowsItsIconAboveTheHeadAndBeforeTheNameInChat() throws Exception {
      app.actor.Player bob = client.players[2];
      MainFrameTest.await(() -> { // the icon just above bob's head
         net.runelite.api.Point head = net.runelite.api.Perspective.localToCanvas(client, bob.getLocalPoint(), 0,
               bob.cachedModelId + 15);
         return count(rgb -> rgb == WorldData.RANK_COLOUR, head.getX() - 8, head.getY() - 12, 16, 12) == 16;
      });
      int chat = count(rgb -> rgb == WorldData.RANK_COLOUR, 0, 338, 512, 165);
      for (char c : "ranked\n".toCharArray()) {
         Client.keys.keyTyped(new KeyEvent(client.backBuffer, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
      }
      // The new "ranked" line adds at least one more 16-pixel icon to the chat box.
      MainFrameTest.await(() -> count(rgb -> rgb == WorldData.RANK_COLOUR, 0, 338, 512, 165) >= chat + 16);
   }

   @Test
   @Order(15)
   void theBankFiltersItsItemsWithdrawsAndRemembersWithdrawX() throws Exception {
      // The bank opens at tick 45, after the tests that look at the world.
      awaitTick(() -> client.isBankOpen() && Widget.widgets[WorldData.BANK_TAB0].itemIds[1] > 0);
      for (char c : "gem".toCharArray()) {
         Client.keys.keyTyped(new KeyEvent(client.backBuffer, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
      }
      // the coins no longer shown in their slot, the gem still
      MainFrameTest.await(() -> Widget.widgets[WorldData.BANK_TAB0].getItemIds()[1] == 0);
      assertEquals(WorldData.GEM + 1, Widget.widgets[WorldData.BANK_TAB0].getItemIds()[0]);
      int x = 20 + 10 + 10;
      int y = 4 + 50 + 10; // the gem's slot
      press(x, y, 1);
      MainFrameTest.await(() -> server.log.contains("alice: option Withdraw-1 kind 5 id 2 at 50300 0"));
      press(x, y, 2);
      // The fifth row, index 4, is Withdraw-X.
      press(x + 5, y + 18 + 4 * 15 + 5, 1); // Withdraw-X: asks
      assertEquals(1, Client.ui.dialogMode);
      for (char c : "7\n".toCharArray()) {
         Client.keys.keyTyped(new KeyEvent(client.backBuffer, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
      }
      MainFrameTest.await(() -> server.log.contains("alice: option Withdraw-7 kind 5 id 2 at 50300 0"));
      assertEquals(7, Client.withdrawXAmount);
      press(x, y, 2);
      // Once an amount is remembered, Withdraw-7 appears at row 5, below Withdraw-X.
      press(x + 5, y + 18 + 5 * 15 + 5, 1); // the remembered Withdraw-7: no question
      MainFrameTest.await(() -> server.log.stream().filter(l -> l.contains("Withdraw-7")).count() == 2);
      assertEquals(0, Client.ui.dialogMode);
      press(x, y, 2);
      press(x + 5, y + 18 + 4 * 15 + 5, 1); // Withdraw-X again, answered with nothing
      Client.keys.keyTyped(new KeyEvent(client.backBuffer, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n'));
      Thread.sleep(300);
      // There are three in all: Withdraw-1 and two Withdraw-7. The empty answer sends nothing.
      assertEquals(3, server.log.stream().filter(l -> l.contains("Withdraw-")).count());
      press(KeyEvent.VK_F5, 50); // the inventory tab: its items are stored
      press(558 + 16 + 10, 205 + 24 + 10, 1);
      MainFrameTest.await(() -> server.log.contains("alice: option Store-1 kind 5 id 2 at 3214 0"));
   }

   @Test
   @Order(16)
   void aDialoguesOptionsAreChosenWithNumberKeys() throws Exception {
      // The dialogue comes at tick 48.
      awaitTick(() -> client.dialogueId == WorldData.DIALOGUE);
      MainFrameTest.await(() -> count(rgb -> rgb == 0x0000ff, 0, 338, 520, 165) > 0);
      press(KeyEvent.VK_3, 20);
      MainFrameTest.await(() -> server.log.contains("alice: select 2463"));
      // the key's typed character stays out of the chat line, and Enter sends nothing
      for (char c : "3\n".toCharArray()) {
         Client.keys.keyTyped(new KeyEvent(client.backBuffer, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
      }
      Thread.sleep(300);
      assertEquals("", client.chatInput);
      assertTrue(server.log.stream().noneMatch(line -> line.startsWith("alice: chat 3")));
   }

   @Test
   @Order(17)
   void aHotkeyReboundInItsDropdownWorksAndIsKeptForTheNextStart() throws Exception {
      press(KeyEvent.VK_F2, 20); // slot 4: the key bindings
      MainFrameTest.await(() -> Client.tabIndex == 4 && count(rgb -> rgb == 0xff981f, 558, 205, 190, 261) > 0);
      // Rows are 16 px apart, and this is slot 3's row.
      int y = 205 + 20 + 16 * 3 + 5; // slot 3's dropdown (F1 so far)
      press(558 + 100, y, 1);
      // The twelfth row is 18 + 12 * 15 + 5 = 203 px below the dropdown.
      press(558 + 105, y + 18 + 12 * 15 + 5, 1); // its F12 row
      // 123 is KeyEvent.VK_F12.
      assertEquals(123, app.hotkeys.KeyBindings.boundKeys[3]);
      // Slot s's label is widget 53009 + 3 * s.
      assertEquals("F12", Widget.widgets[53009 + 3 * 3].label.text);
      assertEquals("None", Widget.widgets[53009 + 3 * 13].label.text); // F12 left its old slot
      // the NPC attack option dropdown: Always right-click
      press(558 + 110, 205 + 246 + 5, 1);
      // The menu here is 18 + 4 * 15 + 2 = 80 px tall. 503 - 80 = 423 is less than 456, so it
      // opens at 423, and its rows are counted from there.
      int top = Math.min(205 + 246 + 5, 503 - (18 + 4 * 15 + 2)); // the menu kept on the screen
      press(558 + 115, top + 18 + 15 + 5, 1);
      assertEquals(1, Config.npcAttackOption);
      assertEquals("Always right-click", Widget.widgets[42557].text); // its label shows the choice
      press(KeyEvent.VK_F12, 20);
      MainFrameTest.await(() -> Client.tabIndex == 3);
      // Defaults are restored first, so the F12 binding and attack option checked below can only
      // come from the reload.
      app.hotkeys.KeyBindings.initDefaults(); // as a new start does, then the saved settings
      settings.SettingsIO.loadSettings();
      assertEquals(123, app.hotkeys.KeyBindings.boundKeys[3]);
      assertEquals(1, Config.npcAttackOption);
      Config.npcAttackOption = 0;
   }

   @Test
   @Order(18)
   void theWheelScrollsASideTabsPane() throws Exception {
      press(KeyEvent.VK_F3, 20); // slot 5: the tab with a pane of 100 px scrolling 300
      MainFrameTest.await(() -> Client.tabIndex == 5);
      assertEquals(0, count(rgb -> rgb == 0xffffff, 558, 205, 190, 261)); // "Scroll me" is below the fold
      MouseHandler.mouseX = 558 + 10 + 50;
      MouseHandler.mouseY = 205 + 10 + 50;
      java.awt.event.MouseWheelEvent wheel = new java.awt.event.MouseWheelEvent(client.backBuffer,
            java.awt.event.MouseWheelEvent.MOUSE_WHEEL, 0, 0, MouseHandler.mouseX, MouseHandler.mouseY, 0, false,
            java.awt.event.MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 5);
      for (int i = 0; i < 6; i++) {
         // The listener is called directly, so the scroll happens on this thread without the AWT
         // queue.
         client.backBuffer.getMouseWheelListeners()[0].mouseWheelMoved(wheel);
      }
      MainFrameTest.await(() -> count(rgb -> rgb == 0xffffff, 558, 205, 190, 261) > 0);
      // A 100 px pane over 300 px of content stops at 300 - 100 = 200.
      assertEquals(200, Widget.widgets[639].scrollY); // no further than the pane allows
   }

   @Test
   @Order(19)
   void aPlayerPanelButtonSetsItsVarpFromItsComponentsValue() throws Exception {
      JLabel second = MainFrameTest.find(MainFrame.instance, JLabel.class, l -> l.getIcon() == IconAtlas.tabTwoIcon).get(0);
      // The click is dispatched on the event thread and waited for, so the varp is set by the time
      // the assertion runs.
      EventQueue.invokeAndWait(() -> second.dispatchEvent(new MouseEvent(second, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false)));
      assertEquals(2, VarpCache.values[WorldData.PANEL_VARP]);
      MainFrameTest.await(() -> server.log.contains("alice: click " + (WorldData.PLAYER_PANEL + 1)));
   }

   @Test
   @Order(20)
   void theTeleportDropdownSetsTheChosenSpellInItsTabsParams() throws Exception {
      press(KeyEvent.VK_F4, 20); // slot 6: the teleport tab
      MainFrameTest.await(() -> Client.tabIndex == 6 && count(rgb -> rgb == 0x3e3529, 558, 205, 190, 261) > 0);
      press(558 + 20, 205 + 25, 1);
      press(558 + 25, 205 + 25 + 18 + 15 + 5, 1); // its second choice
      assertEquals(28200, Widget.widgets[WorldData.TELEPORT_TAB].params[2]);
      assertEquals("Second", Widget.widgets[WorldData.TELEPORT_LABEL].text);
   }

   /**
    * The order runs this eighth, after the tile marker test and before the side tabs.
    */
   @Test
   @Order(8)
   void arrowKeysTurnTheCameraAroundThePlayer() throws Exception {
      int yaw = client.yaw;
      press(KeyEvent.VK_LEFT, 500);
      assertNotEquals(yaw, client.yaw);
      // still looking at the player: the camera stands three zoom units from it
      double distance = Math.hypot(client.viewX - Client.localPlayer.posX, client.viewY - Client.localPlayer.posY);
      // Pitch runs 2048 units to a full turn (π / 1024 radians each), and the cosine gives the
      // camera's distance along the ground. The 40-unit margin absorbs rounding.
      assertEquals(Client.cameraZoom * 3 * Math.cos(client.pitch * Math.PI / 1024), distance, 40);
   }

   @Test
   @Order(9)
   void aClickInTheViewWalksThePlayerThereAndTheCameraFollows() throws Exception {
      // With yaw 0, down the screen is south, and the y < 50 check below depends on that.
      client.yaw = 0;
      Thread.sleep(100);
      // below the middle of the view: ground nearer the camera, south of the player
      press(Client.viewportX + 256, Client.viewportY + 300, 1);
      MainFrameTest.await(() -> server.log.stream().anyMatch(line -> line.startsWith("alice: walk 50 ")));
      // In "alice: walk 50 y" the tokens are "alice:", "walk", "50" and y, so index 3 holds the
      // tile y.
      int y = Integer.parseInt(server.log.stream().filter(line -> line.startsWith("alice: walk")).findFirst().get().split(" ")[3]);
      // The click is below the middle of the view, so the walk target lies south of the player's
      // tile at 50.
      assertTrue(y < 50);
      Player local = Client.localPlayer;
      // This allows up to 400 * 25 ms = 10 s for the walk to finish.
      for (int i = 0; i < 400 && local.posY != y * 128 + 64; i++) {
         Thread.sleep(25);
      }
      assertEquals(y * 128 + 64, local.posY);
      MainFrameTest.await(() -> Math.abs(client.posX - local.posY) < 16);
   }
}
