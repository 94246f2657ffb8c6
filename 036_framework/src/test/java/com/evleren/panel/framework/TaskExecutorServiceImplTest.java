/*
 * Checks that TaskExecutorServiceImpl runs a task queued at high priority and repeats a scheduled
 * task. Latches record the runs; each wait is bounded at five seconds so a broken executor fails
 * the test instead of hanging it.
 */
package com.evleren.panel.framework;

import static org.junit.Assert.assertTrue;

import com.evleren.panel.framework.manager.StaticTaskExecutorServiceImpl;
import com.evleren.panel.lib.util.execute.TaskExecutorService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TaskExecutorServiceImplTest {

	private static Runnable countDown(final CountDownLatch latch) {
		return new Runnable() {
			public void run() {
				latch.countDown();
			}
		};
	}

	@Test
	public void queuedAndPeriodicTasksRun() throws Exception {
		TaskExecutorService executor = new TaskExecutorServiceImpl();
		CountDownLatch queued = new CountDownLatch(1);
		// A count of three opens only after three runs, so the scheduled task must repeat.
		CountDownLatch periodic = new CountDownLatch(3);

		executor.execute(StaticTaskExecutorServiceImpl.highPriority, countDown(queued));
		// Scheduled with no initial delay and a 10 ms interval.
		ScheduledFuture<?> future = executor.schedule(countDown(periodic), 0, 10, TimeUnit.MILLISECONDS);

		assertTrue(queued.await(5, TimeUnit.SECONDS));
		assertTrue(periodic.await(5, TimeUnit.SECONDS));
		// cancel(false) stops further runs without interrupting one already in progress.
		future.cancel(false);
	}
}
