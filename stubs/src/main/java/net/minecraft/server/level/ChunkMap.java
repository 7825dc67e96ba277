// Stand-in for the game's chunk map: reads chunks through the upgrade step and answers which stored chunks are full.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Util;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkType;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;

public class ChunkMap extends SimpleRegionStorage {
	/** 0 is not cached, 1 a full chunk, -1 one still generating. */
	private final Long2ByteMap chunkTypeCache = new Long2ByteOpenHashMap();
	/** Chunk tags passed through the upgrade. */
	public final AtomicInteger upgraded = new AtomicInteger();

	public ChunkMap(Path folder) {
		super(new RegionStorageInfo("world", "chunk"), folder, false);
	}

	public CompletableFuture<Optional<CompoundTag>> readChunk(ChunkPos pos) {
		return read(pos).thenApplyAsync(tag -> tag.map(this::upgradeChunkTag), Util.backgroundExecutor().forName("upgradeChunk"));
	}

	/** Brings the tag to the current data version. */
	private CompoundTag upgradeChunkTag(CompoundTag tag) {
		upgraded.incrementAndGet();
		tag.putInt("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
		return tag;
	}

	/** Reads the whole stored chunk through the upgrade; a missing one is not full and isn't cached. */
	public boolean isExistingChunkFull(ChunkPos pos) {
		byte type = chunkTypeCache.get(pos.pack());
		if (type != 0) {
			return type == 1;
		}
		Optional<CompoundTag> tag = readChunk(pos).join();
		return tag.isPresent() && markPosition(pos, tag.get().read("Status", ChunkStatus.CODEC)
				.map(ChunkStatus::getChunkType).orElse(ChunkType.PROTOCHUNK)) == 1;
	}

	private byte markPosition(ChunkPos pos, ChunkType type) {
		byte mark = type == ChunkType.LEVELCHUNK ? (byte) 1 : (byte) -1;
		chunkTypeCache.put(pos.pack(), mark);
		return mark;
	}
}
