package com.evleren.panel.framework;

import com.evleren.panel.framework.manager.StaticTaskExecutorServiceImpl;
import com.evleren.panel.lib.util.execute.TaskExecutorService;

/**
 * Stateless adapter: every instance delegates to StaticTaskExecutorServiceImpl, so all instances
 * share its queues and thread pool.
 */
public class TaskExecutorServiceImpl implements TaskExecutorService {

	@Override
	public void execute(Runnable runnable) {
		StaticTaskExecutorServiceImpl.execute(runnable);
	}

	@Override
	public void execute(int queueId, Runnable runnable) {
		StaticTaskExecutorServiceImpl.execute(queueId, runnable);
	}

	@Override
	public int getThreadsPerQueue() {
		return StaticTaskExecutorServiceImpl.getThreadsPerQueue();
	}

	@Override
	public int getThreadsInPool() {
		return StaticTaskExecutorServiceImpl.getThreadsInPool();
	}

}
