/*
 * Static scene buffers shared process-wide, indexed by plane and then by tile x and y, across 4
 * planes of 104 tiles. reset() reallocates the overlay, underlay, colour, flag, light and row
 * arrays and restores cycle. It leaves tileHeights, tileSettings and the jitter values as they
 * are.
 */
package app.scene2;

public final class RenderState {

    /**
     * One longer than the tile grid in x and y, so corner reads at index 104 stay in bounds.
     */
    public static int[][][] tileHeights = new int[4][105][105];
    public static byte[][][] tileSettings = new byte[4][104][104];

    public static int cycle = 99;
    public static short[][][] overlayIds;
    public static byte[][][] overlayTypes;
    public static byte[][][] overlayOrientations;
    public static byte[][][] tileFlags;
    public static int[][] lightLevels;

    public static int[] scratch;

    // Wall flags (bits)
    public static final int[] wallFlags = new int[]{1, 2, 4, 8};
    public static final int[] wallFlagsExt = new int[]{16, 32, 64, 128};

    // Orientation tables
    public static final int[] dirX = new int[]{1, 0, -1, 0};
    public static final int[] dirY = new int[]{0, -1, 0, 1};
    public static final int[] diagDirX = new int[]{1, -1, -1, 1};
    public static final int[] diagDirY = new int[]{-1, -1, 1, 1};

    // Jitter offsets
    public static int jitterX = (int) (Math.random() * 17.0D) - 8;
    public static int jitterY = (int) (Math.random() * 33.0D) - 16;

    public static int[][][] tileColors;
    public static int[] rowLeft;
    public static int[] rowRight;
    public static int[] rowTop;
    public static int[] rowBottom;
    public static short[][][] underlayIds;

    public static void reset() {
        RenderState.cycle = 99;
        RenderState.underlayIds = new short[4][104][104];
        RenderState.overlayIds = new short[4][104][104];
        RenderState.overlayTypes = new byte[4][104][104];
        RenderState.overlayOrientations = new byte[4][104][104];
        RenderState.tileColors = new int[4][105][105];
        RenderState.tileFlags = new byte[4][105][105];
        RenderState.lightLevels = new int[105][105];
        RenderState.rowBottom = new int[104];
        RenderState.scratch = new int[104];
        RenderState.rowTop = new int[104];
        RenderState.rowRight = new int[104];
        RenderState.rowLeft = new int[104];
    }

}
