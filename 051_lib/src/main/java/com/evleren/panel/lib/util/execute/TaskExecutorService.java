package com.evleren.panel.lib.util.execute;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The program's shared task executor: queued tasks run on a pool, by queue (priority), and
 * tasks can be scheduled once or at a fixed rate.
 */
public interface TaskExecutorService
{
	void execute(Runnable runnable);

	void execute(int queueId, Runnable runnable);

	ScheduledFuture<?> schedule(Runnable runnable, long delay, TimeUnit unit);

	ScheduledFuture<?> schedule(Runnable runnable, long initialDelay, long period, TimeUnit unit);

	int getThreadsPerQueue();

	int getThreadsInPool();
}
