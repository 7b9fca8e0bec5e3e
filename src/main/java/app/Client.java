package app;

import app.cache.lru.NodeTable;
import app.cache.SkillNames;
import app.game.varp.VarpCache;
import app.actor.Actor;
import app.actor.MoveType;
import app.actor.Npc;
import app.actor.Player;
import app.actor.Renderable;
import app.actor.SpotAnim;
import app.audio.AmbientEmitters;
import app.npc.ItemDefinitions;
import app.npc.ModelHeader;
import app.scene2.AnimatedModel;
import app.scene2.object.BaseTileObject;
import app.scene2.object.CompositeObject;
import app.scene2.object.GameObject;
import app.scene2.object.GroundObject;
import app.scene2.object.SizedObject;
import app.scene2.object.WallObject;
import app.scene2.object.tile.Tile;
import net.runelite.client.plugins.agility.AgilityPlugin;
import app.camera.CameraController;
import app.cache.ClickHandler;
import app.healthbar.HealthBarEntry;
import app.healthbar.HealthBarList;
import app.io.Packet;
import app.npc.NpcDefinition;
import app.scene.Viewport;
import app.actor.scene.Model;
import app.actor.scene.ModelRenderer;
import app.audio.Audio;
import app.render.ImageFactory;
import app.scene2.RenderState;
import app.scene2.Trig;
import app.texture.TextureAnimator;
import app.ui.ChatboxUi;
import app.ui.LoginScreen;
import app.ui.TabBar;
import app.ui.TopTab;
import player.rank.PlayerRank;
import app.ui.panel.SideTabs;
import app.ui.panel.SmeltingDialog;
import app.render.MenuOptionAction;
import app.hotkeys.KeyBindings;
import app.graphics.clip.ClippedFont;
import app.render.Font2;
import app.render.Widget;
import app.render2.SoftCanvas;
import app.render2.SoftwareCanvas;
import app.texture.TextureCache;
import app.render.SpriteFile;
import app.async.Pacer;
import app.async.pacing.AdaptivePacer;
import app.cache.ArchiveKey;
import app.cache.Archives;
import app.cache.archive.ArchiveLoader;
import app.cache.archive.CacheArchive;
import app.cache.archive.RequestWorker;
import app.cache.network.Js5Client;
import app.network.ConnectionManager;
import app.network.GameConnection;
import app.scene2.Scene;
import app.playerpanel.Scheduler;
import app.playerpanel.SettingsTab;
import app.playerpanel.TabPanel7;
import app.render2.Rasterizer;
import app.scene.markers.tiles.MarkedTile;
import app.storage.DataPaths;
import app.window.StatusReporter;
import client.window.GameCanvas;
import client.window.GameFrame;
import client.window.input.InputHandler;
import client.window.input.MouseHandler;
import client.window.input.MouseWheelHandler;
import settings.SettingsIO;

import java.awt.BasicStroke;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.JFrame;

import net.arikia.dev.drpc.DiscordRichPresence;
import net.runelite.api.BufferProvider;
import net.runelite.api.GameState;
import net.runelite.api.Perspective;
import net.runelite.api.Point;
import net.runelite.api.coords.LocalPoint;
import net.runelite.client.callback.CallbackHooks;
import net.runelite.client.plugins.gpu.GpuPlugin;
import net.runelite.client.plugins.hd.HdPlugin;

/**
 * The game component that MainFrame hosts, and the client state the launcher's panels read and
 * change.
 */
public class Client extends Container {

   public static Client instance;

   /** The update-server client every archive loader registers with. */
   public static Js5Client js5Client = new Js5Client();
   /** The loading stage and the error that stopped loading. */
   public static final StatusReporter reporter = new StatusReporter();

   /** The lower-case name of the operating system. */
   public static String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
   public static boolean rpcEnabled;
   public static boolean launcherMode;
   public static DiscordRichPresence richPresence;

   public static boolean needsRedraw;
   /** The side tab shown in the game. */
   public static int tabIndex;

   public static boolean gamechatFilter;
   public static boolean opaqueChat;
   public static boolean opaqueTabLayout;
   public static boolean showResizeMessages = true;
   public static boolean wasdCamera;
   public static double brightnessState = 0.8;

   /** Menu options swapped per NPC name. */
   public static Map<String, Integer> npcOptions = new HashMap<>();
   public static Collection<MarkedTile> markedTiles = new ArrayList<>();
   public static Collection<Integer> markedNpcs = new ArrayList<>();
   public static Collection<String> markedNpcNames = new ArrayList<>();

   public static final SkillState skillState = new SkillState();

   /** Keyboard state and hotkeys. */
   public static InputHandler keys;
   public static boolean altDown;
   public static boolean ctrlDown;
   public static boolean shiftDown;
   /** Global hotkeys are handled while the game has input. */
   public static boolean inputActive;
   /** False while the chat line takes typed keys. */
   public static boolean chatFocused;
   public static boolean chatChanged;
   /** The open interface, -1 for none. */
   public static int openInterfaceId = -1;
   public static int menuState;
   public static int[] menuValues = new int[5];
   public static boolean menuRedraw;
   /** The interface shown in each side tab, -1 for an empty tab. */
   public static int[] tabIds = new int[15];
   public static boolean hasTabScroll;
   /** The open dialog, -1 for none. */
   public static int dialogWidgetId = -1;
   /** The game area in the window. */
   public static int windowWidth = 765;
   public static int windowHeight = 503;
   /** The chat box scroll. */
   public static boolean scrollbarVisible;
   public static int scrollOffset;
   public static int scrollMax;
   public static boolean scrollDirty;
   public static int cameraZoom = 600;

   /** The last Withdraw-X amount; 0 or less for none. */
   public static int withdrawXAmount;
   /** The width of the game's drawing surface. */
   public static int canvasWidth = 765;
   /** The chat box; its bottom edge is at panelY. */
   public static ChatboxUi ui = new ChatboxUi();
   public static int panelY = 503;

   /** Client cycles since start, one per game tick. */
   public static int cycle;
   /** The player this client plays; positional sounds are heard from its position. */
   public static Player localPlayer;
   /**
    * Player appearance colours, per body part (hair, torso, legs, feet, skin): the colour its kit
    * models carry, and the choices put in its place; choice 0 keeps it, 1 to 6 are red, yellow,
    * green, cyan, white and black.
    */
   public static short[] recolorFrom = {11200, 960, 22464, 5800, 8656};
   public static short[][] recolorTo = new short[5][];
   public static short[] retextureFrom = new short[5];
   public static short[][] retextureTo = new short[5][0];
   /** The point above the actor whose overheads are drawn, relative to the viewport; x below 0 is off screen. */
   public static final ScreenPoint overheadPoint = new ScreenPoint();
   /** Loaded sprites by id. */
   public static ImageFactory[] sprites = new ImageFactory[1000];
   /** The point the camera follows. */
   public static final Focus focus = new Focus();
   public static int baseHeight;
   /** Camera speeds: walking, running, and with the modifier key held. */
   public static int walkSpeed = 12;
   public static int runSpeed = 24;
   public static int slowSpeed = 4;

   /** Where the 3-D view sits on the canvas. */
   public static int viewportX = 4;
   public static int viewportY = 4;
   public static int viewportWidth = 512;
   public static int viewportHeight = 334;

   static {
      Arrays.fill(tabIds, -1);
      for (int part = 0; part < 5; part++) {
         recolorTo[part] = new short[] {recolorFrom[part], 960, 11200, 22464, 31680, 127, 0};
      }
   }

   public boolean rememberMe;
   public String myUsername = "";
   public int loginState;
   public boolean skillOrbs;
   public boolean expCounter;
   public boolean invStatusBars;
   public int splitPrivateChat;
   public Collection<Integer> group1Items = new ArrayList<>();
   public Collection<Integer> group2Items = new ArrayList<>();
   public Collection<Integer> group3Items = new ArrayList<>();
   public Collection<Integer> group4Items = new ArrayList<>();
   public Collection<Integer> group5Items = new ArrayList<>();
   public Collection<Integer> group6Items = new ArrayList<>();

   /** Scrolls the animated textures. */
   public TextureAnimator animator = new TextureAnimator();

   /** Rank icons by rank ordinal. */
   public ImageFactory[] rankImages = new ImageFactory[64];
   public int[] playerSlots = new int[8];
   /**
    * Stays -1 until opcode 10 names the local player's index.
    */
   public int localIndex = -1;

   /** The game server session; null until logged in. */
   public GameConnection connection;
   /** Caps frames at targetFps instead of the pacer's own rate. */
   public static boolean limitedFrameRate;
   /** The frame cap, used while the frame rate is limited. */
   public int targetFps = 50;
   /** How long the pacer sleeps per capped frame; 0 or less for no sleep. */
   public long sleepBudgetNanos;
   public int modalCount;
   /** The open dialogue, -1 for none. */
   public int dialogueId = -1;
   public boolean dialogueBusy;
   public int pendingAction;
   public boolean pendingLock;
   public String chatInput = "";
   public boolean inputBlocked;
   public int cameraDragX;
   public int cameraDragY;
   /** 0 when dialog children do not scroll with the wheel. */
   private int scrollMode;
   private int scrollPosition;

   /** The loaded map area and the plane the player is on. */
   private final Scene scene = new Scene(4, 104, 104);
   public int plane;
   /** The world tile of scene tile (0, 0). */
   private int baseX;
   private int baseY;
   /** Bit 2: terrain-lit model copies keep a link to their source model. */
   private int renderFlags;
   /** The GPU model renderer, null while drawing in software. */
   public ModelRenderer modelRenderer;
   /** The camera, in local units; pitch (128 to 383) and yaw are 0 to 2047. */
   public int viewX;
   public int viewY;
   public int viewHeight;
   public int pitch = 128;
   public int cameraYaw;
   /** CameraController's state: 0 follows the player, 1 is the free WASD camera. */
   public int mode;
   /** The eased focus point the camera looks at. */
   public int posX;
   public int posY;
   public int yaw;
   public int yawSpeed;
   public int pitchSpeed;
   public int pitchTarget = 128;
   public boolean cinematic;
   public int[] counters = new int[5];
   private int mapAngle;
   /** The canvas centre of the minimap. */
   private int minimapX = 643;
   private int minimapY = 83;
   private LocalPoint localPlayerLocation;

   /** 0 fixed, 1 resizable. */
   public int layoutId;
   private static boolean stretched;
   private boolean performanceMode;
   private boolean integerScaling;
   private boolean keepAspectRatio = true;
   private int resizableScale = 50;
   private static boolean hdMinimap;
   private int skyColor;

   /** The chat box: the newest message first. */
   public final LinkedList<String> chatMessages = new LinkedList<>();
   public final Set<String> hiddenNpcs = new HashSet<>();
   public final Set<String> highlightedItems = new HashSet<>();
   public final Set<String> hiddenItems = new HashSet<>();

   /** What the game is drawn on, with the keyboard and mouse handlers attached. */
   public GameCanvas backBuffer;
   /** Shown while not logged in; it takes the typed keys. */
   public final LoginScreen loginScreen = new LoginScreen();
   /** The textures the rasterizer draws with; null while the cache has none. */
   public static TextureCache textures;
   /** The clicks counted so far (ClickHandler.clickCount) when the last frame looked. */
   private int clicks = ClickHandler.clickCount;
   /** The players and NPCs the game server sent, by index. */
   public final Player[] players = new Player[2048];
   /**
    * Each NPC index fits the 16 bits a pick tag carries.
    */
   public final Npc[] npcs = new Npc[32768];
   /** Each player's rank id (player.rank.PlayerRank.forId), 0 for none. */
   public final int[] ranks = new int[2048];
   /** The free camera follows the WASD setting as it last changed. */
   private boolean freeCamera;

   public Client() {
      setSize(765, 503);
   }

   /**
    * Starts the component: it becomes the instance the panels talk to, the saved settings are
    * loaded into it and shown in the launcher's panels, and the game loop starts loading the cache.
    */
   public void start(boolean frameless) {
      instance = this;
      // The canvas is made here unless startFrameless has set one already.
      if (backBuffer == null) {
         backBuffer = new GameCanvas(this);
         backBuffer.setBounds(0, 0, getWidth(), getHeight());
         add(backBuffer);
      }
      keys = new InputHandler();
      keys.attach(backBuffer);
      backBuffer.addMouseListener(MouseHandler.instance);
      backBuffer.addMouseMotionListener(MouseHandler.instance);
      backBuffer.addFocusListener(MouseHandler.instance);
      backBuffer.addMouseWheelListener(new MouseWheelHandler());
      // Settings are loaded before the login fields are filled, so a remembered username
      // (loginState 1) goes in with the input on field 1.
      SettingsIO.loadSettings();
      SettingsTab.Feature.refreshAll();
      keys.setHandler(loginScreen, 0);
      if (loginState == 1) {
         loginScreen.username = myUsername;
         loginScreen.field = 1;
      }
      screenImage = new SoftwareCanvas(765, 503, backBuffer, true);
      // The progress view clears the canvas first when the reporter asks for a full redraw.
      reporter.view = (percent, text) -> {
         GameCanvas.needsClear |= reporter.fullRedraw;
         backBuffer.drawProgress(percent, text);
      };
      Thread loop = new Thread(this::run, "game");
      // A daemon thread, so the loop does not keep the JVM alive.
      loop.setDaemon(true);
      loop.start();
   }

   /**
    * The game loop: it keeps the update-server connection going and the archives loading from
    * the disk cache and the server, and shows how far the loading has come, or the error that
    * holds it up while it retries.
    */
   private void run() {
      openArchives();
      Pacer pacer = new AdaptivePacer();
      String shown = null;
      while (true) {
         // All the ticks the pacer says are due run first, then at most one frame is drawn.
         int frames = pacer.waitFrames(20, 1);
         for (int i = 0; i < frames; i++) {
            tick();
            if (isLoggedIn()) {
               updateWorld();
            }
         }
         if (isLoaded()) {
            // loadMedia runs once: it sets level 10, and a login raises the level above that.
            if (reporter.level < 10) {
               loadMedia();
            }
            keys.flush();
            drawFrame();
            continue;
         }
         int percent = loadPercent();
         String text = reporter.error != null ? "Error: " + reporter.error + " - retrying"
               : percent < 100 ? "Loading cache - " + percent + "%" : "Cache loaded";
         // A message is shown only when it changes, and never while the canvas is off screen.
         // shown is then left as it was, so the message appears once the canvas does.
         if (!text.equals(shown) && backBuffer.isShowing()) {
            reporter.showMessage(percent, text, true);
            shown = text;
         }
      }
   }

   /**
    * What the screens are drawn with, once the archives are in: the fonts, the sprites, the
    * textures and the colour table at the brightness setting; a font or sprite the cache lacks is
    * a blank one. The login screen follows.
    */
   private static void loadMedia() {
      ui.titleFont = font("title");
      ui.hintFont = font("hint");
      ui.labelFont = font("label");
      Widget.dialogFont = font("dialog");
      byte[] number = fontFile("number");
      if (number != null) {
         SpriteFile glyphs = new SpriteFile(number);
         ui.numberFont = new ClippedFont(null, glyphs.offsetsX, glyphs.offsetsY, glyphs.widths, glyphs.heights, null, glyphs.indices);
      } else {
         // Without the number font, 256 zero-sized glyphs stand in, so numbers draw as nothing.
         ui.numberFont = new ClippedFont(null, new int[256], new int[256], new int[256], new int[256], null, new byte[256][]);
      }
      for (int id = 0; id < sprites.length; id++) {
         ImageFactory sprite = ImageFactory.load(id, 0);
         // A missing sprite becomes ImageFactory.blank, so sprites holds no null after this.
         sprites[id] = sprite != null ? sprite : ImageFactory.blank;
      }
      // The textures copy texture 59's settings for their sprite-drawn ones.
      if (Archives.TEXTURES.getFile(0, 59) != null) {
         textures = new TextureCache(Archives.TEXTURES, Archives.SPRITES, 0, brightnessState, 128);
         Rasterizer.renderState.texture = textures;
      }
      Rasterizer.buildColorTable(brightnessState);
      Widget.load();
      if (Widget.widgets[53006] != null) {
         // The key-binding interface shows the bindings in force.
         KeyBindings.refreshLabels();
      }
      // The attack-option dropdowns show the choices the settings hold.
      for (int id : new int[] {42554, 42556}) {
         Widget.Dropdown dropdown = Widget.widgets[id] == null ? null : Widget.widgets[id].options;
         if (dropdown != null) {
            // The choice is picked by the attack option setting: the player's for 42554, the NPC's
            // for 42556.
            dropdown.select(dropdown.getOptions()[id == 42554 ? Config.playerAttackOption : Config.npcAttackOption]);
         }
      }
      PlayerRank.initBenefits();
      TabBar.initTabs();
      TabPanel7.load();
      // Level 10 brings up the login screen and stops this from running again.
      reporter.level = 10;
   }

   /** A font of the fonts archive's group "fonts": NAME.dat with the group's index.dat. */
   private static Font2 font(String name) {
      return fontFile(name + ".dat") != null && fontFile("index.dat") != null
            ? new Font2(true, name, Archives.FONTS, "fonts") : new Font2();
   }

   /** A file of the fonts archive's group "fonts", null where there is none. */
   private static byte[] fontFile(String name) {
      return hasNames(Archives.FONTS) ? Archives.FONTS.getFileByName("fonts", name) : null;
   }

   /** Whether an archive was packed with names: one packed without has no name table to look in. */
   public static boolean hasNames(CacheArchive archive) {
      // An archive with no name table throws NullPointerException here; that is the test.
      try {
         archive.getGroupId("");
         return true;
      } catch (NullPointerException noNames) {
         return false;
      }
   }

   /**
    * One frame in the screen buffer: the login screen, or the game once logged in. The buffer is
    * locked while it is drawn.
    */
   private void drawFrame() {
      // The buffer is locked only while it is drawn; painting it happens outside the lock.
      synchronized (screenImage) {
         drawScreen();
      }
      screenImage.paint(0, 0);
   }

   private void drawScreen() {
      screenImage.refresh();
      SoftCanvas.resetClip();
      SoftCanvas.clearPixels();
      if (!isLoggedIn()) {
         loginScreen.draw();
      } else {
         drawWorld();
         // The side tab's interface, the open interface over the view, and the chat box.
         Widget.drawnContainers.clear();
         TabBar.layoutTabs();
         Widget tab = tabIds[tabIndex] == -1 ? null : Widget.widgets[tabIds[tabIndex]];
         // The wheel scrolls the side tab's first scrolling pane (MouseWheelHandler).
         hasTabScroll = tab != null && tab.childIds != null && Arrays.stream(tab.childIds)
               .anyMatch(child -> Widget.widgets[child] != null && Widget.widgets[child].scrollHeight > 0);
         if (tab != null) {
            tab.draw(558, 205);
         }
         if (isBankOpen()) {
            SideTabs.layoutTabs(20, 4);
         }
         if (openInterfaceId != -1 && Widget.widgets[openInterfaceId] != null) {
            Widget.widgets[openInterfaceId].draw(20, 4);
         }
         ui.draw(4, 340);
         drawMenu();
      }
      if (textures != null) {
         // The animated textures step once per drawn frame.
         textures.animateAll(1);
      }
   }

   /**
    * Logs in on the game server, at the update server's host on the staff world's port when one is
    * set, else the default world's; runs off the game loop. Null once the session runs, else why
    * it did not.
    */
   public String login(String name, String password) {
      GameConnection session;
      int response;
      try {
         session = new GameConnection(Config.js5Host, Config.staffWorldId != 0 ? Config.staffWorldId : Config.worldPort);
         response = session.login(name, password);
      } catch (IOException e) {
         return "Could not connect to the server.";
      }
      if (response != GameConnection.LOGGED_IN) {
         // A refused session is closed, and the message gives the response code.
         session.close();
         return response == GameConnection.INVALID_LOGIN ? "Invalid username or password."
               : "The server refused the login (" + response + ").";
      }
      myUsername = name;
      SettingsIO.saveSettings();
      // The last session's players, ranks, NPCs and scene tiles are cleared before the new
      // session's packets come.
      Arrays.fill(players, null);
      Arrays.fill(ranks, 0);
      Scheduler.loggedIn();
      Arrays.fill(npcs, null);
      localPlayer = null;
      // clicks is caught up, so a click made on the login screen is not taken as a press in the
      // first game frame.
      clicks = ClickHandler.clickCount;
      // hidden_npcs.txt is read only when it exists, so a missing file puts no message in chat.
      // The item lists simply stay empty without their files.
      if (Files.exists(Paths.get(DataPaths.getDirectory(), "hidden_npcs.txt"))) {
         reloadHiddenNpcs();
      }
      readNames("priority_items.txt", highlightedItems);
      readNames("hidden_items.txt", hiddenItems);
      for (Tile[][] level : scene.getTiles()) {
         for (Tile[] row : level) {
            Arrays.fill(row, null);
         }
      }
      // connection is set before level 30, so the loop never sees the client logged in without a
      // session.
      connection = session;
      reporter.level = 30;
      inputActive = true;
      keys.setHandler(ui, 0);
      // When the session ends, this thread puts the login screen back and returns to level 10.
      Thread reader = new Thread(() -> {
         session.awaitEnd();
         keys.setHandler(loginScreen, 0);
         inputActive = false;
         connection = null;
         reporter.level = 10;
         loginScreen.message = "The connection to the server was lost.";
      }, "session");
      reader.setDaemon(true);
      reader.start();
      return null;
   }

   /** The tab of the row (TabBar) drawn under a canvas point that has a side tab, null for none. */
   private static TopTab tabAt(int x, int y) {
      for (TopTab tab : TabBar.tabs) {
         // tab.index < tabIds.length keeps to tabs that have a side tab. A tab whose countdown has
         // started and run out takes no click.
         if (tab != null && tab.index < tabIds.length && tab.contains(x, y) && !(tab.countdown().isStarted() && tab.secondsLeft() <= 0)) {
            return tab;
         }
      }
      return null;
   }

   /** Whether the open interface holds the bank's tab container (5385). */
   public boolean isBankOpen() {
      // Widget.widgets is checked because this can run before Widget.load.
      return openInterfaceId != -1 && Widget.widgets != null && Widget.widgets[openInterfaceId] != null
            && Widget.widgets[openInterfaceId].holds(5385);
   }

   /** A dropdown's choices as menu rows (kind -2, the choice's index, the dropdown's id), null when no dropdown is there. */
   private List<MenuEntry> dropdownEntries(int x, int y) {
      for (Widget dropdown : Widget.drawnContainers) {
         if (dropdown.type == 4 && x >= dropdown.drawnX && y >= dropdown.drawnY && x < dropdown.drawnX + dropdown.width
               && y < dropdown.drawnY + dropdown.height) {
            List<MenuEntry> entries = new ArrayList<>();
            Object[] choices = dropdown.options.getOptions();
            for (int i = 0; i < choices.length; i++) {
               entries.add(new MenuEntry(String.valueOf(choices[i]), "", -2, i, dropdown.id, 0));
            }
            return entries;
         }
      }
      return null;
   }

   /**
    * The options on the item under a press in an item container drawn this frame: its actions,
    * the inventory's store options while the bank is open; then Cancel. Null when no item is there.
    */
   private List<MenuEntry> itemEntries(int x, int y) {
      for (Widget container : Widget.drawnContainers) {
         int slot = container.type == 3 ? container.slotAt(x, y) : -1;
         int[] ids = container.getItemIds();
         // Container item ids are stored one above the definition id, with 0 for an empty slot: 1
         // is item 0.
         if (slot >= 0 && slot < ids.length && ids[slot] > 0) {
            // While the bank is open, any container other than the bank's tab row takes the bank's
            // store options.
            String[] actions = isBankOpen() && !SideTabs.isTabId(container.id) ? Config.bankStoreOptions : container.actions;
            List<MenuEntry> entries = new ArrayList<>();
            for (String action : actions == null ? new String[0] : actions) {
               if (action != null) {
                  entries.add(new MenuEntry(action, ItemDefinitions.get(ids[slot] - 1).name, 5, ids[slot] - 1, container.id, slot));
               }
            }
            entries.add(new MenuEntry("Cancel", "", -1, 0, -1, -1));
            return entries;
         }
      }
      return null;
   }

   /** The icon of a player's rank, as PlayerRank keeps them; null for none. */
   public ImageFactory rankIcon(int index) {
      // A negative index gives no icon.
      PlayerRank rank = index < 0 ? null : PlayerRank.forId(ranks[index]);
      return rank == null ? null : PlayerRank.getBenefit(rank.ordinal());
   }

   /** The player (kind 0) or NPC (kind 1) at an index; null for none. */
   private Actor actor(int kind, int index) {
      return kind == 0 ? players[index] : npcs[index];
   }

   /**
    * One game tick of the world: the server's packets, the actors' movement, turning and
    * animation, and the camera following the local player.
    */
   private void updateWorld() {
      GameConnection session = connection;
      // The session is read once because the session thread sets connection to null when it ends;
      // a logout mid-loop then does not turn it null under the loop.
      for (Packet packet; session != null && (packet = session.incoming.poll()) != null; ) {
         readPacket(packet);
      }
      for (Actor actor : actors()) {
         actor.updateMovement();
         // The drawn heading turns toward the heading at the actor's turn speed.
         int turn = actor.orientation - actor.renderOrientation & 0x7ff;
         if (turn != 0) {
            // A tick turns by at most walkSpeed units and never past the heading: with walkSpeed
            // 32 and 20 units left, it turns 20.
            int step = Math.min(actor.walkSpeed, turn > 1024 ? 2048 - turn : turn);
            // The sum is masked again, so a turn below 0 or past 2047 wraps: 10 turned back by 32
            // gives 2026.
            actor.renderOrientation = actor.renderOrientation + (turn > 1024 ? -step : step) & 0x7ff;
         }
         actor.updateAnimation();
      }
      if (localPlayer != null) {
         focus.focusX = localPlayer.posX;
         focus.focusY = localPlayer.posY;
         localPlayerLocation = localPlayer.getLocalPoint();
         if (audioStarted) {
            AmbientEmitters.updateVolumes(plane, localPlayer.posX, localPlayer.posY, 1);
         }
      }
      // mode is written only when the WASD setting changes, so a mode set elsewhere holds until
      // that setting next changes.
      if (freeCamera != wasdCamera) {
         freeCamera = wasdCamera;
         mode = wasdCamera ? 1 : 0;
      }
      CameraController.updateCamera();
   }

   /**
    * One packet of the game server: the local player, players and NPCs with their steps,
    * animations, hits and spot anims, varps, skills and chat messages.
    */
   private void readPacket(Packet packet) {
      int opcode = packet.readUnsignedByte();
      if (opcode == 10) {
         localIndex = packet.readUnsignedShort();
         plane = packet.readUnsignedByte();
      } else if (opcode == 11) {
         int index = packet.readUnsignedShort();
         Player player = players[index] != null ? players[index] : new Player();
         player.setPosition(packet.readUnsignedShort(), packet.readUnsignedShort(), true);
         // The appearance is decoded from the rest of the packet, so it must come last. A player
         // already at the index is kept and updated.
         player.decode(new Packet(Arrays.copyOfRange(packet.data, packet.position, packet.data.length)));
         player.name = player.displayName;
         players[index] = player;
         if (index == localIndex) {
            localPlayer = player;
         }
      } else if (opcode == 12) {
         int index = packet.readUnsignedShort();
         // An NPC update always builds a new Npc, replacing any at that index.
         Npc npc = new Npc();
         NpcDefinition definition = npc.definition = NpcDefinition.getDefinition(packet.readUnsignedShort());
         npc.tileFactor = definition.size;
         npc.walkSpeed = definition.rotation;
         npc.defaultAnim = definition.standAnimation;
         npc.standAnim = definition.walkAnimation;
         npc.walkAnim = definition.turnAroundAnimation;
         npc.turnLeftAnim = definition.rotateLeftAnimation;
         npc.turnRightAnim = definition.rotateRightAnimation;
         npc.turnAnim = definition.rotateAnimation;
         npc.setPosition(packet.readUnsignedShort(), packet.readUnsignedShort(), true);
         npcs[index] = npc;
      } else if (opcode >= 13 && opcode <= 16) {
         Actor actor = actor(packet.readUnsignedByte(), packet.readUnsignedShort());
         // A kind and index that name no actor end the packet here, unread.
         if (actor == null) {
            return;
         }
         if (opcode == 13) {
            for (int steps = packet.readUnsignedByte(); steps > 0; steps--) {
               int direction = packet.readUnsignedByte();
               actor.setStep(packet.readUnsignedByte() == 1 ? MoveType.RUN : MoveType.WALK, direction);
            }
         } else if (opcode == 14) {
            int sequence = packet.readUnsignedShort();
            // 65535 means none, here as for the tab, interface and dialogue ids.
            actor.seqId = sequence == 65535 ? -1 : sequence;
            actor.seqFrame = 0;
            actor.seqTick = 0;
            actor.seqRepeats = 0;
            actor.seqLoops = packet.readUnsignedByte();
         } else if (opcode == 15) {
            actor.updateSlots(packet);
            actor.readEffects(packet);
         } else {
            actor.updateHitSplats(packet);
         }
      } else if (opcode == 17) {
         int id = packet.readUnsignedShort();
         VarpCache.values[id] = packet.readInt();
         updateVarp(id);
      } else if (opcode == 18) {
         int skill = packet.readUnsignedByte();
         skillState.xp[skill] = packet.readUnsignedByte();
         skillState.experience[skill] = packet.readInt();
         Scheduler.xpReceived(skill, skillState.experience[skill]);
      } else if (opcode == 19) {
         sendMessage(packet.readCString(), 0, "");
      } else if (opcode == 24) {
         int tab = packet.readUnsignedByte();
         int id = packet.readUnsignedShort();
         tabIds[tab] = id == 65535 ? -1 : id;
      } else if (opcode == 25) {
         int id = packet.readUnsignedShort();
         openInterfaceId = id == 65535 ? -1 : id;
         if (isBankOpen()) {
            // The withdraw and store options in the order the bank option setting gives.
            MenuOptionAction.BANK_OPTION_MENU.apply(Config.bankOptionOrder, null);
         }
      } else if (opcode == 26) {
         Widget container = Widget.widgets[packet.readUnsignedShort()];
         for (int slot = 0, count = packet.readUnsignedByte(); slot < count; slot++) {
            int item = packet.readUnsignedShort();
            int amount = packet.readInt();
            // Slots past the container's length, or for an unknown container, are still read, so
            // each slot's six bytes stay in step.
            if (container != null && container.itemIds != null && slot < container.itemIds.length) {
               container.itemIds[slot] = item;
               container.itemCounts[slot] = amount;
            }
         }
      } else if (opcode == 28) {
         ranks[packet.readUnsignedShort()] = packet.readUnsignedByte();
      } else if (opcode == 29) {
         int id = packet.readUnsignedShort();
         dialogueId = id == 65535 ? -1 : id;
      } else if (opcode == 27) {
         SmeltingDialog.openSmeltPrompt();
      } else if (opcode == 20) {
         int id = packet.readUnsignedShort();
         int type = packet.readUnsignedByte();
         int rotation = packet.readUnsignedByte();
         int x = packet.readUnsignedShort();
         int y = packet.readUnsignedShort();
         placeObject(id, type, rotation, x, y, packet.readUnsignedByte());
      } else if (opcode == 21) {
         int type = packet.readUnsignedByte();
         int x = packet.readUnsignedShort();
         int y = packet.readUnsignedShort();
         removeObject(type, x, y, packet.readUnsignedByte());
      } else if (opcode == 22 || opcode == 23) {
         int id = packet.readUnsignedShort();
         int amount = opcode == 22 ? packet.readInt() : 0;
         int x = packet.readUnsignedShort();
         int y = packet.readUnsignedShort();
         // Ground items go on the plane the player is on.
         Tile tile = tile(plane, x, y);
         WallObject pile = tile.items != null ? tile.items : new WallObject();
         pile.x = x * 128 + 64;
         pile.y = y * 128 + 64;
         if (opcode == 22) {
            SpotAnim item = new SpotAnim();
            item.itemId = id;
            item.amount = amount;
            // A new item goes on top and the others move down one. A pile keeps three, so the one
            // in renderable3 is dropped when a fourth comes.
            pile.renderable3 = pile.renderable2;
            pile.renderable2 = pile.renderable;
            pile.renderable = item;
         } else {
            // The first item with the id, newest first, is taken out and those below it move up:
            // [A, B, C] less B is [A, C, null].
            Renderable[] items = {pile.renderable, pile.renderable2, pile.renderable3};
            for (int i = 0; i < 3; i++) {
               if (items[i] instanceof SpotAnim && ((SpotAnim) items[i]).itemId == id) {
                  System.arraycopy(items, i + 1, items, i, 2 - i);
                  items[2] = null;
                  break;
               }
            }
            pile.renderable = items[0];
            pile.renderable2 = items[1];
            pile.renderable3 = items[2];
         }
         // A pile with nothing left is taken off the tile.
         tile.items = pile.renderable != null ? pile : null;
      }
   }

   /** The scene tile, made when it is first used. */
   private Tile tile(int level, int x, int y) {
      Tile[][][] tiles = scene.getTiles();
      if (tiles[level][x][y] == null) {
         tiles[level][x][y] = new Tile();
      }
      return tiles[level][x][y];
   }

   /**
    * Puts an object on its tile as its type calls for: walls (0-3, 9) as the tile's wall, wall
    * decorations (4-8) as its decoration, floor decorations (22) as its floor object, the rest as
    * a sized object on every tile of its footprint; the agility plugin sees each come. Its model
    * is built turned and placed; one with an animation is an AnimatedModel; one with ambient
    * sounds is an emitter.
    */
   private void placeObject(int id, int type, int rotation, int x, int y, int level) {
      // What stood there of the same kind goes first, so a tile holds at most one wall, one
      // decoration and one floor object.
      removeObject(type, x, y, level);
      ModelHeader definition = ModelHeader.load(id);
      // An odd rotation swaps the footprint's sides.
      int sizeX = (rotation & 1) == 0 ? definition.sizeX : definition.sizeY;
      int sizeY = (rotation & 1) == 0 ? definition.sizeY : definition.sizeX;
      // The model stands at the centre of its footprint: a footprint 3 by 2 at tile (10, 20) puts
      // it at local (1472, 2688).
      int localX = x * 128 + sizeX * 64;
      int localY = y * 128 + sizeY * 64;
      int height = getTileHeight(level, localX, localY);
      Renderable model = definition.animationId != -1
            ? new AnimatedModel(id, type, rotation, level, x, y, definition.animationId, true, null)
            : definition.toModel(type, rotation, RenderState.tileHeights[level], localX, height, localY, null, 0);
      // The hash keeps x in bits 0-6, y in 7-13 and the id from bit 17, leaving bits 14 to 16
      // clear. Id 1000 at (5, 9) gives 1000 << 17 | 9 << 7 | 5 = 131073157.
      long hash = (long) id << 17 | y << 7 | x;
      Tile tile = tile(level, x, y);
      if (type <= 3 || type == 9) {
         GameObject wall = new GameObject();
         wall.objectId = id;
         wall.hash = hash;
         wall.x = localX;
         wall.y = localY;
         wall.elevation = height;
         wall.rotation = rotation;
         wall.renderable = model;
         wall.plane = level;
         tile.gameObject = wall;
         AgilityPlugin.onGameObjectSpawned(tile, wall);
      } else if (type <= 8) {
         CompositeObject decoration = new CompositeObject();
         decoration.hash = hash;
         decoration.x = localX;
         decoration.y = localY;
         decoration.z = height;
         decoration.rawOrientation = rotation;
         decoration.renderable = model;
         decoration.setPlane(level);
         tile.composite = decoration;
         AgilityPlugin.onGameObjectSpawned(tile, decoration);
      } else if (type == 22) {
         GroundObject floor = new GroundObject();
         floor.hash = hash;
         floor.x = localX;
         floor.y = localY;
         floor.elevation = height;
         floor.orientation = rotation;
         floor.renderable = model;
         floor.setPlane(level);
         tile.groundObject = floor;
         AgilityPlugin.onGameObjectSpawned(tile, floor);
      } else {
         SizedObject object = new SizedObject();
         object.hash = hash;
         object.x = localX;
         object.y = localY;
         object.z = height;
         object.flags = rotation << 6;
         object.minTileX = x;
         object.minTileY = y;
         // The footprint is cut at tile 103, the scene's last; removeObject walks the same cut
         // footprint.
         object.maxTileX = Math.min(x + sizeX - 1, 103);
         object.maxTileY = Math.min(y + sizeY - 1, 103);
         object.renderable = model;
         object.setPlane(level);
         for (int tx = x; tx <= object.maxTileX; tx++) {
            for (int ty = y; ty <= object.maxTileY; ty++) {
               Tile covered = tile(level, tx, ty);
               // The object takes the first empty sized slot of each covered tile. A tile whose
               // slots are all taken does not get it.
               int free = Arrays.asList(covered.sizedObjects).indexOf(null);
               if (free >= 0) {
                  covered.sizedObjects[free] = object;
               }
            }
         }
         AgilityPlugin.onGameObjectSpawned(tile, object);
      }
      if (definition.soundId != -1 || definition.ambientSoundIds != null) {
         AmbientEmitters.add(level, x, y, definition, rotation);
      }
   }

   /**
    * Takes the object of the type's kind placed at a tile away, a sized one from its whole
    * footprint; the agility plugin sees it go.
    */
   private void removeObject(int type, int x, int y, int level) {
      Tile tile = scene.getTiles()[level][x][y];
      if (tile == null) {
         return;
      }
      if (type <= 3 || type == 9) {
         AgilityPlugin.onGameObjectDespawned(tile, tile.gameObject);
         tile.gameObject = null;
      } else if (type <= 8) {
         AgilityPlugin.onGameObjectDespawned(tile, tile.composite);
         tile.composite = null;
      } else if (type == 22) {
         AgilityPlugin.onGameObjectDespawned(tile, tile.groundObject);
         tile.groundObject = null;
      } else {
         // Only the sized object whose footprint starts at this tile is taken. It is cleared from
         // every tile of its footprint, where it is found by identity.
         for (SizedObject object : tile.sizedObjects) {
            if (object != null && object.minTileX == x && object.minTileY == y) {
               for (int tx = x; tx <= object.maxTileX; tx++) {
                  for (int ty = y; ty <= object.maxTileY; ty++) {
                     SizedObject[] slots = scene.getTiles()[level][tx][ty].sizedObjects;
                     slots[Arrays.asList(slots).indexOf(object)] = null;
                  }
               }
               AgilityPlugin.onGameObjectDespawned(tile, object);
               return;
            }
         }
      }
   }

   /**
    * What a frame draws in the scene: a renderable at a local position, turned, with its pick tag,
    * lifted above the ground as an item of a pile is by those under it.
    */
   private record Drawn(Renderable renderable, int x, int y, int orientation, long tag, int lift) {

      Drawn(Renderable renderable, int x, int y, int orientation, long tag) {
         this(renderable, x, y, orientation, tag, 0);
      }
   }

   /**
    * The objects and ground items of the plane in view; objects pick with kind 3, ground items
    * with kind 4, their tile in the low bits.
    */
   private void addObjects(List<Drawn> scene) {
      Tile[][] tiles = this.scene.getTiles()[plane];
      // A sized object sits on every tile of its footprint; this set adds it to the scene only
      // once.
      Set<SizedObject> added = new HashSet<>();
      for (int x = 0; x < 104; x++) {
         for (int y = 0; y < 104; y++) {
            Tile tile = tiles[x][y];
            if (tile == null) {
               continue;
            }
            // An object's tag holds its slot (0 wall, 1 decoration, 2 floor, 3 sized) above its tile,
            // and a sized one's place among its tile's sized objects from bit 17 (bit 16 would stop
            // Model.render picking it).
            long tag = 3L << 20 | y << 7 | x;
            if (tile.gameObject != null && tile.gameObject.renderable != null) {
               scene.add(new Drawn(tile.gameObject.renderable, tile.gameObject.x, tile.gameObject.y, 0, tag));
            }
            if (tile.composite != null && tile.composite.renderable != null) {
               scene.add(new Drawn(tile.composite.renderable, tile.composite.x + tile.composite.offsetX,
                     tile.composite.y + tile.composite.offsetY, 0, tag | 1 << 14));
            }
            if (tile.groundObject != null && tile.groundObject.renderable != null) {
               scene.add(new Drawn(tile.groundObject.renderable, tile.groundObject.x, tile.groundObject.y, 0, tag | 2 << 14));
            }
            for (int i = 0; i < tile.sizedObjects.length; i++) {
               SizedObject object = tile.sizedObjects[i];
               if (object != null && object.renderable != null && added.add(object)) {
                  // first met on its own tile: its slot there goes in the tag
                  scene.add(new Drawn(object.renderable, object.x, object.y, 0,
                        3L << 20 | i << 17 | 3 << 14 | object.minTileY << 7 | object.minTileX));
               }
            }
            // A pile's items stand on one another, the oldest at the bottom.
            int lift = 0;
            // Items go from the bottom up: renderable3 (the oldest) to renderable (the newest).
            // Each drawn one lifts the next by its model's cachedModelId, read after
            // computeRadius.
            for (Renderable item : tile.items == null ? new Renderable[0]
                  : new Renderable[] {tile.items.renderable3, tile.items.renderable2, tile.items.renderable}) {
               Model model = item == null ? null : item.getModel();
               if (model != null) {
                  scene.add(new Drawn(item, x * 128 + 64, y * 128 + 64, 0, 4L << 20 | y << 7 | x, lift));
                  model.computeRadius();
                  lift += model.cachedModelId;
               }
            }
         }
      }
   }

   /**
    * Over the scene: the agility obstacles while their markers are on, the marked tiles of the
    * plane, and the names of the ground items, hidden, highlighted or coloured by value as the
    * ground items panel says.
    */
   private void drawTileOverlays(Graphics2D graphics) {
      if (AgilityPlugin.enableAgilityMarkers) {
         AgilityPlugin.renderMarkedObjects();
      }
      if (Config.tileMarkers) {
         graphics.setColor(Config.tileMarkerColor);
         for (MarkedTile marked : markedTiles) {
            Polygon poly = marked.plane == plane
                  ? Perspective.getCanvasTilePoly(this, new LocalPoint(marked.x * 128 + 64, marked.y * 128 + 64)) : null;
            if (poly != null) {
               graphics.draw(poly);
            }
         }
      }
      Tile[][] tiles = scene.getTiles()[plane];
      // Nothing is drawn here while ground items are off.
      for (int x = 0; x < 104 && Config.groundItems; x++) {
         for (int y = 0; y < 104; y++) {
            Point point = tiles[x][y] == null || tiles[x][y].items == null ? null
                  : Perspective.localToCanvas(this, new LocalPoint(x * 128 + 64, y * 128 + 64), plane, 16);
            if (point == null) {
               continue;
            }
            int line = 0;
            for (Renderable renderable : new Renderable[] {tiles[x][y].items.renderable, tiles[x][y].items.renderable2,
                  tiles[x][y].items.renderable3}) {
               if (renderable == null) {
                  continue;
               }
               // readPacket puts only SpotAnim items in piles, so the cast holds.
               SpotAnim item = (SpotAnim) renderable;
               ItemDefinitions definition = ItemDefinitions.get(item.itemId);
               String name = definition.name.toLowerCase(Locale.ROOT);
               if (hiddenItems.contains(name)) {
                  continue;
               }
               boolean priority = highlightedItems.contains(name)
                     || (long) definition.value * item.amount >= Config.itemValue && Config.itemValue > 0;
               String text = definition.name + (item.amount > 1 ? " (" + item.amount + ")" : "");
               // Each name on a tile goes 12 pixels above the one before, the newest lowest; &
               // 0xffffff drops the colour's alpha.
               ui.hintFont.drawCenteredString(text, point.getX(), point.getY() - 12 * line++,
                     priority ? Config.priorityColor.getRGB() & 0xffffff : 0xffffff, true);
            }
         }
      }
   }

   /** The players and the NPCs not hidden by name, each once. */
   private List<Actor> actors() {
      List<Actor> list = new ArrayList<>();
      for (Player player : players) {
         if (player != null) {
            list.add(player);
         }
      }
      for (Npc npc : npcs) {
         // An NPC whose name is in hiddenNpcs is left out of movement, drawing and menus alike.
         if (npc != null && !(npc.getActiveDefinition() != null
               && hiddenNpcs.contains(npc.getActiveDefinition().name.toLowerCase(Locale.ROOT)))) {
            list.add(npc);
         }
      }
      return list;
   }

   /**
    * The world in the view: the actors the render settings show, drawn through Model.render and
    * the rasterizer the HD setting picks, farthest first; then their health bars, hit splats,
    * names and NPC markers. A left click in the view walks to the actor picked under it, else to
    * the tile under it.
    */
   private void drawWorld() {
      SoftCanvas.setClip(viewportY + viewportHeight, viewportX, viewportX + viewportWidth, viewportY);
      Rasterizer.updateClip();
      Rasterizer.useAlternateRenderer(HdPlugin.isGpuEnabled);
      // A press is seen once per frame: it is the newest click's button when clickCount has moved
      // since the last frame, else 0. Of several clicks between two frames, only the newest is
      // seen.
      int press = clicks != ClickHandler.clickCount ? ClickHandler.clickButton : 0;
      clicks = ClickHandler.clickCount;
      int pressX = ClickHandler.clickX;
      int pressY = ClickHandler.clickY;
      // While pressed, the press point counts, not where the mouse has moved since.
      int mouseX = (press != 0 ? pressX : MouseHandler.mouseX) - viewportX;
      int mouseY = (press != 0 ? pressY : MouseHandler.mouseY) - viewportY;
      boolean inView = mouseX >= 0 && mouseY >= 0 && mouseX < viewportWidth && mouseY < viewportHeight;
      // Picking (Viewport.setCamera) is set up only for a point inside the view; outside it,
      // nothing is picked.
      if (inView) {
         Viewport.setCamera(mouseX, mouseY);
      } else {
         Viewport.reset();
      }
      // The actors are listed apart, so only they get overheads after the scene is drawn.
      List<Drawn> drawn = new ArrayList<>();
      for (Actor actor : actors()) {
         if (actor instanceof Player ? Config.renderPlayers : Config.renderNpcs) {
            int kind = actor instanceof Player ? 0 : 1;
            int index = Arrays.asList(kind == 0 ? players : npcs).indexOf(actor);
            // An actor's tag is its kind plus one from bit 20 (1 player, 2 NPC) and its index
            // below. An index in npcs' 32768 slots fits the 16 bits that drawOverheads and
            // menuEntries read back.
            drawn.add(new Drawn(actor, actor.posX, actor.posY, actor.renderOrientation, (kind + 1L) << 20 | index));
         }
      }
      List<Drawn> scene = new ArrayList<>(drawn);
      if (Config.renderScene) {
         addObjects(scene);
      }
      // What lies on the floor goes under what stands on it: the floor decorations first, and a
      // ground item before what is as far away.
      scene.sort(Comparator.comparingInt((Drawn d) -> d.tag >> 14 == (3 << 6 | 2) ? 0 : 1)
            .thenComparingInt(d -> -Math.abs(d.x - viewX) - Math.abs(d.y - viewY))
            .thenComparingInt(d -> d.tag >> 20 == 4 ? 0 : 1));
      // The sort above draws floor decorations first: their tag shifted down 14 bits is 3 << 6 | 2
      // (194). A sized object's is 195 or more. An actor's never matches, since an NPC index below
      // 32768 adds at most 1 to 2 << 6. Next the scene goes farthest first, by the distance along
      // x plus along y from the camera, so nearer things are drawn over farther ones. At one
      // distance a ground item goes before the rest.
      for (Drawn d : scene) {
         d.renderable.render(d.orientation, Trig.sinPitch, Trig.cosPitch, Trig.sinYaw, Trig.cosYaw, d.x - viewX,
               getTileHeight(plane, d.x, d.y) - d.lift - viewHeight, d.y - viewY, d.tag);
      }
      if (press != 0 && connection != null) {
         if (menu != null) {
            // A left click on an open menu's row chooses it; any click closes the menu.
            int row = (pressY - menuY - 18) / 15;
            if (press == 1 && pressX >= menuX && pressX < menuX + menuWidth
                  && pressY >= menuY + 18 && row < menu.size()) {
               choose(menu.get(row));
            }
            menu = null;
         } else if (press == 1 && tabAt(pressX, pressY) != null) {
            // A tab of the row opens that side tab.
            tabIndex = tabAt(pressX, pressY).index;
         } else if (press == 1 && ui.dialogMode == 2 && pressY >= 338) {
            SmeltingDialog.updateHover();
            SmeltingDialog.activateHover();
         } else {
            // A dropdown always opens its choices; on an item or in the view a left click takes
            // the first option and a right click opens the menu.
            List<MenuEntry> dropdown = dropdownEntries(pressX, pressY);
            List<MenuEntry> entries = dropdown != null ? dropdown : itemEntries(pressX, pressY);
            if (entries == null && inView) {
               entries = menuEntries();
            }
            // A left click takes the first entry, except on a dropdown, which opens its choices on
            // either button.
            if (entries != null && press == 1 && dropdown == null) {
               choose(entries.get(0));
            } else if (entries != null) {
               menu = entries;
               menuX = pressX;
               menuY = pressY;
            }
         }
      }
      // Picking ends before the overlays, which project points of their own.
      Viewport.reset();
      Graphics2D graphics = ((BufferedImage) screenImage.getImage()).createGraphics();
      CallbackHooks.setGraphics(graphics);
      for (Drawn actor : drawn) {
         drawOverheads((Actor) actor.renderable, (int) actor.tag & 0xffff, graphics);
      }
      drawTileOverlays(graphics);
      CallbackHooks.setGraphics(null);
      graphics.dispose();
      SoftCanvas.resetClip();
   }

   /** One row of the right-click menu: an option on a target of a kind (as GameConnection.option has them) at a tile. */
   private record MenuEntry(String option, String target, int kind, int id, int tileX, int tileY) {
   }

   /** The open right-click menu, null while none is open, and where it is drawn. */
   private List<MenuEntry> menu;
   private int menuX;
   private int menuY;
   private int menuWidth;

   /**
    * The options on what Model.render picked under the mouse, nearest first: each NPC's, object's
    * and ground item's as its definition names them, a player's Follow, Trade with and Attack;
    * then Walk here (to the ground tile the mouse ray meets), Mark tile there while Shift is held,
    * and Cancel. A swapped NPC's chosen option comes first; Attack comes first, after Walk here
    * or not at all as the attack option settings say.
    */
   private List<MenuEntry> menuEntries() {
      List<MenuEntry> entries = new ArrayList<>();
      List<MenuEntry> rightOnly = new ArrayList<>();
      Set<Long> seen = new HashSet<>();
      Tile[][] tiles = scene.getTiles()[plane];
      // The scene is drawn farthest first, so reading the picks from the last back puts the
      // nearest first.
      for (int i = Viewport.eventCount - 1; i >= 0; i--) {
         long tag = Viewport.events[i];
         // The kind sits in the bits from 20 up: 1 a player, 2 an NPC, 3 an object, 4 a ground
         // item. For objects and items, x is in bits 0-6 and y in bits 7-13. For actors, the low
         // 16 bits are the index instead.
         int kind = (int) (tag >> 20);
         int x = (int) tag & 127;
         int y = (int) tag >> 7 & 127;
         // Each tag is taken once; the three items of a pile share one tag, and all three are
         // listed from it.
         if (!seen.add(tag)) {
            continue;
         }
         if (kind <= 2) {
            Actor actor = actor(kind - 1, (int) tag & 0xffff);
            if (actor == null || actor == localPlayer) {
               // The local player gets no options of its own.
               continue;
            }
            NpcDefinition definition = kind == 2 ? ((Npc) actor).getActiveDefinition() : null;
            String name = definition != null ? definition.name : actor.name;
            // The actions are cloned because a swap reorders them in place; the definition's own
            // order stays as it was.
            String[] options = definition != null ? definition.actions.clone() : new String[] {"Follow", "Trade with", "Attack"};
            Integer swap = kind == 2 && Config.menuEntrySwap ? npcOptions.get(name.toLowerCase(Locale.ROOT)) : null;
            // Example: with swap 2, [A, B, C, D] becomes [C, A, B, D].
            if (swap != null && swap >= 0 && swap < options.length && options[swap] != null) {
               String first = options[swap];
               System.arraycopy(options, 0, options, 1, swap);
               options[0] = first;
            }
            // Attack mode 0 keeps Attack in place, 1 moves it after Walk here, and 2 puts it first
            // among the actor's options. Any other value leaves it out.
            int attackMode = kind == 2 ? Config.npcAttackOption : Config.playerAttackOption;
            List<MenuEntry> own = new ArrayList<>();
            for (String option : options) {
               if (option == null) {
                  continue;
               }
               // The entry kind is 0 for a player and 1 for an NPC, and its target tile is the
               // first of the actor's path.
               MenuEntry entry = new MenuEntry(option, name, kind == 1 ? 0 : 1, (int) tag & 0xffff, actor.pathX[0], actor.pathY[0]);
               if (!option.equals("Attack")) {
                  own.add(entry);
               } else if (attackMode == 1) {
                  rightOnly.add(entry);
               } else if (attackMode == 2) {
                  own.add(0, entry);
               } else if (attackMode == 0) {
                  own.add(entry);
               }
            }
            entries.addAll(own);
         } else if (kind == 3 && tiles[x][y] != null) {
            // The slot is in bits 14-15, and a sized object's place among its tile's sized objects
            // is in bits 17-19, as addObjects packs them.
            int slot = (int) tag >> 14 & 3;
            BaseTileObject object = slot == 0 ? tiles[x][y].gameObject : slot == 1 ? tiles[x][y].composite
                  : slot == 2 ? tiles[x][y].groundObject : tiles[x][y].sizedObjects[(int) tag >> 17 & 7];
            ModelHeader definition = object == null ? null : ModelHeader.load(object.getId());
            for (int a = 0; definition != null && a < definition.actions.length; a++) {
               if (definition.actions[a] != null) {
                  entries.add(new MenuEntry(definition.actions[a], definition.name, 3, object.getId(), x, y));
               }
            }
         } else if (kind == 4 && tiles[x][y] != null && tiles[x][y].items != null) {
            for (Renderable item : new Renderable[] {tiles[x][y].items.renderable, tiles[x][y].items.renderable2,
                  tiles[x][y].items.renderable3}) {
               if (item != null) {
                  // its definition's ground options, Take where it gives none
                  ItemDefinitions definition = ItemDefinitions.get(((SpotAnim) item).itemId);
                  int before = entries.size();
                  for (String option : definition.groundActions) {
                     if (option != null) {
                        entries.add(new MenuEntry(option, definition.name, 4, definition.id, x, y));
                     }
                  }
                  if (entries.size() == before) {
                     entries.add(new MenuEntry("Take", definition.name, 4, definition.id, x, y));
                  }
               }
            }
         }
      }
      // Walk here is always offered. With no ground tile its target is -1, and choose sends no
      // walk for that.
      int[] ground = groundTile();
      entries.add(new MenuEntry("Walk here", "", -1, 0, ground == null ? -1 : ground[0], ground == null ? -1 : ground[1]));
      if (shiftDown && ground != null) {
         entries.add(new MenuEntry("Mark tile", "", -1, 0, ground[0], ground[1]));
      }
      entries.addAll(rightOnly);
      entries.add(new MenuEntry("Cancel", "", -1, 0, -1, -1));
      return entries;
   }

   /** The ground tile the ray under the mouse (Viewport) meets, null when it meets none. */
   private int[] groundTile() {
      Viewport.computeBounds();
      // The ray from depth 50 to 3500 under the mouse, relative to the camera, meets the ground.
      int groundY = getTileHeight(plane, viewX, viewY) - viewHeight;
      int nearY = Viewport.centerY - Viewport.halfY;
      if (Viewport.halfY != 0) {
         // The ground is taken as flat at the height under the camera. t is where the ray crosses
         // that height, from its near end (0) to its far end (1). Outside 0 to 1 the ray meets no
         // ground in range, and a level ray (halfY 0) meets none at all.
         double t = (groundY - nearY) / (2.0 * Viewport.halfY);
         if (t >= 0 && t <= 1) {
            int x = viewX + Viewport.centerX - Viewport.halfX + (int) (t * 2 * Viewport.halfX);
            int y = viewY + Viewport.centerZ - Viewport.halfZ + (int) (t * 2 * Viewport.halfZ);
            // Local units are 128 per tile: 1300 >> 7 is tile 10.
            return new int[] {x >> 7, y >> 7};
         }
      }
      return null;
   }

   /**
    * Does what a menu row says: walks, sends the option to the server, applies a dropdown's
    * choice, or nothing for Cancel.
    */
   private void choose(MenuEntry entry) {
      if (entry.kind == -2) {
         // A dropdown row carries its widget id in tileX and the choice's index in id.
         Widget dropdown = Widget.widgets[entry.tileX];
         dropdown.options.select(dropdown.options.getOptions()[entry.id]);
         if (dropdown.action != null) {
            dropdown.action.apply(entry.id, dropdown);
         }
         // A key-binding choice changes the bindings, so their labels are shown again.
         if (dropdown.action == MenuOptionAction.KEYBIND_SELECTION) {
            KeyBindings.refreshLabels();
         }
      } else if (entry.option.equals("Walk here")) {
         if (entry.tileX >= 0) {
            connection.walk(entry.tileX, entry.tileY);
         }
      } else if (entry.option.equals("Mark tile")) {
         // Marks the tile on the plane shown, or unmarks it when it is marked already.
         if (!markedTiles.removeIf(t -> t.x == entry.tileX && t.y == entry.tileY && t.plane == plane)) {
            MarkedTile marked = new MarkedTile();
            marked.x = entry.tileX;
            marked.y = entry.tileY;
            marked.plane = plane;
            markedTiles.add(marked);
         }
         SettingsIO.saveMarkedTiles();
      } else if (entry.option.endsWith("-X")) {
         // Asks the amount in the chat box; a withdrawn amount is remembered for the menus.
         Widget.openPrompt(65535, "Enter amount:", null, 1, 0, false, false); // 65535: no component titled
         ui.promptTarget = "Enter amount:";
         ui.amountTaker = amount -> {
            if (entry.option.startsWith("Withdraw")) {
               // The amount is stored before the bank menus are rebuilt, so they show it.
               withdrawXAmount = amount;
               MenuOptionAction.BANK_OPTION_MENU.apply(Config.bankOptionOrder, null);
            }
            // Every X in the option becomes the amount: Withdraw-X with 10 sends Withdraw-10.
            connection.option(entry.option.replace("X", String.valueOf(amount)), entry.kind, entry.id, entry.tileX, entry.tileY);
         };
      } else if (entry.kind >= 0) {
         connection.option(entry.option, entry.kind, entry.id, entry.tileX, entry.tileY);
         if (entry.kind <= 1) {
            // an option on a player or an NPC walks toward it
            connection.walk(entry.tileX, entry.tileY);
         }
      }
   }

   /** The open right-click menu: "Choose Option" over a row per entry, kept on the screen. */
   private void drawMenu() {
      List<MenuEntry> shown = menu;
      if (shown == null) {
         return;
      }
      int width = ui.labelFont.stringWidth("Choose Option") + 8;
      for (MenuEntry entry : shown) {
         width = Math.max(width, ui.labelFont.stringWidth(entry.option + " " + entry.target) + 8);
      }
      int height = 18 + shown.size() * 15 + 2;
      // The kept-on-screen place is stored back in menuX and menuY, so the click test in drawWorld
      // matches the rows where they are drawn. Example: three rows make 18 + 45 + 2 = 65 pixels.
      menuX = Math.max(0, Math.min(menuX, 765 - width));
      menuY = Math.max(0, Math.min(menuY, 503 - height));
      menuWidth = width;
      SoftCanvas.fillRect(menuX, menuY, width, height, 0x5d5447);
      SoftCanvas.fillRect(menuX + 1, menuY + 17, width - 2, height - 18, 0);
      // The title is the frame's colour inverted: 0x5d5447 ^ 0xffffff is 0xa2abb8.
      ui.labelFont.drawString(false, menuX + 3, 0x5d5447 ^ 0xffffff, "Choose Option", menuY + 14);
      for (int row = 0; row < shown.size(); row++) {
         MenuEntry entry = shown.get(row);
         ui.labelFont.drawString(true, menuX + 3, 0xffffff, entry.option + " @yel@" + entry.target, menuY + 31 + row * 15);
      }
   }

   /**
    * Over an actor (index: its place in players or npcs): its health bars, name and rank icon
    * above the head, its hit splats on its body, and for a marked NPC its hull, tile or outline in
    * the marker colour.
    */
   private void drawOverheads(Actor actor, int index, Graphics2D graphics) {
      Point head = Perspective.localToCanvas(this, actor.getLocalPoint(), plane, actor.cachedModelId + 15);
      if (head == null) {
         return;
      }
      // head is on the canvas; overheadPoint is relative to the view.
      overheadPoint.screenX = head.getX() - viewportX;
      overheadPoint.screenY = head.getY() - viewportY;
      int y = 0;
      for (HealthBarList bar = (HealthBarList) actor.effectList.firstNode(); bar != null;
            bar = (HealthBarList) actor.effectList.nextNode()) {
         // Each bar drawn returns the height the next one stacks from.
         HealthBarEntry entry = bar.getEntry(cycle);
         if (entry != null) {
            // The bar's width and fade go by the time since its entry came.
            int time = cycle - entry.time;
            y = bar.draw(bar.definition.getBackSprite(), bar.definition.getFrontSprite(), bar.definition.width, 0,
                  HealthBarList.computeY(entry, bar.definition, time, bar.definition.width),
                  HealthBarList.computeAlpha(entry, bar.definition, time), y);
         }
      }
      NpcDefinition definition = actor instanceof Npc ? ((Npc) actor).getActiveDefinition() : null;
      String name = definition != null ? definition.name : actor.name;
      if (Config.namesAboveHeads && name != null) {
         ui.hintFont.drawCenteredString(name, head.getX(), head.getY() - y, 0xffffff, true);
         y += 14;
      }
      ImageFactory rank = actor instanceof Player ? rankIcon(index) : null;
      if (rank != null) {
         rank.draw(head.getX() - rank.width / 2, head.getY() - y - rank.height);
      }
      Point body = Perspective.localToCanvas(this, actor.getLocalPoint(), plane, actor.cachedModelId / 2);
      for (int slot = 0; slot < 4 && body != null; slot++) {
         if (actor.slotEnds[slot] > cycle) {
            // One splat in the middle, the others above, left and right of it.
            int x = body.getX() + (slot == 2 ? -18 : slot == 3 ? 18 : 0);
            int top = body.getY() - (slot == 1 ? 20 : slot >= 2 ? 10 : 0) - 7;
            SoftCanvas.fillRect(x - 9, top, 18, 14, 0xaa0000);
            ui.hintFont.drawCenteredString(String.valueOf(actor.slotLevels[slot]), x, top + 12, 0xffffff, true);
         }
      }
      if (Config.npcMarkers && definition != null && (markedNpcs.contains(index)
            || markedNpcNames.stream().anyMatch(definition.name::equalsIgnoreCase))) {
         graphics.setColor(Config.npcMarkerColor);
         Shape hull = Perspective.getClickbox(this, actor.getModel(), actor.renderOrientation, actor.getLocalPoint());
         if (Config.npcMarkerHull && hull != null) {
            graphics.draw(hull);
         }
         if (Config.npcMarkerTile && actor.getPolygon() != null) {
            graphics.draw(actor.getPolygon());
         }
         if (Config.npcMarkerOutline && hull != null) {
            graphics.setStroke(new BasicStroke(2));
            graphics.draw(hull);
            // The stroke goes back to 1, so later drawing with graphics is thin again.
            graphics.setStroke(new BasicStroke(1));
         }
      }
   }

   /**
    * Opens the disk cache and makes the loader of every archive; each starts with the master
    * index from the update server.
    */
   public static void openArchives() {
      DataPaths.openCache();
      RequestWorker.start();
      Archives.ANIMATIONS = load(ArchiveKey.ANIMATIONS);
      Archives.SKELETONS = load(ArchiveKey.SKELETONS);
      Archives.CONFIGS = load(ArchiveKey.CONFIGS);
      Archives.INTERFACES = load(ArchiveKey.INTERFACES);
      Archives.SOUND_EFFECTS = load(ArchiveKey.SOUND_EFFECTS);
      Archives.MAPS = load(ArchiveKey.MAPS);
      Archives.MUSIC_TRACKS = load(ArchiveKey.MUSIC_TRACKS);
      Archives.MODELS = load(ArchiveKey.MODELS);
      Archives.SPRITES = load(ArchiveKey.SPRITES);
      Archives.TEXTURES = load(ArchiveKey.TEXTURES);
      Archives.BINARY = load(ArchiveKey.BINARY);
      Archives.MUSIC_JINGLES = load(ArchiveKey.MUSIC_JINGLES);
      Archives.CLIENT_SCRIPTS = load(ArchiveKey.CLIENT_SCRIPTS);
      Archives.FONTS = load(ArchiveKey.FONTS);
      Archives.MUSIC_SAMPLES = load(ArchiveKey.MUSIC_SAMPLES);
      Archives.MUSIC_PATCHES = load(ArchiveKey.MUSIC_PATCHES);
      Archives.ARCHIVE_17 = load(ArchiveKey.ARCHIVE_17);
      Archives.WORLDMAP_GEOGRAPHY = load(ArchiveKey.WORLDMAP_GEOGRAPHY);
      Archives.WORLDMAP = load(ArchiveKey.WORLDMAP);
      Archives.WORLDMAP_GROUND = load(ArchiveKey.WORLDMAP_GROUND);
      Archives.DB_TABLE_INDEX = load(ArchiveKey.DB_TABLE_INDEX);
   }

   /**
    * One frame's cache work: the update-server connection is kept going, and the groups read from
    * disk are handed to their archives.
    */
   public static void tick() {
      if (js5Client.process()) {
         reporter.error = null;
      } else {
         ConnectionManager.pollConnection();
      }
      RequestWorker.flushCompleted();
      // Audio starts once, when all five audio archives are loaded.
      if (!audioStarted && Archives.SOUND_EFFECTS.isLoaded() && Archives.MUSIC_TRACKS.isLoaded()
            && Archives.MUSIC_JINGLES.isLoaded() && Archives.MUSIC_SAMPLES.isLoaded()
            && Archives.MUSIC_PATCHES.isLoaded()) {
         Audio.initFactory();
         Audio.init(true, Archives.SOUND_EFFECTS, Archives.MUSIC_TRACKS, Archives.MUSIC_JINGLES,
               Archives.MUSIC_SAMPLES, Archives.MUSIC_PATCHES);
         audioStarted = true;
         loginMusic = !isLoggedIn();
         if (loginMusic) {
            Audio.playMainTrack();
         }
      }
      if (audioStarted) {
         // The login music stops at login and comes back at logout.
         if (loginMusic == isLoggedIn()) {
            loginMusic = !loginMusic;
            if (loginMusic) {
               Audio.queueMainTrack();
               AmbientEmitters.stopAll();
            } else {
               Audio.setTrack(-1);
            }
         }
         Audio.updateSounds();
         Audio.advance();
         Audio.tryStartPending();
      }
      // cycle counts ticks; health bars and hit splats time themselves against it.
      cycle++;
   }

   /** Set once the audio archives' tables are in and Audio.init has run. */
   private static boolean audioStarted;
   /** Whether the login music was last started rather than stopped. */
   private static boolean loginMusic;

   /** Archive 17 onwards may be missing from the update server; they then load empty. */
   private static ArchiveLoader load(ArchiveKey key) {
      return ConnectionManager.createRequest(key, false, false, true, key.getArchiveId() >= 17);
   }

   /** How far all the archives have loaded, 0 to 100. */
   public static int loadPercent() {
      ArchiveLoader[] loaders = {Archives.ANIMATIONS, Archives.SKELETONS, Archives.CONFIGS, Archives.INTERFACES,
            Archives.SOUND_EFFECTS, Archives.MAPS, Archives.MUSIC_TRACKS, Archives.MODELS, Archives.SPRITES,
            Archives.TEXTURES, Archives.BINARY, Archives.MUSIC_JINGLES, Archives.CLIENT_SCRIPTS, Archives.FONTS,
            Archives.MUSIC_SAMPLES, Archives.MUSIC_PATCHES, Archives.ARCHIVE_17, Archives.WORLDMAP_GEOGRAPHY,
            Archives.WORLDMAP, Archives.WORLDMAP_GROUND, Archives.DB_TABLE_INDEX};
      int total = 0;
      for (ArchiveLoader loader : loaders) {
         // Once its reference table is in, an archive counts its groups.
         total += loader.isLoaded() ? loader.getProgress() : loader.getLoadPercent();
      }
      // This is an integer average of the 21 loaders. With each loader at most 100, it reaches 100
      // only when every loader does.
      return total / loaders.length;
   }

   /**
    * Opens the component in its own window instead of the launcher.
    */
   public static void startFrameless() {
      EventQueue.invokeLater(() -> {
         Client client = new Client();
         GameCanvas canvas = new GameCanvas(client);
         GameFrame frame = new GameFrame(canvas, 765, 503, false);
         frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
         frame.add(canvas);
         canvas.setBounds(0, 0, 765, 503);
         client.backBuffer = canvas;
         client.start(true);
      });
   }

   public static NodeTable createTable(int size) {
      return new NodeTable(size);
   }

   /**
    * Adds a message to the chat box.
    */
   public void sendMessage(String text, int type, String name) {
      synchronized (chatMessages) {
         // Locked because packets add messages on the game loop while login adds them from its own
         // thread.
         chatMessages.addFirst(name == null || name.isEmpty() ? text : name + ": " + text);
      }
   }

   /**
    * The names listed in a file of the data folder, one per line, in lower case; none, and false,
    * when it cannot be read.
    */
   private static boolean readNames(String file, Set<String> names) {
      // The set is cleared first, so a file that cannot be read leaves it empty. Lines are trimmed
      // and lower-cased, and blank ones are skipped.
      names.clear();
      try {
         for (String line : Files.readAllLines(Paths.get(DataPaths.getDirectory(), file))) {
            if (!line.trim().isEmpty()) {
               names.add(line.trim().toLowerCase(Locale.ROOT));
            }
         }
         return true;
      } catch (IOException e) {
         return false;
      }
   }

   public void clearHighlightedItems() {
      highlightedItems.clear();
   }

   public void clearHiddenItems() {
      hiddenItems.clear();
   }

   /**
    * Reads the names listed in hidden_npcs.txt, one per line.
    */
   public void reloadHiddenNpcs() {
      if (!readNames("hidden_npcs.txt", hiddenNpcs)) {
         sendMessage("Unable to read hidden_npcs.txt", 0, "");
      }
   }

   public Scene getScene() {
      return scene;
   }

   public int getBaseX() {
      return baseX;
   }

   public int getBaseY() {
      return baseY;
   }

   public int getRenderFlags() {
      return renderFlags;
   }

   public boolean useHardwareRenderer() {
      return modelRenderer != null && isAlphaEnabled();
   }

   public int getCameraX() {
      return viewX;
   }

   public int getCameraY() {
      return viewY;
   }

   public int getCameraZ() {
      return viewHeight;
   }

   public int getCameraPitch() {
      return pitch;
   }

   public int getCameraYaw() {
      return cameraYaw;
   }

   public int getMapAngle() {
      return mapAngle;
   }

   public int getMinimapX() {
      return minimapX;
   }

   public int getMinimapY() {
      return minimapY;
   }

   public LocalPoint getLocalPlayerLocation() {
      return localPlayerLocation;
   }

   public static boolean isLimitedFrameRate() {
      return limitedFrameRate;
   }

   /**
    * Points the camera at its yaw and pitch: the sines and cosines the scene is drawn with.
    */
   public static void updateLook() {
      // & 0x7ff wraps any angle into the tables' 2048 entries.
      Trig.sinYaw = Rasterizer.sinTable[instance.cameraYaw & 0x7ff];
      Trig.cosYaw = Rasterizer.cosTable[instance.cameraYaw & 0x7ff];
      Trig.sinPitch = Rasterizer.sinTable[instance.pitch & 0x7ff];
      Trig.cosPitch = Rasterizer.cosTable[instance.pitch & 0x7ff];
   }

   /**
    * The camera has moved: unless a cinematic shot holds it, it stands three cameraZoom units from the
    * eased focus point (posY east, posX north, at CameraController's height), turned by yaw and
    * tilted down by pitch, and looks at it.
    */
   public static void updateView() {
      Client c = instance;
      if (!c.cinematic) {
         c.cameraYaw = c.yaw;
         int distance = cameraZoom * 3;
         // The trig tables are scaled by 65536, so >> 16 gives local units; zoom 600 puts the
         // camera 1800 away. yaw must already be within 0 to 2047, as cameraYaw is not masked for
         // these lookups.
         int flat = distance * Rasterizer.cosTable[c.pitch & 0x7ff] >> 16;
         c.viewX = c.posY + (flat * Rasterizer.sinTable[c.cameraYaw] >> 16);
         c.viewY = c.posX - (flat * Rasterizer.cosTable[c.cameraYaw] >> 16);
         c.viewHeight = CameraController.cameraHeight - (distance * Rasterizer.sinTable[c.pitch & 0x7ff] >> 16);
      }
      updateLook();
   }

   public static boolean hasModifier() {
      return ctrlDown;
   }

   /**
    * The ground height at a local point, blended between the four tile corners around it. A tile
    * flagged as a bridge (setting bit 2 on plane 1) takes its ground from the plane above, as the
    * camera does. Points off the scene have height 0; its far edge takes the height one unit inside.
    */
   public static int getTileHeight(int plane, int x, int y) {
      // Local units are 128 per tile, so the scene spans 0 to 13312. A point on the far edge is
      // moved one unit in; tileX + 1 then reaches 104 at most, and the height arrays need 105
      // entries a side.
      int edge = 104 << 7;
      if (x < 0 || y < 0 || x > edge || y > edge) {
         return 0;
      }
      x = Math.min(x, edge - 1);
      y = Math.min(y, edge - 1);
      int tileX = x >> 7;
      int tileY = y >> 7;
      // The bridge flag is read from plane 1 for every plane below 3; the plane < 3 check keeps
      // plane + 1 within the four planes.
      if (plane < 3 && (RenderState.tileSettings[1][tileX][tileY] & 2) == 2) {
         plane++;
      }
      int[][] heights = RenderState.tileHeights[plane];
      int fineX = x & 127;
      int fineY = y & 127;
      // The height is blended along x, then along y, with fractions out of 128. Corners 0 and 256
      // at fineX 32 give 0 * 96 + 256 * 32 >> 7 = 64.
      int south = heights[tileX][tileY] * (128 - fineX) + heights[tileX + 1][tileY] * fineX >> 7;
      int north = heights[tileX][tileY + 1] * (128 - fineX) + heights[tileX + 1][tileY + 1] * fineX >> 7;
      return south * (128 - fineY) + north * fineY >> 7;
   }

   /** Tweened actor models are off: SequenceDefinition takes no packed frames. */
   public static boolean isModelMergeEnabled() {
      return false;
   }

   public static boolean isPlayerMergeEnabled() {
      return false;
   }

   public static boolean canChat() {
      return isLoggedIn() && openInterfaceId == -1;
   }

   public boolean isBusy() {
      return pendingAction != 0;
   }

   public void closeInterface() {
      openInterfaceId = -1;
      needsRedraw = true;
   }

   public static void setCameraZoom(int zoom) {
      cameraZoom = zoom;
   }

   public int getScrollMode() {
      return scrollMode;
   }

   public int getScrollPosition() {
      return scrollPosition;
   }

   public void setScrollPosition(int position) {
      scrollPosition = position;
   }

   public boolean isFixedLayout() {
      return layoutId == 0;
   }

   public boolean isResizable() {
      return layoutId == 1;
   }

   public static boolean isCompactLayout() {
      return Config.compactLayout;
   }

   public void refreshLayout() {
      invalidate();
      repaint();
   }

   public Dimension getCanvasSize() {
      return getSize();
   }

   public static boolean isStretched() {
      return stretched;
   }

   public void setStretched(boolean on) {
      stretched = on;
   }

   public boolean isPerformanceMode() {
      return performanceMode;
   }

   public void setPerformanceMode(boolean on) {
      performanceMode = on;
   }

   public boolean isIntegerScaling() {
      return integerScaling;
   }

   public void setIntegerScaling(boolean on) {
      integerScaling = on;
   }

   public boolean isKeepAspectRatio() {
      return keepAspectRatio;
   }

   public void setKeepAspectRatio(boolean on) {
      keepAspectRatio = on;
   }

   public int getResizableScale() {
      return resizableScale;
   }

   public void setResizableScale(int percent) {
      resizableScale = percent;
   }

   /** The size the game is drawn at before it is stretched onto the component. */
   public Dimension getStretchedDimension() {
      if (!stretched || isFixedLayout()) {
         return new Dimension(765, 503);
      }
      // Example: scale 50 on a 1000 by 700 component draws at 500 by 350. Neither side goes below
      // 1.
      return new Dimension(Math.max(1, getWidth() * (100 - resizableScale) / 100), Math.max(1, getHeight() * (100 - resizableScale) / 100));
   }

   /** The size of the component on screen. */
   public Dimension getClientDimension() {
      return getSize();
   }

   /**
    * Lays the component out again for the current stretch settings.
    */
   public void applyStretched(boolean repaint) {
      refreshLayout();
   }

   /** The screen buffer the 2D drawing writes into. */
   public static SoftwareCanvas screenImage;

   public static BufferProvider getScreenImage() {
      return screenImage;
   }

   /**
    * Whether the screen buffer keeps an alpha byte per pixel: a GPU renderer draws the interface
    * over its own scene.
    */
   public boolean isAlphaEnabled() {
      return GpuPlugin.isGpuEnabled || HdPlugin.isGpuEnabled;
   }

   /** A GPU renderer reads the screen buffer itself instead of it being painted. */
   public boolean usesPixelBuffer() {
      return isAlphaEnabled();
   }

   /** The screen buffer is scaled onto the canvas while stretched. */
   public static boolean useVolatileImage() {
      return stretched;
   }

   /** Performance mode stretches with the nearest pixel instead of blending. */
   public static boolean useNearestScaling() {
      return instance != null && instance.performanceMode;
   }

   /** Whether every archive has loaded. */
   public boolean isLoaded() {
      // DB_TABLE_INDEX is the last loader openArchives makes, so once it is non-null, loadPercent
      // has every loader to read.
      return Archives.DB_TABLE_INDEX != null && loadPercent() == 100;
   }

   /** Whether the mouse is over a sprite drawn at (x, y). */
   public static boolean isMouseOver(int x, int y, ImageFactory sprite) {
      return MouseHandler.mouseX >= x && MouseHandler.mouseY >= y && MouseHandler.mouseX < x + sprite.width
            && MouseHandler.mouseY < y + sprite.height;
   }

   public static boolean isRenderEnabled(boolean hd) {
      return hd ? HdPlugin.isGpuEnabled : GpuPlugin.isGpuEnabled;
   }

   /**
    * Switches the GPU (hd false) or HD (hd true) renderer on or off.
    */
   public void setRenderEnabled(boolean on, boolean hd) {
      if (hd) {
         HdPlugin.isGpuEnabled = on;
      } else {
         GpuPlugin.isGpuEnabled = on;
      }
   }

   public static boolean isHdMinimap() {
      return hdMinimap;
   }

   public void setHdMinimap(boolean on) {
      hdMinimap = on;
   }

   /**
    * The client's state is one value, reporter.level: 5 or less while the cache loads, 10 at the
    * login screen, above 20 once logged in: 30 from the login, 25 once a LOADING state was set.
    */
   public static boolean isLoggedIn() {
      return reporter.level > 20;
   }

   /**
    * LOADING, once logged in, sets the state to 25: still logged in; no scene is loaded again, as
    * the world comes from the server's packets alone.
    */
   public void setGameState(GameState state) {
      if (state == GameState.LOADING && isLoggedIn()) {
         reporter.level = 25;
      }
   }

   /** Packed 0xRRGGBB. */
   public void setSkyColor(int rgb) {
      skyColor = rgb;
   }

   /**
    * Applies a changed varp: the client settings stored in varps take effect here.
    */
   public void updateVarp(int id) {
      if (id == 166) {
         // Brightness levels 1 to 4 are 0.9 down to 0.6.
         brightnessState = 1.0 - VarpCache.values[166] / 10.0;
         Rasterizer.buildColorTable(brightnessState);
      } else if (id == 168) {
         Audio.setVolume(volumeAt(VarpCache.values[168], 255));
      } else if (id == 169) {
         Audio.setEffectVolume(volumeAt(VarpCache.values[169], 127));
      } else if (id == 780) {
         Audio.setAreaVolume(volumeAt(VarpCache.values[780], 127));
      }
   }

   /**
    * The volume of a volume varp: level 0 is full, 4 is off, and the levels between are evenly
    * spaced.
    */
   private static int volumeAt(int level, int full) {
      // Levels outside 0 to 4 are clamped. Example: level 2 of 255 gives 255 * 2 / 4 = 127.
      return full * (4 - Math.max(0, Math.min(4, level))) / 4;
   }

   /**
    * Runs the hotkey bound to this slot: slot i opens side tab i.
    */
   public static void fireHotkey(int slot) {
      tabIndex = slot;
      needsRedraw = true;
   }

   /**
    * The experience a skill needs for the given level.
    */
   public static int xpForLevel(int level) {
      int points = 0;
      for (int lvl = 1; lvl < level; lvl++) {
         // Each term is cut to an int before the sum, which is divided by 4 at the end. Level 2
         // needs (int) (1 + 300 * 2^(1/7)) / 4 = 332 / 4 = 83; level 1 or less needs 0.
         points += (int) (lvl + 300.0 * Math.pow(2.0, lvl / 7.0));
      }
      return points / 4;
   }

   public static int currentXp(int skill) {
      return skillState.experience[skill];
   }

   /**
    * Text sent by the server as it is shown.
    */
   public static String decodeText(String text) {
      return text;
   }

   public static final class ScreenPoint {
      public int screenX = -1;
      public int screenY = -1;
   }

   public static final class Focus {
      public int focusX;
      public int focusY;
   }

   /**
    * The local player's skills: xp holds the levels, experience the points.
    */
   public static final class SkillState {
      public final int[] xp = new int[SkillNames.names.length];
      public final int[] experience = new int[SkillNames.names.length];
   }
}
