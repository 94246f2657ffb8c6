/*
 * Bridges Asterisk manager connections to the rest of the panel. It watches the shared
 * configuration model for core servers and follows each core server's Asterisk configuration model
 * to find its PBX servers. It keeps one AsteriskServerConnectionHandler per PBX hash id, shared
 * and reference-counted across core servers. Manager events from a handler are republished as
 * ManagerMessageEvents, and manager actions arriving through the request server are routed to the
 * handler named by their hash. The model listing all connections is published by a reconnect timer
 * that retries until publishing succeeds and is restarted when the transport connection is lost.
 * Most methods synchronize on the proxy, while request handling reads the handler map without that
 * lock.
 */
package com.evleren.panel.proxy.asterisk;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfigurationModel;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskPbxServerConfiguration;
import com.evleren.panel.lib.admin.model.ConfigurationModel;
import com.evleren.panel.lib.admin.model.ConfigurationModelCollection;
import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.asterisk.event.ManagerMessageEvent;
import com.evleren.panel.lib.asterisk.model.AsteriskServerConnection;
import com.evleren.panel.lib.asterisk.model.AsteriskServerConnectionModel;
import com.evleren.panel.lib.asterisk.request.ManagerMessageAction;
import com.evleren.panel.lib.asterisk.request.ManagerMessageReply;
import com.evleren.panel.lib.asterisk.request.ManagerMessageRequest;
import com.evleren.panel.lib.communication.jms.IJMSConnectionListener;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.communication.mtl.manager.IModelListener;
import com.evleren.panel.lib.communication.request.Action;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.util.BPConcurrentHashMap;
import com.evleren.panel.lib.util.Utilities;
import com.evleren.panel.lib.util.Constants;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;

import org.asteriskjava.manager.action.EventGeneratingAction;
import org.asteriskjava.manager.action.OriginateAction;
import org.asteriskjava.manager.event.ManagerEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AMIProxy implements IJMSConnectionListener, RequestServer.RequestListener, IModelListener, AsteriskServerConnectionListener {

	/**
	 * Set while a ConfigurationModel is registered and cleared by unloadConfigurationModel, whose
	 * null check lets repeated unloads return early.
	 */
	private ConfigurationModel configurationModel;
	/**
	 * Non-null only while a publish attempt is pending; the timer nulls it itself once publishing
	 * succeeds, so connectionLost can tell whether a new timer is needed.
	 */
	private ReconnectTimer reconnectTimer;

	/**
	 * Published under the proxy model topic; connections are added to and removed from it together
	 * with their handler map entries.
	 */
	private AsteriskServerConnectionModel asteriskServerConnectionModel = new AsteriskServerConnectionModel();

	/**
	 * Keyed by PBX hash id; one handler may serve PBX configurations from several core servers and
	 * lives while its connection keeps at least one core server reference.
	 */
	private Map<String, AsteriskServerConnectionHandler> asteriskServerConnectionHandlers = new BPConcurrentHashMap<String, AsteriskServerConnectionHandler>();
	/**
	 * Each tracked Asterisk configuration model with the listener attached to its pbxServer
	 * collection, so unloading can detach both.
	 */
	private Map<AsteriskConfigurationModel, AsteriskConfigurationModelListener> asteriskConfigurationModelListenerMap = new BPConcurrentHashMap<AsteriskConfigurationModel, AsteriskConfigurationModelListener>();
	/**
	 * Keyed by the per-core-server model topic, so the model client listener can be removed by
	 * topic on unload.
	 */
	private Map<String, AsteriskConfigurationModelListener> coreServerModelListenerMap = new BPConcurrentHashMap<String, AsteriskConfigurationModelListener>();

	/**
	 * Single shared instances, so removing them by the same reference detaches them from each
	 * model or PBX they were added to.
	 */
	private CoreServerInstanceCollectionChangeListener coreServerInstanceCollectionChangeListener = new CoreServerInstanceCollectionChangeListener();
	private PBXServerHashIdPropertyChangeListener pbxServerHashIdChangeListener = new PBXServerHashIdPropertyChangeListener();
	private PBXServerEnabledPropertyChangeListener pbxEnabledPropertyChangeListener = new PBXServerEnabledPropertyChangeListener();

	private static Logger logger = LoggerFactory.getLogger(AMIProxy.class);

	/**
	 * Repeats doStart at a fixed interval until one attempt succeeds, then cancels itself.
	 */
	private class ReconnectTimer extends Timer {

		/**
		 * Cleared by stop so that a run already waiting for the proxy lock when the timer is
		 * cancelled does nothing.
		 */
		private boolean run = true;

		public ReconnectTimer() {
			super("AMIProxyMTLReconnectTimer");
		}

		/**
		 * The first attempt runs at once and later ones follow each
		 * ASTERISK_PROXY_RECONNECT_TIMEOUT milliseconds; each run locks the proxy, so it cannot
		 * interleave with start, stop or configuration changes.
		 */
		public void start() {
			schedule(new TimerTask() {
				public void run() {
					synchronized (AMIProxy.this) {
					if (run == true) {
						try {
							doStart();
							// Success ends the retries and nulls the proxy's timer field.
							stop();
						} catch (Exception e) {
							logger.error("Failed to connect to connect the ami proxy", e);

							try {
								// A failed attempt unpublishes so the next run starts from an
								// unpublished model.
								doStop();
							} catch (Exception e1) {
								logger.error("Failed to stop the ami proxy", e1);
							}
						}
					}
					}
				}
			}, 0, Constants.ASTERISK_PROXY_RECONNECT_TIMEOUT);
		}

		public void stop() {
			this.run = false;
			this.cancel();

			// Lets connectionLost create a fresh timer later, since a cancelled java.util.Timer
			// cannot be scheduled again.
			reconnectTimer = null;
		}
	}

	/**
	 * Follows one core server's configuration: registered on that server's model topic, it first
	 * receives the ConfigurationModelCollection and registers itself there for the
	 * AsteriskConfigurationModel. When that model arrives it passes it to
	 * addAsteriskConfigrationModel, after which it also receives the model's pbxServer collection
	 * changes.
	 */
	private class AsteriskConfigurationModelListener implements IModelListener, ModelClient.ModelListener, CollectionChangeListener {

		private CoreServerInstance coreServerInstance;
		private AsteriskConfigurationModel asteriskConfigurationModel;
		private ConfigurationModelCollection configurationModelCollection;

		public AsteriskConfigurationModelListener(CoreServerInstance coreServerInstance) {
			this.coreServerInstance = coreServerInstance;
		}

		@Override
		public void collectionChange(CollectionChangeEvent event) {
			// Added PBX configurations are tied to this core server first because addPBXServer
			// records that server as a reference on the connection; any other change type is
			// treated as a removal.
			if (event.getType() == CollectionChangeEvent.Type.ADD) {

				AsteriskPbxServerConfiguration pbx = (AsteriskPbxServerConfiguration) event.getValue();
				pbx.setCoreServerInstance(coreServerInstance);

				addPBXServer(pbx);
			} else {
				removePBXServer((AsteriskPbxServerConfiguration) event.getValue());
			}
		}

		@Override
		public void modelRegistered(Model model) {
			if (model instanceof ConfigurationModelCollection) {
				configurationModelCollection = (ConfigurationModelCollection) model;

				configurationModelCollection.addModelListener(AsteriskConfigurationModel.class, (IModelListener) this);
			} else if (model instanceof AsteriskConfigurationModel) {
				asteriskConfigurationModel = (AsteriskConfigurationModel) model;

				// Passes itself so the same listener is attached to the pbxServer collection and
				// recorded in the proxy's map.
				addAsteriskConfigrationModel(coreServerInstance, asteriskConfigurationModel, this);
			}
		}

		@Override
		public void modelAvailable(String key, Model model) {
			// Availability changes are handled exactly like registration changes.
			modelRegistered(model);
		}

		@Override
		public void modelUnavailable(String key, Model model) {
			modelUnregistered(model);
		}

		@Override
		public void modelUnregistered(Model model) {
			// Losing the collection also releases the Asterisk model reached through it, together
			// with its PBX servers.
			if (model instanceof ConfigurationModelCollection) {
				configurationModelCollection.removeModelListener(AsteriskConfigurationModel.class, (IModelListener) this);
				configurationModelCollection = null;

				if (asteriskConfigurationModel != null) {
					removeAsteriskConfigrationModel(asteriskConfigurationModel, this);
				}

				asteriskConfigurationModel = null;
			} else if (model instanceof AsteriskConfigurationModel) {
				removeAsteriskConfigrationModel((AsteriskConfigurationModel) model, this);

				asteriskConfigurationModel = null;
			}
		}
	}

	/**
	 * Only additions are acted on; each new core server gets its own model listener.
	 */
	private class CoreServerInstanceCollectionChangeListener implements CollectionChangeListener {

		public void collectionChange(CollectionChangeEvent event) {
			if (event.getType() == CollectionChangeEvent.Type.ADD) {
				addCoreServerInstance((CoreServerInstance) event.getValue());
			}
		}
	}

	private class PBXServerHashIdPropertyChangeListener implements PropertyChangeListener {

		public void propertyChange(PropertyChangeEvent event) {
			// The hash id is the handler key, so a changed hash moves this PBX configuration's
			// reference from the old connection to the new one.
			updatePBXServerHash((AsteriskPbxServerConfiguration) event.getSource(), (String) event.getOldValue(), (String) event.getNewValue());
		}
	}

	/**
	 * Starts or stops the handler for the PBX's current hash when proxyEnabled changes, which
	 * affects all core servers sharing that connection.
	 */
	private class PBXServerEnabledPropertyChangeListener implements PropertyChangeListener {

		public void propertyChange(PropertyChangeEvent event) {
			AsteriskPbxServerConfiguration pbx = (AsteriskPbxServerConfiguration) event.getSource();

			AsteriskServerConnectionHandler handler = asteriskServerConnectionHandlers.get(pbx.getHashId());

			if (handler == null) {
				logger.error("Failed to locate handler for pbx {}", pbx.getHashId());
				return;
			}

			if (pbx.isProxyEnabled() == true) {
				handler.start();
			} else {
				handler.stop();
			}
		}
	}

	/**
	 * Registers for the configuration model and the two manager action request topics, so
	 * Activator's communication manager and request server must be bound before construction.
	 */
	public AMIProxy(ExecutorService executorService) throws Exception {

		Activator.getCommunicationManager().getModelTransportConnection().addModelListener("com.evleren.panel.server.model.config", this);
		Activator.getRequestServer().registerRequestListener("com.evleren.panel.proxy.asterisk.manageraction", this);
		Activator.getRequestServer().registerRequestListener("com.evleren.panel.proxy.asterisk.manageraction.user", this);
	}

	public synchronized void start() throws Exception {
		logger.debug("Starting Asterisk proxy");

		// Publishing is left to the timer so a failure is retried instead of failing start.
		reconnectTimer = new ReconnectTimer();
		reconnectTimer.start();
	}

	private synchronized void doStart() throws Exception {

		Activator.getModelServer().publishModel("com.evleren.panel.proxy.asterisk.model", asteriskServerConnectionModel);
	}

	public synchronized void stop() throws Exception {
		logger.debug("Stopping Asterisk proxy");

		// Stopping the timer first keeps a pending run from republishing after shutdown.
		if (reconnectTimer != null) {
			reconnectTimer.stop();
			reconnectTimer = null;
		}

		Activator.getRequestServer().unregisterRequestListener("com.evleren.panel.proxy.asterisk.manageraction");
		Activator.getRequestServer().unregisterRequestListener("com.evleren.panel.proxy.asterisk.manageraction.user");
		Activator.getCommunicationManager().getModelTransportConnection().removeModelListener("com.evleren.panel.server.model.config", this);
		// Unpublishes before unloading the configuration, which then releases the PBX servers of
		// the tracked Asterisk models and their connections.
		doStop();

		unloadConfigurationModel();
	}

	private synchronized void doStop() throws Exception {

		Activator.getModelServer().unpublishModel("com.evleren.panel.proxy.asterisk.model", asteriskServerConnectionModel);
	}

	private synchronized void loadConfigurationModel(Model model) {
		logger.debug("Loading configuration model");

		// Registrations of any other model type are logged and ignored.
		if (!(model instanceof ConfigurationModel)) {
			logger.error("Model is of invalid type");
			return;
		}

		configurationModel = (ConfigurationModel) model;

		// The listener is attached before walking existing instances so core servers added
		// afterwards are also picked up.
		configurationModel.addCollectionChangeListener("coreServerInstance", coreServerInstanceCollectionChangeListener);

		for (CoreServerInstance coreServer : configurationModel.getCoreServerInstances().values()) {
			addCoreServerInstance(coreServer);
		}
	}

	/**
	 * Returns at once when no model is loaded, as after an earlier unload.
	 */
	private synchronized void unloadConfigurationModel() {
		logger.debug("Unloading configuration model");

		if (configurationModel == null) {
			return;
		}

		configurationModel.removeCollectionChangeListener("coreServerInstance", coreServerInstanceCollectionChangeListener);

		// A listener that has its core server's model is told it is gone, and releases that
		// server's PBX servers itself.
		for (Map.Entry<String, AsteriskConfigurationModelListener> listener : coreServerModelListenerMap.entrySet()) {
			Activator.getModelClient().removeModelListener(listener.getKey(), listener.getValue());
		}
		coreServerModelListenerMap.clear();

		// Any Asterisk models still recorded are released directly, detaching their pbxServer
		// listener and dropping their PBX references.
		for (Map.Entry<AsteriskConfigurationModel, AsteriskConfigurationModelListener> models : asteriskConfigurationModelListenerMap.entrySet()) {
			removeAsteriskConfigrationModel(models.getKey(), models.getValue());
		}

		configurationModel = null;
	}

	private synchronized void addCoreServerInstance(CoreServerInstance coreServerInstance) {
		logger.debug("Adding core server instance with slug {}", coreServerInstance.getSlug());

		try {
			// Each core server has its own model topic. For example, id 7 gives
			// "com.evleren.panel.server.core.config.model-7".
			String topic = "com.evleren.panel.server.core.config.model-" + coreServerInstance.getId();
			AsteriskConfigurationModelListener listener = new AsteriskConfigurationModelListener(coreServerInstance);
			// The listener is recorded only after addModelListener returns; if it throws, the
			// failure is logged and this core server is not tracked.
			Activator.getModelClient().addModelListener(topic, listener);
			coreServerModelListenerMap.put(topic, listener);
		} catch (Exception e) {
			logger.error("Failed to add model listener for the asterisk configuration model on core server {}", coreServerInstance.getId());
		}
	}

	private synchronized void addAsteriskConfigrationModel(CoreServerInstance coreServerInstance, AsteriskConfigurationModel asteriskConfigurationModel, AsteriskConfigurationModelListener asteriskConfigurationModelListener) {
		logger.debug("Adding asterisk configuration model");

		asteriskConfigurationModel.addCollectionChangeListener("pbxServer", asteriskConfigurationModelListener);
		asteriskConfigurationModelListenerMap.put(asteriskConfigurationModel, asteriskConfigurationModelListener);

		// Each PBX needs its core server set before addPBXServer, which records it as a reference
		// on the shared connection.
		for (AsteriskPbxServerConfiguration pbx : asteriskConfigurationModel.getPbxServers().values()) {

			pbx.setCoreServerInstance(coreServerInstance);

			addPBXServer(pbx);
		}
	}

	private synchronized void removeAsteriskConfigrationModel(AsteriskConfigurationModel asteriskConfigurationModel, AsteriskConfigurationModelListener asteriskConfigurationModelListener) {
		logger.debug("Removing asterisk configuration model");

		asteriskConfigurationModelListenerMap.remove(asteriskConfigurationModel);

		asteriskConfigurationModel.removeCollectionChangeListener("pbxServer", asteriskConfigurationModelListener);

		// Each PBX drops this core server's reference, and connections left without references are
		// stopped and removed.
		for (AsteriskPbxServerConfiguration pbx : asteriskConfigurationModel.getPbxServers().values()) {
			removePBXServer(pbx);
		}
	}

	private synchronized void addPBXServer(AsteriskPbxServerConfiguration pbx) {
		logger.debug("Adding pbx server with host {}", pbx.getHost());

		// A PBX whose hash is already in use shares the existing handler instead of opening a
		// second connection.
		pbx.addPropertyChangeListener("hashId", pbxServerHashIdChangeListener);
		pbx.addPropertyChangeListener("proxyEnabled", pbxEnabledPropertyChangeListener);

		AsteriskServerConnectionHandler asteriskServerConnectionHandler = null;

		// For example, if core servers 1 and 2 both list a PBX with hash h, the first call creates
		// the handler, the second finds it, and the connection then references both servers.
		if ((asteriskServerConnectionHandler = asteriskServerConnectionHandlers.get(pbx.getHashId())) == null) {
			asteriskServerConnectionHandler = addAsteriskServerConnection(pbx.getHashId(), pbx);
		}

		asteriskServerConnectionHandler.getAsteriskServerConnection().addCoreServerReference(pbx.getCoreServerInstance());
	}

	private synchronized void removePBXServer(AsteriskPbxServerConfiguration pbx) {
		logger.debug("Removing pbx server with host {}", pbx.getHost());

		pbx.removePropertyChangeListener("hashId", pbxServerHashIdChangeListener);
		pbx.removePropertyChangeListener("proxyEnabled", pbxEnabledPropertyChangeListener);

		AsteriskServerConnectionHandler asteriskServerConnectionHandler = null;

		// A PBX whose hash has no handler is only detached; otherwise its reference goes and the
		// connection is removed when none remain, so in the example above removing server 1 keeps
		// the connection for server 2.
		if ((asteriskServerConnectionHandler = asteriskServerConnectionHandlers.get(pbx.getHashId())) != null) {
			asteriskServerConnectionHandler.getAsteriskServerConnection().removeCoreServerReference(pbx.getCoreServerInstance());

			if (asteriskServerConnectionHandler.getAsteriskServerConnection().getCoreServerInstanceReferences().values().isEmpty() == true) {
				removeAsteriskServerConnection(asteriskServerConnectionHandler);
			}
		}
	}

	private synchronized void updatePBXServerHash(AsteriskPbxServerConfiguration pbx, String oldHash, String newHash) {
		logger.debug("Updating pbx server hash id from {} to {} on {}", oldHash, newHash, pbx.getId());

		AsteriskServerConnectionHandler asteriskServerConnectionHandler = null;

		// Works as a remove under the old hash followed by an add under the new one; a newly
		// created connection takes host, port and credentials from this PBX.
		if ((asteriskServerConnectionHandler = asteriskServerConnectionHandlers.get(oldHash)) != null) {
			asteriskServerConnectionHandler.getAsteriskServerConnection().removeCoreServerReference(pbx.getCoreServerInstance());

			if (asteriskServerConnectionHandler.getAsteriskServerConnection().getCoreServerInstanceReferences().values().isEmpty() == true) {
				removeAsteriskServerConnection(asteriskServerConnectionHandler);
			}
		}

		if ((asteriskServerConnectionHandler = asteriskServerConnectionHandlers.get(newHash)) == null) {
			asteriskServerConnectionHandler = addAsteriskServerConnection(newHash, pbx);
		}

		asteriskServerConnectionHandler.getAsteriskServerConnection().addCoreServerReference(pbx.getCoreServerInstance());
	}

	/**
	 * Called only from synchronized methods. The handler is put in the map and its connection in
	 * the published model before it is started, and it is started only when the PBX has the proxy
	 * enabled, otherwise staying idle until proxyEnabled turns true.
	 */
	private AsteriskServerConnectionHandler addAsteriskServerConnection(String pbxHash, AsteriskPbxServerConfiguration pbx) {
		logger.debug("Adding asterisk server connection to host {}", pbx.getHost());

		AsteriskServerConnection asteriskServerConnection = new AsteriskServerConnection(pbx.getHost(), pbx.getPort(), pbx.getUsername(), pbx.getPassword());

		AsteriskServerConnectionHandler asteriskServerConnectionHandler = new AsteriskServerConnectionHandler(asteriskServerConnection);
		asteriskServerConnectionHandler.addAsteriskServerConnectionListener(this);

		asteriskServerConnectionHandlers.put(pbxHash, asteriskServerConnectionHandler);
		asteriskServerConnectionModel.addAsteriskServerConnection(asteriskServerConnection);

		if (pbx.isProxyEnabled() == true) {
			asteriskServerConnectionHandler.start();
		}

		logAsteriskServerConnections();

		return asteriskServerConnectionHandler;
	}

	/**
	 * Detaches the proxy before stopping so no further events reach it; the map entry is removed
	 * by the connection's own hash id.
	 */
	private void removeAsteriskServerConnection(AsteriskServerConnectionHandler asteriskServerConnectionHandler) {
		logger.debug("Removing asterisk server connection to host {}", asteriskServerConnectionHandler.getAsteriskServerConnection().getHost());

		asteriskServerConnectionHandler.removeAsteriskServerConnectionListener(this);
		asteriskServerConnectionHandler.stop();

		asteriskServerConnectionHandlers.remove(asteriskServerConnectionHandler.getAsteriskServerConnection().getHashId());
		asteriskServerConnectionModel.removeAsteriskServerConnection(asteriskServerConnectionHandler.getAsteriskServerConnection());

		logAsteriskServerConnections();
	}

	/**
	 * Builds one debug line per handler in the map.
	 */
	private void logAsteriskServerConnections() {
		String logEntry = "Current Asterisk Server Connections:" + Utilities.getSystemNewLine();

		for (AsteriskServerConnectionHandler server : asteriskServerConnectionHandlers.values()) {
			// the password is masked so it never reaches the log
			logEntry += "Host:" + server.getAsteriskServerConnection().getHost() + " Port:" + server.getAsteriskServerConnection().getPort() + "UserName:"
					+ server.getAsteriskServerConnection().getUserName() + " password:****" + Utilities.getSystemNewLine();
		}

		logger.debug(logEntry);
	}

	/**
	 * Lists the core servers referencing the connection, e.g. references 3 and 5 give
	 * core-3,core-5 in the map's iteration order.
	 */
	private static String generateCoreServerInstanceIdList(AsteriskServerConnectionHandler asteriskServerConnectionHandler) {
		String returnVal = "";

		for (CoreServerInstance coreServerInstance : asteriskServerConnectionHandler.getAsteriskServerConnection().getCoreServerInstanceReferences().values()) {
			returnVal += "core-" + coreServerInstance.getId() + ",";
		}

		// Removes the trailing comma. A connection without references gives an empty list.
		return returnVal.isEmpty() ? returnVal : returnVal.substring(0, returnVal.length() - 1);
	}

	@Override
	public void modelRegistered(Model model) {
		loadConfigurationModel(model);
	}

	@Override
	public void modelUnregistered(Model model) {
		// Any unregistration unloads the current configuration model, whichever model is passed.
		unloadConfigurationModel();
	}

	@Override
	public void connectionEstablished() {
	}

	/**
	 * On loss of the transport connection the model is unpublished and, unless a timer is already
	 * pending, a new reconnect timer retries publishing.
	 */
	@Override
	public void connectionLost() {
		try {
			doStop();
		} catch (Exception e) {
			logger.error("Failed to stop ami proxy", e);
		}

		synchronized (this) {
			if (reconnectTimer == null) {
				reconnectTimer = new ReconnectTimer();
				reconnectTimer.start();
			}
		}
	}

	@Override
	public void disconnected(AsteriskServerConnectionHandler asteriskServerConnectionHandler) {
	}

	@Override
	public void connected(AsteriskServerConnectionHandler asteriskServerConnectionHandler) {
	}

	@Override
	public void onManagerEvent(AsteriskServerConnectionHandler asteriskServerConnectionHandler, ManagerEvent managerEvent) {
		// The id list only feeds the debug log.
		String coreServerIdList = generateCoreServerInstanceIdList(asteriskServerConnectionHandler);

		logger.debug("Sending asterisk manager event " + managerEvent + " from " + asteriskServerConnectionHandler.getAsteriskServerConnection().getHost() + " to " + coreServerIdList);

		try {
			// The event goes out on the connection's own id, which is the hash id of the PBX servers
			// the core servers subscribe to. If sending fails, the event is logged and dropped.
			ManagerMessageEvent managerMessageEvent = new ManagerMessageEvent(asteriskServerConnectionHandler.getAsteriskServerConnection().getHashId(), managerEvent);
			// Each PBX hash gets its own event id, so subscribers can listen to one Asterisk
			// server's events.
			managerMessageEvent.setEventId("com.evleren.panel.proxy.asterisk.managerevent-" + managerMessageEvent.getAsteriskServerHash());
			Activator.getEventPublisher().send(managerMessageEvent);
		} catch (Exception e) {
			logger.error("Failed to send asterisk manager event");
		}
	}

	/**
	 * Returns null for requests that are not ManagerMessageRequests or whose hash has no handler;
	 * a failing send comes back as a reply carrying the exception instead of being thrown.
	 */
	@Override
	public Reply handleRequest(Request request) {

		if (!(request instanceof ManagerMessageRequest)) {
			logger.error("Request is of invalid type");
			return null;
		}

		ManagerMessageRequest managerMessageRequest = (ManagerMessageRequest) request;

		logger.debug("Received Asterisk request " + managerMessageRequest);

		AsteriskServerConnectionHandler asteriskServerConnectionHandler = null;

		// The hash must match a PBX hash currently configured, since only those have handlers.
		if ((asteriskServerConnectionHandler = asteriskServerConnectionHandlers.get(managerMessageRequest.getAsteriskServerHash())) == null) {
			logger.error("Request received contained action bound for unknown asterisk server " + managerMessageRequest.getAsteriskServerHash());
			return null;
		}

		try {

			// Event-generating actions other than originate collect their response events, copied
			// into a HashSet; originate and all other actions return their single response.
			if ((managerMessageRequest.getManagerAction() instanceof EventGeneratingAction) && (!(managerMessageRequest.getManagerAction() instanceof OriginateAction))) {
				return new ManagerMessageReply(new HashSet<ManagerEvent>(asteriskServerConnectionHandler.sendEventGeneratingAction((EventGeneratingAction) managerMessageRequest.getManagerAction()).getEvents()));
			} else {
				return new ManagerMessageReply(asteriskServerConnectionHandler.sendAction(managerMessageRequest.getManagerAction()));
			}
		} catch (Exception e) {
			logger.error("Failed to send action", e);

			return new ManagerMessageReply(e);
		}
	}

	/**
	 * Counterpart of handleRequest with no reply: unknown hashes and send failures are only
	 * logged.
	 */
	@Override
	public void handleAction(Action action) {

		if (!(action instanceof ManagerMessageAction)) {
			logger.error("Action is of invalid type");
			return;
		}

		ManagerMessageAction managerMessageAction = (ManagerMessageAction) action;

		logger.debug("Received Asterisk action " + managerMessageAction);

		AsteriskServerConnectionHandler asteriskServerConnectionHandler = null;

		if ((asteriskServerConnectionHandler = asteriskServerConnectionHandlers.get(managerMessageAction.getAsteriskServerHash())) == null) {
			logger.error("Action received contained action bound for unknown asterisk server " + managerMessageAction.getAsteriskServerHash());
			return;
		}

		try {
			asteriskServerConnectionHandler.sendAction(managerMessageAction.getManagerAction());
		} catch (Exception e) {
			logger.error("Failed to send action", e);
		}
	}
}
