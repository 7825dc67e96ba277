// Stand-in for the game's priority executor: one task at a time on the given executor, lowest queue index first.
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class PriorityConsecutiveExecutor extends AbstractConsecutiveExecutor {
	private final Queue<Runnable>[] queues;
	private final Executor executor;
	private final String name;
	private final AtomicBoolean running = new AtomicBoolean();
	private final AtomicInteger size = new AtomicInteger();

	@SuppressWarnings("unchecked")
	public PriorityConsecutiveExecutor(int queueCount, Executor executor, String name) {
		this.queues = new Queue[queueCount];
		for (int i = 0; i < queueCount; i++) {
			queues[i] = new ConcurrentLinkedQueue<>();
		}
		this.executor = executor;
		this.name = name;
	}

	public <T> CompletableFuture<T> scheduleWithResult(int priority, Consumer<CompletableFuture<T>> task) {
		CompletableFuture<T> future = new CompletableFuture<>();
		if (closed) {
			future.completeExceptionally(new RejectedExecutionException(name + " is closed"));
			return future;
		}
		queues[priority].add(() -> {
			try {
				task.accept(future);
			} catch (RuntimeException exception) {
				future.completeExceptionally(exception);
			}
		});
		size.incrementAndGet();
		scheduleRun();
		return future;
	}

	public int size() {
		return size.get();
	}

	private void scheduleRun() {
		if (size.get() > 0 && running.compareAndSet(false, true)) {
			executor.execute(this::runNext);
		}
	}

	private void runNext() {
		try {
			for (Queue<Runnable> queue : queues) {
				Runnable task = queue.poll();
				if (task != null) {
					size.decrementAndGet();
					task.run();
					break;
				}
			}
		} finally {
			running.set(false);
			scheduleRun();
		}
	}
}
