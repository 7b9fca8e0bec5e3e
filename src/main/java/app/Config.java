package app;

import java.awt.Color;

/**
 * The client's settings, all static. settings.SettingsIO saves and loads them, and the launcher's
 * panels edit them.
 */
public final class Config {

   /**
    * None of these fields is volatile or guarded, so a value written on one thread has no
    * visibility guarantee on another.
    */
   public static String title = "Game Client";
   public static String version = "1.0";

   /** Points the game and web hosts at this machine; set by the "local" argument. */
   public static boolean localMode;
   /** The web API on this machine, used in local mode. */
   public static String localWebApi = "http://127.0.0.1:8090";
   /** The update server, reached on port 50000; "local" points it at this machine. */
   public static String js5Host = "game.example";
   /** Runs without connecting to the update server. */
   public static boolean offline;
   /** The game server's port on the js5Host: the staff world's when set, else the default world's. */
   public static int staffWorldId;
   public static int worldPort = 43594;
   public static boolean debugFlag;
   public static boolean compactLayout;
   public static boolean enabled = true;

   /** Asks before the window closes: mode 0 always, 1 only while logged in, 2 never. */
   public static boolean closeWarning = true;
   public static int exitWarningMode = 1;

   public static boolean loginMusic = true;
   public static boolean hotkeysEnabled = true;
   public static boolean displayFps;

   public static boolean animateChatIcons;
   public static boolean animateInvTextures;
   public static boolean bountyHunter;
   public static boolean combatOverlay;
   public static boolean groundItems;
   public static boolean newHitmarkers;
   public static boolean highscoreLookup;
   public static boolean hpAboveHeads;
   public static boolean invTags;
   public static boolean menuEntrySwap;
   public static boolean minimapOrbs;
   public static boolean mouseTooltips;
   public static boolean namesAboveHeads;
   public static boolean nightmareCurse;
   public static boolean rooftops = true;
   public static boolean shiftDrop;
   public static boolean wasdCamera;
   public static boolean wildernessLines;

   public static boolean tileMarkers;
   /**
    * java.awt.Color is immutable, so these defaults can be shared; changing a colour means
    * assigning a new Color.
    */
   public static Color tileMarkerColor = Color.YELLOW;
   public static boolean npcMarkers;
   public static boolean npcMarkerHull = true;
   public static boolean npcMarkerTile;
   public static boolean npcMarkerOutline;
   public static Color npcMarkerColor = Color.CYAN;

   /** The colour of item names in menus ("@itm@"). */
   public static Color itemNameColor = new Color(0xff9040);
   /** Which amount the bank's withdraw and store menus list first, 0 to 5. */
   public static int bankOptionOrder;
   /**
    * Starts null, unlike the filter arrays below, so code that reads it before any settings are
    * loaded must handle null.
    */
   public static String[] bankStoreOptions;
   /** Texture ids are mapped as the old or the remapped texture set. */
   public static boolean legacyMapping;
   public static boolean remapMapping;

   public static Color priorityColor = new Color(255, 102, 178);
   public static int itemValue;

   public static boolean tooltipOnlyInteractions;
   public static boolean tooltipHideOnWheel;
   /** Item stats in tooltips: 0 always, 1 while CTRL is held, 2 never. */
   public static int itemStatsMode;
   public static boolean itemStatDifferences = true;
   public static boolean itemDifferenceDetails;

   public static boolean rightClickBury;
   public static boolean rightClickClean;
   public static boolean shiftClickWalk;
   public static boolean shiftSwapNpcs;

   /** Index into the attack-option dropdown, 0 to 3. */
   public static int playerAttackOption;
   public static int npcAttackOption;

   public static boolean filterKillcounts;
   /**
    * These start as empty arrays rather than null, so they can be looped over before any settings
    * are loaded.
    */
   public static String[] messageFilters = new String[0];
   public static String[] endingFilters = new String[0];

   /**
    * Every render flag defaults to true, so on a first run with no saved settings everything is
    * drawn.
    */
   public static boolean renderPlayers = true;
   public static boolean renderNpcs = true;
   public static boolean renderGfx = true;
   public static boolean renderScene = true;
   public static boolean renderOverlays = true;
   public static boolean renderEntityUpdates = true;
   public static boolean renderHintIcons = true;
   public static boolean renderCustomOverlay = true;
   public static boolean renderChat = true;
   public static boolean renderMinimap = true;
   public static boolean renderTabs = true;
}
