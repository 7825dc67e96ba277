// Stand-in for the game's client level: the chunks the client has received.
package net.minecraft.client.multiplayer;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;

public class ClientLevel {
	public final Set<ChunkPos> chunks = new HashSet<>();
}
