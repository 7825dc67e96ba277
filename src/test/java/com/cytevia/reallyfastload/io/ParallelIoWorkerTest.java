/*
 * Tests ParallelIoWorker, the path IOWorker takes for stores and loads when parallelIo is on. It
 * covers routing, the fallback to the vanilla path under autoDisableParallelIoWithC2ME, the
 * decompressed cache, speculative neighbour reads, the order of pending stores, failures and
 * close. writeBehind changes a chunk on disk without the worker knowing, so a load that still
 * returns the old value came from the worker's memory. Each test gets a new RegionFileStorage in a
 * temporary folder and sets the four config flags the tests change.
 */
package com.cytevia.reallyfastload.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytevia.reallyfastload.config.RFLConfig;
import com.cytevia.reallyfastload.mixin.io.RegionFileStorageAccessor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The test class path holds a C2ME class, so parallel IO is on only with autoDisableParallelIoWithC2ME off. */
class ParallelIoWorkerTest {
	/**
	 * SafeRegionFileStorageTest imports this as well.
	 */
	static final RegionStorageInfo INFO = new RegionStorageInfo("test", "chunk");
	private static final ChunkPos POS = new ChunkPos(1, 1);

	@TempDir
	Path dir;
	private final RFLConfig config = RFLConfig.get();
	private RegionFileStorage storage;
	private ParallelIoWorker worker;

	@BeforeEach
	void setUp() {
		config.parallelIo = true;
		config.autoDisableParallelIoWithC2ME = false;
		config.decompressedChunkCache = true;
		config.speculativeNeighborLoad = false;
		storage = new RegionFileStorage(INFO, dir, false);
		worker = new ParallelIoWorker(new AtomicBoolean(), storage);
	}

	static CompoundTag tag(int value) {
		CompoundTag tag = new CompoundTag();
		tag.putInt("v", value);
		return tag;
	}

	private static int value(CompletableFuture<Optional<CompoundTag>> load) {
		// -1 differs from every value these tests store, which run from 0 to 2.
		return load.join().orElseThrow().getIntOr("v", -1);
	}

	/** Changes the stored chunk behind the worker's back. */
	private void writeBehind(ChunkPos pos, int value) throws Exception {
		((RegionFileStorageAccessor) storage).reallyfastload$write(pos, tag(value));
	}

	@Test
	void ioWorkerGoesThroughTheParallelWorker() throws Exception {
		IOWorker ioWorker = new IOWorker(INFO, dir, false);
		// VANILLA_TASKS counts tasks run on the vanilla path. The count is the same after a store,
		// a load and synchronize, so none of them took that path.
		int vanillaTasks = IOWorker.VANILLA_TASKS.get();
		ioWorker.store(POS, () -> tag(1)).join();
		assertEquals(1, value(ioWorker.loadAsync(POS)));
		ioWorker.synchronize(true).join();
		ioWorker.close();
		assertEquals(vanillaTasks, IOWorker.VANILLA_TASKS.get());
		// POS (1, 1) lies in region 0, 0, so this file shows the store reached disk.
		assertTrue(Files.exists(dir.resolve("r.0.0.mca")));
	}

	@Test
	void c2mePresentWithAutoDisableRunsTheVanillaPath() {
		config.autoDisableParallelIoWithC2ME = true;
		IOWorker ioWorker = new IOWorker(INFO, dir, false);
		int vanillaTasks = IOWorker.VANILLA_TASKS.get();
		ioWorker.store(POS, () -> tag(1)).join();
		assertEquals(1, value(ioWorker.loadAsync(POS)));
		// The store and the load each ran one vanilla task, which adds 2.
		assertEquals(vanillaTasks + 2, IOWorker.VANILLA_TASKS.get());
	}

	@ParameterizedTest
	@ValueSource(booleans = {true, false})
	void decompressedChunkCacheServesARepeatedLoad(boolean cache) throws Exception {
		config.decompressedChunkCache = cache;
		worker.store(POS, () -> tag(1)).join();
		assertEquals(1, value(worker.loadAsync(POS)));
		writeBehind(POS, 2);
		// With the cache on, the first load's value 1 comes back although disk now holds 2; with
		// it off, the load reads 2 from disk.
		assertEquals(cache ? 1 : 2, value(worker.loadAsync(POS)));
	}

	@ParameterizedTest
	@ValueSource(booleans = {true, false})
	void speculativeNeighborLoadCachesTheNeighbours(boolean speculative) throws Exception {
		config.speculativeNeighborLoad = speculative;
		ChunkPos east = new ChunkPos(2, 1);
		worker.store(east, () -> tag(1)).join();
		worker.loadAsync(POS).join();
		// A store runs after the region's speculative reads queued before it.
		worker.store(new ChunkPos(9, 9), () -> tag(0)).join();
		// (9, 9) is in the same region 0, 0 as POS and east, so joining its store above also waits
		// for the speculative reads. East changes on disk only now, so a returned 1 came from a
		// copy cached by those reads.
		writeBehind(east, 2);
		assertEquals(speculative ? 1 : 2, value(worker.loadAsync(east)));
	}

	@Test
	void loadSeesThePendingStoreAndRepeatedStoresKeepTheLatestData() throws Exception {
		// Until the gate opens, the first store's supplier blocks, so the two stores and the load
		// below queue behind it in order.
		CompletableFuture<Void> gate = new CompletableFuture<>();
		// Holds the region's executor until the gate opens.
		worker.store(new ChunkPos(3, 3), () -> {
			gate.join();
			return tag(0);
		});
		// Both stores of POS are still waiting when the load is queued, yet the load must return
		// the later value, 2.
		CompletableFuture<Void> first = worker.store(POS, () -> tag(1));
		CompletableFuture<Void> second = worker.store(POS, () -> tag(2));
		CompletableFuture<Optional<CompoundTag>> load = worker.loadAsync(POS);
		gate.complete(null);
		assertEquals(2, value(load));
		CompletableFuture.allOf(first, second).join();
		// On disk the later store also wins.
		assertEquals(2, storage.read(POS).getIntOr("v", -1));
		// A supplier that returns null deletes the chunk, so the next load is empty.
		worker.store(POS, () -> null).join();
		assertTrue(worker.loadAsync(POS).join().isEmpty());
	}

	@Test
	void failedStoreCompletesExceptionallyAndLaterLoadsGoToDisk() throws Exception {
		// A plain file stands where the region folder should be, so opening any region file fails.
		Path notAFolder = Files.createFile(dir.resolve("file"));
		ParallelIoWorker broken = new ParallelIoWorker(new AtomicBoolean(), new RegionFileStorage(INFO, notAFolder, false));
		assertThrows(CompletionException.class, () -> broken.store(POS, () -> tag(1)).join());
		// The failed store leaves no data behind, so this load goes to disk and fails as well.
		assertThrows(CompletionException.class, () -> broken.loadAsync(POS).join());
	}

	@Test
	void tasksAfterCloseFail() {
		// The worker works before close. After close, a load in the new region 3, 3 at (100, 100)
		// is refused with an IllegalStateException wrapped in a CompletionException.
		worker.loadAsync(POS).join();
		worker.close();
		CompletionException failure = assertThrows(CompletionException.class, () -> worker.loadAsync(new ChunkPos(100, 100)).join());
		assertInstanceOf(IllegalStateException.class, failure.getCause());
	}
}
