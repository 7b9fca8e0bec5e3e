/*
 * Renders audio in 256-frame blocks into buffer and keeps an output line topped up. fill is the
 * driver, called by MixerTask, while the open, release, drain, openLine, getBufferSize and
 * onBlockWritten hooks are empty in this class. Each fill sets a target from measured consumption,
 * grows or reopens the line when needed, and before some blocks runs a pass that enables the
 * loudest nodes of the source tree up to a cost budget. A second step skips sources forward when
 * the clock runs ahead of rendering. Failures release the line and retry after 2000 ms.
 */
package app.audio;

import java.util.concurrent.ScheduledExecutorService;

import javax.sound.sampled.LineUnavailableException;

import app.network.ConnectionManager;

/* 混音器 — 管理混音缓冲区、音频线路及混音任务 */
public class SoundMixer {
    public static ScheduledExecutorService executor; // 混音任务调度执行器
    public static MixerTask mixerTask;                // 当前活跃的混音器任务
    public int[] buffer;                             // 32位混音缓冲区
    private SoundNode source;                        // 待混音的顶层音频节点
    /**
     * Total cost at which the prioritising pass stops enabling further nodes.
     */
    private int workBudget = 32;                     // 每块最大工作单元预算
    private long lastTime;                          // 上次混音块的时间戳（毫秒）
    public int bufferSize;                          // 输出缓冲区大小
    public int lookahead;                           // 提前填充量
    /**
     * Expected consumption used as the base of the fill target. It is set from the smaller of the
     * last two peaks.
     */
    private int pending;                            // 已填充但未写入的量
    private long retryTime;                        // 音频设备重试时间戳
    /**
     * Largest drop between the level left by one fill and the level seen at the start of the next,
     * within a 2000 ms window.
     */
    private int peak;                               // 本周期内检测到的缓冲区峰值
    private int prevPeak;                           // 上一周期的缓冲区峰值
    private int writePos;                           // 上次填充结束时的缓冲量
    private long nextCheck;                         // 下次水位线检查时间
    private boolean firstPass;                      // 本周期第一次填充标志
    /**
     * Frames left before the next prioritising pass. Each block takes 256, and each pass adds
     * sampleRate >> 4.
     */
    private int credit;                             // 音频样本时间预算
    /**
     * Eight singly linked lists chained through SoundNode.nextNode and indexed by volume >> 5.
     * They are used only during a prioritising pass.
     */
    private SoundNode[] heads;                       // 按音量级别分桶的链表头
    private SoundNode[] tails;                       // 按音量级别分桶的链表尾

    public SoundMixer() {
        retryTime = 0L;
        peak = 0;
        prevPeak = 0;
        writePos = 0;
        nextCheck = 0L;
        firstPass = true;
        credit = 0;
        lastTime = ConnectionManager.currentTimeMillisStable();
        heads = new SoundNode[8];
        tails = new SoundNode[8];
    }

    public void open() { }

    protected int getBufferSize() { return bufferSize; }

    protected void onBlockWritten() { }

    protected void release() { }

    protected void drain() { }

    public final synchronized void setSource(SoundNode node) {
        source = node;
    }

    public final synchronized void fill() {
        if (buffer == null) {
            return;
        }

        long startTime = ConnectionManager.currentTimeMillisStable();
        try {

            // After a failure, fill does nothing until retryTime. The line is then reopened, and
            // the next peak check is treated as a first pass.
            if (retryTime != 0L) {
                if (startTime < retryTime) {
                    return;
                }
                openLine(bufferSize);
                retryTime = 0L;
                firstPass = true;
            }

            int written = getBufferSize();

            if (writePos - written > peak) {
                peak = writePos - written;
            }

            int target = pending + lookahead;


            // Caps target at 16128 so that target plus one 256-frame block fits the 16384 maximum.
            if (256 + target > 16384) {
                target = 16128;
            }

            // Grows the line by 1024 per fill, up to 16384, and reopens it, so written restarts at
            // 0. Example: pending 2000, lookahead 1000 and bufferSize 2048 give target 3000. The
            // line grows to 3072, which is still below 3256, so target becomes 2816 and pending
            // 1816.
            if (256 + target > bufferSize) {
                bufferSize = 1024 + bufferSize;

                if (bufferSize > 16384) {
                    bufferSize = 16384;
                }

                release();
                openLine(bufferSize);
                written = 0;
                firstPass = true;

                if (256 + target > bufferSize) {
                    target = bufferSize - 256;
                    pending = target - lookahead;
                }
            }


            // Writes blocks until the reported level plus the blocks written reaches target.
            // Stereo blocks take 512 ints of buffer.
            while (target > written) {

                int samples = 256;

                if (Audio.stereo) {
                    samples += 256;
                }

                Audio.zeroFill(buffer, 0, samples);
                credit -= 256;

                // Credit starts at 0, so the first block runs a pass. At 22050 Hz each pass adds
                // 1378, so a pass runs about every five or six blocks.
                if (source != null && credit <= 0) {
                    credit += Audio.sampleRate >> 4;
                    Audio.clearNodes(source);
                    // The source enters with its own volume. Each processed node enqueues its
                    // children at parent volume * child volume >> 8; for example, 200 and 128 give
                    // 100, which is tier 3.
                    enqueue(source, source.getVolume());


                    // Scans tiers from 7 downward, with the bucket index stepping by 4. Negative
                    // tiers revisit buckets 0 to 3 and then 4 to 7 with a larger shift. A node
                    // whose envelope size exceeds the shift stays queued and re-marks its bucket,
                    // so it is handled on a later round. The scan ends when no bucket bit is left
                    // or the cost total reaches workBudget.
                    int priorityWork = 0;
                    int bucketMask = 255;
                    int tier = 7;

                    findWork:
                    while (bucketMask != 0) {
                        int bucket;
                        int shift;

                        if (tier < 0) {
                            bucket = tier & 3;
                            shift = -(tier >> 2);
                        } else {
                            bucket = tier;
                            shift = 0;
                        }

                        for (
                            int mask = bucketMask >>> bucket & 286331153;
                            mask != 0;
                            mask >>>= 4
                        ) {

                            if ((1 & mask) != 0) {
                                bucketMask &= -(1 << bucket) - 1;
                                SoundNode previous = null;

                                SoundNode current = heads[bucket];
                                while (current != null) {

                                    VorbisHeader envelope;
                                    if (
                                        null != (envelope = current.envelope)
                                        && envelope.size > shift
                                    ) {
                                        bucketMask |= 1 << bucket;
                                        previous = current;
                                        current = current.nextNode;
                                    } else {

                                        // Only nodes reached here are enabled. The node's cost is
                                        // added both to the pass total and to its envelope size.
                                        current.enabled = true;

                                        int cost = current.cost();
                                        priorityWork += cost;

                                        if (envelope != null) {
                                            envelope.size += cost;
                                        }

                                        if (priorityWork >= workBudget) {
                                            break findWork;
                                        }

                                        SoundNode child;
                                        if (
                                            null != (child = current.first())
                                        ) {
                                            int childBucket = current.bucket;

                                            for (
                                                ;
                                                child != null;
                                                child = current.next()
                                            ) {
                                                enqueue(
                                                    child,
                                                    (childBucket * child.getVolume()) >> 8
                                                );
                                            }
                                        }

                                        {
                                            SoundNode next = current.nextNode;

                                            current.nextNode = null;

                                            if (previous == null) {
                                                heads[bucket] = next;
                                            } else {
                                                previous.nextNode = next;
                                            }

                                            if (next == null) {
                                                tails[bucket] = previous;
                                            }

                                            current = next;
                                        }
                                    }
                                }
                            }

                            bucket += 4;
                            shift++;
                        }

                        tier--;
                    }

                    // Empties every bucket and clears any nextNode links left by an early break,
                    // so the next pass starts from empty lists.
                    int bucket = 0;
                    while (bucket < 8) {
                        SoundNode node = heads[bucket];

                        heads[bucket] = null;
                        tails[bucket] = null;
                        bucket++;

                        while (node != null) {
                            SoundNode next = node.nextNode;
                            node.nextNode = null;
                            node = next;
                        }
                    }
                }

                if (credit < 0) {
                    credit = 0;
                }

                if (source != null) {
                    source.mix(buffer, 0, 256);
                }

                lastTime = ConnectionManager.currentTimeMillisStable();
                onBlockWritten();

                written += 256;
            }

            // This check runs every 2000 ms. The first check after a (re)open only resets peak.
            // Later checks set pending to the smaller of the last two peaks, and if both are 0 the
            // line is released and retried after 2000 ms.
            if (startTime > nextCheck) {
                if (!firstPass) {
                    int low = Math.min(peak, prevPeak);

                    if (peak == 0 && prevPeak == 0) {
                        release();
                        retryTime = startTime + 2000L;
                        return;
                    }

                    pending = low;
                    prevPeak = peak;
                } else {
                    firstPass = false;
                }

                peak = 0;
                nextCheck = startTime + 2000L;
            }

            writePos = written;
        } catch (Exception exception) {
            release();
            retryTime = startTime + 2000L;
        }


        try {
            // Gaps over 500000 ms are not caught up: startTime is set to lastTime, so the loop
            // below does nothing.
            if (startTime > lastTime + 500000L) {
                startTime = lastTime;
            }

            // While rendering lags the clock by more than 5000 ms, sources are skipped 256 frames
            // at a time. lastTime advances by 256000 / sampleRate ms per step, 11 ms at 22050 Hz.
            while (startTime > lastTime + 5000L) {
                int frameCount = 256;
                credit -= frameCount;

                if (credit < 0) {
                    credit = 0;
                }

                if (source != null) {
                    source.skip(frameCount);
                }

                lastTime += 256000 / Audio.sampleRate;
            }

        } catch (Exception exception) {
            lastTime = startTime;
        }
    }

    /**
     * Marks a first pass so the next peak check ignores old peaks. A failing drain schedules a
     * retry, as fill does.
     */
    public final synchronized void flush() {
        firstPass = true;

        try {
            drain();

        } catch (Exception exception) {
            release();
            retryTime = ConnectionManager.currentTimeMillisStable() + 2000L;
        }
    }

    /**
     * Removes this mixer from the shared task's slots and shuts the executor down once both slots
     * are empty. Clearing buffer makes later fill calls return at once.
     */
    public final synchronized void close() {
        if (mixerTask != null) {
            boolean allNull = true;

            for (int i = 0; i < 2; i++) {
                if (this == mixerTask.mixers[i]) {
                    mixerTask.mixers[i] = null;
                }

                if (mixerTask.mixers[i] != null) {
                    allNull = false;
                }
            }

            if (allNull) {
                executor.shutdownNow();
                executor = null;
                mixerTask = null;
            }
        }

        release();
        buffer = null;
    }

    public void openLine(int bufferSize) throws LineUnavailableException {  }

    /**
     * volume must be 0 to 255 so that volume >> 5 is a tier from 0 to 7. The node is appended to
     * that tier's list, and bucket records its volume.
     */
    private void enqueue(SoundNode node, int volume) {
        int tier = volume >> 5;
        SoundNode tail;

        if (
            null == (tail = tails[tier])
        ) {
            heads[tier] = node;
        } else {
            tail.nextNode = node;
        }

        tails[tier] = node;
        node.bucket = volume;
    }
}
