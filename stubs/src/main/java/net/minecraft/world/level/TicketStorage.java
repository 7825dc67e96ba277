// Stand-in for the game's chunk ticket storage: saved tickets wait deactivated until the server activates them.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

public class TicketStorage {
	private final List<ChunkPos> deactivated;
	public final List<ChunkPos> active = new ArrayList<>();

	public TicketStorage(List<ChunkPos> saved) {
		this.deactivated = new ArrayList<>(saved);
	}

	public void activateAllDeactivatedTickets() {
		active.addAll(deactivated);
		deactivated.clear();
	}
}
