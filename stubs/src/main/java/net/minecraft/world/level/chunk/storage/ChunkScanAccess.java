// Stand-in for the game's chunk scan access: streams a stored chunk to a visitor.
package net.minecraft.world.level.chunk.storage;

import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.StreamTagVisitor;
import net.minecraft.world.level.ChunkPos;

public interface ChunkScanAccess {
	CompletableFuture<Void> scanChunk(ChunkPos pos, StreamTagVisitor visitor);
}
