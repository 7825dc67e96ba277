// Stand-in for the game's NBT size quota; the stand-in's reads set no limit, as unlimitedHeap asks.
package net.minecraft.nbt;

public final class NbtAccounter {
	public static NbtAccounter unlimitedHeap() {
		return new NbtAccounter();
	}
}
