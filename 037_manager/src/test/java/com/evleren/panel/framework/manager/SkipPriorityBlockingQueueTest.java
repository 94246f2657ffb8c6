package com.evleren.panel.framework.manager;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The task queue of the executor: lower priority numbers go first, and a priority whose running
 * tasks use up its tokens is skipped until one finishes.
 */
public class SkipPriorityBlockingQueueTest {

	private final StringBuilder ran = new StringBuilder();

	private Runnable task(final String name) {
		return new Runnable() {
			public void run() {
				ran.append(name);
			}
		};
	}

	@Test
	public void higherPriorityGoesFirstAndABusyPriorityIsSkipped() throws Exception {
		SkipPriority high = new SkipPriority(10, 1);
		SkipPriority normal = new SkipPriority(20, 1);
		List<SkipPriority> priorities = Arrays.asList(high, normal);
		SkipPriorityBlockingQueue queue = new SkipPriorityBlockingQueue(priorities, normal);

		queue.offer(task("n"));
		queue.offer(queue.createSkipPriorityRunnable(10, task("h1")));
		queue.offer(queue.createSkipPriorityRunnable(10, task("h2")));

		Runnable first = queue.take();
		// h1 still holds the only token of priority 10, so the normal task comes next.
		Runnable second = queue.take();
		first.run();
		Runnable third = queue.take();
		second.run();
		third.run();

		assertEquals("h1nh2", ran.toString());
		assertEquals(0, queue.size());
	}

	@Test
	public void drainToTakesTheTasksOutOfTheQueue() {
		SkipPriority normal = new SkipPriority(20, 1);
		SkipPriorityBlockingQueue queue = new SkipPriorityBlockingQueue(Arrays.asList(normal), normal);
		queue.offer(task("a"));
		queue.offer(task("b"));

		List<Runnable> drained = new ArrayList<Runnable>();
		assertEquals(2, queue.drainTo(drained));
		assertEquals(0, queue.size());
	}
}
