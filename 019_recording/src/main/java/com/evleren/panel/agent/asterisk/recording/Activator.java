/*
 * Runs the OSGi component that starts the Asterisk recording agent once the broker connection is
 * up. activate relies on bindCommunicationManagerService having set the shared communication
 * manager. It then registers itself as a connection listener. While the broker is connected, a
 * ConnectionTimer retries startManagers every five seconds until it succeeds. Losing the
 * connection or deactivating stops the timer and then the managers. State is static, so
 * reloadRecordingAgentController and the getters work from anywhere in the bundle.
 */
package com.evleren.panel.agent.asterisk.recording;

import com.evleren.panel.inotify.FolderWatcher;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskRecordingAgentConfigModel;
import com.evleren.panel.lib.communication.jms.IJMSConnectionListener;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.communication.util.CommunicationManager;
import com.evleren.panel.lib.communication.util.ICommunicationManagerService;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Activator implements IJMSConnectionListener {

	private static BundleContext context;
	private static ExecutorService executorService;
	private static CommunicationManager communicationManager;
	private static String configPath;
	private static AsteriskRecordingConfigManager configManager;
	private static AsteriskRecordingAgentController recordingController;
	private static AsteriskRecordingActionManager actionManager;
	private static ConnectionTimer connectionTimer;
	private static final Logger logger = LoggerFactory.getLogger(Activator.class);

	public void activate(ComponentContext context) throws Exception {
		Activator.context = context.getBundleContext();
		logger.debug("Activating asterisk recording agent");
		// initialize
		FolderWatcher.initialize();
		// load config path
		configPath = Activator.context.getProperty("com.evleren.panel.config.path");
		// Throwing here fails activation before the executor exists or the listener is registered.
		if (configPath == null) {
			throw new Exception("Failed to load com.evleren.panel.config.path");
		}
		// initialize executor service
		executorService = Executors.newCachedThreadPool();
		// start connection timer
		if (communicationManager.isConnected()) {
			startConnectionTimer();
		}
		// add connection listener
		communicationManager.addConnectionListener(this);
	}

	/**
	 * The listener is removed first, so a late connectionEstablished cannot start a new timer
	 * after this one is stopped.
	 */
	public void deactivate(ComponentContext context) {
		logger.debug("Deactivating asterisk recording agent");
		// remove connection listener
		communicationManager.removeConnectionListener(this);
		// stop connection timer
		stopConnectionTimer();
		// stop managers
		stopManagers();
		// shutdown executor service
		if (executorService != null) {
			executorService.shutdown();
		}
	}

	/**
	 * Order matters: the controller is built from the config manager's model, and the action
	 * manager needs both the config manager and the RequestServer. If a step throws, the timer
	 * calls stopManagers to undo the partial start.
	 */
	public void startManagers() throws Exception {
		logger.debug("Starting managers");
		// config manager
		configManager = new AsteriskRecordingConfigManager();
		configManager.start();
		// recording agent controller
		AsteriskRecordingAgentConfigModel configModel = configManager.getConfigModel();
		recordingController = new AsteriskRecordingAgentController(configModel.getIdentifier(), configModel.getRootPath(), configModel.getFileNameMask(), configModel.getResourceHost(), configModel.getResourceExtension(), context);
		recordingController.start();
		// action manager
		actionManager = new AsteriskRecordingActionManager();
		actionManager.setAsteriskRecordingConfigManager(configManager);
		actionManager.setRequestServer(context.getService(context.getServiceReference(RequestServer.class)));
		actionManager.startup();
	}

	/**
	 * Stops in the reverse order of startManagers. The null checks let it run after a partial
	 * start or more than once.
	 */
	public void stopManagers() {
		logger.debug("Stopping managers");
		// stop action manager
		if (actionManager != null) {
			actionManager.shutdown();
			actionManager = null;
		}
		// stop recording agent controller
		if (recordingController != null) {
			recordingController.stop();
			recordingController = null;
		}
		// stop config manager
		if (configManager != null) {
			configManager.stop();
			configManager = null;
		}
	}

	public void bindCommunicationManagerService(ICommunicationManagerService service) {
		communicationManager = service.getCommunicationManager();
	}

	public void unbindCommunicationManagerService(ICommunicationManagerService service) {
		communicationManager = null;
	}

	/**
	 * Rebuilds only the controller from the current config model. It needs configManager to be
	 * set, so it assumes the managers have started.
	 */
	public static void reloadRecordingAgentController() throws Exception {
		logger.debug("Reloading recording agent controller");
		// stop recording agent controller
		if (recordingController != null) {
			recordingController.stop();
			recordingController = null;
		}
		// recording agent controller
		AsteriskRecordingAgentConfigModel configModel = configManager.getConfigModel();
		recordingController = new AsteriskRecordingAgentController(configModel.getIdentifier(), configModel.getRootPath(), configModel.getFileNameMask(), configModel.getResourceHost(), configModel.getResourceExtension(), context);
		recordingController.start();
	}

	public static BundleContext getContext() {
		return context;
	}

	public static CommunicationManager getCommunicationManager() {
		return communicationManager;
	}

	public static String getConfigPath() {
		return configPath;
	}

	/**
	 * Uses the same Activator lock as the timer task. Stopping the old timer first keeps only one
	 * retry loop alive.
	 */
	private synchronized void startConnectionTimer() {
		logger.debug("Starting connection timer");
		// stop timer
		if (connectionTimer != null) {
			connectionTimer.stop();
		}
		// connection timer
		connectionTimer = new ConnectionTimer();
		connectionTimer.start();
	}

	private synchronized void stopConnectionTimer() {
		logger.debug("Stopping connection timer");
		// stop timer
		if (connectionTimer != null) {
			connectionTimer.stop();
		}
	}

	/**
	 * Exceptions are logged so the listener callback does not throw back into the caller.
	 */
	public void connectionEstablished() {
		logger.debug("Broker connection established");
		try {
			startConnectionTimer();
		} catch (Exception e) {
			logger.error("Failed to start managers", e);
		}
	}

	/**
	 * Stopping the timer first keeps a queued retry from starting managers again right after they
	 * are stopped.
	 */
	public void connectionLost() {
		logger.debug("Broker connection lost");
		// stop connection timer
		stopConnectionTimer();
		// stop managers
		stopManagers();
	}

	/** Retries starting the managers until it succeeds or the timer is stopped. */
	private class ConnectionTimer extends Timer {

		/**
		 * Read inside the task under the Activator lock. Set false by stop so a run already queued
		 * does nothing.
		 */
		public boolean run = true;

		public void start() {
			// Runs 5 ms after start, then every 5000 ms after each run ends, until cancelled.
			this.schedule(new TimerTask() {
				@Override
				public void run() {
					// Guards a run that was already queued when stop was called; the lock makes
					// a stop during deactivation wait for a start that is under way.
					synchronized (Activator.this) {
					if (run) {
						// initialize managers
						try {
							startManagers();
							// On success, further retries are cancelled and the shared timer field
							// is cleared.
							stop();
						} catch (Exception e) {
							logger.error("Failed to connect recording agent to the broker", e);
							// Tears down managers that started before the failure, so the next
							// attempt builds fresh ones.
							stopManagers();
						}
					}
					}
				}
			}, 5L, 5000L);
		}

		public void stop() {
			run = false;
			this.cancel();
			synchronized (Activator.this) {
				// Clears the field only if it still points to this timer, so stopping a replaced
				// timer cannot clear its successor.
				if (connectionTimer == this) {
					connectionTimer = null;
				}
			}
		}

	}

}
