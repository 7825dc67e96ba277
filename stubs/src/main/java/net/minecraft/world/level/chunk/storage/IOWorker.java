// Stand-in for the game's chunk IO worker: every request runs in order on one consecutive executor.
package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StreamTagVisitor;
import net.minecraft.util.Util;
import net.minecraft.util.thread.PriorityConsecutiveExecutor;
import net.minecraft.world.level.ChunkPos;

public class IOWorker implements ChunkScanAccess, AutoCloseable {
	/** Requests that ran through these bodies, in every worker; the run prints it to show the IO path taken. */
	public static final AtomicInteger VANILLA_TASKS = new AtomicInteger();

	private final AtomicBoolean shutdownRequested = new AtomicBoolean();
	private final PriorityConsecutiveExecutor consecutiveExecutor;
	private final RegionFileStorage storage;

	public IOWorker(RegionStorageInfo info, Path folder, boolean sync) {
		this.storage = new RegionFileStorage(info, folder, sync);
		// The game's worker has separate foreground, background and shutdown queues; here every
		// request shares one queue, in order.
		this.consecutiveExecutor = new PriorityConsecutiveExecutor(1, Util.ioPool(), "IOWorker-" + info.type());
	}

	/**
	 * The game holds a store as a pending write and serves reads from it; here the region is
	 * written at once.
	 */
	public CompletableFuture<Void> store(ChunkPos pos, Supplier<CompoundTag> supplier) {
		return submit(() -> {
			storage.write(pos, supplier.get());
			return null;
		});
	}

	public CompletableFuture<Optional<CompoundTag>> loadAsync(ChunkPos pos) {
		return submit(() -> Optional.ofNullable(storage.read(pos)));
	}

	@Override
	public CompletableFuture<Void> scanChunk(ChunkPos pos, StreamTagVisitor visitor) {
		return submit(() -> {
			storage.scanChunk(pos, visitor);
			return null;
		});
	}

	public CompletableFuture<Void> synchronize(boolean flush) {
		return submit(() -> {
			if (flush) {
				storage.flush();
			}
			return null;
		});
	}

	@Override
	public void close() throws IOException {
		if (shutdownRequested.compareAndSet(false, true)) {
			synchronize(false).join();
			consecutiveExecutor.close();
			storage.close();
		}
	}

	private <T> CompletableFuture<T> submit(Callable<T> task) {
		VANILLA_TASKS.incrementAndGet();
		return consecutiveExecutor.scheduleWithResult(0, future -> {
			try {
				future.complete(task.call());
			} catch (Exception exception) {
				future.completeExceptionally(exception);
			}
		});
	}
}
