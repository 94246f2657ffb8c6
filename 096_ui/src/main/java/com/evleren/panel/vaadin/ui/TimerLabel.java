package com.evleren.panel.vaadin.ui;

import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.UIDetachedException;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Shows the time elapsed since a start time as "mm:ss", or "hh:mm:ss" from one hour on. While
 * attached it is refreshed every second; the labels of one UI are refreshed together in one
 * UI.access. A negative start time (-1 means none) shows nothing.
 */
public class TimerLabel extends Label {
	private static final long serialVersionUID = 1L;

	private static final long TICK_MILLIS = 1000;
	private static final Map<UI, Set<TimerLabel>> RUNNING = new ConcurrentHashMap<UI, Set<TimerLabel>>();
	private static ScheduledExecutorService ticker;

	private long startTime = -1;
	private UI runningIn;

	public TimerLabel() {
		this(-1);
	}

	public TimerLabel(long startTime) {
		addStyleName("timer-label");
		setStartTime(startTime);
	}

	/**
	 * @param startTime the start in epoch milliseconds, negative for none
	 */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
		refresh();
	}

	void refresh() {
		setValue(startTime < 0 ? "" : format(System.currentTimeMillis() - startTime));
	}

	/**
	 * 65 seconds give "01:05" and 3725 seconds "01:02:05". A negative time, from clocks that
	 * differ, counts as zero.
	 */
	static String format(long elapsedMillis) {
		long seconds = Math.max(0, elapsedMillis) / 1000;
		long hours = seconds / 3600;
		if (hours > 0) {
			return String.format("%02d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		return String.format("%02d:%02d", seconds / 60 % 60, seconds % 60);
	}

	@Override
	public void attach() {
		super.attach();
		refresh();
		runningIn = getUI();
		synchronized (RUNNING) {
			Set<TimerLabel> labels = RUNNING.get(runningIn);
			if (labels == null) {
				labels = Collections.newSetFromMap(new ConcurrentHashMap<TimerLabel, Boolean>());
				RUNNING.put(runningIn, labels);
			}
			labels.add(this);
		}
		startTicker();
	}

	@Override
	public void detach() {
		Set<TimerLabel> labels = RUNNING.get(runningIn);
		if (labels != null) {
			labels.remove(this);
		}
		runningIn = null;
		super.detach();
	}

	private static synchronized void startTicker() {
		if (ticker != null) {
			return;
		}
		ticker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "TimerLabel ticker");
				thread.setDaemon(true);
				return thread;
			}
		});
		ticker.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				tickAll();
			}
		}, TICK_MILLIS, TICK_MILLIS, TimeUnit.MILLISECONDS);
	}

	private static void tickAll() {
		for (Map.Entry<UI, Set<TimerLabel>> entry : RUNNING.entrySet()) {
			final Set<TimerLabel> labels = entry.getValue();
			if (labels.isEmpty()) {
				synchronized (RUNNING) {
					if (labels.isEmpty()) {
						RUNNING.remove(entry.getKey(), labels);
					}
				}
				continue;
			}
			try {
				entry.getKey().access(new Runnable() {
					@Override
					public void run() {
						for (TimerLabel label : labels) {
							label.refresh();
						}
					}
				});
			} catch (UIDetachedException e) {
				RUNNING.remove(entry.getKey());
			}
		}
	}
}
