// Stand-in for the game's NBT reader and writer: a root compound as type id, empty name and payload.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class NbtIo {
	public static void write(CompoundTag tag, DataOutput output) throws IOException {
		output.writeByte(CompoundTag.TYPE.id());
		output.writeUTF("");
		tag.write(output);
	}

	public static CompoundTag read(DataInput input) throws IOException {
		if (input.readByte() != CompoundTag.TYPE.id()) {
			throw new IOException("Root tag must be a compound");
		}
		input.readUTF();
		return CompoundTag.TYPE.loader().load(input);
	}

	public static void parse(DataInput input, StreamTagVisitor visitor, NbtAccounter accounter) throws IOException {
		read(input).acceptAsRoot(visitor);
	}
}
