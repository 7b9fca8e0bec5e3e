package app.npc;

import app.actor.scene.Model;
import app.cache.Archives;
import app.cache.lru.LruCache;
import app.collections.node.CacheNode;
import app.io.Packet;
import app.scene.ModelBuilder;
import data.index.ConfigType;

/**
 * An item's definition, kept in a cache of recently used ones.
 */
public final class ItemDefinitions extends CacheNode {

   public static LruCache cache = new LruCache(64);

   /** Lit ground and inventory models by item id. */
   private static final LruCache models = new LruCache(50);

   public int id;
   public String name = "null";
   /** The item's price. */
   public int value = 1;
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
    * The cached definition, or one decoded from the config archive (group ITEM); a missing file
    * gives the defaults.
    *
    * Opcodes: 1 inventory model, 2 name, 4 5 6 95 icon zoom and angles, 7 8 icon offsets (signed),
    * 11 16 65 flags without data, 12 price (int), 13 14 27 equipment slots (bytes), 23 and 25 the
    * first worn model for men and women with a height offset (signed byte), 24 26 78 79 their
    * second and third worn models, 90 91 92 93 the head models (men, women, men's second, women's
    * second), 30-39 ground and inventory actions, 40 recolour and 41 retexture (count, then
    * from/to shorts), 42 a signed byte, 75 a signed short, 94 97 98 139 140 148 149 shorts,
    * 100-109 stack variants (item, then stack size), 110 111 112 model scale x, height, y
    * (128 = 1), 113 ambient and 114 contrast (signed bytes), 115 a byte, 249 params. Any other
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
         } else if (opcode == 4 || opcode == 5 || opcode == 6 || opcode == 7 || opcode == 8 || opcode == 75 || opcode == 94
               || opcode == 95 || opcode == 97 || opcode == 98 || opcode == 139 || opcode == 140 || opcode == 148 || opcode == 149) {
            buffer.readUnsignedShort();
         } else if (opcode == 12) {
            value = buffer.readInt();
         } else if (opcode == 13) {
            equipSlot = buffer.readUnsignedByte();
         } else if (opcode == 14 || opcode == 27 || opcode == 42 || opcode == 115) {
            buffer.readUnsignedByte();
         } else if (opcode == 23) {
            maleModel0 = buffer.readUnsignedShort();
            maleOffset = buffer.readByte();
         } else if (opcode == 24) {
            maleModel1 = buffer.readUnsignedShort();
         } else if (opcode == 25) {
            femaleModel0 = buffer.readUnsignedShort();
            femaleOffset = buffer.readByte();
         } else if (opcode == 26) {
            femaleModel1 = buffer.readUnsignedShort();
         } else if (opcode >= 30 && opcode < 40) {
            buffer.readCStringDecoded();
         } else if (opcode == 40 || opcode == 41) {
            int count = buffer.readUnsignedByte();
            short[] from = new short[count];
            short[] to = new short[count];
            for (int i = 0; i < count; i++) {
               from[i] = (short) buffer.readUnsignedShort();
               to[i] = (short) buffer.readUnsignedShort();
            }
            if (opcode == 40) {
               recolorFrom = from;
               recolorTo = to;
            } else {
               retextureFrom = from;
               retextureTo = to;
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
            ambient = buffer.readByte();
         } else if (opcode == 114) {
            contrast = buffer.readByte();
         } else if (opcode == 249) {
            Packet.readNodeTable(buffer, null);
         }
      }
   }

   /**
    * Whether every worn model for the gender (0 men, 1 women) is loaded.
    */
   public boolean isReadyFor(int gender) {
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
      if (countObj != null && amount > 1) {
         int variant = -1;
         for (int i = 0; i < 10; i++) {
            if (countCo[i] != 0 && amount >= countCo[i]) {
               variant = countObj[i];
            }
         }
         if (variant != -1) {
            return get(variant).getModel(1);
         }
      }
      Model model = (Model) models.get(id);
      if (model != null) {
         return model;
      }
      ModelBuilder builder = ModelBuilder.load(inventoryModel, 0);
      if (builder == null) {
         return null;
      }
      recolor(builder);
      model = builder.build(ambient + 64, contrast * 5 + 850, -30, -50, -30);
      if (scaleX != 128 || scaleHeight != 128 || scaleY != 128) {
         model.scale(scaleX, scaleHeight, scaleY);
      }
      models.put(model, id);
      return model;
   }

   private static boolean modelsReady(int first, int second, int third) {
      for (int modelId : new int[] {first, second, third}) {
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
      if (second != -1 || third != -1) {
         ModelBuilder[] parts = {model, second == -1 ? null : ModelBuilder.load(second, 0), third == -1 ? null : ModelBuilder.load(third, 0)};
         model = new ModelBuilder(parts, parts.length);
      }
      if (model != null) {
         recolor(model);
      }
      return model;
   }

   private void recolor(ModelBuilder model) {
      if (recolorFrom != null) {
         for (int i = 0; i < recolorFrom.length; i++) {
            model.recolor(recolorFrom[i], recolorTo[i]);
         }
      }
      if (retextureFrom != null) {
         for (int i = 0; i < retextureFrom.length; i++) {
            model.retexture(retextureFrom[i], retextureTo[i]);
         }
      }
   }
}
