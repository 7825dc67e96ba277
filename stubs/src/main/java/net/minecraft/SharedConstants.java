// Stand-in for the game's constants: the current chunk data version and the debug no-save flag.
package net.minecraft;

public final class SharedConstants {
	public static final boolean DEBUG_DONT_SAVE_WORLD = false;
	private static final WorldVersion CURRENT = new WorldVersion(new DataVersion(100));

	public static WorldVersion getCurrentVersion() {
		return CURRENT;
	}

	public record WorldVersion(DataVersion dataVersion) {
	}

	public record DataVersion(int version) {
	}
}
