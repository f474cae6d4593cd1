// Stand-in for the platform's executor registry: one thread pool per executor name, made on first use.
package com.dc.concurrent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ExecutorManager {

	private static final Map<String, Executor> executors = new HashMap<String, Executor>();

	private ExecutorManager() {
	}

	/**
	 * The executor of this name; its pool grows as needed and reuses idle threads.
	 */
	public static synchronized Executor getExecutor(final String name) {
		Executor executor = executors.get(name);
		if (executor == null) {
			final AtomicInteger count = new AtomicInteger();
			final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
				public Thread newThread(Runnable r) {
					return new Thread(r, name + "-" + count.incrementAndGet());
				}
			});
			executor = new Executor() {
				public void execute(Runnable task) {
					pool.execute(task);
				}
			};
			executors.put(name, executor);
		}
		return executor;
	}
}
