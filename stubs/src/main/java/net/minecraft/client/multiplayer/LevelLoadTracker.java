// Stand-in for the game's level load tracker, which the loading screen asks.
package net.minecraft.client.multiplayer;

public class LevelLoadTracker {
	private final LevelLoadStatusManager statusManager;

	public LevelLoadTracker(LevelLoadStatusManager statusManager) {
		this.statusManager = statusManager;
	}

	public boolean isLevelReady() {
		return statusManager.levelReady();
	}
}
