// Stand-in for the game's field-collecting visitor: keeps only the selected root entries.
package net.minecraft.nbt.visitors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StreamTagVisitor;
import net.minecraft.nbt.Tag;

import java.util.List;

import org.jspecify.annotations.Nullable;

public final class CollectFields implements StreamTagVisitor {
	private final List<FieldSelector> selectors;
	private @Nullable CompoundTag result;

	public CollectFields(FieldSelector... selectors) {
		this.selectors = List.of(selectors);
	}

	@Override
	public void visitEntry(String name, Tag tag) {
		if (selectors.contains(new FieldSelector(tag.getType(), name))) {
			if (result == null) {
				result = new CompoundTag();
			}
			result.put(name, tag);
		}
	}

	/** Null while no selected entry was seen, for instance when the chunk isn't stored. */
	public @Nullable Tag getResult() {
		return result;
	}
}
