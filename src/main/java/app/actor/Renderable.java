/*
 * Base for scene objects: render asks getModel, draws a non-null result and records its
 * cachedModelId, while the default getModel returns null so subclasses supply the model.
 */
package app.actor;

import app.actor.scene.Model;
import app.collections.node.CacheNode;

public class Renderable extends CacheNode
{
	public int cachedModelId = 1000;
	private boolean visible = false;

    public void render(int orientation, int pitchSine, int pitchCosine, int yawSine, int yawCosine, int x, int y, int z, long tag)
    {
        Model model;
        if ((model = this.getModel()) != null) {
            this.cachedModelId = model.cachedModelId;
            model.render(orientation, pitchSine, pitchCosine, yawSine, yawCosine, x, y, z, tag);
        }

    }

    public Model getModel()
	{
		return null;
	}
}
