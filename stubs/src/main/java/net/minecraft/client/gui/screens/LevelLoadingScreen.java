// Stand-in for the game's loading screen: each tick it closes once the tracker says the level is ready.
package net.minecraft.client.gui.screens;

import net.minecraft.client.multiplayer.LevelLoadTracker;

public class LevelLoadingScreen {
	private LevelLoadTracker loadTracker;
	private boolean closed;

	public LevelLoadingScreen(LevelLoadTracker loadTracker, Reason reason) {
		this.loadTracker = loadTracker;
	}

	public void update(LevelLoadTracker loadTracker, Reason reason) {
		this.loadTracker = loadTracker;
	}

	public void tick() {
		if (loadTracker.isLevelReady()) {
			closed = true;
		}
	}

	public boolean isClosed() {
		return closed;
	}

	public enum Reason {
		OTHER
	}
}
