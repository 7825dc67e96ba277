// Stand-in for the game's compound tag: named tags, written as (type id, name, payload) entries ending in 0.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class CompoundTag implements Tag {
	public static final TagType<CompoundTag> TYPE = new TagType<>(10, input -> {
		CompoundTag tag = new CompoundTag();
		for (int id = input.readByte(); id != 0; id = input.readByte()) {
			String name = input.readUTF();
			tag.put(name, TagType.byId(id).loader().load(input));
		}
		return tag;
	});

	private final Map<String, Tag> tags = new LinkedHashMap<>();

	@Override
	public TagType<?> getType() {
		return TYPE;
	}

	@Override
	public void write(DataOutput output) throws IOException {
		for (Map.Entry<String, Tag> entry : tags.entrySet()) {
			output.writeByte(entry.getValue().getType().id());
			output.writeUTF(entry.getKey());
			entry.getValue().write(output);
		}
		output.writeByte(0);
	}

	@Override
	public CompoundTag copy() {
		CompoundTag copy = new CompoundTag();
		tags.forEach((name, tag) -> copy.put(name, tag.copy()));
		return copy;
	}

	public void put(String name, Tag tag) {
		tags.put(name, tag);
	}

	public void putInt(String name, int value) {
		put(name, new IntTag(value));
	}

	public void putString(String name, String value) {
		put(name, new StringTag(value));
	}

	public int getIntOr(String name, int fallback) {
		return tags.get(name) instanceof IntTag tag ? tag.value() : fallback;
	}

	/** Empty when the entry is missing or the codec can't decode it. */
	public <T> Optional<T> read(String name, Codec<T> codec) {
		Tag tag = tags.get(name);
		return tag == null ? Optional.empty() : codec.decode(tag);
	}

	/** Hands each entry of this root compound to the visitor. */
	public void acceptAsRoot(StreamTagVisitor visitor) {
		tags.forEach(visitor::visitEntry);
	}
}
