/*
 * Checks two changes the mod makes to ChunkMap. With skipCurrentDataVersionUpgrade on, readChunk
 * leaves out the data-version upgrade for tags already at the current version. With
 * streamChunkStatusReads on, isExistingChunkFull answers current-version chunks with a status from
 * the scan, and every other case goes through readChunk. Each test gets a new ChunkMap over a
 * temporary folder, and put writes each chunk before it is read, so the upgraded counter counts
 * only the reads made in that test.
 */
package com.cytevia.reallyfastload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytevia.reallyfastload.config.RFLConfig;

import java.nio.file.Path;

import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The upgrade counter shows which path answered: ChunkMap's own isExistingChunkFull reads through readChunk. */
class ChunkMapMixinTest {
	/**
	 * The version the stored tags are compared with; the tests use CURRENT - 1 as the older
	 * version.
	 */
	private static final int CURRENT = SharedConstants.getCurrentVersion().dataVersion().version();
	private static final String FULL = "minecraft:full";

	@TempDir
	Path dir;
	/**
	 * The tests below change these flags, so setUp sets them again before each test.
	 */
	private final RFLConfig config = RFLConfig.get();
	private ChunkMap map;

	@BeforeEach
	void setUp() {
		config.skipCurrentDataVersionUpgrade = false;
		config.streamChunkStatusReads = true;
		map = new ChunkMap(dir);
	}

	/** Stores a chunk at (x, 0); a null version or status leaves that field out. */
	private ChunkPos put(int x, Integer version, String status) {
		CompoundTag tag = new CompoundTag();
		if (version != null) {
			tag.putInt("DataVersion", version);
		}
		if (status != null) {
			tag.putString("Status", status);
		}
		ChunkPos pos = new ChunkPos(x, 0);
		// join waits for the write, so the read that follows finds the chunk.
		map.write(pos, tag).join();
		return pos;
	}

	@Test
	void readChunkUpgradesOnlyOlderTags() {
		config.skipCurrentDataVersionUpgrade = true;
		ChunkPos current = put(0, CURRENT, FULL);
		ChunkPos older = put(1, CURRENT - 1, FULL);
		ChunkPos unversioned = put(2, null, FULL);
		// The older tag comes back with DataVersion raised to CURRENT, so it went through the
		// upgrade.
		assertEquals(CURRENT, map.readChunk(older).join().orElseThrow().getIntOr("DataVersion", -1));
		map.readChunk(unversioned).join();
		map.readChunk(current).join();
		// The two upgrades are the older chunk and the unversioned one; the current chunk was
		// skipped.
		assertEquals(2, map.upgraded.get());
		config.skipCurrentDataVersionUpgrade = false;
		map.readChunk(current).join();
		// With the flag off, the current chunk is upgraded as well, which makes three.
		assertEquals(3, map.upgraded.get());
	}

	@Test
	void currentChunkStatusIsAnsweredFromTheScan() {
		assertTrue(map.isExistingChunkFull(put(0, CURRENT, FULL)));
		assertFalse(map.isExistingChunkFull(put(1, CURRENT, "minecraft:empty")));
		// Zero upgrades means neither answer read its chunk through readChunk.
		assertEquals(0, map.upgraded.get());
		config.streamChunkStatusReads = false;
		assertTrue(map.isExistingChunkFull(put(2, CURRENT, FULL)));
		// With streaming off, the answer goes through readChunk, which adds one upgrade.
		assertEquals(1, map.upgraded.get());
	}

	@Test
	void missingStatusOlderDataOrMissingChunkGetTheVanillaAnswer() {
		assertFalse(map.isExistingChunkFull(put(0, CURRENT, null)));
		assertTrue(map.isExistingChunkFull(put(1, CURRENT - 1, FULL)));
		// The chunk without a status and the older chunk both go through readChunk, two upgrades
		// in all.
		assertEquals(2, map.upgraded.get());
		// A position that was never written does not count as full.
		assertFalse(map.isExistingChunkFull(new ChunkPos(5, 5)));
	}
}
