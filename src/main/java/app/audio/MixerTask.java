/*
 * Periodic job that calls fill on each non-null slot. Exceptions are printed, so a scheduled
 * executor keeps repeating the task.
 */
package app.audio;

/* 混音器任务 — 管理混音器并填充混音缓冲区 */
public final class MixerTask implements Runnable {
    public volatile SoundMixer[] mixers = new SoundMixer[2];

    @Override
    public final void run() {
        try {
            for (int i = 0; i < 2; i++) {
                SoundMixer mixer;
                if (null != (mixer = this.mixers[i])) mixer.fill();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
