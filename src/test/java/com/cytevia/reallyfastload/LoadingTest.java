/*
 * Tests the mod's hooks on loading. instantLoad makes LevelLoadStatusManager report ready,
 * skipSpawnPregen keeps TicketStorage from activating the start region, and preRender holds both
 * doWorldLoad and the loading screen. setUp builds a client level that already holds the spawn
 * chunk, so while the screen stays open it is the mod that holds it. stallTickLimit caps the wait
 * when the compile queue never rises above zero.
 */
package com.cytevia.reallyfastload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytevia.reallyfastload.config.RFLConfig;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.LevelLoadStatusManager;
import net.minecraft.client.multiplayer.LevelLoadTracker;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.TicketStorage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The waits before and during the loading screen. */
class LoadingTest {
	private static final ChunkPos SPAWN = new ChunkPos(0, 0);

	@TempDir
	Path dir;
	private final RFLConfig config = RFLConfig.get();
	/**
	 * The constructor stores this client as the one Minecraft.getInstance() returns.
	 */
	private final Minecraft client = new Minecraft();
	private final SectionRenderDispatcher dispatcher = client.levelRenderer.getSectionRenderDispatcher();
	private LevelLoadTracker tracker;
	private LevelLoadingScreen screen;

	/** A screen over a level that already holds the player's chunk, so vanilla reports ready. */
	@BeforeEach
	void setUp() {
		config.instantLoad = false;
		config.preRender = true;
		config.stallTickLimit = 60;
		client.level = new ClientLevel();
		client.level.chunks.add(SPAWN);
		tracker = new LevelLoadTracker(new LevelLoadStatusManager(client.level, SPAWN));
		screen = new LevelLoadingScreen(tracker, LevelLoadingScreen.Reason.OTHER);
	}

	@Test
	void instantLoadReportsTheLevelReadyAtOnce() {
		// This level lacks the spawn chunk, so without instantLoad it is not ready.
		LevelLoadStatusManager status = new LevelLoadStatusManager(new ClientLevel(), SPAWN);
		assertFalse(status.levelReady());
		config.instantLoad = true;
		assertTrue(status.levelReady());
	}

	@Test
	void skipSpawnPregenLeavesTheStartRegionTicketsInactive() {
		TicketStorage tickets = new TicketStorage(List.of(SPAWN));
		config.skipSpawnPregen = true;
		tickets.activateAllDeactivatedTickets();
		// While the flag was on, no ticket became active.
		assertTrue(tickets.active.isEmpty());
		config.skipSpawnPregen = false;
		tickets.activateAllDeactivatedTickets();
		assertEquals(List.of(SPAWN), tickets.active);
	}

	@Test
	void preRenderHoldsDoWorldLoadForStallTickLimitTicks() {
		config.skipSpawnPregen = true;
		config.stallTickLimit = 5;
		// The server is already ready when start() returns, so every counted tick comes from the
		// mod's hold: stallTickLimit 5 gives 5 ticks.
		client.doWorldLoad(dir);
		assertEquals(5, client.ticks);
		config.preRender = false;
		// A new client is used because the first one has already counted 5 ticks.
		Minecraft unheld = new Minecraft();
		unheld.doWorldLoad(dir);
		assertEquals(0, unheld.ticks);
	}

	@Test
	void preRenderHoldsTheScreenUntilTheRisenQueueDrains() {
		// The dispatcher does 4 sections a tick. After its first tick, 4 of the 8 sections are
		// compiled and 4 still wait in the queue, so the screen stays open. After its second tick
		// the compile queue is empty, 4 sections still wait for upload, and the screen closes.
		dispatcher.queue(8);
		screen.tick();
		dispatcher.tick();
		screen.tick();
		assertFalse(screen.isClosed());
		dispatcher.tick();
		screen.tick();
		assertTrue(screen.isClosed());
	}

	@Test
	void queueNeverAboveZeroPassesAfterStallTickLimitCountedFromTheLastUpdate() {
		// Nothing is queued in this test, so only the stall limit ends the wait.
		config.stallTickLimit = 2;
		screen.tick();
		screen.tick();
		// update starts the count again: two ticks after it leave the screen open, and the third
		// closes it.
		screen.update(tracker, LevelLoadingScreen.Reason.OTHER);
		screen.tick();
		screen.tick();
		assertFalse(screen.isClosed());
		screen.tick();
		assertTrue(screen.isClosed());
	}
}
