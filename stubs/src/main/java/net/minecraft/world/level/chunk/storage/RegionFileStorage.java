// Stand-in for the game's region file storage: region files r.X.Z.mca under the folder, at most 256 open.
package net.minecraft.world.level.chunk.storage;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StreamTagVisitor;
import net.minecraft.util.ExceptionCollector;
import net.minecraft.util.FileUtil;
import net.minecraft.world.level.ChunkPos;

import org.jspecify.annotations.Nullable;

public class RegionFileStorage implements AutoCloseable {
	private final Long2ObjectLinkedOpenHashMap<RegionFile> regionCache = new Long2ObjectLinkedOpenHashMap<>();
	private final RegionStorageInfo info;
	private final Path folder;
	private final boolean sync;

	public RegionFileStorage(RegionStorageInfo info, Path folder, boolean sync) {
		this.info = info;
		this.folder = folder;
		this.sync = sync;
	}

	private RegionFile getRegionFile(ChunkPos pos) throws IOException {
		long key = ChunkPos.pack(pos.getRegionX(), pos.getRegionZ());
		RegionFile region = regionCache.getAndMoveToFirst(key);
		if (region == null) {
			if (regionCache.size() >= 256) {
				regionCache.removeLast().close();
			}
			FileUtil.createDirectoriesSafe(folder);
			region = new RegionFile(info, folder.resolve("r." + pos.getRegionX() + "." + pos.getRegionZ() + ".mca"), folder, sync);
			regionCache.putAndMoveToFirst(key, region);
		}
		return region;
	}

	public @Nullable CompoundTag read(ChunkPos pos) throws IOException {
		try (DataInputStream input = getRegionFile(pos).getChunkDataInputStream(pos)) {
			return input == null ? null : NbtIo.read(input);
		}
	}

	public void scanChunk(ChunkPos pos, StreamTagVisitor visitor) throws IOException {
		try (DataInputStream input = getRegionFile(pos).getChunkDataInputStream(pos)) {
			if (input != null) {
				NbtIo.parse(input, visitor, NbtAccounter.unlimitedHeap());
			}
		}
	}

	/** A null tag clears the chunk. */
	protected void write(ChunkPos pos, @Nullable CompoundTag tag) throws IOException {
		RegionFile region = getRegionFile(pos);
		if (tag == null) {
			region.clear(pos);
		} else {
			try (DataOutputStream output = region.getChunkDataOutputStream(pos)) {
				NbtIo.write(tag, output);
			}
		}
	}

	@Override
	public void close() throws IOException {
		ExceptionCollector<IOException> exceptions = new ExceptionCollector<>();
		for (RegionFile region : regionCache.values()) {
			try {
				region.close();
			} catch (IOException exception) {
				exceptions.add(exception);
			}
		}
		regionCache.clear();
		exceptions.throwIfPresent();
	}

	public void flush() throws IOException {
		for (RegionFile region : regionCache.values()) {
			region.flush();
		}
	}

	public RegionStorageInfo info() {
		return info;
	}
}
