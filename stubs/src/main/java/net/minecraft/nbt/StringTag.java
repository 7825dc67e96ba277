// Stand-in for the game's string tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record StringTag(String value) implements Tag {
	public static final TagType<StringTag> TYPE = new TagType<>(8, input -> new StringTag(input.readUTF()));

	@Override
	public TagType<?> getType() {
		return TYPE;
	}

	@Override
	public void write(DataOutput output) throws IOException {
		output.writeUTF(value);
	}

	@Override
	public Tag copy() {
		return this;
	}
}
