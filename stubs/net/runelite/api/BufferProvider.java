package net.runelite.api;

/**
 * Stand-in for the plugin host's view of the client's screen buffer: its pixels and size.
 */
public interface BufferProvider {

   int[] getPixels();

   int getWidth();

   int getHeight();
}
