/*
 * Evaluates a piecewise-linear envelope one step at a time. read or readPoints loads the (time,
 * level) points, reset rewinds, and each nextValue call advances one step, stretching the point
 * times over the remaining step count.
 */
package app.audio;

import app.io.Packet;

/* 包络工具 — 管理多点包络的评估 */
public final class Envelope2 {
    private int pointCount;         // 包络点数
    private int[] times;             // 各点时间偏移（16位定点）
    private int[] levels;           // 各点电平
    int startOffset;                // 包络起始参数
    int endOffset;                  // 包络结束参数
    int flags;                       // 包络标志位
    private int segmentEnd;         // 当前线段结束时间
    private int segmentIndex;       // 当前线段索引
    private int elapsed;             // 已经过的步数
    private int slope;              // 当前线段斜率（15位定点）
    private int current;            // 当前包络值（15位定点）

    /**
     * Defaults to a single ramp from level 0 to 65535.
     */
    Envelope2() {
        pointCount = 2;
        times = new int[2];
        levels = new int[2];
        times[0] = 0;
        times[1] = 65535;
        levels[0] = 0;
        levels[1] = 65535;
    }

    final void read(Packet buf) {
        flags = buf.readUnsignedByte();
        startOffset = buf.readInt();
        endOffset = buf.readInt();
        readPoints(buf);
    }

    final void readPoints(Packet buf) {
        pointCount = buf.readUnsignedByte();
        times = new int[pointCount];
        levels = new int[pointCount];
        for (int i = 0; i < pointCount; i++) {
            times[i] = buf.readUnsignedShort();
            levels[i] = buf.readUnsignedShort();
        }
    }

    final void reset() {
        segmentEnd = 0;
        segmentIndex = 0;
        slope = 0;
        current = 0;
        elapsed = 0;
    }

    /**
     * Point times are fractions of 65536 scaled by remaining, and levels are held shifted left by
     * 15. Example: default points with remaining 100. The first call sets current 0, segmentEnd 99
     * and slope (65535<<15)/99, then returns 0, the value before this step's slope is added.
     */
    final int nextValue(int remaining) {
        if (elapsed >= segmentEnd) {
            current = levels[segmentIndex++] << 15;
            if (segmentIndex >= pointCount) {
                segmentIndex = pointCount - 1;
            }

            segmentEnd = (int) (times[segmentIndex] / 65536.0 * remaining);
            if (segmentEnd > elapsed) {
                slope = ((levels[segmentIndex] << 15) - current) / (segmentEnd - elapsed);
            }
        }

        current += slope;
        ++elapsed;
        return -slope + current >> 15;
    }
}
