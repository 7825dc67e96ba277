// Stand-in for the game's integrated (single-player) server.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
	public IntegratedServer(Path world) {
		super(world);
	}
}
