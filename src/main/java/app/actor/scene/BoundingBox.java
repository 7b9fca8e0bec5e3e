package app.actor.scene;

/**
 * Axis-aligned box around a model turned to one orientation: its centre and its half-sizes
 * along each axis, in model units.
 */
public final class BoundingBox {

    public int centerX;
    public int centerY;
    public int centerZ;
    /**
     * These are half-sizes: the box spans centerX - extentX to centerX + extentX, and likewise on
     * Y and Z.
     */
    public int extentX;
    public int extentY;
    public int extentZ;

    public BoundingBox(int centerX, int centerY, int centerZ, int extentX, int extentY, int extentZ) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.centerZ = centerZ;
        this.extentX = extentX;
        this.extentY = extentY;
        this.extentZ = extentZ;
    }
}
