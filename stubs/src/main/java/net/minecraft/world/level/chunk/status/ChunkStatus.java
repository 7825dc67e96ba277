// Stand-in for the game's chunk status, stored as "minecraft:<name>" in a chunk's Status.
package net.minecraft.world.level.chunk.status;

import com.mojang.serialization.Codec;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.nbt.StringTag;

public enum ChunkStatus {
	/**
	 * The game has more statuses between these two, all of them proto chunks; any other stored
	 * name matches nothing here.
	 */
	EMPTY(ChunkType.PROTOCHUNK),
	FULL(ChunkType.LEVELCHUNK);

	public static final Codec<ChunkStatus> CODEC = input -> Arrays.stream(values())
			.filter(status -> input instanceof StringTag tag && tag.value().equals(status.getName()))
			.findFirst();

	private final ChunkType chunkType;

	ChunkStatus(ChunkType chunkType) {
		this.chunkType = chunkType;
	}

	public ChunkType getChunkType() {
		return chunkType;
	}

	public String getName() {
		return "minecraft:" + name().toLowerCase(Locale.ROOT);
	}
}
