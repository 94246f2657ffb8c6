package com.evleren.panel.agent.asterisk.voicemail;

import com.evleren.panel.inotify.FolderWatcher;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskVoicemailAgentConfigModel;
import com.evleren.panel.lib.communication.jms.IJMSConnectionListener;
import com.evleren.panel.lib.communication.util.CommunicationManager;
import com.evleren.panel.lib.communication.util.ICommunicationManagerService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OSGi component of the voicemail agent: starts the config manager, the agent controller and the
 * action manager whenever the broker is connected and stops them when it is lost. State is static
 * so that the managers reach the communication manager, the config path and the reload.
 */
public class Activator implements IJMSConnectionListener {

	private static final Logger logger = LoggerFactory.getLogger(Activator.class);

	private static BundleContext context;
	private static CommunicationManager communicationManager;
	private static String configPath;
	private static AsteriskVoicemailConfigManager configManager;
	private static AsteriskVoiceMailAgentController agentController;
	private static AsteriskVoiceMailActionManager actionManager;
	private static ExecutorService executorService;

	public void activate(ComponentContext componentContext) throws Exception {
		logger.debug("Activating asterisk voicemail agent");
		context = componentContext.getBundleContext();
		FolderWatcher.initialize();
		configPath = context.getProperty("com.evleren.panel.config.path");
		if (configPath == null) {
			throw new Exception("Failed to load com.evleren.panel.config.path");
		}
		// The controller's start blocks, so the managers start off the broker's thread.
		executorService = Executors.newSingleThreadExecutor();
		communicationManager.addConnectionListener(this);
		if (communicationManager.isConnected()) {
			connectionEstablished();
		}
	}

	public void deactivate(ComponentContext componentContext) {
		logger.debug("Deactivating asterisk voicemail agent");
		communicationManager.removeConnectionListener(this);
		executorService.shutdown();
		stopManagers();
	}

	public void bindCommunicationManagerService(ICommunicationManagerService service) {
		communicationManager = service.getCommunicationManager();
	}

	public void unbindCommunicationManagerService(ICommunicationManagerService service) {
		communicationManager = null;
	}

	/**
	 * The config manager starts first, since the others are built from its model.
	 */
	private static synchronized void startManagers() throws Exception {
		logger.debug("Starting managers");
		configManager = new AsteriskVoicemailConfigManager();
		configManager.start();
		startAgentController();
		actionManager = new AsteriskVoiceMailActionManager(configManager.getConfigModel().getIdentifier());
		actionManager.start();
	}

	private static void startAgentController() throws Exception {
		AsteriskVoicemailAgentConfigModel config = configManager.getConfigModel();
		AsteriskVoiceMailActionController.setVoiceMailPath(config.getRootPath());
		agentController = new AsteriskVoiceMailAgentController(config.getIdentifier(), config.getRootPath(), config.getResourceHost(), config.getResourceExtension(), context);
		agentController.start();
	}

	/**
	 * Stops in reverse start order; the null checks allow a partial start and repeated calls.
	 */
	private static synchronized void stopManagers() {
		logger.debug("Stopping managers");
		if (actionManager != null) {
			actionManager.stop();
			actionManager = null;
		}
		if (agentController != null) {
			agentController.stop();
			agentController = null;
		}
		if (configManager != null) {
			configManager.stop();
			configManager = null;
		}
	}

	/**
	 * Rebuilds the agent controller from the edited configuration.
	 */
	public static synchronized void reloadVoiceMailAgentController() throws Exception {
		logger.debug("Reloading voicemail agent controller");
		if (agentController != null) {
			agentController.stop();
			agentController = null;
		}
		startAgentController();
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

	@Override
	public void connectionEstablished() {
		logger.debug("Broker connection established");
		final ExecutorService executor = executorService;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					synchronized (Activator.class) {
						if (executor.isShutdown()) {
							return;
						}
						startManagers();
					}
				} catch (Exception e) {
					logger.error("Failed to start voicemail agent", e);
					stopManagers();
				}
			}
		});
	}

	@Override
	public void connectionLost() {
		logger.debug("Broker connection lost");
		stopManagers();
	}
}
