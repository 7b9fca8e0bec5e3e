/*
 * Holds one queued change for HealthBarList: its start time, the fill amounts offsetX and width it
 * animates between, and the duration kept in health.
 */
package app.healthbar;

import app.collections.node.Linkable;

public final class HealthBarEntry extends Linkable
{

	public int time;
    public int offsetX;
    public int width;
    public int health;

    HealthBarEntry(int time, int offsetX, int width, int health)
    {
        this.time = time;
        this.offsetX = offsetX;
        this.width = width;
        this.health = health;
    }
}
