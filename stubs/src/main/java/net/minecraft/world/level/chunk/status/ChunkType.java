// Stand-in for the game's chunk type: a chunk still generating, or a finished one.
package net.minecraft.world.level.chunk.status;

public enum ChunkType {
	PROTOCHUNK,
	LEVELCHUNK
}
