package app.cache;

import app.npc.NpcDefinition;

/**
 * One NPC's own model ids and recolour targets, copied from its definition so they can be changed
 * for that NPC alone without touching the shared definition.
 */
public final class ModelLoader {

    private int[] modelIds;
    private short[] recolors;

    public ModelLoader(NpcDefinition definition) {
        // Cloned so that later changes stay with this NPC. A definition without models leaves null
        // here.
        modelIds = definition.models == null ? null : definition.models.clone();
        recolors = definition.recolorTo == null ? null : definition.recolorTo.clone();
    }

    /**
     * Replaces the model ids and the recolour targets; a null argument keeps what is there.
     */
    public void applyRecolor(int[] modelIds, short[] recolors) {
        if (modelIds != null) {
            // Cloned as well, so the caller can reuse its array without altering this NPC.
            this.modelIds = modelIds.clone();
        }
        if (recolors != null) {
            this.recolors = recolors.clone();
        }
    }

    /**
     * Returns the held array itself; writing into it changes this NPC's models.
     */
    public int[] getModelIds() {
        return modelIds;
    }

    public short[] getRecolors() {
        return recolors;
    }
}
