package app.npc;

import app.Client;
import app.actor.scene.Model;
import app.cache.Archives;
import app.cache.lru.LruCache;
import app.collections.node.CacheNode;
import app.io.Packet;
import app.render.Font2;
import app.render.ImageFactory;
import app.render2.Rasterizer;
import app.render2.SoftCanvas;
import app.render3.RasterState;
import app.scene.ModelBuilder;
import data.index.ConfigType;

/**
 * An item's definition, kept in a cache of recently used ones, and the item's inventory icon.
 */
public final class ItemDefinitions extends CacheNode {

   public static LruCache cache = new LruCache(64);

   /** Lit ground and inventory models by item id. */
   private static final LruCache models = new LruCache(50);

   /** Width and height of an inventory icon. */
   private static final int ICON_SIZE = 32;
   /** Colour of the number written on an icon; its shadow is opaque black. */
   private static final int LABEL_COLOR = 0xffff00;

   public int id;
   public String name = "null";
   /** The item's price. */
   public int value = 1;
   /** The options on the item lying on the ground (opcodes 30-34); null where none is given. */
   public final String[] groundActions = new String[5];
   /** The first equipment slot the item is worn in (opcode 13); 0 when none is given. */
   public int equipSlot;
   private int inventoryModel;
   private int maleModel0 = -1;
   private int maleModel1 = -1;
   private int maleModel2 = -1;
   private int maleOffset;
   private int femaleModel0 = -1;
   private int femaleModel1 = -1;
   private int femaleModel2 = -1;
   private int femaleOffset;
   private int maleHead = -1;
   private int maleHead2 = -1;
   private int femaleHead = -1;
   private int femaleHead2 = -1;
   private short[] recolorFrom;
   private short[] recolorTo;
   private short[] retextureFrom;
   private short[] retextureTo;
   /** Stack sizes from which the item shows as another item (countObj), up to ten. */
   private int[] countObj;
   private int[] countCo;
   private int scaleX = 128;
   private int scaleHeight = 128;
   private int scaleY = 128;
   private int ambient;
   private int contrast;
   /**
    * How the inventory icon views the model: the distance from it (opcode 4), the pitch, yaw and
    * roll in 2048ths of a turn (5, 6, 95), and the shift right and down in model units (7, 8).
    */
   private int iconZoom = 2000;
   private int iconPitch;
   private int iconYaw;
   private int iconRoll;
   private int iconOffsetX;
   private int iconOffsetY;
   /** The rendered inventory icon and the brightness it was rendered at; null until first asked for. */
   private ImageFactory icon;
   private double iconBrightness;

   /**
    * The cached definition, or one decoded from the config archive (group ITEM); a missing file
    * gives the defaults.
    *
    * Opcodes: 1 inventory model, 2 name, 4 5 6 95 icon zoom and angles, 7 8 icon offsets (signed),
    * 11 16 65 flags without data, 12 price (int), 13 equipment slot (byte), 23 and 25 the first
    * worn model for men and women with a height offset (signed byte), 24 26 78 79 their second
    * and third worn models, 90 91 92 93 the head models (men, women, men's second, women's
    * second), 30-34 ground and 35-39 inventory actions, 40 recolour and 41 retexture (count, then
    * from/to shorts), 100-109 stack variants (item, then stack size), 110 111 112 model scale x,
    * height, y (128 = 1), 113 ambient and 114 contrast (signed bytes), 249 params. Any other
    * opcode carries no data. Models ids are shorts.
    */
   public static ItemDefinitions get(int id) {
      ItemDefinitions definition = (ItemDefinitions) cache.get(id);
      if (definition != null) {
         return definition;
      }
      definition = new ItemDefinitions();
      definition.id = id;
      byte[] data = Archives.CONFIGS.getFileByRef(ConfigType.ITEM, id);
      if (data != null) {
         definition.decode(new Packet(data));
      }
      cache.put(definition, id);
      return definition;
   }

   private void decode(Packet buffer) {
      for (int opcode = buffer.readUnsignedByte(); opcode != 0; opcode = buffer.readUnsignedByte()) {
         if (opcode == 1) {
            inventoryModel = buffer.readUnsignedShort();
         } else if (opcode == 2) {
            name = buffer.readCStringDecoded();
         } else if (opcode == 4) {
            iconZoom = buffer.readUnsignedShort();
         } else if (opcode == 5) {
            iconPitch = buffer.readUnsignedShort();
         } else if (opcode == 6) {
            iconYaw = buffer.readUnsignedShort();
         } else if (opcode == 95) {
            iconRoll = buffer.readUnsignedShort();
         } else if (opcode == 7) {
            // The cast reads the offset as signed, so 65535 becomes -1 and 65526 becomes -10.
            iconOffsetX = (short) buffer.readUnsignedShort();
         } else if (opcode == 8) {
            iconOffsetY = (short) buffer.readUnsignedShort();
         } else if (opcode == 12) {
            value = buffer.readInt();
         } else if (opcode == 13) {
            equipSlot = buffer.readUnsignedByte();
         } else if (opcode == 23) {
            maleModel0 = buffer.readUnsignedShort();
            // The height offset is a signed byte, from -128 to 127.
            maleOffset = buffer.readByte();
         } else if (opcode == 24) {
            maleModel1 = buffer.readUnsignedShort();
         } else if (opcode == 25) {
            femaleModel0 = buffer.readUnsignedShort();
            femaleOffset = buffer.readByte();
         } else if (opcode == 26) {
            femaleModel1 = buffer.readUnsignedShort();
         } else if (opcode >= 30 && opcode < 35) {
            groundActions[opcode - 30] = buffer.readCStringDecoded();
         } else if (opcode >= 35 && opcode < 40) {
            // Inventory actions are read only to step past them; they are not kept.
            buffer.readCStringDecoded();
         } else if (opcode == 40 || opcode == 41) {
            short[][] table = ModelBuilder.readReplacements(buffer);
            if (opcode == 40) {
                recolorFrom = table[0];
                recolorTo = table[1];
            } else {
                retextureFrom = table[0];
                retextureTo = table[1];
            }
         } else if (opcode == 78) {
            maleModel2 = buffer.readUnsignedShort();
         } else if (opcode == 79) {
            femaleModel2 = buffer.readUnsignedShort();
         } else if (opcode == 90) {
            maleHead = buffer.readUnsignedShort();
         } else if (opcode == 91) {
            femaleHead = buffer.readUnsignedShort();
         } else if (opcode == 92) {
            maleHead2 = buffer.readUnsignedShort();
         } else if (opcode == 93) {
            femaleHead2 = buffer.readUnsignedShort();
         } else if (opcode >= 100 && opcode < 110) {
            // Both arrays of ten are made on the first variant opcode, and slots never set keep a
            // stack size of 0, which forAmount skips.
            if (countObj == null) {
               countObj = new int[10];
               countCo = new int[10];
            }
            countObj[opcode - 100] = buffer.readUnsignedShort();
            countCo[opcode - 100] = buffer.readUnsignedShort();
         } else if (opcode == 110) {
            scaleX = buffer.readUnsignedShort();
         } else if (opcode == 111) {
            scaleHeight = buffer.readUnsignedShort();
         } else if (opcode == 112) {
            scaleY = buffer.readUnsignedShort();
         } else if (opcode == 113) {
            // Signed, so ambient + 64 can fall below 64; for example, -20 gives 44.
            ambient = buffer.readByte();
         } else if (opcode == 114) {
            contrast = buffer.readByte();
         } else if (opcode == 249) {
            // Params are read only to keep the buffer in step with the opcodes after them.
            Packet.readNodeTable(buffer, null);
         }
      }
   }

   /**
    * Whether every worn model for the gender (0 men, 1 women) is loaded.
    */
   public boolean isReadyFor(int gender) {
      // Any gender other than 1 is taken as men.
      return gender == 1 ? modelsReady(femaleModel0, femaleModel1, femaleModel2) : modelsReady(maleModel0, maleModel1, maleModel2);
   }

   /**
    * The worn models for the gender joined, raised by the gender's offset and recoloured; null
    * when the item is not worn.
    */
   public ModelBuilder getWornModel(int gender) {
      ModelBuilder model = gender == 1 ? join(femaleModel0, femaleModel1, femaleModel2) : join(maleModel0, maleModel1, maleModel2);
      if (model == null) {
         return null;
      }
      int offset = gender == 1 ? femaleOffset : maleOffset;
      if (offset != 0) {
         model.translate(0, offset, 0);
      }
      return model;
   }

   public boolean isHeadReadyFor(int gender) {
      return gender == 1 ? modelsReady(femaleHead, femaleHead2, -1) : modelsReady(maleHead, maleHead2, -1);
   }

   /**
    * The chat-head models for the gender joined and recoloured; null when the item has none.
    */
   public ModelBuilder getHeadModel(int gender) {
      return gender == 1 ? join(femaleHead, femaleHead2, -1) : join(maleHead, maleHead2, -1);
   }

   /**
    * The lit model of a pile of amount of this item, as shown on the ground: the stack variant
    * for the largest stack size not above amount, else the inventory model, scaled. Shared by
    * every caller; null while its file is not loaded.
    */
   public Model getModel(int amount) {
      ItemDefinitions shown = forAmount(amount);
      if (shown != this) {
         // Asking with amount 1 stops the variant from switching again, since forAmount only looks
         // at amounts above 1.
         return shown.getModel(1);
      }
      Model model = (Model) models.get(id);
      if (model != null) {
         return model;
      }
      ModelBuilder builder = ModelBuilder.load(inventoryModel, 0);
      if (builder == null) {
         return null;
      }
      builder.replace(recolorFrom, recolorTo, retextureFrom, retextureTo);
      model = builder.build(ambient + 64, contrast * 5 + 850, -30, -50, -30);
      // Scaling is done once on the built model before it is cached, so cached models are already
      // scaled.
      if (scaleX != 128 || scaleHeight != 128 || scaleY != 128) {
         model.scale(scaleX, scaleHeight, scaleY);
      }
      models.put(model, id);
      return model;
   }

   /**
    * The definition a stack of amount shows as: the stack variant for the largest stack size not
    * above amount, else this one.
    */
   private ItemDefinitions forAmount(int amount) {
      // An amount of 1 or less always shows the item itself.
      if (countObj != null && amount > 1) {
         int variant = -1;
         for (int i = 0; i < 10; i++) {
            // The last matching slot wins, so this is the largest stack size only while the slots
            // rise in order; for example, sizes 2, 5, 10 with amount 7 pick the slot for 5.
            if (countCo[i] != 0 && amount >= countCo[i]) {
               variant = countObj[i];
            }
         }
         if (variant != -1) {
            return get(variant);
         }
      }
      return this;
   }

   /**
    * The inventory icon of item id with no number on it; see the four-argument getIcon.
    */
   public static ImageFactory getIcon(int id, int count, int label) {
      return getIcon(id, count, label, 0);
   }

   /**
    * The 32x32 inventory icon of a stack of count of item id: the model of the stack variant for
    * count (as getModel picks it), seen as the shown definition's zoom, angles and offsets say,
    * with the model's vertical middle at the icon's centre. When label is above 0 it is written
    * over the icon in yellow with a black shadow, its glyphs' top at row labelY (callers pass the
    * stack size to show it, or another number such as a price). The number needs the chatbox's
    * hint font and is left out while that font is not loaded.
    *
    * The bare icon is rendered once and kept with its definition, so it is rendered again when
    * the definition has left the cache or the brightness has changed. Null for a negative id, or
    * while the model is not loaded.
    */
   public static ImageFactory getIcon(int id, int count, int label, int labelY) {
      if (id < 0) {
         return null;
      }
      // The icon is kept on the shown definition, so every item id and count that maps to the same
      // variant shares one render.
      ItemDefinitions shown = get(id).forAmount(count);
      // A cached icon rendered at an earlier brightness is thrown away and drawn again.
      if (shown.icon == null || shown.iconBrightness != Client.brightnessState) {
         ImageFactory rendered = shown.renderIcon();
         if (rendered == null) {
            return null;
         }
         shown.icon = rendered;
         shown.iconBrightness = Client.brightnessState;
      }
      Font2 font = Client.ui.hintFont;
      if (label <= 0 || font == null) {
         return shown.icon;
      }
      ImageFactory labelled = new ImageFactory(ICON_SIZE, ICON_SIZE);
      // The number is drawn on a copy so the cached bare icon stays unlabelled; both buffers are
      // 32x32 pixels.
      System.arraycopy(shown.icon.pixels, 0, labelled.pixels, 0, labelled.pixels.length);
      String text = String.valueOf(label);
      // labelY is the row of the glyphs' top, so adding the font's baseline gives the row
      // drawString expects.
      int baseline = labelY + font.baseline;
      drawOn(labelled, () -> {
         // Font2 draws its own shadow in colour 0, which a sprite keeps as transparent, so the
         // shadow is drawn as a string of opaque black (1) first.
         font.drawString(false, 1, 1, text, baseline + 1);
         font.drawString(false, 0, LABEL_COLOR, text, baseline);
      });
      return labelled;
   }

   /**
    * The inventory model drawn into a new 32x32 sprite through projectToScreen, or null while it
    * is not loaded. The viewpoint is iconZoom from the model's middle, pushed back when the model
    * would reach in front of the near plane (projectToScreen divides by depth unchecked).
    */
   private ImageFactory renderIcon() {
      Model model = getModel(1);
      if (model == null) {
         return null;
      }
      int minY = 0;
      int maxY = 0;
      for (int v = 0; v < model.vertexCount; v++) {
         int y = model.getVertexY()[v];
         if (v == 0 || y < minY) {
            minY = y;
         }
         if (v == 0 || y > maxY) {
            maxY = y;
         }
      }
      // This is the middle of the vertical extent, and it stays 0 for a model with no vertices;
      // for example, y from -100 to 20 gives -40.
      int middle = (minY + maxY) / 2;
      // The squared reach is summed in long because three squared coordinates can exceed the int
      // range.
      long reach = 0;
      for (int v = 0; v < model.vertexCount; v++) {
         long x = model.getVertexX()[v];
         long y = model.getVertexY()[v] - middle;
         long z = model.getVertexZ()[v];
         reach = Math.max(reach, x * x + y * y + z * z);
      }
      // The camera backs off to at least the model's radius plus 51, so every vertex stays 51 or
      // more units deep; for example, a reach of 90000 gives a radius of 300 and a minimum of 351,
      // and the default zoom of 2000 wins.
      int distance = Math.max(iconZoom, (int) Math.sqrt(reach) + 51);
      // Masking wraps each angle into the 0-2047 table range; for example, 2100 becomes 52.
      int pitch = iconPitch & 2047;
      int yaw = iconYaw & 2047;
      int roll = iconRoll & 2047;
      int sin = Rasterizer.sinTable[pitch];
      int cos = Rasterizer.cosTable[pitch];
      // projectToScreen pitches (y, z) + (posY, posZ) to a depth of y*sin + z*cos and a height of
      // y*cos - z*sin: the model's middle goes to depth distance and height iconOffsetY.
      int posY = (distance * sin >> 16) + (iconOffsetY * cos >> 16) - middle;
      int posZ = (distance * cos >> 16) - (iconOffsetY * sin >> 16);
      ImageFactory sprite = new ImageFactory(ICON_SIZE, ICON_SIZE);
      drawOn(sprite, () -> {
         // The model may hold the cylinder bounds of the scene, which do not hold its faces'
         // depths once pitched; the sphere bounds projectToScreen works out do. A model marked
         // for the hardware renderer is only sorted there, so it is drawn in software meanwhile.
         model.invalidateBounds();
         // The flag is put back in finally so it is not left cleared if projection throws.
         boolean hardware = model.shadowEnabled;
         model.shadowEnabled = false;
         try {
            model.projectToScreen(yaw, roll, pitch, iconOffsetX, posY, posZ);
         } finally {
            model.shadowEnabled = hardware;
         }
      });
      return sprite;
   }

   /**
    * Runs draw with SoftCanvas bound to the sprite's pixels (and a depth buffer of its size) and
    * the rasterizer's view centred on it, then puts back the buffers, clip and view there were.
    */
   private static void drawOn(ImageFactory sprite, Runnable draw) {
      int[] pixels = SoftCanvas.pixels;
      int width = SoftCanvas.width;
      int height = SoftCanvas.height;
      float[] depth = SoftCanvas.depth;
      // The current clip is copied out now so it can be restored after drawing.
      int[] clip = new int[4];
      SoftCanvas.saveClip(clip);
      RasterState view = Rasterizer.renderState;
      int viewWidth = view.width;
      int viewHeight = view.height;
      int centerX = view.centerX;
      int centerY = view.centerY;
      // A fresh depth buffer for each draw, so depths from earlier drawing cannot hide the icon's
      // faces.
      SoftCanvas.bindBuffers(sprite.height, sprite.width, sprite.pixels, new float[sprite.width * sprite.height]);
      Rasterizer.updateClip();
      try {
         draw.run();
      } finally {
         SoftCanvas.bindBuffers(height, width, pixels, depth);
         SoftCanvas.restoreClip(clip);
         // The clip is only recomputed when a pixel buffer was bound before; with none bound,
         // there is nothing to clip against.
         if (pixels != null) {
            Rasterizer.updateClip();
         }
         view.width = viewWidth;
         view.height = viewHeight;
         // The view's size and centre are put back, because the sprite drawing re-centred the view
         // on the 32x32 buffer.
         view.setOrigin(centerX, 0, centerY, 0);
      }
   }

   private static boolean modelsReady(int first, int second, int third) {
      for (int modelId : new int[] {first, second, third}) {
         // Slots of -1 count as ready, so an item with no worn models is always ready.
         if (modelId != -1 && !Archives.MODELS.isFileReadyAt(modelId, 0)) {
            return false;
         }
      }
      return true;
   }

   /**
    * The given models (-1 for none) joined and recoloured; null when the first is -1.
    */
   private ModelBuilder join(int first, int second, int third) {
      if (first == -1) {
         return null;
      }
      ModelBuilder model = ModelBuilder.load(first, 0);
      // With a single model there is nothing to join, so it is used as loaded.
      if (second != -1 || third != -1) {
         ModelBuilder[] parts = {model, second == -1 ? null : ModelBuilder.load(second, 0), third == -1 ? null : ModelBuilder.load(third, 0)};
         model = new ModelBuilder(parts, parts.length);
      }
      // load can give null while the first model's file is not loaded, and then there is nothing
      // to recolour.
      if (model != null) {
         model.replace(recolorFrom, recolorTo, retextureFrom, retextureTo);
      }
      return model;
   }
}
