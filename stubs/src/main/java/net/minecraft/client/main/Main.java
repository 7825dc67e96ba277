// Stand-in for the game's client main: prints the mod's config in force and loads saves/world in the game directory.
package net.minecraft.client.main;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

public class Main {
	public static void main(String[] args) throws Exception {
		System.out.println("config: " + Files.readString(Path.of("config", "reallyfastload.json")).replaceAll("\\s+", ""));
		new Minecraft().run(Path.of("saves", "world"));
	}
}
