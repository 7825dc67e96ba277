// Stand-in for the game's region file: the chunks of one region, each deflated, kept in memory and
// written to the file (a count, then index, length and bytes per chunk) on flush and close. The stand-in
// takes the game's constructor but forces nothing to disk.
package net.minecraft.world.level.chunk.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import net.minecraft.world.level.ChunkPos;

import org.jspecify.annotations.Nullable;

public class RegionFile implements AutoCloseable {
	private final Path path;
	private final Map<Integer, byte[]> chunks = new HashMap<>();
	private boolean dirty;

	public RegionFile(RegionStorageInfo info, Path path, Path folder, boolean sync) throws IOException {
		this.path = path;
		if (Files.exists(path)) {
			try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(path)))) {
				for (int count = input.readInt(); count > 0; count--) {
					int index = input.readShort();
					byte[] data = new byte[input.readInt()];
					input.readFully(data);
					chunks.put(index, data);
				}
			}
		}
	}

	public synchronized @Nullable DataInputStream getChunkDataInputStream(ChunkPos pos) {
		byte[] data = chunks.get(index(pos));
		return data == null ? null : new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(data)));
	}

	/** The chunk's bytes are stored when the stream is closed. */
	public DataOutputStream getChunkDataOutputStream(ChunkPos pos) {
		return new DataOutputStream(new DeflaterOutputStream(new ByteArrayOutputStream() {
			@Override
			public void close() {
				synchronized (RegionFile.this) {
					chunks.put(index(pos), toByteArray());
					dirty = true;
				}
			}
		}));
	}

	public synchronized void clear(ChunkPos pos) {
		dirty |= chunks.remove(index(pos)) != null;
	}

	public synchronized void flush() throws IOException {
		if (!dirty) {
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(bytes);
		output.writeInt(chunks.size());
		for (Map.Entry<Integer, byte[]> chunk : chunks.entrySet()) {
			output.writeShort(chunk.getKey());
			output.writeInt(chunk.getValue().length);
			output.write(chunk.getValue());
		}
		Path temp = path.resolveSibling(path.getFileName() + ".tmp");
		Files.write(temp, bytes.toByteArray());
		Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		dirty = false;
	}

	@Override
	public void close() throws IOException {
		flush();
	}

	private static int index(ChunkPos pos) {
		return (pos.x() & 31) + (pos.z() & 31) * 32;
	}
}
