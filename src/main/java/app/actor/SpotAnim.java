package app.actor;

import app.npc.ItemDefinitions;
import app.actor.scene.Model;

/**
 * The model comes from ItemDefinitions keyed by itemId, with the variant chosen by amount.
 */
public final class SpotAnim extends Renderable {
    public int itemId;
    public int frame;
    public int tick;
    public int amount;

    @Override
    public final Model getModel() {
        return ItemDefinitions.get(itemId).getModel(amount);
    }
}
