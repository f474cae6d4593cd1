// Stand-in for the platform's executor: runs tasks on a named thread pool.
package com.dc.concurrent;

public interface Executor {

	/**
	 * @throws InterruptedException when interrupted while waiting to hand the task over
	 */
	public void execute(Runnable task) throws InterruptedException;
}
