// Stands in for the sound device: a Java Sound mixer provider whose one mixer plays the client's PCM
// into a WAV file instead of a sound card. It is enabled only by the system property sound.file
// (e.g. -Dsound.file=/tmp/out.wav); without it this provider offers no mixers and the real device
// is used. Registered in stubs/META-INF/services/javax.sound.sampled.spi.MixerProvider.
package sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Offers the file mixer while {@value #PROPERTY} is set. Java Sound asks providers on the class
 * path before its own, so while the property is set AudioSystem.getLine picks this mixer even
 * where a sound card exists. Java Sound makes a new provider for each look-up, so the mixer itself
 * is one per JVM.
 */
public final class FileMixerProvider extends MixerProvider {
    /** The system property naming the WAV file; nothing is offered while it is unset. */
    public static final String PROPERTY = "sound.file";

    private static FileMixer mixer;

    static boolean enabled() {
        String file = System.getProperty(PROPERTY);
        return file != null && !file.isEmpty();
    }

    @Override
    public Mixer.Info[] getMixerInfo() {
        return enabled() ? new Mixer.Info[] {FileMixer.INFO} : new Mixer.Info[0];
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (!enabled() || (info != null && info != FileMixer.INFO)) {
            throw new IllegalArgumentException("Mixer not supported: " + info);
        }
        synchronized (FileMixerProvider.class) {
            if (mixer == null) {
                mixer = new FileMixer();
            }
            return mixer;
        }
    }
}
