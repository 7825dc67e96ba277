// Stand-in for the game's file helpers.
package net.minecraft.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class FileUtil {
	public static void createDirectoriesSafe(Path path) throws IOException {
		Files.createDirectories(path);
	}
}
