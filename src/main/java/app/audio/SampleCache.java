/*
 * Caches decoded Samples by group and entry. loadSample synthesises them from one archive, and
 * loadPatch decodes them from the other through a VorbisBlockDecoder. An optional one-element
 * budget array is shared across calls. Once the budget is at or below zero, only samples already
 * cached are returned.
 */
package app.audio;

import app.cache.lru.SparseArray;
import app.cache.archive.ArchiveLoader;

/* 样本缓存 — 管理加载过且缓存的音效样本 */
public final class SampleCache {
    ArchiveLoader archive;    // 主归档（含音效样本）
    ArchiveLoader index;      // 辅助归档（含补丁数据）
    private SparseArray patchCache = new SparseArray(256);  // 补丁解码缓存
    private SparseArray sampleCache = new SparseArray(256); // 已解码样本缓存

    public SampleCache(ArchiveLoader archive, ArchiveLoader index) {
        this.archive = archive;
        this.index = index;
    }

    final Sample loadSample(int group, int entry, int[] budget) {
        // 由组号与条目号组合出的缓存键
        long key = (entry ^ (group << 4 & 0xffff | group >>> 12)) | group << 16;
        Sample sample;
        if (null != (sample = (Sample) this.sampleCache.get(key))) {
            return sample;
        }
        if (budget != null && budget[0] <= 0) {
            return null;
        }
        SampleBuilder builder;
        if (null != (builder = SampleBuilder.load(this.archive, group, entry))) {
            sample = builder.toSample();
            this.sampleCache.put(sample, key);
            if (budget != null) {
                // Charges the sample's byte length against the shared budget.
                budget[0] -= sample.data.length;
            }
            return sample;
        } else {
            return null;
        }
    }

    final Sample loadPatch(int group, int entry, int[] budget) {
        // Xoring bit 32 keeps a patch key different from the sample key built from the same group
        // and entry.
        long key = ((entry ^ (group << 4 & 0xffff | group >>> 12)) | group << 16) ^ 4294967296L;
        Sample sample;
        if (null != (sample = (Sample) this.sampleCache.get(key))) {
            return sample;
        }
        if (budget != null && budget[0] <= 0) {
            return null;
        }

        VorbisBlockDecoder decoder;
        // A decoder stays in patchCache until it yields a sample, so a null decode leaves it there
        // for a later call. After a successful decode it is unlinked and only the sample is
        // cached.
        if (null == (decoder = (VorbisBlockDecoder) this.patchCache.get(key))) {
            if (null == (decoder = VorbisBlockDecoder.read(this.index, group, entry))) {
                return null;
            }
            this.patchCache.put(decoder, key);
        }

        if (null == (sample = decoder.decode(budget))) {
            return null;
        }
        decoder.unlink();
        this.sampleCache.put(sample, key);
        return sample;
    }
}
