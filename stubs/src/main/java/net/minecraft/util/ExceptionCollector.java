// Stand-in for the game's exception collector: the first exception is thrown, the later ones suppressed in it.
package net.minecraft.util;

import org.jspecify.annotations.Nullable;

public final class ExceptionCollector<T extends Throwable> {
	private @Nullable T first;

	public void add(T exception) {
		if (first == null) {
			first = exception;
		} else {
			first.addSuppressed(exception);
		}
	}

	public void throwIfPresent() throws T {
		if (first != null) {
			throw first;
		}
	}
}
