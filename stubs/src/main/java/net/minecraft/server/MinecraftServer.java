// Stand-in for the game's server: start-up loads the start region, chunks then load on request, and stop saves them.
package net.minecraft.server;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.TicketStorage;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.storage.IOWorker;

public abstract class MinecraftServer {
	public static final ChunkPos SPAWN = new ChunkPos(0, 0);
	public static final int RADIUS = 2;

	private final ChunkMap chunkMap;
	private final TicketStorage ticketStorage = new TicketStorage(around(SPAWN, RADIUS));
	private final Map<ChunkPos, CompoundTag> chunks = new LinkedHashMap<>();
	private volatile boolean ready;
	private int read;
	private int generated;

	protected MinecraftServer(Path world) {
		this.chunkMap = new ChunkMap(world.resolve("region"));
	}

	/** The chunks within the radius of the center, row by row. */
	public static List<ChunkPos> around(ChunkPos center, int radius) {
		List<ChunkPos> positions = new ArrayList<>();
		for (int z = -radius; z <= radius; z++) {
			for (int x = -radius; x <= radius; x++) {
				positions.add(new ChunkPos(center.x() + x, center.z() + z));
			}
		}
		return positions;
	}

	public boolean isReady() {
		return ready;
	}

	public void start() {
		prepareLevels();
		System.out.println("server ready; start region chunks " + stats());
		ready = true;
	}

	private void prepareLevels() {
		ticketStorage.activateAllDeactivatedTickets();
		ticketStorage.active.forEach(this::getChunk);
	}

	public CompoundTag getChunk(ChunkPos pos) {
		return chunks.computeIfAbsent(pos, this::loadChunk);
	}

	private CompoundTag loadChunk(ChunkPos pos) {
		if (chunkMap.isExistingChunkFull(pos)) {
			Optional<CompoundTag> stored = chunkMap.readChunk(pos).join();
			if (stored.isPresent()) {
				read++;
				return stored.get();
			}
		}
		// Unlike the game, nothing is generated here: a missing or not-full chunk becomes a tag
		// with the current version, full status and 1 to 4 Sections; for example, (1, 0) gets 1 +
		// floorMod(1, 4) = 2.
		generated++;
		CompoundTag chunk = new CompoundTag();
		chunk.putInt("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
		chunk.putString("Status", ChunkStatus.FULL.getName());
		chunk.putInt("Sections", 1 + Math.floorMod(pos.x() + 3 * pos.z(), 4));
		chunkMap.write(pos, chunk);
		return chunk;
	}

	public void stop() throws IOException {
		chunks.forEach(chunkMap::write);
		chunkMap.synchronize(true).join();
		chunkMap.close();
		System.out.println("saved " + chunks.size() + " chunks; all chunks " + stats() + "; parallel IO used: " + (IOWorker.VANILLA_TASKS.get() == 0));
	}

	private String stats() {
		return "read " + read + ", upgraded " + chunkMap.upgraded.get() + ", generated " + generated;
	}
}
