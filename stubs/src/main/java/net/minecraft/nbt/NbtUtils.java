// Stand-in for the game's NBT helpers.
package net.minecraft.nbt;

public final class NbtUtils {
	public static int getDataVersion(CompoundTag tag, int fallback) {
		return tag.getIntOr("DataVersion", fallback);
	}
}
