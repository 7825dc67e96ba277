/*
 * Runs chunk reads, scans and writes for one region storage, each on a per-region consecutive
 * executor backed by the shared IO pool. Store calls park the latest chunk tag in pendingWrites
 * and queue a single background write per entry. Loads and scans serve that pending data first, so
 * callers see their own unsaved writes. Demand reads may fill a small LRU of decompressed tags,
 * and may queue background reads of the four neighbouring chunks. synchronize waits for queued
 * foreground work and pending writes, and close drains every executor behind a shutdown-priority
 * barrier before closing the storage.
 */
package com.cytevia.reallyfastload.io;

import com.cytevia.reallyfastload.config.RFLConfig;
import com.cytevia.reallyfastload.mixin.io.RegionFileStorageAccessor;
import com.mojang.logging.LogUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StreamTagVisitor;
import net.minecraft.util.Unit;
import net.minecraft.util.Util;
import net.minecraft.util.thread.AbstractConsecutiveExecutor;
import net.minecraft.util.thread.PriorityConsecutiveExecutor;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

public final class ParallelIoWorker {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int CACHE_SIZE = 512;
    /**
     * Caching is skipped for a region whose executor already has more than this many queued tasks.
     */
    private static final int CACHE_ADMISSION_QUEUE_LIMIT = 32;

    private final AtomicBoolean shutdownRequested;
    private final RegionFileStorage storage;
    /**
     * One executor per region key, created on first use. Entries are never removed, so barriers
     * reach every region touched so far.
     */
    private final ConcurrentMap<Long, PriorityConsecutiveExecutor> regionExecutors = new ConcurrentHashMap<>();
    /**
     * An entry lives from the store task until runStore finishes writing it, whether the write
     * succeeds or fails.
     */
    private final ConcurrentMap<ChunkPos, PendingStore> pendingWrites = new ConcurrentHashMap<>();
    /**
     * Access-ordered, so a get reorders entries and every access is synchronized. The eldest entry
     * is dropped once the size passes 512.
     */
    private final Map<Long, CompoundTag> decompressedChunkCache = new LinkedHashMap<>(CACHE_SIZE, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, CompoundTag> eldest) {
            return size() > CACHE_SIZE;
        }
    };
    /**
     * Holds the packed positions of neighbour reads that are queued or running, so the same chunk
     * is not queued twice.
     */
    private final ConcurrentMap<Long, Boolean> speculativeReads = new ConcurrentHashMap<>();

    public ParallelIoWorker(AtomicBoolean shutdownRequested, RegionFileStorage storage) {
        this.shutdownRequested = shutdownRequested;
        this.storage = storage;
    }

    /**
     * The supplier runs on the region executor. The future that comes back completes when the disk
     * write holding this data finishes, with thenCompose flattening the nested future.
     */
    public CompletableFuture<Void> store(ChunkPos pos, Supplier<CompoundTag> supplier) {
        return submitTask(pos, () -> {
            CompoundTag data = supplier.get();
            invalidateCache(pos);
            // A second store before the write runs only replaces data on the existing entry. Both
            // callers then share one result and one disk write, which carries the latest tag.
            PendingStore pendingStore = pendingWrites.compute(pos, (ignored, existing) -> {
                PendingStore store = existing == null ? new PendingStore(data) : existing;
                store.data = data;
                return store;
            });

            // The flag flips once per entry, so only the first store queues a write.
            if (pendingStore.queued.compareAndSet(false, true)) {
                scheduleStore(pos, pendingStore);
            }
            return pendingStore.result;
        }).thenCompose(Function.identity());
    }

    /**
     * Looks up in this order: pending write, then cache, then disk. Both the pending and cached
     * tags are returned as copies.
     */
    public CompletableFuture<Optional<CompoundTag>> loadAsync(ChunkPos pos) {
        return submitThrowingTask(pos, () -> {
            PendingStore pendingStore = pendingWrites.get(pos);
            if (pendingStore != null) {
                // A pending store of null data yields an empty Optional without touching disk.
                return Optional.ofNullable(pendingStore.copyData());
            }

            CompoundTag cached = getCached(pos);
            if (cached != null) {
                return Optional.of(cached);
            }

            try {
                CompoundTag data = storage.read(pos);
                // Caching and neighbour prefetch happen only after a successful disk read. On
                // failure the error is logged, and rethrowing it completes the future
                // exceptionally.
                putCachedAfterDemandRead(pos, data);
                scheduleSpeculativeNeighbors(pos);
                return Optional.ofNullable(data);
            } catch (Exception exception) {
                LOGGER.warn("Failed to read chunk {}", pos, exception);
                throw exception;
            }
        });
    }

    /**
     * When a write is pending, the visitor walks the in-memory tag instead of the file. Pending
     * null data visits nothing.
     */
    public CompletableFuture<Void> scanChunk(ChunkPos pos, StreamTagVisitor visitor) {
        return submitThrowingTask(pos, () -> {
            try {
                PendingStore pendingStore = pendingWrites.get(pos);
                if (pendingStore != null) {
                    if (pendingStore.data != null) {
                        pendingStore.data.acceptAsRoot(visitor);
                    }
                } else {
                    storage.scanChunk(pos, visitor);
                }
                return null;
            } catch (Exception exception) {
                LOGGER.warn("Failed to bulk scan chunk {}", pos, exception);
                throw exception;
            }
        });
    }

    /**
     * The first barrier ensures already-submitted store tasks have registered their entries before
     * the pending result futures are collected. Stores submitted later are not waited on.
     */
    public CompletableFuture<Void> synchronize(boolean flush) {
        CompletableFuture<Void> currentWrites = foregroundBarrier()
                .thenCompose(ignored -> CompletableFuture.allOf(
                        pendingWrites.values().stream()
                                .map(store -> store.result)
                                .toArray(CompletableFuture[]::new)
                ));
        if (flush) {
            // If any collected write failed, allOf completes exceptionally and the flush step is
            // skipped. A flush error is wrapped in a RuntimeException.
            return currentWrites.thenRunAsync(() -> {
                try {
                    storage.flush();
                } catch (Exception exception) {
                    LOGGER.warn("Failed to synchronize chunks", exception);
                    throw new RuntimeException(exception);
                }
            }, Util.ioPool());
        }
        // A second barrier waits for foreground work queued while the writes were finishing.
        return currentWrites.thenCompose(ignored -> foregroundBarrier());
    }

    /**
     * The compareAndSet makes only the first call do the shutdown. The flag is shared with the
     * constructor's caller, and foreground tasks check it when they run.
     */
    public void close() {
        if (shutdownRequested.compareAndSet(false, true)) {
            // SHUTDOWN is the last priority, so each executor's earlier foreground and background
            // tasks run before this blocking join returns.
            waitForShutdown();
            regionExecutors.values().forEach(AbstractConsecutiveExecutor::close);
            try {
                storage.close();
            } catch (Exception exception) {
                LOGGER.error("Failed to close storage", exception);
            }
        }
    }

    /**
     * Chunks in the same region file share one executor. Its name embeds the storage type and the
     * region key in hex.
     */
    private PriorityConsecutiveExecutor executorFor(ChunkPos pos) {
        long regionKey = regionKey(pos);
        return regionExecutors.computeIfAbsent(
                regionKey,
                key -> new PriorityConsecutiveExecutor(
                        Priority.values().length,
                        Util.ioPool(),
                        "RFL-RegionIO-" + storage.info().type() + "-" + Long.toHexString(key)
                )
        );
    }

    private void scheduleStore(ChunkPos pos, PendingStore write) {
        PriorityConsecutiveExecutor executor = executorFor(pos);
        // Writes are queued at background priority, so reads and store tasks queued on the same
        // region run first.
        executor.scheduleWithResult(Priority.BACKGROUND.ordinal(), future -> {
            runStore(pos, write);
            future.complete(Unit.INSTANCE);
        });
    }

    /**
     * Writes the data held at run time, not at the moment the write was queued.
     */
    private void runStore(ChunkPos pos, PendingStore write) {
        try {
            ((RegionFileStorageAccessor) storage).reallyfastload$write(pos, write.data);
            // The two-argument remove drops the entry only if it is still this exact store object.
            pendingWrites.remove(pos, write);
            // This second invalidation also drops any tag cached after the store task cleared it.
            invalidateCache(pos);
            write.result.complete(null);
        } catch (Exception exception) {
            pendingWrites.remove(pos, write);
            invalidateCache(pos);
            LOGGER.error("Failed to store chunk {}", pos, exception);
            write.result.completeExceptionally(exception);
        }
    }

    private <T> CompletableFuture<T> submitTask(ChunkPos pos, Supplier<T> task) {
        return submitThrowingTask(pos, task::get);
    }

    /**
     * The shutdown flag is read when the task runs, not when it is submitted. Tasks already queued
     * at close therefore fail with IllegalStateException.
     */
    private <T> CompletableFuture<T> submitThrowingTask(ChunkPos pos, ThrowingSupplier<T> task) {
        PriorityConsecutiveExecutor executor = executorFor(pos);
        return executor.<T>scheduleWithResult(Priority.FOREGROUND.ordinal(), future -> {
            if (shutdownRequested.get()) {
                future.completeExceptionally(new IllegalStateException("IOWorker is shutting down"));
                return;
            }
            try {
                future.complete(task.get());
            } catch (Exception exception) {
                future.completeExceptionally(exception);
            }
        });
    }

    /**
     * Queues a no-op at foreground priority on each region executor that exists now. The returned
     * future completes once each of them reaches its no-op.
     */
    private CompletableFuture<Void> foregroundBarrier() {
        CompletableFuture<?>[] barriers = regionExecutors.values().stream()
                .map(executor -> executor.scheduleWithResult(Priority.FOREGROUND.ordinal(), future -> future.complete(Unit.INSTANCE)))
                .toArray(CompletableFuture[]::new);
        return CompletableFuture.allOf(barriers);
    }

    /**
     * Returns a copy, so callers cannot change the cached tag.
     */
    private @Nullable CompoundTag getCached(ChunkPos pos) {
        if (!RFLConfig.get().decompressedChunkCache) {
            return null;
        }
        CompoundTag cached;
        synchronized (decompressedChunkCache) {
            cached = decompressedChunkCache.get(pos.pack());
        }
        return cached == null ? null : cached.copy();
    }

    private boolean isCached(ChunkPos pos) {
        if (!RFLConfig.get().decompressedChunkCache) {
            return false;
        }
        synchronized (decompressedChunkCache) {
            return decompressedChunkCache.containsKey(pos.pack());
        }
    }

    private void putCached(ChunkPos pos, @Nullable CompoundTag data) {
        // Null reads (chunks absent from disk) are never cached. The snapshot is taken outside the
        // lock.
        if (!RFLConfig.get().decompressedChunkCache || data == null) {
            return;
        }
        CompoundTag snapshot = data.copy();
        synchronized (decompressedChunkCache) {
            decompressedChunkCache.put(pos.pack(), snapshot);
        }
    }

    private void putCachedAfterDemandRead(ChunkPos pos, @Nullable CompoundTag data) {
        if (!shouldAdmitDemandReadToCache(pos)) {
            return;
        }
        putCached(pos, data);
    }

    /**
     * For example, with 40 tasks queued on the region's executor this returns false, and the read
     * tag is not cached. With no executor yet, it is admitted.
     */
    private boolean shouldAdmitDemandReadToCache(ChunkPos pos) {
        if (!RFLConfig.get().decompressedChunkCache) {
            return false;
        }
        PriorityConsecutiveExecutor executor = regionExecutors.get(regionKey(pos));
        return executor == null || executor.size() <= CACHE_ADMISSION_QUEUE_LIMIT;
    }

    /**
     * Runs even when the cache setting is off, which is harmless because an empty map just stays
     * empty.
     */
    private void invalidateCache(ChunkPos pos) {
        synchronized (decompressedChunkCache) {
            decompressedChunkCache.remove(pos.pack());
        }
    }

    /**
     * For chunk (5, 7) this queues reads of (6, 7), (4, 7), (5, 8) and (5, 6). A neighbour in
     * another region goes to that region's executor.
     */
    private void scheduleSpeculativeNeighbors(ChunkPos pos) {
        RFLConfig config = RFLConfig.get();
        if (!config.decompressedChunkCache || !config.speculativeNeighborLoad) {
            return;
        }
        scheduleSpeculativeRead(new ChunkPos(pos.x() + 1, pos.z()));
        scheduleSpeculativeRead(new ChunkPos(pos.x() - 1, pos.z()));
        scheduleSpeculativeRead(new ChunkPos(pos.x(), pos.z() + 1));
        scheduleSpeculativeRead(new ChunkPos(pos.x(), pos.z() - 1));
    }

    private void scheduleSpeculativeRead(ChunkPos pos) {
        long key = pos.pack();
        // Skips a neighbour that has a pending write, is already cached, or already has a
        // speculative read queued.
        if (pendingWrites.containsKey(pos) || isCached(pos) || speculativeReads.putIfAbsent(key, Boolean.TRUE) != null) {
            return;
        }

        PriorityConsecutiveExecutor executor = executorFor(pos);
        executor.scheduleWithResult(Priority.BACKGROUND.ordinal(), future -> {
            try {
                // The conditions are checked again because a store or cache fill may have happened
                // while this task waited. Prefetched data only fills the cache.
                if (!shutdownRequested.get() && !pendingWrites.containsKey(pos) && !isCached(pos)
                        && shouldAdmitDemandReadToCache(pos)) {
                    putCached(pos, storage.read(pos));
                }
                future.complete(Unit.INSTANCE);
            } catch (Exception exception) {
                future.completeExceptionally(exception);
            } finally {
                // Clearing the key in finally lets a later demand read queue this neighbour again,
                // even after a failure.
                speculativeReads.remove(key);
            }
        });
    }

    /**
     * Blocks the calling thread until every region executor has processed its queue up to the
     * barrier.
     */
    private void waitForShutdown() {
        CompletableFuture<?>[] barriers = regionExecutors.values().stream()
                .map(executor -> executor.scheduleWithResult(Priority.SHUTDOWN.ordinal(), future -> future.complete(Unit.INSTANCE)))
                .toArray(CompletableFuture[]::new);
        CompletableFuture.allOf(barriers).join();
    }

    /**
     * Packs region coordinates, so all 32x32 chunks of one region file map to one key.
     */
    private static long regionKey(ChunkPos pos) {
        return ChunkPos.pack(pos.getRegionX(), pos.getRegionZ());
    }

    /**
     * Ordinals are the executor's queue indices, and the number of constants sets the executor's
     * queue count.
     */
    private enum Priority {
        FOREGROUND,
        BACKGROUND,
        SHUTDOWN
    }

    /**
     * One pending write per chunk. It is shared by every store merged into it until runStore
     * removes it.
     */
    private static final class PendingStore {
        /**
         * Later stores replace this while the write is queued. A null value clears the chunk on
         * disk.
         */
        private volatile @Nullable CompoundTag data;
        private final CompletableFuture<Void> result = new CompletableFuture<>();
        private final AtomicBoolean queued = new AtomicBoolean();

        private PendingStore(@Nullable CompoundTag data) {
            this.data = data;
        }

        private @Nullable CompoundTag copyData() {
            CompoundTag currentData = data;
            return currentData == null ? null : currentData.copy();
        }
    }

    /**
     * Lets the read and scan tasks throw checked IO exceptions. submitThrowingTask turns them into
     * exceptional completion.
     */
    @FunctionalInterface
    private interface ThrowingSupplier<T> {
        @Nullable T get() throws Exception;
    }
}
