/*
 * A named Timer that, once its delay has passed, disconnects the owning connection and reports the
 * loss to its listener unless stop was called first. Both actions are handed to the executor, off
 * the timer thread.
 */
package com.evleren.panel.lib.communication.jms;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Timer to monitor if an interrupted jms transport has reach the timeout
 */
public class JMSTransportInterruptTimer extends Timer {

	/**
	 * Cleared by stop and checked by the task, which covers a task that has already been taken up
	 * for running.
	 */
	private boolean run = true;
	private int timeout;

	private IJMSConnection jmsConnection;

	private ExecutorService executor;

	private static Logger logger = LoggerFactory
			.getLogger(JMSTransportInterruptTimer.class);

	public JMSTransportInterruptTimer(IJMSConnection jmsConnection,
			int timeout, ExecutorService executor) {

		super("TransportInterruptTimer: " + jmsConnection.getType()
				+ (jmsConnection.getSubConnectionType() != null ? "-"
						+ jmsConnection.getSubConnectionType() : ""));

		this.timeout = timeout;
		this.jmsConnection = jmsConnection;
		this.executor = executor;
	}

	/**
	 * One-shot after timeout milliseconds. It acts only if a connection listener is set and the
	 * connection still reports connected.
	 */
	public void start() {

		schedule(new TimerTask() {
			public void run() {
				if (run) {
					logger.debug("JMSConnection has exceed the interrupt timeout: "
							+ jmsConnection.getType()
							+ (jmsConnection.getSubConnectionType() != null ? "-"
									+ jmsConnection.getSubConnectionType()
									: ""));
					if (jmsConnection.getJMSConnectionListener() != null
							&& jmsConnection.isConnected()) {
						executor.execute(new Runnable() {
							public void run() {
								jmsConnection.disconnect();
								jmsConnection.getJMSConnectionListener()
										.connectionLost();
							}
						});
					}
				}
			}
		}, timeout);
	}

	/**
	 * Sets the flag before cancel so that a task already running sees it and does nothing.
	 */
	public void stop() {
		this.run = false;
		this.cancel();
	}
}
