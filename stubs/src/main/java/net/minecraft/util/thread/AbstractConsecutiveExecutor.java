// Stand-in for the game's consecutive executor base: once closed, it takes no more tasks.
package net.minecraft.util.thread;

public abstract class AbstractConsecutiveExecutor {
	protected volatile boolean closed;

	public void close() {
		closed = true;
	}
}
