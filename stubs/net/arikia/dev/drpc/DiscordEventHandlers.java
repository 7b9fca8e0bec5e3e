package net.arikia.dev.drpc;

/**
 * Stand-in for the desktop chat-presence library's callback holder, which is not served from a
 * registry. The launcher registers no callbacks, so it only carries the object to initialisation.
 */
public class DiscordEventHandlers {
}
