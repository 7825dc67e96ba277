// Stand-in for the game's field selector: a root entry picked by type and name.
package net.minecraft.nbt.visitors;

import net.minecraft.nbt.TagType;

public record FieldSelector(TagType<?> type, String name) {
}
