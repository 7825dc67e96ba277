// Stand-in for the game's int tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record IntTag(int value) implements Tag {
	public static final TagType<IntTag> TYPE = new TagType<>(3, input -> new IntTag(input.readInt()));

	@Override
	public TagType<?> getType() {
		return TYPE;
	}

	@Override
	public void write(DataOutput output) throws IOException {
		output.writeInt(value);
	}

	@Override
	public Tag copy() {
		return this;
	}
}
