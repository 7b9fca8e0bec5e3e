package app.actor;

import app.npc.ItemDefinitions;
import app.actor.scene.Model;

/**
 * The model comes from ItemDefinitions keyed by spotId, with the variant chosen by modelVariant.
 */
public final class SpotAnim extends Renderable {
    public int spotId;
    public int frame;
    public int tick;
    public int modelVariant;

    @Override
    public final Model getModel() {
        ItemDefinitions definitions;
        return (definitions = ItemDefinitions.get(spotId)).getModel(modelVariant);
    }
}
