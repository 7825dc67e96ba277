// Stand-in for the game's NBT tag type: the id written before a tag and how to read its payload.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.IOException;

public record TagType<T extends Tag>(int id, Loader<T> loader) {
	public interface Loader<T> {
		T load(DataInput input) throws IOException;
	}

	static TagType<?> byId(int id) throws IOException {
		return switch (id) {
			case 3 -> IntTag.TYPE;
			case 8 -> StringTag.TYPE;
			case 10 -> CompoundTag.TYPE;
			default -> throw new IOException("Unknown tag type " + id);
		};
	}
}
