/*
 * Turns an NPC's definition into a posed, lit scene model. getModel calls loadModel either
 * directly or, for most NPCs when Client.isModelMergeEnabled() holds, after packing frame indexes,
 * the render key and hit-splat originY values, which a finally block restores. loadModel picks up
 * to two sequences, asks the definition for the animated model, runs buildModel and applies light
 * only inside its cycle window. A ModelLoader created by the first applyRecolor takes over the
 * model ids and recolours.
 */
package app.actor;

import app.Client;
import app.region.RegionEntry;
import app.actor.scene.Model;
import app.cache.ModelLoader;
import app.network.anim.SequenceDefinition;
import app.npc.NpcDefinition;

import java.awt.Polygon;

import net.runelite.api.Perspective;

public final class Npc extends Actor {

    /**
     * Null until applyRecolor first runs; while null, getModelIds and getRecolors fall back to the
     * definition's arrays.
     */
    private ModelLoader modelLoader;
    public NpcDefinition definition;
    public int animFrame = -1;
    /**
     * -1 makes isAccessible true on every plane; any other value must equal Client.instance.plane.
     */
    private int pendingId = -1;

    /**
     * Without a ModelLoader these are the definition's own model ids and recolour targets.
     */
    public final int[] getModelIds() {
        if (modelLoader != null) {
            return modelLoader.getModelIds();
        }
        return definition.models;
    }

    public final short[] getRecolors() {
        if (modelLoader != null) {
            return modelLoader.getRecolors();
        }
        return definition.recolorTo;
    }

    /**
     * The loader is built from the definition set at the first call, and from then on its values
     * replace the definition's in both getters.
     */
    public final void applyRecolor(int[] source, short[] replacement) {
        if (modelLoader == null) {
            modelLoader = new ModelLoader(definition);
        }
        modelLoader.applyRecolor(source, replacement);
    }

    public final boolean isAccessible() {
        if (pendingId == -1) {
            return true;
        }
        return Client.instance.plane == pendingId;
    }

    /**
     * -1 reads as 0 once a definition exists; without a definition -1 is returned unchanged.
     */
    public final int getAnimFrame() {
        return animFrame == -1 && definition != null ? 0 : animFrame;
    }

    @Override
    public final Model getModel() {
        // The merged path is skipped for the listed sequence ids, one movement sequence, and four
        // NPC ids while no sequence plays; those go straight to loadModel.
        if (definition != null && Client.isModelMergeEnabled() && getSequence() != 6566 && getSequence() != 8270 && getSequence() != 8271 && currentAnim != 5583 && (definition.npcId != 8610 || getSequence() != -1) && (definition.npcId != 1163 || getSequence() != -1) && (definition.npcId != 6380 || getSequence() != -1) && (definition.npcId != 6319 || getSequence() != -1)) {
            // The originals are saved so the finally block can put them back even if loadModel
            // throws.
            int savedPrimaryFrame = seqFrame;
            int savedSecondaryFrame = stepIndex;
            int originalRenderKey = getRenderKey();
            try {
                // While the model is built, the values carry a second value in the upper half and the high bit set
                seqFrame = Integer.MIN_VALUE | primaryFrameKey << 16 | savedPrimaryFrame;
                stepIndex = Integer.MIN_VALUE | secondaryFrameKey << 16 | savedSecondaryFrame;
                setRenderKey(Integer.MIN_VALUE | getNextRenderKey() << 16 | originalRenderKey);
                for (Object entry : hitSplats) {
                    RegionEntry region = (RegionEntry) entry;
                    // Entries at -1 are left alone so the restore loop can still recognise them by
                    // the same test.
                    if (region.originY != -1) {
                        region.originY = Integer.MIN_VALUE | region.originYKey << 16 | region.originY;
                    }
                }
                return loadModel();
            }
            finally {
                seqFrame = savedPrimaryFrame;
                stepIndex = savedSecondaryFrame;
                setRenderKey(originalRenderKey);
                for (Object entry : hitSplats) {
                    RegionEntry region = (RegionEntry) entry;
                    if (region.originY == -1) continue;
                    // Masking with 0xffff drops the high bit and key, leaving the value packed
                    // into the low half.
                    region.originY &= 0xffff;
                }
            }
        }
        return loadModel();
    }

    private Model loadModel() {
        Model model;
        if (definition == null) {
            return null;
        }
        SequenceDefinition primarySequence = null;
        // The primary sequence is used only while seqLoops is 0.
        if (seqId != -1 && seqLoops == 0) {
            primarySequence = SequenceDefinition.getSequence(seqId);
        }
        SequenceDefinition secondarySequence = null;
        // currentAnim is skipped when it equals defaultAnim and a primary sequence is playing.
        if (currentAnim != -1 && (defaultAnim != currentAnim || primarySequence == null)) {
            secondarySequence = SequenceDefinition.getSequence(currentAnim);
        }
        if ((model = definition.getModelWithAnimation(primarySequence, seqFrame, secondarySequence, stepIndex)) == null) {
            return null;
        }
        model.computeRadius();
        cachedModelId = model.cachedModelId;
        // The face count is taken before buildModel so lighting covers only the base model's
        // faces.
        int faceCount = model.faceCount;
        model = buildModel(model);
        // Only single-tile NPCs get the flag here; larger ones keep whatever buildModel set.
        if (definition.size == 1) {
            model.translucent = true;
        }
        // Example: a window of 100 to 150 with Client.cycle 149 applies the light; at 150 the
        // intensity is cleared to 0.
        if (lightIntensity != 0 && Client.cycle >= lightStartCycle && Client.cycle < lightEndCycle) {
            model.lightX = lightX;
            model.lightY = lightY;
            model.lightZ = lightZ;
            model.lightIntensity = lightIntensity;
            model.lightFaceLimit = (short)faceCount;
        } else {
            model.lightIntensity = 0;
        }
        return model;
    }

    @Override
    public final Polygon getPolygon() {
        // Size comes from the active, possibly transformed definition, so a size-2 NPC yields the
        // 2x2 tile area around its local point.
        NpcDefinition definition = getActiveDefinition();
        if (definition == null) {
            return null;
        }
        int size = definition.size;
        return Perspective.getCanvasTileAreaPoly(Client.instance, getLocalPoint(), size);
    }

    public final NpcDefinition getActiveDefinition() {
        NpcDefinition definition = this.definition;
        // Definitions with configChildren resolve through getTransformed; others, including null,
        // are returned as they are.
        if (definition != null && definition.configChildren != null) {
            return this.definition.getTransformed();
        }
        return this.definition;
    }

    @Override
    public final boolean isLoaded() {
        if (definition != null) {
            return true;
        }
        return false;
    }
}
