/*
 * Decodes up to ten Synthesizer voices and a loop range from a Packet. It then renders the voices
 * and sums them into one 8-bit Sample at 22050 Hz. Times in the data are milliseconds and are
 * converted with ms * 22050 / 1000, so 500 ms becomes 11025.
 */
package app.audio;

import app.io.Packet;
import app.cache.archive.CacheArchive;

/* 样本构建器 — 用于加载和混音合成音效声道 */
public final class SampleBuilder {
    Synthesizer[] voices;  // 10 个独立的合成音效声道
    int loopStartMs;        // 循环起始位置（毫秒）
    int loopEndMs;          // 循环结束位置（毫秒）

    private SampleBuilder(Packet buf) {
        voices = new Synthesizer[10];
        for (int i = 0; i < 10; i++) {
            int hasVoice;
            // A zero byte marks an empty slot. A non-zero byte is put back so that
            // Synthesizer.load reads it as part of the voice.
            if (0 != (hasVoice = buf.readUnsignedByte())) {
                buf.position--;
                voices[i] = new Synthesizer();
                voices[i].load(buf);
            }
        }

        loopStartMs = buf.readUnsignedShort();
        loopEndMs = buf.readUnsignedShort();
    }

    public final Sample toSample() {
        byte[] pcm = mixVoices();
        return new Sample(22050, pcm, loopStartMs * 22050 / 1000, loopEndMs * 22050 / 1000);
    }

    /**
     * Output length is the largest loopStart + duration over the voices. Each voice is rendered
     * for its duration and added in starting at its loopStart offset, so an empty builder yields
     * an empty array.
     */
    private byte[] mixVoices() {
        int maxSampleLength = 0;
        for (int i = 0; i < 10; i++) {
            if (voices[i] != null && voices[i].duration + voices[i].loopStart > maxSampleLength) {
                maxSampleLength = voices[i].duration + voices[i].loopStart;
            }
        }

        if (0 == maxSampleLength) {
            return new byte[0];
        }

        int samples = maxSampleLength * 22050 / 1000;
        byte[] pcm = new byte[samples];
        for (int voiceIdx = 0; voiceIdx < 10; voiceIdx++) {
            if (voices[voiceIdx] != null) {
                int voiceLength = voices[voiceIdx].duration * 22050 / 1000;
                int voiceOffset = voices[voiceIdx].loopStart * 22050 / 1000;
                Synthesizer synth = voices[voiceIdx];
                int[] voiceData = synth.render(voiceLength, synth.duration);
                for (int j = 0; j < voiceLength; j++) {
                    int accum;
                    // Saturating add: if the sum leaves -128..127, accum >> 31 ^ 127 gives 127 for
                    // positive sums and -128 for negative ones. For example, 100 + 50 = 150
                    // becomes 127.
                    if ((((accum = (voiceData[j] >> 8) + pcm[j + voiceOffset]) + 128) & -256) != 0) {
                        accum = accum >> 31 ^ 127;
                    }
                    pcm[j + voiceOffset] = (byte)accum;
                }
            }
        }

        return pcm;
    }

    public static SampleBuilder load(CacheArchive src, int archive, int entry) {
        byte[] data;
        if (null == (data = src.getFile(archive, entry))) {
            return null;
        } else {
            return new SampleBuilder(new Packet(data));
        }
    }
}
