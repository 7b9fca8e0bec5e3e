/*
 * Supplies a SoundMixer to callers that need one.
 */
package app.audio;

/* 混音器提供者接口 */
public interface MixerProvider {
    SoundMixer getMixer();
}
