// Stand-in for the game's NBT tag: a value that writes its own payload.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
	TagType<?> getType();

	void write(DataOutput output) throws IOException;

	Tag copy();
}
