// Stand-in for the game's region-backed storage: reads, writes and scans through its IO worker.
package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

public class SimpleRegionStorage implements AutoCloseable {
	private final IOWorker worker;

	/**
	 * The game's constructor also takes a data fixer and a fix type; this one upgrades nothing.
	 */
	public SimpleRegionStorage(RegionStorageInfo info, Path folder, boolean sync) {
		this.worker = new IOWorker(info, folder, sync);
	}

	public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) {
		return worker.loadAsync(pos);
	}

	public CompletableFuture<Void> write(ChunkPos pos, CompoundTag tag) {
		return worker.store(pos, () -> tag);
	}

	public ChunkScanAccess chunkScanner() {
		return worker;
	}

	public CompletableFuture<Void> synchronize(boolean flush) {
		return worker.synchronize(flush);
	}

	@Override
	public void close() throws IOException {
		worker.close();
	}
}
