// Stand-in for the game's chunk position: 32 x 32 chunks make a region.
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {
	public static long pack(int x, int z) {
		return x & 0xFFFFFFFFL | (z & 0xFFFFFFFFL) << 32;
	}

	public long pack() {
		return pack(x, z);
	}

	public int getRegionX() {
		return x >> 5;
	}

	public int getRegionZ() {
		return z >> 5;
	}
}
