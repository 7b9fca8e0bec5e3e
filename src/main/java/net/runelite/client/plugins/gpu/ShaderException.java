package net.runelite.client.plugins.gpu;

/**
 * A shader program that could not be built: a stage that failed to load, compile or link, with
 * the reason (for GL failures, the driver's info log) as its message.
 */
public class ShaderException extends Exception {

    /**
     * Takes no cause; callers put the reason into the message text.
     */
    public ShaderException(String message) {
        super(message);
    }
}
