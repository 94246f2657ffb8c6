/*
 * Wraps the static methods of StaticTaskExecutorServiceImpl behind the TaskExecutorService
 * interface. Every method forwards its arguments and result unchanged, so every instance of this
 * class shares the same static executor state.
 */
package com.evleren.panel.framework;

import com.evleren.panel.framework.manager.StaticTaskExecutorServiceImpl;
import com.evleren.panel.lib.util.execute.TaskExecutorService;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TaskExecutorServiceImpl implements TaskExecutorService {

	@Override
	public void execute(Runnable runnable) {
		StaticTaskExecutorServiceImpl.execute(runnable);
	}

	/**
	 * How queueId is mapped to a queue, and which ids are valid, is decided by the static
	 * implementation.
	 */
	@Override
	public void execute(int queueId, Runnable runnable) {
		StaticTaskExecutorServiceImpl.execute(queueId, runnable);
	}

	@Override
	public ScheduledFuture<?> schedule(Runnable runnable, long delay, TimeUnit unit) {
		return StaticTaskExecutorServiceImpl.schedule(runnable, delay, unit);
	}

	/**
	 * Returns the static implementation's future for the repeating task as is.
	 */
	@Override
	public ScheduledFuture<?> schedule(Runnable runnable, long initialDelay, long period, TimeUnit unit) {
		return StaticTaskExecutorServiceImpl.schedule(runnable, initialDelay, period, unit);
	}

	/**
	 * Read from the static implementation on every call, so it is not cached here.
	 */
	@Override
	public int getThreadsPerQueue() {
		return StaticTaskExecutorServiceImpl.getThreadsPerQueue();
	}

	@Override
	public int getThreadsInPool() {
		return StaticTaskExecutorServiceImpl.getThreadsInPool();
	}

}
