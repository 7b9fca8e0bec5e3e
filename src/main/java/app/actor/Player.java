/*
 * Builds a player's scene model and chathead from appearance data. decode reads an appearance
 * packet into gender, twelve equipment slots, five colour indexes, movement sequences and a name,
 * then computeHash turns the look into a key for the shared modelCache. getAnimatedModel either
 * defers to an NPC definition carried in the appearance or assembles kits and worn items,
 * recolours, caches and poses them with up to two sequences. getModel and loadModel add
 * frame-value packing, buildModel, a timed overlay and light; decode must run first, since both
 * model paths return null until loaded is set.
 */
package app.actor;

import app.Client;
import app.region.RegionEntry;
import app.scene.IdentityKit;
import app.actor.scene.Model;
import app.scene.ModelBuilder;
import app.cache.Archives;
import app.cache.lru.LruCache;
import data.index.ConfigType;
import app.cache.NumberFormatter;
import app.network.anim.SequenceDefinition;
import app.npc.ItemDefinitions;
import app.npc.ModelHeader;
import app.npc.NpcDefinition;
import app.io.Packet;

import net.runelite.api.PlayerComposition;
import net.runelite.api.kit.KitType;

public final class Player
extends Actor {

    /**
     * Hash of the last model this player built, -1 for none; getAnimatedModel falls back to it
     * while new parts are not ready, so the old look stays visible.
     */
    private long cachedKey = -1L;
    /**
     * Set when the appearance turns the player into an NPC; getAnimatedModel and getHeadModel then
     * use it instead of kits and items.
     */
    public NpcDefinition definition;
    public boolean hidden;
    /**
     * Five colour indexes, one per recolour slot; decode replaces out-of-range values with 0.
     */
    public int[] colors = new int[5];
    public int equipSlot;
    private int gender;
    public String displayName;
    /**
     * Shared by all players and keyed by appearance hash, so players with the same look reuse one
     * built model.
     */
    public static LruCache modelCache = new LruCache(260);
    public int headIcon;
    public int torsoKit;
    public int legKit;
    public int transformStart;
    public int transformEnd;
    public int yOffset;
    public boolean loaded;
    public int tileX;
    public int tileY;
    public int tileZ;
    public Model overlayModel;
    /**
     * Twelve slots: 0 is empty, 256 to 511 is an identity kit id plus 256, 512 and up is an item
     * id plus 512.
     */
    public int[] equipmentIds = new int[12];
    private Object[] kitTextures;
    private boolean dirty = false;
    /**
     * 0 until the first computeHash, which is why computeHash never evicts a key of 0.
     */
    private long hash;
    public int animSeqA;
    public int animSeqB;
    public int animSeqC;
    public int animSeqD;
    public int animSeqE;
    public String title = "";
    public boolean visibleFlag = false;

    @Override
    public final Model getModel() {
        // Same save, pack and restore around loadModel as in Npc.getModel, skipped only when
        // currentAnim is 244; the finally block restores the values even if loadModel throws.
        if (Client.isPlayerMergeEnabled() && this.currentAnim != 244) {
            int savedPrimaryFrame = this.seqFrame;
            int savedSecondaryFrame = this.stepIndex;
            int originalRenderKey = this.getRenderKey();
            try {
                // While the model is built, the values carry a second value in the upper half and the high bit set
                this.seqFrame = Integer.MIN_VALUE | this.primaryFrameKey << 16 | savedPrimaryFrame;
                this.stepIndex = Integer.MIN_VALUE | this.secondaryFrameKey << 16 | savedSecondaryFrame;
                this.setRenderKey(Integer.MIN_VALUE | this.getNextRenderKey() << 16 | originalRenderKey);
                for (Object entry : this.hitSplats) {
                    RegionEntry region = (RegionEntry) entry;
                    if (region.originY != -1) {
                        region.originY = Integer.MIN_VALUE | region.originYKey << 16 | region.originY;
                    }
                }
                return this.loadModel();
            }
            finally {
                this.seqFrame = savedPrimaryFrame;
                this.stepIndex = savedSecondaryFrame;
                this.setRenderKey(originalRenderKey);
                for (Object entry : this.hitSplats) {
                    RegionEntry region = (RegionEntry) entry;
                    if (region.originY == -1) continue;
                    region.originY &= 0xffff;
                }
            }
        }
        return this.loadModel();
    }

    private Model loadModel() {
        Model model;
        // No model exists before decode has set loaded.
        if (!this.loaded) {
            return null;
        }
        SequenceDefinition primarySequence = null;
        if (this.seqId != -1 && this.seqLoops == 0) {
            primarySequence = SequenceDefinition.getSequence(this.seqId);
        }
        SequenceDefinition secondarySequence = null;
        // A hidden player gets no secondary sequence, no buildModel and no overlay, but still the
        // translucent flag and light below.
        if (this.currentAnim != -1 && !this.hidden && (this.currentAnim != this.defaultAnim || primarySequence == null)) {
            secondarySequence = SequenceDefinition.getSequence(this.currentAnim);
        }
        if ((model = this.getAnimatedModel(primarySequence, this.seqFrame, secondarySequence, this.stepIndex)) == null) {
            return null;
        }
        model.computeRadius();
        this.cachedModelId = model.cachedModelId;
        // Counted before buildModel and the overlay merge, so lightFaceLimit stops at the base
        // model's faces.
        int faceCount = model.faceCount;
        if (!this.hidden) {
            model = this.buildModel(model);
        }
        if (!this.hidden && this.overlayModel != null) {
            // From transformEnd on the overlay is discarded for good; within the window from
            // transformStart up to transformEnd it is merged each frame.
            if (Client.cycle >= this.transformEnd) {
                this.overlayModel = null;
            }
            if (Client.cycle >= this.transformStart && Client.cycle < this.transformEnd) {
                Model overlay = this.overlayModel;
                // Moves the shared overlay into this player's frame. Example: tileX 2 and posX
                // 8000 shift x by 8192 - 8000 = 192.
                overlay.translate((this.tileX << 12) - this.posX, this.tileY - this.yOffset, (this.tileZ << 12) - this.posY);
                // Orientations 512, 1024 and 1536 get 3, 2 and 1 flipXZ calls; any other value
                // gets none.
                if (this.orientation == 512) {
                    overlay.flipXZ();
                    overlay.flipXZ();
                    overlay.flipXZ();
                } else if (this.orientation == 1024) {
                    overlay.flipXZ();
                    overlay.flipXZ();
                } else if (this.orientation == 1536) {
                    overlay.flipXZ();
                }
                Model[] models = new Model[]{model, overlay};
                model = new Model(models, 2);
                // The matching 1, 2 or 3 further calls make four in each case before the opposite
                // translation below is applied to the shared overlayModel.
                if (this.orientation == 512) {
                    overlay.flipXZ();
                } else if (this.orientation == 1024) {
                    overlay.flipXZ();
                    overlay.flipXZ();
                } else if (this.orientation == 1536) {
                    overlay.flipXZ();
                    overlay.flipXZ();
                    overlay.flipXZ();
                }
                overlay.translate(this.posX - (this.tileX << 12), this.yOffset - this.tileY, this.posY - (this.tileZ << 12));
            }
        }
        // Every player model is marked translucent, unlike NPCs where only size 1 is.
        model.translucent = true;
        if (this.lightIntensity != 0 && Client.cycle >= this.lightStartCycle && Client.cycle < this.lightEndCycle) {
            model.lightX = this.lightX;
            model.lightY = this.lightY;
            model.lightZ = this.lightZ;
            model.lightIntensity = this.lightIntensity;
            model.lightFaceLimit = (short)faceCount;
        } else {
            model.lightIntensity = 0;
        }
        return model;
    }

    public final void decode(Packet buffer) {
        // Reads from the start of the buffer whatever its position was.
        buffer.position = 0;
        this.gender = buffer.readUnsignedByte();
        this.torsoKit = buffer.readUnsignedByte();
        this.legKit = buffer.readUnsignedByte();
        // One byte is read and discarded.
        buffer.readUnsignedByte();
        // The NPC transform and equipSlot are cleared, so only this packet decides them.
        this.definition = null;
        this.equipSlot = 0;
        for (int i = 0; i < 12; ++i) {
            // A zero byte is an empty slot taking one byte; otherwise two bytes form a big-endian
            // value. Example: 2 then 10 gives 522, item 10.
            int b0 = buffer.readUnsignedByte();
            if (b0 == 0) {
                this.equipmentIds[i] = 0;
                continue;
            }
            int b1 = buffer.readUnsignedByte();
            this.equipmentIds[i] = (b0 << 8) + b1;
            // 65535 in slot 0 turns the player into an NPC and ends equipment reading, so slots 1
            // to 11 keep their previous values.
            if (i == 0 && this.equipmentIds[0] == 65535) {
                int id = buffer.readUnsignedShort();
                if (id == 474) {
                    int modelId = buffer.readUnsignedShort();
                    // The definition cache is cleared before a definition is built from a
                    // ModelHeader, with npcId set to the negated model id.
                    NpcDefinition.definitionCache.clear();
                    this.definition = new NpcDefinition();
                    ModelHeader header = ModelHeader.load(modelId);
                    this.definition.npcId = -modelId;
                    this.definition.models = header.modelIds;
                    this.definition.recolorFrom = header.recolorFrom;
                    this.definition.recolorTo = header.recolorTo;
                    this.definition.size = header.sizeX;
                    this.definition.standAnimation = buffer.readUnsignedByte();
                    break;
                }
                this.definition = NpcDefinition.getDefinition(id);
                break;
            }
            // Only item ids inside the item config range are looked up; the last slot with a
            // nonzero equipSlot wins.
            if (!(this.equipmentIds[i] >= 512) || !(this.equipmentIds[i] - 512 < Archives.CONFIGS.getFileCount(ConfigType.ITEM.getId()))) continue;
            int slot = ItemDefinitions.get(this.equipmentIds[i] - 512).equipSlot;
            if (slot == 0) continue;
            this.equipSlot = slot;
        }
        for (int i = 0; i < 5; ++i) {
            int color = buffer.readUnsignedByte();
            // An index past Client.recolorTo[i] is replaced with 0.
            if (color < 0 || color >= Client.recolorTo[i].length) {
                color = 0;
            }
            this.colors[i] = color;
        }
        // For each sequence, 65535 on the wire means none and is stored as -1.
        // In order: stand (idle, defaultAnim), walk (the straight step Actor plays as standAnim,
        // with a copy kept in spareAnim), turn on the spot (turnAnim), run (the straight run step,
        // Actor's idleAnim), then run left, run right and run back (runLeftAnim, runRightAnim,
        // and runAnim, the run variant of walking back).
        this.defaultAnim = buffer.readUnsignedShort();
        if (this.defaultAnim == 65535) {
            this.defaultAnim = -1;
        }
        this.standAnim = buffer.readUnsignedShort();
        if (this.standAnim == 65535) {
            this.standAnim = -1;
        }
        this.spareAnim = this.standAnim;
        this.turnAnim = buffer.readUnsignedShort();
        if (this.turnAnim == 65535) {
            this.turnAnim = -1;
        }
        this.idleAnim = buffer.readUnsignedShort();
        if (this.idleAnim == 65535) {
            this.idleAnim = -1;
        }
        this.runLeftAnim = buffer.readUnsignedShort();
        if (this.runLeftAnim == 65535) {
            this.runLeftAnim = -1;
        }
        this.runRightAnim = buffer.readUnsignedShort();
        if (this.runRightAnim == 65535) {
            this.runRightAnim = -1;
        }
        this.runAnim = buffer.readUnsignedShort();
        if (this.runAnim == 65535) {
            this.runAnim = -1;
        }
        // The name is read as a long and formatted through NumberFormatter.
        long nameHash = buffer.readLong();
        this.displayName = NumberFormatter.format(NumberFormatter.encode(nameHash));
        this.headIcon = buffer.readUnsignedByte();
        // One byte feeds animSeqE, then two bytes are skipped.
        this.animSeqE = buffer.readUnsignedByte();
        buffer.readUnsignedByte();
        buffer.readUnsignedByte();
        // Set only after every field is read, just before the cache key is refreshed.
        this.loaded = true;
        this.computeHash();
    }

    final void computeHash() {
        long oldHash = this.hash;
        // Slots 5 and 9 are swapped just for hashing and swapped back before returning.
        int leftWeapon = this.equipmentIds[5];
        int rightWeapon = this.equipmentIds[9];
        this.equipmentIds[5] = rightWeapon;
        this.equipmentIds[9] = leftWeapon;
        this.hash = 0L;
        // Each slot shifts the hash left 4 and adds id - 256 when the id is at least 256. Example:
        // a single kit 300 adds 44 before the remaining shifts.
        for (int i = 0; i < 12; ++i) {
            this.hash <<= 4;
            if (!(this.equipmentIds[i] >= 256)) continue;
            this.hash += (long)(this.equipmentIds[i] - 256);
        }
        // Slots 0 and 1 add their values again, shifted right by 4 and 8.
        if (this.equipmentIds[0] >= 256) {
            this.hash += (long)(this.equipmentIds[0] - 256 >> 4);
        }
        if (this.equipmentIds[1] >= 256) {
            this.hash += (long)(this.equipmentIds[1] - 256 >> 8);
        }
        // Each colour index gets 3 more bits.
        for (int i = 0; i < 5; ++i) {
            this.hash <<= 3;
            this.hash += (long)this.colors[i];
        }
        // One more bit is opened and gender is added through a fixed multiplier.
        this.hash <<= 1;
        this.hash += -1359876681L * (long)(1135706119 * this.gender);
        this.equipmentIds[5] = leftWeapon;
        this.equipmentIds[9] = rightWeapon;
        // The old entry is evicted only when a previous hash existed and the look changed.
        if (oldHash != 0L && this.hash != oldHash) {
            Player.modelCache.removeKey(oldHash);
        }
    }

    public final Model getAnimatedModel(SequenceDefinition primarySequence, int primaryFrame, SequenceDefinition secondarySequence, int secondaryFrame) {
        // An NPC transform skips kit assembly and modelCache entirely.
        if (this.definition != null) {
            return this.definition.getModelWithAnimation(primarySequence, primaryFrame, secondarySequence, secondaryFrame);
        }
        long hash = this.hash;
        int[] equipmentIds = this.equipmentIds;
        // A sequence may override slot 5 with bodyCount and slot 3 with sourceId; a copy is edited
        // so equipmentIds stay untouched, and the hash gains the difference at bit 40 or 48 so the
        // override caches separately. Example: bodyCount 600 over 520 adds 80 << 40.
        if (primarySequence != null && (primarySequence.bodyCount >= 0 || primarySequence.sourceId >= 0)) {
            equipmentIds = new int[12];
            for (int i = 0; i < 12; ++i) {
                equipmentIds[i] = this.equipmentIds[i];
            }
            if (primarySequence.bodyCount >= 0) {
                hash += (long)(primarySequence.bodyCount - this.equipmentIds[5]) << 40;
                equipmentIds[5] = primarySequence.bodyCount;
            }
            if (primarySequence.sourceId >= 0) {
                hash += (long)(primarySequence.sourceId - this.equipmentIds[3]) << 48;
                equipmentIds[3] = primarySequence.sourceId;
            }
        }
        Model model = (Model)modelCache.get(hash);
        if (model == null) {
            // Despite its name, this flag is set when any kit body or item model is not ready for
            // this gender.
            boolean loaded = false;
            for (int i = 0; i < 12; ++i) {
                int kit = equipmentIds[i];
                if (kit >= 256 && kit < 512 && !IdentityKit.load(kit - 256).isBodyReady()) {
                    loaded = true;
                }
                if (!(kit >= 512) || ItemDefinitions.get(kit - 512).isReadyFor(this.gender)) continue;
                loaded = true;
            }
            // While parts are missing the last built model is reused; with none, the result is
            // null and nothing is built or cached.
            if (loaded) {
                if (this.cachedKey != -1L) {
                    model = (Model)modelCache.get(this.cachedKey);
                }
                if (model == null) {
                    return null;
                }
            }
        }
        if (model == null) {
            // Only slots that produce a model are packed in, so modelCount can be below 12.
            ModelBuilder[] parts = new ModelBuilder[12];
            int modelCount = 0;
            for (int i = 0; i < 12; ++i) {
                ItemDefinitions itemDef;
                ModelBuilder kit;
                ModelBuilder itemModel;
                int kitId = equipmentIds[i];
                if (kitId >= 256 && kitId < 512 && (kit = IdentityKit.load(kitId - 256).buildBodyModel()) != null) {
                    parts[modelCount++] = kit;
                }
                if (!(kitId >= 512) || (itemModel = (itemDef = ItemDefinitions.get(kitId - 512)).getWornModel(this.gender)) == null) continue;
                if (this.kitTextures != null) {
                    Object kitTexture = this.kitTextures[kitId];
                    if (kitTexture != null) {
                        throw null;
                    }
                }
                parts[modelCount++] = itemModel;
            }
            ModelBuilder builder = new ModelBuilder(parts, modelCount);
            // Each of the five colour slots recolours and retextures separately, skipping an index
            // past the table's length.
            for (int i = 0; i < 5; ++i) {
                if (this.colors[i] < Client.recolorTo[i].length) {
                    builder.recolor(Client.recolorFrom[i], Client.recolorTo[i][this.colors[i]]);
                }
                if (this.colors[i] >= Client.retextureTo[i].length) continue;
                builder.recolor(Client.retextureFrom[i], Client.retextureTo[i][this.colors[i]]);
            }
            model = builder.build(64, 850, -30, -50, -30);
            // The new model is stored under the hash and cachedKey is updated for later fallbacks.
            modelCache.put(model, hash);
            this.cachedKey = hash;
        }
        // Two sequences are blended, one gives a single frame, and with none the cached model
        // still passes through copyModel(true).
        if (primarySequence != null || secondarySequence != null) {
            if (primarySequence != null && secondarySequence != null) {
                model = primarySequence.blendFrames(model, primaryFrame, secondarySequence, secondaryFrame);
            } else if (primarySequence != null) {
                model = primarySequence.getSingleFrameModel(model, primaryFrame);
            } else {
                model = secondarySequence.getSingleFrameModel(model, secondaryFrame);
            }
        } else {
            model = model.copyModel(true);
        }
        return model;
    }

    /**
     * Mirrors getAnimatedModel for the chathead: same kinds of readiness check and recolouring,
     * but it returns the unbuilt ModelBuilder and uses no cache.
     */
    public final ModelBuilder getHeadModel() {
        if (!this.loaded) {
            return null;
        }
        if (this.definition != null) {
            return this.definition.getModel();
        }
        // Any kit or item whose head model is not ready makes the whole result null.
        boolean notReady = false;
        for (int i = 0; i < 12; ++i) {
            int kit = this.equipmentIds[i];
            if (kit >= 256 && kit < 512 && !IdentityKit.load(kit - 256).isChatheadReady()) {
                notReady = true;
            }
            if (kit >= 512 && !ItemDefinitions.get(kit - 512).isHeadReadyFor(this.gender)) {
                notReady = true;
            }
        }
        if (notReady) {
            return null;
        }
        ModelBuilder[] parts = new ModelBuilder[12];
        int partCount = 0;
        for (int i = 0; i < 12; ++i) {
            int kit = this.equipmentIds[i];
            if (kit >= 256 && kit < 512) {
                ModelBuilder kitModel = IdentityKit.load(kit - 256).buildChatheadModel();
                parts[partCount++] = kitModel;
            }
            ModelBuilder itemModel;
            if (kit >= 512 && (itemModel = ItemDefinitions.get(kit - 512).getHeadModel(this.gender)) != null) {
                parts[partCount++] = itemModel;
            }
        }
        ModelBuilder builder = new ModelBuilder(parts, partCount);
        for (int i = 0; i < 5; ++i) {
            if (this.colors[i] < Client.recolorTo[i].length) {
                builder.recolor(Client.recolorFrom[i], Client.recolorTo[i][this.colors[i]]);
            }
            if (this.colors[i] < Client.retextureTo[i].length) {
                builder.recolor(Client.retextureFrom[i], Client.retextureTo[i][this.colors[i]]);
            }
        }
        return builder;
    }

    /**
     * Exposes this player's own colour and equipment arrays, so edits through it change the
     * player; setHash then recomputes the cache key.
     */
    public final PlayerComposition getComposition() {
        return new PlayerComposition(){

            @Override
            public final boolean isFemale() {
                // Gender 1 reads as female; any other value does not.
                return Player.this.gender == 1;
            }

            @Override
            public final int[] getColors() {
                return Player.this.colors;
            }

            @Override
            public final int[] getEquipmentIds() {
                return Player.this.equipmentIds;
            }

            @Override
            public final int getEquipmentId(KitType kitType) {
                return Player.this.equipmentIds[kitType.getIndex()];
            }

            @Override
            public final void setHash() {
                Player.this.computeHash();
            }

            @Override
            public final void setTransformedNpcId(int id) {
            }

            @Override
            public final int getKitId(KitType kitType) {
                int id = Player.this.equipmentIds[kitType.getIndex()];
                // Only 256 to 511 are kits. Example: 300 gives 44, while an item value of 600
                // gives -1.
                return id >= 256 && id < 512 ? id - 256 : -1;
            }
        };
    }

    /**
     * True only when logged in and playerSlots[type] equals the local index; a negative type is
     * false.
     */
    public static boolean isTypeVisible(int type) {
        if (type >= 0 && Client.isLoggedIn() && Client.instance.playerSlots[type] == Client.instance.localIndex) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean isLoaded() {
        return this.loaded;
    }
}
