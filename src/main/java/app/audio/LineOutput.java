/*
 * Plays the mixer's blocks through a Java Sound SourceDataLine as 16-bit signed little-endian PCM,
 * mono or stereo according to Audio.stereo. open must run first to build the format and the byte
 * buffer. openLine then opens and starts the line, onBlockWritten converts and writes each
 * 256-frame block, and getBufferSize reports the frames still queued.
 */
package app.audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public final class LineOutput extends SoundMixer {
    private AudioFormat format;
    private SourceDataLine line;
    private int bufferFrames;
    private byte[] buffer2;

    LineOutput() {
    }

    @Override
    public final void open() {
        this.format = new AudioFormat(Audio.sampleRate, 16, Audio.stereo ? 2 : 1, true, false);
        // Holds 256 frames at 2 bytes per sample: 512 bytes for mono, 1024 for stereo.
        this.buffer2 = new byte[256 << (Audio.stereo ? 2 : 1)];
    }

    @Override
    public final void openLine(int frames) throws LineUnavailableException {
        while (true) {
            try {
                // The line's buffer size is given in bytes, 2 per mono frame or 4 per stereo
                // frame.
                this.line = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, this.format, frames << (Audio.stereo ? 2 : 1)));
                this.line.open();
                this.line.start();
                this.bufferFrames = frames;
                return;
            } catch (LineUnavailableException | IllegalArgumentException ex) {
                // No line for the format or size gives IllegalArgumentException; a power-of-two
                // size that still fails cannot be retried, and the caller gets the declared
                // LineUnavailableException either way.
                if (Integer.bitCount(frames) == 1) {
                    this.line = null;
                    if (ex instanceof LineUnavailableException) {
                        throw (LineUnavailableException) ex;
                    }
                    LineUnavailableException unavailable =
                            new LineUnavailableException(ex.getMessage());
                    unavailable.initCause(ex);
                    throw unavailable;
                }
                // Round up to the next power of two and try again
                int rounded = frames - 1;
                rounded |= rounded >>> 1;
                rounded |= rounded >>> 2;
                rounded |= rounded >>> 4;
                rounded |= rounded >>> 8;
                rounded |= rounded >>> 16;
                frames = rounded + 1;
            }
        }
    }

    @Override
    protected final int getBufferSize() {
        // available() counts free bytes; the shift turns them into frames, so the difference is
        // the number of frames still queued.
        return this.bufferFrames - (this.line.available() >> (Audio.stereo ? 2 : 1));
    }

    @Override
    protected final void onBlockWritten() {
        int count = 256;
        if (Audio.stereo) {
            count = 512;
        }

        for (int index = 0; index < count; ++index) {
            int sample;
            // Clip to signed 24 bits, then write the upper 16 bits little-endian
            if (((sample = this.buffer[index]) + 8388608 & ~16777215) != 0) {
                // Reached only outside -8388608..8388607. sample >> 31 is 0 or -1, so the XOR
                // gives 8388607 for positive overflow and -8388608 for negative; 9000000 becomes
                // 8388607.
                sample = 8388607 ^ sample >> 31;
            }

            this.buffer2[index << 1] = (byte) (sample >> 8);
            this.buffer2[(index << 1) + 1] = (byte) (sample >> 16);
        }

        this.line.write(this.buffer2, 0, count << 1);
    }

    @Override
    protected final void release() {
        if (this.line != null) {
            this.line.close();
            this.line = null;
        }

    }

    @Override
    protected final void drain() {
        // flush discards the queued, unplayed data instead of waiting for it to play.
        this.line.flush();
    }
}
