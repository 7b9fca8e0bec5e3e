package app.game.varp;

/**
 * The client's varps: player settings and states the server sets by index.
 */
public final class VarpCache {

   public static int[] values = new int[2000];
}
