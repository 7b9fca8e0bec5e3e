/*
 * Supplies a new LineOutput each time a mixer is requested.
 */
package app.audio;

public class LineOutputFactory implements MixerProvider {
    @Override
    public final SoundMixer getMixer() {
        return new LineOutput();
    }
}
