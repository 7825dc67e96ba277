/*
 * Tests SafeRegionFileStorage, a region storage that shares its open-file cache with the caller
 * and does not evict a region file while a read still uses it. heldScan starts a scan on the IO
 * pool whose visitor, hold, completes inScan and then blocks on release. While the scan is held,
 * the test knows the region file is in use. The first test checks the same for RegionFileStorage's
 * flush on the parallel path, and the last checks the 256-file cache limit.
 */
package com.cytevia.reallyfastload.io;

import static com.cytevia.reallyfastload.io.ParallelIoWorkerTest.INFO;
import static com.cytevia.reallyfastload.io.ParallelIoWorkerTest.tag;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytevia.reallyfastload.config.RFLConfig;
import com.cytevia.reallyfastload.mixin.io.RegionFileStorageAccessor;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.minecraft.util.Util;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.RegionFile;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SafeRegionFileStorageTest {
	/**
	 * (40, -3) lies in region 1, -1, whose file is r.1.-1.mca.
	 */
	private static final ChunkPos POS = new ChunkPos(40, -3);

	@TempDir
	Path dir;
	/**
	 * Given to SafeRegionFileStorage so the test can see which region files stay open; a key is a
	 * packed region position, such as 0, 0 for chunk (0, 0).
	 */
	private final Long2ObjectLinkedOpenHashMap<RegionFile> regionCache = new Long2ObjectLinkedOpenHashMap<>();
	private SafeRegionFileStorage safe;
	/**
	 * hold completes this once a scan is inside a region file.
	 */
	private final CompletableFuture<Void> inScan = new CompletableFuture<>();
	/**
	 * The test completes this to let the held scan finish.
	 */
	private final CompletableFuture<Void> release = new CompletableFuture<>();

	@BeforeEach
	void setUp() {
		safe = new SafeRegionFileStorage(regionCache, INFO, dir, false);
	}

	private interface IoAction {
		void run() throws Exception;
	}

	private static CompletableFuture<Void> async(IoAction action) {
		return CompletableFuture.runAsync(() -> {
			try {
				action.run();
			} catch (Exception exception) {
				// Checked exceptions are wrapped so that the future fails and join rethrows.
				throw new RuntimeException(exception);
			}
		}, Util.ioPool());
	}

	/** A scan that holds the chunk's region file until release completes. */
	private CompletableFuture<Void> heldScan(IoAction scan) {
		CompletableFuture<Void> done = async(scan);
		// Returns only after the visitor has run, so the file is in use from here until release
		// completes.
		inScan.join();
		return done;
	}

	/**
	 * Visitor for scanChunk: it ignores its arguments, marks the scan as inside the file, then
	 * waits.
	 */
	private void hold(String name, Object tag) {
		inScan.complete(null);
		release.join();
	}

	@Test
	void regionFileStorageFlushWaitsForUsersOnTheParallelPath() throws Exception {
		RFLConfig.get().parallelIo = true;
		RFLConfig.get().autoDisableParallelIoWithC2ME = false;
		RegionFileStorage storage = new RegionFileStorage(INFO, dir, false);
		((RegionFileStorageAccessor) storage).reallyfastload$write(POS, tag(1));
		// The chunk written just before gives the scan an entry to visit; with none, hold would
		// not run and inScan would never complete.
		CompletableFuture<Void> scan = heldScan(() -> storage.scanChunk(POS, this::hold));
		CompletableFuture<Void> flush = async(storage::flush);
		// Flush gets time to finish here, but it must still be waiting.
		Thread.sleep(200);
		assertFalse(flush.isDone());
		release.complete(null);
		flush.join();
		scan.join();
		// Once the scan lets go, flush finishes and the region file is on disk.
		assertTrue(Files.exists(dir.resolve("r.1.-1.mca")));
	}

	@Test
	void nullWriteClearsTheChunk() throws Exception {
		safe.write(POS, tag(1));
		assertEquals(1, safe.read(POS).getIntOr("v", -1));
		safe.write(POS, null);
		// A null write removes the chunk, so the read gives null.
		assertNull(safe.read(POS));
	}

	@Test
	void filesPast256AreEvictedOnlyWhenIdle() throws Exception {
		long heldKey = ChunkPos.pack(0, 0);
		safe.write(new ChunkPos(0, 0), tag(0));
		CompletableFuture<Void> scan = heldScan(() -> safe.scanChunk(new ChunkPos(0, 0), this::hold));
		// 256 more regions, x 1 to 256 at chunks (32, 0) to (8192, 0), added to the held region 0,
		// make 257 open files.
		for (int region = 1; region <= 256; region++) {
			safe.write(new ChunkPos(region * 32, 0), tag(region));
		}
		// Region 0 is the oldest file and over the limit, but it stays while the scan holds it.
		assertTrue(regionCache.containsKey(heldKey));
		release.complete(null);
		scan.join();
		// Now idle, region 0 is evicted by the next new region, leaving exactly 256 files.
		safe.write(new ChunkPos(257 * 32, 0), tag(257));
		assertFalse(regionCache.containsKey(heldKey));
		assertEquals(256, regionCache.size());
	}
}
