// Stand-in for the game's level load status: ready once the player's chunk is in the client level.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.ChunkPos;

public class LevelLoadStatusManager {
	private final ClientLevel level;
	private final ChunkPos playerChunk;

	public LevelLoadStatusManager(ClientLevel level, ChunkPos playerChunk) {
		this.level = level;
		this.playerChunk = playerChunk;
	}

	public boolean levelReady() {
		return level.chunks.contains(playerChunk);
	}
}
