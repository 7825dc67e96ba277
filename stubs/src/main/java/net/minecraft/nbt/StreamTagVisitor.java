// Stand-in for the game's streaming tag visitor: it is handed the root compound's entries as they are read.
package net.minecraft.nbt;

public interface StreamTagVisitor {
	void visitEntry(String name, Tag tag);
}
