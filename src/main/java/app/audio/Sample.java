/*
 * PCM sample with a rate and a loop range. resample rewrites the data, rate and loop points in
 * place through a Resampler.
 */
package app.audio;

/* PCM 音频样本 */
public final class Sample extends VorbisHeader {
    public int rate;         // 采样率（Hz）
    public byte[] data;      // PCM 数据（8位有符号）
    public int loopStart;    // 循环区域起始位置
    int loopEnd;             // 循环区域结束位置
    public boolean looping;  // 是否启用循环播放

    Sample(int rate, byte[] data, int loopStart, int loopEnd, boolean looping) {
        this.rate = rate;
        this.data = data;
        this.loopStart = loopStart;
        this.loopEnd = loopEnd;
        this.looping = looping;
    }

    /**
     * Builds a non-looping sample at 22050 Hz.
     */
    Sample(int rate, byte[] data, int loopStart, int loopEnd) {
        this(22050, data, loopStart, loopEnd, false);
    }

    public final Sample resample(Resampler resampler) {
        this.data = resampler.resample(this.data);
        this.rate = resampler.scaleLength(this.rate);
        // Equal loop points stay equal after conversion. Distinct points that convert to the same
        // index get loopStart moved back by one, so the range stays non-empty.
        if (this.loopStart == this.loopEnd) {
            this.loopStart = this.loopEnd = resampler.inputLength(this.loopStart);
        } else {
            this.loopStart = resampler.inputLength(this.loopStart);
            this.loopEnd = resampler.inputLength(this.loopEnd);
            if (this.loopStart == this.loopEnd) {
                this.loopStart--;
            }
        }
        return this;
    }
}
