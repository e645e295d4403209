package com.lanvebex.lifecycle.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;

/**
 * A thread pool whose worker threads use the context class loader of the thread that created the pool,
 * so that ServiceLoader lookups made on the workers find the web application's classes.
 * It is a fork/join pool: a parallel stream run by one of its tasks runs on its workers too.
 */
public class ThreadPoolWithContextClassLoader {

	private ThreadPoolWithContextClassLoader() {
	}

	/**
	 * Each call builds a new pool that the caller must shut down: one worker per processor, the
	 * default exception handling, and LIFO order for forked tasks.
	 */
	public static ExecutorService create() {
		// Read once, on the creating thread.
		final ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return new ForkJoinPool(Runtime.getRuntime().availableProcessors(), pool -> {
			ForkJoinWorkerThread thread = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
			thread.setContextClassLoader(loader);
			return thread;
		}, null, false);
	}
}
