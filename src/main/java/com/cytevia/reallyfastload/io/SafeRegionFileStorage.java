/*
 * Opens and caches region files and reads, scans and writes chunk NBT through them, while counting
 * how many callers hold each region. Every cache and count change happens under the regionCache
 * monitor. Each operation acquires a region, uses it, and releases it in a finally block. Eviction
 * closes only regions with no holders. flush sets a flag that holds back new acquisitions, waits
 * until no region is held, and then flushes every open file.
 */
package com.cytevia.reallyfastload.io;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StreamTagVisitor;
import net.minecraft.util.ExceptionCollector;
import net.minecraft.util.FileUtil;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.RegionFile;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;

import org.jspecify.annotations.Nullable;

public final class SafeRegionFileStorage {
    /**
     * Kept most-recently-used first, because lookups and inserts move the entry to the front.
     */
    private final Long2ObjectLinkedOpenHashMap<RegionFile> regionCache;
    private final RegionStorageInfo info;
    private final Path folder;
    private final boolean sync;
    /**
     * A key is present only while at least one caller holds that region. An absent key means the
     * region is idle.
     */
    private final Long2IntOpenHashMap regionUseCounts = new Long2IntOpenHashMap();
    /**
     * While this is true, acquireRegionFile waits. It is only read or written under the
     * regionCache monitor.
     */
    private boolean flushing;

    public SafeRegionFileStorage(Long2ObjectLinkedOpenHashMap<RegionFile> regionCache, RegionStorageInfo info, Path folder, boolean sync) {
        this.regionCache = regionCache;
        this.info = info;
        this.folder = folder;
        this.sync = sync;
    }

    /**
     * Returns null when the region has no data for the chunk. The input stream is closed before
     * the region is released.
     */
    public @Nullable CompoundTag read(ChunkPos pos) throws IOException {
        long key = regionKey(pos);
        RegionFile region = acquireRegionFile(pos, key);
        try {
            try (DataInputStream regionChunkInputStream = region.getChunkDataInputStream(pos)) {
                if (regionChunkInputStream == null) {
                    return null;
                }
                return NbtIo.read(regionChunkInputStream);
            }
        } finally {
            releaseRegionFile(key);
        }
    }

    public void scanChunk(ChunkPos pos, StreamTagVisitor scanner) throws IOException {
        long key = regionKey(pos);
        RegionFile region = acquireRegionFile(pos, key);
        try (DataInputStream regionChunkInputStream = region.getChunkDataInputStream(pos)) {
            if (regionChunkInputStream != null) {
                NbtIo.parse(regionChunkInputStream, scanner, NbtAccounter.unlimitedHeap());
            }
        } finally {
            releaseRegionFile(key);
        }
    }

    /**
     * A null value clears the chunk's slot instead of writing an empty tag. Nothing is written
     * when the debug no-save flag is set.
     */
    public void write(ChunkPos pos, @Nullable CompoundTag value) throws IOException {
        if (SharedConstants.DEBUG_DONT_SAVE_WORLD) {
            return;
        }
        long key = regionKey(pos);
        RegionFile region = acquireRegionFile(pos, key);
        try {
            if (value == null) {
                region.clear(pos);
            } else {
                try (DataOutputStream output = region.getChunkDataOutputStream(pos)) {
                    NbtIo.write(value, output);
                }
            }
        } finally {
            releaseRegionFile(key);
        }
    }

    /**
     * Every file gets a close attempt even if an earlier one fails. The collected IOExceptions are
     * thrown only after the cache and counts are cleared.
     */
    public void close() throws IOException {
        ExceptionCollector<IOException> exceptions = new ExceptionCollector<>();
        synchronized (regionCache) {
            for (RegionFile regionFile : regionCache.values()) {
                try {
                    regionFile.close();
                } catch (IOException ioException) {
                    exceptions.add(ioException);
                }
            }
            regionCache.clear();
            regionUseCounts.clear();
        }
        exceptions.throwIfPresent();
    }

    public void flush() throws IOException {
        synchronized (regionCache) {
            flushing = true;
            try {
                // Wait until no reader or writer holds a region file before flushing.
                while (!regionUseCounts.isEmpty()) {
                    try {
                        // wait releases the monitor, so holders can call releaseRegionFile. Its
                        // notifyAll wakes this loop to recheck the counts.
                        regionCache.wait();
                    } catch (InterruptedException interruptedException) {
                        Thread.currentThread().interrupt();
                        throw new IOException("Interrupted while waiting for region file users to drain", interruptedException);
                    }
                }
                for (RegionFile regionFile : regionCache.values()) {
                    regionFile.flush();
                }
            } finally {
                flushing = false;
                // Wakes acquirers that were blocked by the flushing flag, including after a failed
                // flush.
                regionCache.notifyAll();
            }
        }
    }

    /**
     * Callers must pair each successful call with releaseRegionFile, or flush waits forever and
     * the region is never evicted.
     */
    private RegionFile acquireRegionFile(ChunkPos pos, long key) throws IOException {
        synchronized (regionCache) {
            while (flushing) {
                try {
                    regionCache.wait();
                } catch (InterruptedException interruptedException) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted while waiting for region file flush", interruptedException);
                }
            }

            RegionFile region = regionCache.getAndMoveToFirst(key);
            if (region == null) {
                // At 256 or more open files, idle regions are closed one at a time before opening
                // a new one. If all are held, the loop stops and the cache grows past 256.
                while (regionCache.size() >= 256 && evictOneIdleRegion()) {
                }
                FileUtil.createDirectoriesSafe(folder);
                // Chunk (40, -3) has region coordinates (1, -1), which give r.1.-1.mca.
                Path regionPath = folder.resolve("r." + pos.getRegionX() + "." + pos.getRegionZ() + ".mca");
                region = new RegionFile(info, regionPath, folder, sync);
                regionCache.putAndMoveToFirst(key, region);
            }
            // addTo starts from zero for an absent key, so the first holder sets the count to 1.
            regionUseCounts.addTo(key, 1);
            return region;
        }
    }

    /**
     * Dropping the last holder removes the key, which marks the region idle for eviction and
     * flush.
     */
    private void releaseRegionFile(long key) throws IOException {
        synchronized (regionCache) {
            int count = regionUseCounts.get(key);
            if (count <= 1) {
                regionUseCounts.remove(key);
            } else {
                regionUseCounts.put(key, count - 1);
            }
            // Trims back to 256 files any overflow that acquireRegionFile allowed while every
            // region was held.
            while (regionCache.size() > 256 && evictOneIdleRegion()) {
            }
            regionCache.notifyAll();
        }
    }

    // Closes the least recently used region file that is not currently in use.
    private boolean evictOneIdleRegion() throws IOException {
        // Iterates from most to least recently used and keeps overwriting the candidate, so the
        // last idle key found is the least recently used one.
        long candidateKey = Long.MIN_VALUE;
        for (var entry : regionCache.long2ObjectEntrySet()) {
            if (!regionUseCounts.containsKey(entry.getLongKey())) {
                candidateKey = entry.getLongKey();
            }
        }
        if (candidateKey != Long.MIN_VALUE) {
            RegionFile removed = regionCache.remove(candidateKey);
            if (removed != null) {
                removed.close();
            }
            return true;
        }
        return false;
    }

    /**
     * Uses the same packing as ParallelIoWorker.regionKey, so both classes key a region file the
     * same way.
     */
    private static long regionKey(ChunkPos pos) {
        return ChunkPos.pack(pos.getRegionX(), pos.getRegionZ());
    }
}
