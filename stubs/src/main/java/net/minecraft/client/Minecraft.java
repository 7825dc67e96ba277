// Stand-in for the game's client: one world load, from starting the integrated server to save and quit.
package net.minecraft.client;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.LevelLoadStatusManager;
import net.minecraft.client.multiplayer.LevelLoadTracker;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;

import org.jspecify.annotations.Nullable;

public class Minecraft {
	private static final int CHUNKS_PER_TICK = 2;
	private static Minecraft instance;

	public @Nullable ClientLevel level;
	public final LevelRenderer levelRenderer = new LevelRenderer();
	private IntegratedServer singleplayerServer;
	private final Deque<ChunkPos> toSend = new ArrayDeque<>();
	public int ticks;

	public Minecraft() {
		instance = this;
	}

	public static Minecraft getInstance() {
		return instance;
	}

	public void run(Path world) throws IOException {
		doWorldLoad(world);
		System.out.println("client ticks until doWorldLoad returned: " + ticks);
		level = new ClientLevel();
		toSend.addAll(MinecraftServer.around(MinecraftServer.SPAWN, MinecraftServer.RADIUS));
		LevelLoadingScreen screen = new LevelLoadingScreen(new LevelLoadTracker(new LevelLoadStatusManager(level, MinecraftServer.SPAWN)), LevelLoadingScreen.Reason.OTHER);
		int screenTicks = 0;
		while (!screen.isClosed()) {
			screenTicks++;
			tick();
			screen.tick();
		}
		SectionRenderDispatcher dispatcher = levelRenderer.getSectionRenderDispatcher();
		System.out.println("loading screen closed at tick " + screenTicks + "; sections still queued: " + dispatcher.getCompileQueueSize() + " to compile, " + dispatcher.getToUpload() + " to upload");
		while (!toSend.isEmpty()) {
			tick();
		}
		singleplayerServer.stop();
	}

	public void doWorldLoad(Path world) {
		singleplayerServer = new IntegratedServer(world);
		singleplayerServer.start();
		while (!singleplayerServer.isReady()) {
			tick();
		}
	}

	/** The server sends a few chunks of the view; each queues its sections for compiling. */
	private void tick() {
		// Unlike the game, where chunks reach the client as network packets, this stub moves up to
		// 2 positions per tick from the server into the level and queues their Sections count.
		ticks++;
		for (int i = 0; i < CHUNKS_PER_TICK && !toSend.isEmpty(); i++) {
			ChunkPos pos = toSend.poll();
			CompoundTag chunk = singleplayerServer.getChunk(pos);
			level.chunks.add(pos);
			levelRenderer.getSectionRenderDispatcher().queue(chunk.getIntOr("Sections", 0));
		}
		levelRenderer.getSectionRenderDispatcher().tick();
	}
}
