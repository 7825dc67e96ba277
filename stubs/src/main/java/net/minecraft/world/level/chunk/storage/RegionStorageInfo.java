// Stand-in for the game's region storage description: which level and which kind of data.
package net.minecraft.world.level.chunk.storage;

public record RegionStorageInfo(String level, String type) {
}
