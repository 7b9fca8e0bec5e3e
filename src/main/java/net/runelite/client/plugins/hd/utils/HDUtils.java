package net.runelite.client.plugins.hd.utils;

/**
 * Helpers for the HD renderer.
 */
public final class HDUtils {

    private HDUtils() {
    }

    /**
     * Whether this JVM is a 32-bit one. The data model property answers directly where the JVM
     * sets it; otherwise a processor architecture without "64" in its name counts as 32-bit.
     */
    public static boolean is32Bit() {
        String model = System.getProperty("sun.arch.data.model");
        // Some JVMs leave the property unset or report "unknown"; only then is os.arch consulted.
        if (model != null && !model.isEmpty() && !"unknown".equals(model)) {
            return "32".equals(model);
        }
        // With os.arch also unset, the empty default lacks "64", so the answer is 32-bit.
        String arch = System.getProperty("os.arch", "");
        return !arch.contains("64");
    }
}
