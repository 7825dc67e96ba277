// Stand-in for the game's shared executors: daemon pools for IO and for background work.
package net.minecraft.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class Util {
	private static final ExecutorService IO_POOL = Executors.newCachedThreadPool(daemon("IO-Worker-"));
	private static final Background BACKGROUND = new Background(Executors.newFixedThreadPool(2, daemon("Worker-Main-")));

	public static ExecutorService ioPool() {
		return IO_POOL;
	}

	public static Background backgroundExecutor() {
		return BACKGROUND;
	}

	private static ThreadFactory daemon(String prefix) {
		AtomicInteger count = new AtomicInteger();
		return task -> {
			Thread thread = new Thread(task, prefix + count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		};
	}

	public record Background(ExecutorService service) {
		/** The name only labels the work; all of it runs on the background pool. */
		public Executor forName(String name) {
			return service;
		}
	}
}
