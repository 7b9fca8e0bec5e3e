package app;

import app.network.ConnectionManager;

/**
 * Singleton container for shared services.
 */
public final class Services {

	/**
	 * Every getAudio call returns this one ConnectionManager, so values stored through it are
	 * shared by all callers.
	 */
	public static final Services INSTANCE = new Services();

	private final ConnectionManager audioSettings = new ConnectionManager();

	/**
	 * Gets the audio settings instance.
	 * @return the shared ConnectionManager instance
	 */
	public ConnectionManager getAudio() {
		return audioSettings;
	}
}
