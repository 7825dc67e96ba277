// Stand-in for the game's unit value.
package net.minecraft.util;

public enum Unit {
	INSTANCE
}
