package com.evleren.panel.framework.manager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//uses ThreadPoolExecutor.AbortPolicy as RejectedExecutionHandler when there are too many threads
public class StaticTaskExecutorServiceImpl {
    private static final Logger logger = LoggerFactory.getLogger(StaticTaskExecutorServiceImpl.class);
	private final ThreadPoolExecutor threadPoolExecutor;
	/**
	 * Runs the scheduled tasks. Its threads start only when tasks are scheduled, and a periodic
	 * task never runs twice at once.
	 */
	private final ScheduledThreadPoolExecutor scheduledExecutor = new ScheduledThreadPoolExecutor(threadsInPool);
	/**
	 * Defaults to twice the processor count, so 4 processors give 8 threads. Core and maximum
	 * sizes are equal, so the pool stays at this size and keepAlive 0 has no threads above core to
	 * apply to.
	 */
	private final static int threadsInPool =  Integer.getInteger("com.xml.namespace.panel.framework.manager.TotalThreadsInPool", 
																Runtime.getRuntime().availableProcessors() * 2);
	private final static int maxPoolSize = threadsInPool;
	private final static int keepAlive = 0;
	public final static int highPriority = 10;
	public final static int normalPriority = 20;
	public final static int lowPriority = 30;	
	/**
	 * Each priority may run 75% of the pool at once, with a minimum of 1. For example, 8 threads
	 * give 6 tokens and 1 thread gives 1. No single priority can fill every thread unless the pool
	 * is that small.
	 */
	private final static int threadsPerPriority = Math.max((int)(threadsInPool *.75), 1);
	private final static int tokensPerQueue = Integer.getInteger("com.xml.namespace.panel.framework.manager.TokensPerQueue", 
																	threadsPerPriority);

	/**
	 * Singleton executor instance.
	 */
	private final static StaticTaskExecutorServiceImpl INSTANCE = new StaticTaskExecutorServiceImpl();

	/**
	 * Construct a StaticTaskExecutorService with three priorities (highPriority, normalPriority, lowPriority),
	 * each allowed tokensPerQueue running tasks; normalPriority is the default.
	 */
	private StaticTaskExecutorServiceImpl(){
		List<SkipPriority> list = new ArrayList<SkipPriority>(3);
		list.add(new SkipPriority(highPriority, tokensPerQueue));
		list.add(new SkipPriority(normalPriority, tokensPerQueue));
		list.add(new SkipPriority(lowPriority, tokensPerQueue));
		// Index 1 is normalPriority, so the one-argument execute(r) runs at normal priority.
		SkipPriorityBlockingQueue spbq = new SkipPriorityBlockingQueue(list, list.get(1));
		// The queue's offer always returns true, so tasks are not rejected for a full queue.
		threadPoolExecutor = new ThreadPoolExecutor(threadsInPool, maxPoolSize, keepAlive, TimeUnit.MILLISECONDS, spbq); 
	}

	public static void execute(Runnable r){
	    logger.debug("Default execute of runnable: {}", r);
		INSTANCE.threadPoolExecutor.execute(r);
	}
	/**
	 * Schedule Runnable to be executed according to its priority in StaticTaskExecutorService.
	 * @param priority may be (highPriority, normalPriority, lowPriority)
	 */
	public static void execute(int priority, Runnable r){
	    logger.debug("Execute with priority {} of runnable: {}", priority, r);
	    // A number other than the three constants gets its own queue, created on first use with
	    // the default token cap. Lower numbers are served first.
	    Runnable skipPriorityRunnable = ((SkipPriorityBlockingQueue)INSTANCE.threadPoolExecutor.getQueue()).createSkipPriorityRunnable(priority, r);
	    execute(skipPriorityRunnable);
	}
	public static ScheduledFuture<?> schedule(Runnable r, long delay, TimeUnit unit){
	    logger.debug("Schedule runnable in {} {}: {}", new Object[] {delay, unit, r});
		return INSTANCE.scheduledExecutor.schedule(r, delay, unit);
	}

	public static ScheduledFuture<?> schedule(Runnable r, long initialDelay, long period, TimeUnit unit){
	    logger.debug("Schedule runnable every {} {}: {}", new Object[] {period, unit, r});
		return INSTANCE.scheduledExecutor.scheduleAtFixedRate(r, initialDelay, period, unit);
	}

	/**
	 * Shut down the executor and wait up to timeoutSeconds, warn if executor threads do not finish.
	 * @param timeoutSeconds seconds to wait for termination
	 */
	public static void shutdown(int timeoutSeconds){
	    logger.debug("Shutdown executor after waiting: {}", timeoutSeconds);
		INSTANCE.scheduledExecutor.shutdown();
		INSTANCE.threadPoolExecutor.shutdown();
		try {
			// On timeout or interrupt, shutdownNow interrupts the workers. The warning logs how
			// many queued tasks it returned.
			boolean finished = INSTANCE.threadPoolExecutor.awaitTermination(timeoutSeconds, TimeUnit.SECONDS);
			if (!finished)
				logger.warn("Some threads did not finish when shutting down executor service: {}", INSTANCE.threadPoolExecutor.shutdownNow().size());
		} catch (InterruptedException e) {
			logger.warn("Some threads did not finish when shutting down executor service: {}", INSTANCE.threadPoolExecutor.shutdownNow().size());
			Thread.currentThread().interrupt();
		}
	}
	
	public static int getThreadsPerQueue(){return tokensPerQueue;}
	public static int getThreadsInPool(){return threadsInPool;}
}
