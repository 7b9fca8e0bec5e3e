package app;

import app.cache.ArchiveKey;
import data.index.ConfigType;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import server.GameServer;

/**
 * A small world's cache data, written as the plain files the game-server stand-in packs
 * (FOLDER/archive/group/file) in the layouts the client's decoders read: models as ModelBuilder,
 * definitions as their config decoders, animation frames (archive 0) and their skeleton (archive
 * 1) as AnimationLoader, AnimationFrames and SkeletonData, sound effects (archive 4) as
 * SampleBuilder, interface components (archive 3) as Widget.load, sprites (archive 8) as SpriteFile and a
 * world map (archives 19 and 20) as MapData and TabPanel7.load.
 */
public final class WorldData {

   /** Models: a box 100 wide, 200 high and 100 deep, a pyramid, a wide box, a tall thin box. */
   public static final int BOX_MODEL = 1, PYRAMID_MODEL = 2, WIDE_BOX_MODEL = 3, TALL_BOX_MODEL = 4;
   /** Models: a wall a tile long and thin, a flat floor slab a tile square, a low hurdle two tiles wide. */
   public static final int WALL_MODEL = 5, FLOOR_MODEL = 6, HURDLE_MODEL = 7;
   /** Vertices in a box model and in the pyramid. */
   public static final int BOX_VERTICES = 8, PYRAMID_VERTICES = 5;
   /** Vertex labels: the lower half of each model and the upper half, which the walk moves. */
   public static final int LOWER = 0, UPPER = 1;
   /** Identity kits 0 to KITS - 1, kit k for body part k, each of the box model. */
   public static final int KITS = 7;
   /** NPCs: the guard; the shifter, which is SHIFTER_FORM or SHIFTED_FORM by SHIFTER_VARP (0, 1). */
   public static final int GUARD = 0, SHIFTER = 1, SHIFTER_FORM = 2, SHIFTED_FORM = 3;
   /**
    * Apart from PANEL_VARP (301), so the player panel's buttons never change the shifter's form.
    */
   public static final int SHIFTER_VARP = 300;
   /** The walk sequence, its frame group in archive 0 (files 0 and 1) and their skeleton in archive 1. */
   public static final int WALK = 0, WALK_FRAMES = 0, SKELETON = 0;
   /** Ticks each walk frame lasts; how far frame 0 lifts the upper half and frame 1 lowers it. */
   public static final int WALK_FRAME_TICKS = 10, WALK_LIFT = 10;
   /**
    * A keyframe sequence, its curves (archive 0, group KEYFRAME_CURVES, file 0) on SKELETON's curve
    * track of two bones, LOWER and UPPER: UPPER is moved KEYFRAME_SHIFT along x in every frame.
    */
   public static final int KEYFRAMES = 1, KEYFRAME_CURVES = 1, KEYFRAME_SHIFT = 30;
   /**
    * The hit splat and health bar, with how many ticks each stays and the bar's width.
    */
   public static final int HIT_SPLAT = 0, HIT_SPLAT_TICKS = 70;
   public static final int HEALTH_BAR = 0, HEALTH_BAR_WIDTH = 30, HEALTH_BAR_TICKS = 100;
   /** The spot anim: the box model at half size, no sequence. */
   public static final int SPOT_ANIM = 0, SPOT_ANIM_SCALE = 64;
   /**
    * Objects: a wall (WALL_MODEL as type 0), a floor decoration (FLOOR_MODEL as type 22), an
    * obstacle (the id the agility plugin knows; HURDLE_MODEL as type 10, 2 x 1 tiles) and an
    * animated object (BOX_MODEL as type 10, playing WALK, with AMBIENT_SOUND looping within
    * AMBIENT_RANGE tiles).
    */
   public static final int WALL = 0, FLOOR = 1, ANIMATED = 2, OBSTACLE = 23145;
   /** An obstacle the agility plugin leaves out when it is turned a quarter (orientation 1). */
   public static final int OBSTACLE_SKIPPED_TURNED = 23137;
   /** An obstacle that is a wall (WALL_MODEL), and a crate (BOX_MODEL as type 10) with the option Search. */
   public static final int LOW_WALL = 23134, CRATE = 3;
   /** Placement types: a straight wall, an ordinary object, a floor decoration. */
   public static final int WALL_TYPE = 0, OBJECT_TYPE = 10, FLOOR_TYPE = 22;
   /** The sound effect, a steady 440 Hz tone of 1 s looped whole, and the range it is heard in. */
   public static final int AMBIENT_SOUND = 0, AMBIENT_RANGE = 5;
   /**
    * Items: coins (price 1, WIDE_BOX_MODEL), a gem (price GEM_PRICE, TALL_BOX_MODEL) and a ruby
    * (price GEM_PRICE, BOX_MODEL) whose ground option is Inspect.
    */
   public static final int COINS = 1, GEM = 2, GEM_PRICE = 5000, RUBY = 3;
   /** Sprite 1: a 4 x 4 frame all of SPRITE_COLOUR. */
   public static final int SPRITE = 1, SPRITE_SIZE = 4, SPRITE_COLOUR = 0x3080c0;
   /** Interface component types: a container, a text, a sprite, an item container. */
   public static final int CONTAINER = 0, TEXT = 1, SPRITE_TYPE = 2, ITEM_CONTAINER = 3;
   /** The side tabs' size: 190 x 261. */
   public static final int TAB_WIDTH = 190, TAB_HEIGHT = 261;
   /** The rank id of PRESTIGE_MASTER (player.rank.PlayerRank.forId) and the sprite PlayerRank shows for it. */
   public static final int RANK = 35, RANK_SPRITE = 673, RANK_COLOUR = 0xc0a030;
   /** The bank (an interface holding the tab container 5385 SideTabs lays out) and its first tab's items. */
   public static final int BANK = 5292, BANK_TABS = 5385, BANK_TAB0 = 50300;
   /** The frame of each tab of the row TabBar draws along the top of the game screen. */
   public static final int TAB_FRAME_SPRITE = 359, TAB_FRAME_COLOUR = 0x604830;
   /** A dialogue whose options InputHandler sends as widget 2461 + the key's number - 1. */
   public static final int DIALOGUE = 2459;
   /** The key-binding interface: hotkey slot s has its dropdown at 53009 + 3 s and that one's label after it. */
   public static final int KEYBINDS_TAB = 53000;
   /** The smelting dialog's title, which SmeltingDialog draws and its prompt asks under. */
   public static final int SMELTING_TITLE = 31104;
   /** The player panel's buttons 29402 + i: client code 5 sets PANEL_VARP to i + 1 (values[0]). */
   public static final int PLAYER_PANEL = 29402, PANEL_VARP = 301;
   /** A tab whose dropdown of two choices, with a label, applies TELEPORT_SELECTION: params[2] of TELEPORT_TAB. */
   public static final int TELEPORT_TAB = 28100, TELEPORT_DROPDOWN = 28101, TELEPORT_LABEL = 28102;
   /** The inventory tab: its title text and INVENTORY, an item container of 4 columns x 7 rows. */
   public static final int INVENTORY_TAB = 3213, INVENTORY_TITLE = 3215, INVENTORY = 3214;
   /**
    * 4 x 7 = 28 slots.
    */
   public static final int INVENTORY_COLUMNS = 4, INVENTORY_ROWS = 7;
   /** The stats tab: its title text and a sprite component showing SPRITE. */
   public static final int STATS_TAB = 3917, STATS_TITLE = 3918, STATS_SPRITE = 3919;
   /** The scroll tab: SCROLL_PANE (170 x 100, scrolling 300 high) holding the text SCROLL_TEXT. */
   public static final int SCROLL_TAB = 638, SCROLL_PANE = 639, SCROLL_TEXT = 640;

   /** The world map: two chunks side by side, chunk (0, 0) of floor LAND and chunk (1, 0) of WATER. */
   public static final int LAND = 1, WATER = 2, LAND_COLOUR = 0x40a040, WATER_COLOUR = 0x3050c0;

   /** Face colours, 16-bit HSL (6 bits hue, 3 saturation, 7 lightness). */
   public static final int RED = hsl(0, 7, 64), GREEN = hsl(21, 7, 64), BLUE = hsl(42, 7, 64), YELLOW = hsl(10, 7, 64);

   private WorldData() {
   }

   /**
    * Nothing is masked: hue must stay in 0-63, saturation 0-7 and lightness 0-127, or it spills
    * into the next field. RED = hsl(0, 7, 64) = 7 << 7 | 64 = 960.
    */
   public static int hsl(int hue, int saturation, int lightness) {
      return hue << 10 | saturation << 7 | lightness;
   }

   public static void write(Path cacheFolder) throws IOException {
      // Each call overwrites the file it names, so writing twice leaves the last bytes.
      write(cacheFolder, ArchiveKey.MODELS, BOX_MODEL, 0, box(100, 200, 100, RED));
      write(cacheFolder, ArchiveKey.MODELS, PYRAMID_MODEL, 0, pyramid(120, 160, GREEN));
      write(cacheFolder, ArchiveKey.MODELS, WIDE_BOX_MODEL, 0, box(240, 100, 240, BLUE));
      write(cacheFolder, ArchiveKey.MODELS, TALL_BOX_MODEL, 0, box(40, 300, 40, YELLOW));
      // 128 units span the tile the constants' docs speak of, so the wall is a tile long and the
      // floor a tile square.
      write(cacheFolder, ArchiveKey.MODELS, WALL_MODEL, 0, box(128, 240, 16, BLUE));
      write(cacheFolder, ArchiveKey.MODELS, FLOOR_MODEL, 0, box(128, 4, 128, GREEN));
      write(cacheFolder, ArchiveKey.MODELS, HURDLE_MODEL, 0, box(240, 80, 100, RED));
      for (int kit = 0; kit < KITS; kit++) {
         config(cacheFolder, ConfigType.IDENTKIT, kit, new Bytes().u8(1, kit, 2, 1).u16(BOX_MODEL).u8(0));
      }
      config(cacheFolder, ConfigType.NPC, GUARD, new Bytes().u8(1, 1).u16(PYRAMID_MODEL).u8(2).str("Guard")
            .u8(12, 1, 13).u16(WALK).u8(15).u16(WALK).u8(30).str("Talk-to").u8(31).str("Attack").u8(0));
      // 106: varbit (65535: none), varp, u8 n, n + 1 children
      config(cacheFolder, ConfigType.NPC, SHIFTER, new Bytes().u8(106).u16(65535, SHIFTER_VARP).u8(1)
            .u16(SHIFTER_FORM, SHIFTED_FORM).u8(2).str("Shifter").u8(0));
      // The forms are ordinary NPCs; the varp value picks which one the shifter shows, 0 for
      // SHIFTER_FORM, 1 for SHIFTED_FORM.
      config(cacheFolder, ConfigType.NPC, SHIFTER_FORM, new Bytes().u8(1, 1).u16(WIDE_BOX_MODEL).u8(2).str("Shifter").u8(0));
      config(cacheFolder, ConfigType.NPC, SHIFTED_FORM, new Bytes().u8(1, 1).u16(TALL_BOX_MODEL).u8(2).str("Shifted").u8(0));
      // 1: n, n frame lengths, n files, n groups of archive 0
      config(cacheFolder, ConfigType.SEQUENCE, WALK, new Bytes().u8(1).u16(2, WALK_FRAME_TICKS, WALK_FRAME_TICKS, 0, 1,
            WALK_FRAMES, WALK_FRAMES).u8(0));
      // skeleton: n transforms, their types (1 translate), their label counts, their labels; the
      // curve track: u16 n bones, u8 rest channels sent (none), n u8 parents (255: a root)
      write(cacheFolder, ArchiveKey.SKELETONS, SKELETON, 0, new Bytes().u8(1, 1, 1, UPPER).u16(2).u8(0, 255, 255).toByteArray());
      // frame: skeleton id, n transforms, their flags (2: y given), the values
      for (int frame = 0; frame < 2; frame++) {
         // y grows downward (models run from y = -h up to 0), so -WALK_LIFT in frame 0 lifts UPPER
         // and +WALK_LIFT in frame 1 puts it back.
         byte[] bytes = new Bytes().u16(SKELETON).u8(1, 2).smart(frame == 0 ? -WALK_LIFT : WALK_LIFT).toByteArray();
         write(cacheFolder, ArchiveKey.ANIMATIONS, WALK_FRAMES, frame, bytes);
      }
      // 14 u32 curves (group << 16 | file), 16 u16 first and last frame
      config(cacheFolder, ConfigType.SEQUENCE, KEYFRAMES, new Bytes().u8(14).u32(KEYFRAME_CURVES << 16).u8(16).u16(0, 1).u8(0));
      // curves: skeleton id, version, n; a curve: u8 0 (a bone), u16 bone, u8 channel (0: x), u16 n
      // keys, u8, pre and post extrapolation, natural; a key: s16 frame, value, 4 tangents as floats
      write(cacheFolder, ArchiveKey.ANIMATIONS, KEYFRAME_CURVES, 0, new Bytes().u16(SKELETON).u8(0).u16(1).u8(0).u16(UPPER)
            .u8(0).u16(1).u8(0, 0, 0, 0).u16(0).u32(Float.floatToIntBits(KEYFRAME_SHIFT), 0, 0, 0, 0).toByteArray());
      config(cacheFolder, ConfigType.HITSPLAT, HIT_SPLAT, new Bytes().u8(9).u16(HIT_SPLAT_TICKS).u8(12, 0, 0));
      config(cacheFolder, ConfigType.HEALTHBAR, HEALTH_BAR, new Bytes().u8(14, HEALTH_BAR_WIDTH, 5).u16(HEALTH_BAR_TICKS).u8(0));
      // Both scales are 64, half of the full 128, so width and height shrink alike.
      config(cacheFolder, ConfigType.SPOTANIM, SPOT_ANIM, new Bytes().u8(1).u16(BOX_MODEL).u8(4).u16(SPOT_ANIM_SCALE)
            .u8(5).u16(SPOT_ANIM_SCALE).u8(0));
      // objects: 1 u8 n, n x (u16 model, u8 type); 14 15 size; 24 animation; 78 sound and range
      config(cacheFolder, ConfigType.OBJECT, WALL, new Bytes().u8(1, 1).u16(WALL_MODEL).u8(WALL_TYPE, 0));
      config(cacheFolder, ConfigType.OBJECT, FLOOR, new Bytes().u8(1, 1).u16(FLOOR_MODEL).u8(FLOOR_TYPE, 0));
      // The two obstacles share every byte, so only their ids tell the agility plugin's choices
      // apart.
      for (int obstacle : new int[] {OBSTACLE, OBSTACLE_SKIPPED_TURNED}) {
         config(cacheFolder, ConfigType.OBJECT, obstacle, new Bytes().u8(1, 1).u16(HURDLE_MODEL).u8(OBJECT_TYPE, 14, 2, 15, 1, 0));
      }
      config(cacheFolder, ConfigType.OBJECT, LOW_WALL, new Bytes().u8(1, 1).u16(WALL_MODEL).u8(WALL_TYPE, 0));
      config(cacheFolder, ConfigType.OBJECT, CRATE, new Bytes().u8(1, 1).u16(BOX_MODEL).u8(OBJECT_TYPE, 2).str("Crate")
            .u8(30).str("Search").u8(0));
      config(cacheFolder, ConfigType.OBJECT, ANIMATED, new Bytes().u8(1, 1).u16(BOX_MODEL).u8(OBJECT_TYPE, 24).u16(WALK)
            .u8(78).u16(AMBIENT_SOUND).u8(AMBIENT_RANGE, 0));
      // 440 Hz for 1000 ms, looped from 0 to 1000 ms.
      write(cacheFolder, ArchiveKey.SOUND_EFFECTS, AMBIENT_SOUND, 0, effect(440, 1000, true));
      // items: 1 inventory model (the ground model too), 2 name, 12 u32 price
      config(cacheFolder, ConfigType.ITEM, COINS, new Bytes().u8(1).u16(WIDE_BOX_MODEL).u8(2).str("Coins").u8(12).u32(1).u8(0));
      config(cacheFolder, ConfigType.ITEM, GEM, new Bytes().u8(1).u16(TALL_BOX_MODEL).u8(2).str("Gem").u8(12).u32(GEM_PRICE).u8(0));
      config(cacheFolder, ConfigType.ITEM, RUBY, new Bytes().u8(1).u16(BOX_MODEL).u8(2).str("Ruby").u8(12).u32(GEM_PRICE).u8(30)
            .str("Inspect").u8(0));
   }

   /**
    * The interface components of the side tabs, the dialogs, the bank and the player panel's buttons
    * (archive 3, group = component id, file 0, as Widget.load reads them) and the sprites they show.
    */
   public static void writeInterfaces(Path cacheFolder) throws IOException {
      // A container: size, a byte, scroll height 0, then a child count and each child as id, x, y.
      widget(cacheFolder, INVENTORY_TAB, new Bytes().u8(CONTAINER).u16(TAB_WIDTH, TAB_HEIGHT).u8(0).u16(0).u8(2)
            .u16(INVENTORY_TITLE, 10, 4, INVENTORY, 16, 24));
      widget(cacheFolder, INVENTORY_TITLE, new Bytes().u8(TEXT).u16(0, 0).u8(0).str("Inventory").u32(0xff981f).u8(1));
      // Size in slots, then a byte and the option count, which must match the strings that follow.
      widget(cacheFolder, INVENTORY, new Bytes().u8(ITEM_CONTAINER).u16(INVENTORY_COLUMNS, INVENTORY_ROWS).u8(0, 2)
            .str("Use").str("Drop"));
      widget(cacheFolder, STATS_TAB, new Bytes().u8(CONTAINER).u16(TAB_WIDTH, TAB_HEIGHT).u8(0).u16(0).u8(2)
            .u16(STATS_TITLE, 60, 10, STATS_SPRITE, 80, 40));
      widget(cacheFolder, STATS_TITLE, new Bytes().u8(TEXT).u16(0, 0).u8(0).str("Stats").u32(0xffff00).u8(2));
      widget(cacheFolder, STATS_SPRITE, new Bytes().u8(SPRITE_TYPE).u16(SPRITE_SIZE, SPRITE_SIZE).u8(0).u16(SPRITE));
      widget(cacheFolder, SCROLL_TAB, new Bytes().u8(CONTAINER).u16(TAB_WIDTH, TAB_HEIGHT).u8(0).u16(0).u8(1)
            .u16(SCROLL_PANE, 10, 10));
      // Only 100 of the 300 high content shows, so the text at y = 250 is seen only after
      // scrolling.
      widget(cacheFolder, SCROLL_PANE, new Bytes().u8(CONTAINER).u16(170, 100).u8(0).u16(300).u8(1).u16(SCROLL_TEXT, 0, 250));
      widget(cacheFolder, SCROLL_TEXT, new Bytes().u8(TEXT).u16(0, 0).u8(0).str("Scroll me").u32(0xffffff).u8(0));
      widget(cacheFolder, SMELTING_TITLE, new Bytes().u8(TEXT).u16(0, 0).u8(0).str("Smelting").u32(0x403020).u8(2));
      // the key bindings: a dropdown of the key labels per hotkey slot (53009 + 3 x slot) with its label
      // and, under them, the attack option dropdowns for players (42554) and NPCs (42556, labelled by 42557)
      Bytes keys = new Bytes().u8(CONTAINER).u16(TAB_WIDTH, TAB_HEIGHT).u8(0).u16(0).u8(32).u16(53006, 10, 2)
            .u16(42554, 10, 246, 42556, 100, 246, 42557, 100, 4);
      for (int id : new int[] {42554, 42556}) {
         Bytes attack = new Bytes().u8(4).u16(80, 14).u8(0, 4);
         for (String label : new String[] {"Depends on combat levels", "Always right-click", "Left-click where available", "Hidden"}) {
            attack.str(label);
         }
         // 65535 stands for no label: the players' dropdown has none, the NPCs' one is labelled by
         // 42557.
         widget(cacheFolder, id, attack.u8(id == 42554 ? 2 : 3).u16(id == 42554 ? 65535 : 42557)); // PLAYER_ / NPC_ATTACK_OPTION_PRIORITY
      }
      widget(cacheFolder, 42557, new Bytes().u8(TEXT).u16(0, 0).u8(0).str("NPCs").u32(0xffffff).u8(0));
      for (int slot = 0; slot < 14; slot++) {
         // Slot 0 is 53009, slot 13 is 53048; each label is the dropdown id + 1, so ids step by 3.
         int dropdown = 53009 + 3 * slot;
         // Rows 16 apart from y = 20, the label 3 lower; slot 13 sits at y = 228, above the attack
         // row at 246.
         keys.u16(dropdown, 90, 20 + 16 * slot, dropdown + 1, 10, 20 + 16 * slot + 3);
         // The count byte is fixed at 14 while the strings come from KeyBindings.keyLabels; the
         // two must agree or the rest of the component is misread.
         Bytes choices = new Bytes().u8(4).u16(80, 14).u8(0, 14);
         for (String label : app.hotkeys.KeyBindings.keyLabels) {
            choices.str(label);
         }
         widget(cacheFolder, dropdown, choices.u8(0).u16(dropdown + 1)); // 0: KEYBIND_SELECTION
         widget(cacheFolder, dropdown + 1, new Bytes().u8(TEXT).u16(0, 0).u8(0).str("None").u32(0xffffff).u8(0));
      }
      // Written after the loop, once keys holds every slot's children.
      widget(cacheFolder, KEYBINDS_TAB, keys);
      widget(cacheFolder, 53006, new Bytes().u8(TEXT).u16(0, 0).u8(0).str("Hotkeys").u32(0xff981f).u8(1));
      // a dialogue of options chosen with keys 1 to 5: widget 2461 + key - 1
      widget(cacheFolder, DIALOGUE, new Bytes().u8(CONTAINER).u16(500, 120).u8(0).u16(0).u8(1).u16(DIALOGUE + 1, 20, 20));
      widget(cacheFolder, DIALOGUE + 1, new Bytes().u8(TEXT).u16(0, 0).u8(0).str("1: Yes  2: No").u32(0x0000ff).u8(1));
      // the bank: its tab icons and tab containers as SideTabs lays them out, under 5385
      Bytes bank = new Bytes().u8(CONTAINER).u16(480, 300).u8(0).u16(0).u8(12).u16(BANK_TABS, 0, 50, 50110, 440, 10);
      Bytes tabs = new Bytes().u8(CONTAINER).u16(470, 240).u8(0).u16(500).u8(10);
      for (int i = 0; i < 10; i++) {
         // Icons 50070, 50074 ... 50106, 40 apart from x = 20.
         bank.u16(50070 + 4 * i, 20 + 40 * i, 10);
         widget(cacheFolder, 50070 + 4 * i, new Bytes().u8(SPRITE_TYPE).u16(36, 32).u8(0).u16(206));
         // Tab containers 50300 to 50309, all at (10, 0); the first is BANK_TAB0.
         tabs.u16(50300 + i, 10, 0);
         widget(cacheFolder, 50300 + i, new Bytes().u8(ITEM_CONTAINER).u16(10, 5).u8(0, 0));
      }
      widget(cacheFolder, BANK, bank);
      widget(cacheFolder, BANK_TABS, tabs);
      widget(cacheFolder, 50110, new Bytes().u8(SPRITE_TYPE).u16(36, 32).u8(0).u16(124));
      widget(cacheFolder, 50310, new Bytes().u8(ITEM_CONTAINER).u16(10, 1).u8(0, 0));
      // empty containers that end in params, client codes and values of their own
      for (int i = 0; i < 4; i++) {
         // Written without widget(), whose three trailing zero counts would follow these tails.
         // Button i sets PANEL_VARP to i + 1: 29405 sets 4.
         write(cacheFolder, ArchiveKey.INTERFACES, PLAYER_PANEL + i, 0, new Bytes().u8(CONTAINER).u16(0, 0).u8(0).u16(0)
               .u8(0, 0, 1, 2).u32(5, PANEL_VARP).u8(1).u32(i + 1).toByteArray());
      }
      // Three params, all 0, then no client codes and no values; also written directly for that
      // reason.
      write(cacheFolder, ArchiveKey.INTERFACES, TELEPORT_TAB, 0, new Bytes().u8(CONTAINER).u16(TAB_WIDTH, TAB_HEIGHT).u8(0)
            .u16(0).u8(2).u16(TELEPORT_DROPDOWN, 10, 20, TELEPORT_LABEL, 100, 20).u8(3).u32(0, 0, 0).u8(0, 0).toByteArray());
      widget(cacheFolder, TELEPORT_DROPDOWN, new Bytes().u8(4).u16(80, 14).u8(0, 2).str("First").str("Second").u8(1)
            .u16(TELEPORT_LABEL)); // 1: TELEPORT_SELECTION
      widget(cacheFolder, TELEPORT_LABEL, new Bytes().u8(TEXT).u16(0, 0).u8(0).str("None").u32(0xffffff).u8(0));
      sprite(cacheFolder, SPRITE, SPRITE_COLOUR, SPRITE_SIZE);
      sprite(cacheFolder, RANK_SPRITE, RANK_COLOUR, SPRITE_SIZE);
      sprite(cacheFolder, TAB_FRAME_SPRITE, TAB_FRAME_COLOUR, 30);
   }

   /**
    * The world map "main" (archive 19, groups "tiles" and "objects", as MapData reads them) and the
    * floor colours (archive 20, group 0, file 0: u24 colour per floor id from 0).
    */
   public static void writeWorldMap(Path cacheFolder) throws IOException {
      // bounds in chunks (0, 0) to (1, 0), one plane; the default chunk, then one chunk stored, (1, 0)
      Bytes tiles = new Bytes().u16(0, 0, 1, 0).u8(1);
      for (int floor : new int[] {LAND, WATER}) {
         for (int tile = 0; tile < 4096; tile++) {
            tiles.u8(floor, 0); // underlay, no overlay
         }
         // After the default chunk comes a count of 1 and its position (1, 0), so WATER's tiles
         // are that chunk's.
         if (floor == LAND) {
            tiles.u16(1, 1, 0);
         }
      }
      // This archive uses named entries (0-tiles/0-main), not the numeric group/file paths of
      // write().
      Path map = cacheFolder.resolve(ArchiveKey.WORLDMAP.getArchiveId() + "");
      Files.createDirectories(map.resolve("0-tiles"));
      Files.createDirectories(map.resolve("1-objects"));
      Files.write(map.resolve("0-tiles/0-main"), tiles.toByteArray());
      // No objects: a count of 0.
      Files.write(map.resolve("1-objects/0-main"), new Bytes().u16(0).toByteArray());
      // Floor ids start at 0, so three zero bytes fill id 0 before LAND (1) and WATER (2); u8
      // keeps the low byte, so LAND_COLOUR >> 16 writes 0x40.
      write(cacheFolder, ArchiveKey.WORLDMAP_GROUND, 0, 0, new Bytes().u8(0, 0, 0, LAND_COLOUR >> 16, LAND_COLOUR >> 8,
            LAND_COLOUR, WATER_COLOUR >> 16, WATER_COLOUR >> 8, WATER_COLOUR).toByteArray());
   }

   /** A sprite of one square frame of one colour. */
   static void sprite(Path cacheFolder, int id, int colour, int size) throws IOException {
      // the frame's palette indices (all 1), the palette, full size, palette size - 1, x and y
      // offsets, width and height, frames
      byte[] pixels = new byte[size * size];
      java.util.Arrays.fill(pixels, (byte) 1);
      Bytes sprite = new Bytes();
      sprite.writeBytes(pixels);
      // u8 keeps the low byte of each shift: 0x3080c0 gives 0x30, 0x80, 0xc0.
      sprite.u8(colour >> 16, colour >> 8, colour).u16(size, size).u8(1).u16(0, 0, size, size, 1);
      write(cacheFolder, ArchiveKey.SPRITES, id, 0, sprite.toByteArray());
   }

   /**
    * Loads every archive of a cache folder from the stand-in as the game loop does
    * (Client.openArchives, Client.tick), with user.home a scratch folder beside it.
    */
   public static void load(Path cacheFolder) throws Exception {
      // Set before any client object is made, so data paths come from the scratch folder rather
      // than an earlier test.
      System.setProperty("user.home", cacheFolder.resolveSibling("home").toString());
      app.storage.DataPaths.dataFile = null;
      app.Config.js5Host = "127.0.0.1";
      app.Client.instance = new app.Client();
      // Port 50000; try-with-resources stops the server even when loading fails.
      try (GameServer server = GameServer.start(cacheFolder, 50000)) {
         app.Client.js5Client = new app.cache.network.Js5Client();
         app.network.ConnectionManager.resetConnectionState();
         app.Client.openArchives();
         // At most 3000 ticks 5 ms apart, about 15 s plus tick time, before the assert reports the
         // shortfall.
         for (int i = 0; i < 3000 && app.Client.loadPercent() < 100; i++) {
            app.Client.tick();
            Thread.sleep(5);
         }
         org.junit.jupiter.api.Assertions.assertEquals(100, app.Client.loadPercent());
      }
   }

   /** The fonts the client draws with, one for all names: 256 glyphs of 3 x 5 inked pixels. */
   public static void writeFonts(Path cacheFolder) throws IOException {
      Bytes index = new Bytes().u8(0, 0, 0, 0, 1);
      for (int c = 0; c < 256; c++) {
         index.u8(0, 0).u16(3, 5).u8(0);
      }
      // Two leading bytes left 0, then 15 = 3 x 5 pixel bytes for each of 256 glyphs: 3842 bytes,
      // all glyph bytes 1.
      byte[] glyphs = new byte[2 + 256 * 15];
      java.util.Arrays.fill(glyphs, 2, glyphs.length, (byte) 1);
      Path group = cacheFolder.resolve(ArchiveKey.FONTS.getArchiveId() + "/0-fonts");
      Files.createDirectories(group);
      Files.write(group.resolve("0-index.dat"), index.toByteArray());
      // All four font files share the same glyph bytes.
      for (String name : new String[] {"1-title.dat", "2-hint.dat", "3-label.dat", "4-dialog.dat"}) {
         Files.write(group.resolve(name), glyphs);
      }
   }

   /**
    * A synth effect of one voice: one sine oscillator at a fixed pitch (the pitch envelope starts
    * and ends at hz), at half amplitude, flat full volume, no modulation, echo or filter; looped
    * whole when looped (loop 0 to ms), else not looped.
    */
   public static byte[] effect(int hz, int ms, boolean looped) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(bytes);
      d.writeByte(2);                                    // pitch envelope: sine waveform,
      d.writeInt(hz);                                    // start and end pitch,
      d.writeInt(hz);
      d.write(new byte[] {2, 0, 0, 0, 0, -1, -1, -1, -1}); // two points (time, level)
      d.write(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0});   // volume envelope: no waveform, 0, 0,
      d.write(new byte[] {2, 0, 0, -1, -1, -1, -1, -1, -1}); // two points at full level
      d.write(new byte[] {0, 0, 0});                     // no vibrato, tremolo or gate
      d.write(new byte[] {50, 64, 0, 0});                // oscillator: 50%, no offset or delay; end
      d.write(new byte[] {0, 0});                        // no echo
      // ms must fit in 16 bits; writeShort keeps only the low 16.
      d.writeShort(ms);                                  // duration
      d.writeShort(0);                                   // start
      d.write(new byte[10]);                             // no filter; nine empty voices
      d.writeShort(0);                                   // loop start and end in ms
      // Loop start and end both 0 when not looped.
      d.writeShort(looped ? ms : 0);
      return bytes.toByteArray();
   }

   /** A box w wide (x), h high and d deep (z), centred on x and z, from y = -h up to 0. */
   static byte[] box(int w, int h, int d, int colour) {
      int[][] vertices = new int[8][];
      for (int i = 0; i < 8; i++) {
         // Bits 0, 1 and 2 of i pick x, y and z: vertex 0 is (-w/2, 0, -d/2), vertex 7 (w/2, -h,
         // d/2). Odd w or d lose a unit to integer division: w = 5 gives -2 to 2.
         vertices[i] = new int[] {(i & 1) == 0 ? -w / 2 : w / 2, (i & 2) == 0 ? 0 : -h, (i & 4) == 0 ? -d / 2 : d / 2};
      }
      // Each quad is the four vertices sharing one bit, in order round its face: x low, x high, y
      // = 0, y = -h, z low, z high. Winding is left to model().
      int[][] quads = {{0, 2, 6, 4}, {1, 3, 7, 5}, {0, 1, 5, 4}, {2, 3, 7, 6}, {0, 1, 3, 2}, {4, 5, 7, 6}};
      int[][] faces = new int[12][];
      for (int q = 0; q < 6; q++) {
         int[] c = quads[q];
         // Split along the c[0]-c[2] diagonal: two triangles per quad, 12 in all.
         faces[2 * q] = new int[] {c[0], c[1], c[2]};
         faces[2 * q + 1] = new int[] {c[0], c[2], c[3]};
      }
      return model(vertices, faces, colour);
   }

   /** A pyramid on a w x w base at y = 0, its top h high. */
   static byte[] pyramid(int w, int h, int colour) {
      int r = w / 2;
      // Base corners go round the square, so faces 0 and 1 cover it; the apex at y = -h is the
      // top.
      int[][] vertices = {{-r, 0, -r}, {r, 0, -r}, {r, 0, r}, {-r, 0, r}, {0, -h, 0}};
      int[][] faces = {{0, 1, 2}, {0, 2, 3}, {0, 1, 4}, {1, 2, 4}, {2, 3, 4}, {3, 0, 4}};
      return model(vertices, faces, colour);
   }

   /**
    * A model file of a closed convex mesh with one colour: the faces are turned so that
    * (b - a) x (c - a) points outwards, as ModelBuilder lights them and Model culls them; vertices
    * above half the height get the label UPPER, the rest LOWER. No priorities, render types,
    * alphas, face labels or textures.
    */
   static byte[] model(int[][] vertices, int[][] faces, int colour) {
      Bytes flags = new Bytes(), labels = new Bytes(), kinds = new Bytes(), indices = new Bytes(), colours = new Bytes();
      Bytes[] deltas = {new Bytes(), new Bytes(), new Bytes()};
      // top is the smallest y, the highest point; starting it at 0 suits these meshes, which all
      // reach y = 0.
      int top = 0;
      long[] sum = new long[3];
      for (int[] v : vertices) {
         top = Math.min(top, v[1]);
         for (int k = 0; k < 3; k++) {
            sum[k] += v[k];
         }
      }
      int[] last = {0, 0, 0};
      for (int[] v : vertices) {
         // Every vertex writes all three deltas, hence flag 7.
         flags.u8(7);
         for (int k = 0; k < 3; k++) {
            // Deltas run from the previous vertex, the first from the origin.
            deltas[k].smart(v[k] - last[k]);
         }
         last = v;
         // Above half height: for the box of height 200, top = -200, so y = -200 is UPPER and y =
         // 0 is LOWER.
         labels.u8(2 * v[1] < top ? UPPER : LOWER);
      }
      int previous = 0;
      for (int[] f : faces) {
         int a = f[0], b = f[1], c = f[2];
         long[] n = normal(vertices[a], vertices[b], vertices[c]);
         long out = 0;
         for (int k = 0; k < 3; k++) {
            // (a + b + c) * N - 3 * sum is 3N times the face centroid minus the mesh centroid, so
            // no division is needed; for a convex mesh its dot with n is positive when n points
            // outwards.
            out += n[k] * ((vertices[a][k] + vertices[b][k] + vertices[c][k]) * vertices.length - 3 * sum[k]);
         }
         // Swapping b and c flips the normal.
         if (out < 0) {
            b = f[2];
            c = f[1];
         }
         kinds.u8(1);
         // a is a delta from the previous face's c, then b - a and c - b, all as signed smarts.
         indices.smart(a - previous, b - a, c - b);
         previous = c;
         colours.u16(colour);
      }
      Bytes file = new Bytes();
      // This order is the file layout; the footer's lengths let the reader find each stream.
      for (Bytes part : new Bytes[] {flags, kinds, labels, indices, colours, deltas[0], deltas[1], deltas[2]}) {
         file.writeBytes(part.toByteArray());
      }
      // footer: vertices, faces; textures, render types, priority, alphas, face labels, vertex labels; lengths
      file.u16(vertices.length, faces.length).u8(0, 0, 0, 0, 0, 1);
      file.u16(deltas[0].size(), deltas[1].size(), deltas[2].size(), indices.size());
      return file.toByteArray();
   }

   private static long[] normal(int[] a, int[] b, int[] c) {
      // long keeps the cross products, and the sums they meet in model(), clear of int overflow.
      long ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
      long wx = c[0] - a[0], wy = c[1] - a[1], wz = c[2] - a[2];
      return new long[] {uy * wz - wy * uz, uz * wx - wz * ux, ux * wy - wx * uy};
   }

   private static void config(Path cacheFolder, ConfigType type, int id, Bytes bytes) throws IOException {
      write(cacheFolder, ArchiveKey.CONFIGS, type.getId(), id, bytes.toByteArray());
   }

   /** A component ended by no params, client codes or values. */
   private static void widget(Path cacheFolder, int id, Bytes bytes) throws IOException {
      // Every component written here ends in three zero counts; ones with params or client codes
      // use write() directly.
      write(cacheFolder, ArchiveKey.INTERFACES, id, 0, bytes.u8(0, 0, 0).toByteArray());
   }

   private static void write(Path cacheFolder, ArchiveKey archive, int group, int file, byte[] bytes) throws IOException {
      // archive/group/file; for configs the group is the type id and the file the definition id.
      Path path = cacheFolder.resolve(archive.getArchiveId() + "/" + group + "/" + file);
      Files.createDirectories(path.getParent());
      Files.write(path, bytes);
   }

   /** Big-endian bytes as the decoders read them. */
   static final class Bytes extends ByteArrayOutputStream {

      Bytes u8(int... values) {
         for (int v : values) {
            // write(int) keeps the low 8 bits, so larger or negative values wrap: u8(-1) gives
            // 0xFF.
            write(v);
         }
         return this;
      }

      Bytes u16(int... values) {
         for (int v : values) {
            // High byte first; u16(65535) is FF FF.
            write(v >> 8);
            write(v);
         }
         return this;
      }

      Bytes u32(int... values) {
         for (int v : values) {
            // >>> keeps sign bits out of the high half: 0x41F00000 gives 0x41F0, then 0x0000.
            u16(v >>> 16, v & 0xffff);
         }
         return this;
      }

      /** CP-1252 bytes ended by 0. */
      Bytes str(String s) {
         // getBytes replaces characters outside CP-1252 with '?'; a 0 char inside s would end the
         // string early.
         writeBytes(s.getBytes(Charset.forName("windows-1252")));
         write(0);
         return this;
      }

      /** Signed smarts (Packet.readSmallSigned): one byte v + 64 for -64 to 63, else u16 v + 49152. */
      Bytes smart(int... values) {
         for (int v : values) {
            if (v >= -64 && v < 64) {
               // One byte 0 to 127: -10 gives 54. Otherwise v must lie in -16384 to 16383 so the
               // u16 has its top bit set: 100 gives 49252 (0xC064).
               write(v + 64);
            } else {
               u16(v + 49152);
            }
         }
         return this;
      }
   }
}
