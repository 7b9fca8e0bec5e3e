package net.runelite.api;

/**
 * Stand-in for the plugin host's game-state enum, which is not served from a registry: the state
 * the settings list sets to make the client reload the scene.
 */
public enum GameState {
   /**
    * Only LOADING; the real enum has many more states.
    */
   LOADING
}
