package app.scene2;

/**
 * Sine and cosine, scaled by 65536 like Rasterizer's tables, of the camera yaw and pitch the scene
 * is drawn with. The scene drawer sets them for each frame; mouse picking reads them to cast its
 * ray. They start at angle 0.
 */
public final class Trig {

    public static int sinYaw = 0;
    /**
     * Cosine of angle 0 is 1.0, which is 65536 at this scale; the sines start at 0.
     */
    public static int cosYaw = 65536;
    public static int sinPitch = 0;
    public static int cosPitch = 65536;
}
