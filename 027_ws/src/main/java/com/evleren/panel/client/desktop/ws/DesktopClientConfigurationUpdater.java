/*
 * Keeps each connected desktop client websocket supplied with the desktop configuration of the
 * core server it belongs to. It watches the main configuration model to learn the core server
 * list. As a connection listener it creates one ModelTracker per core-server slug on the first
 * connect and shuts it down when that slug's last client disconnects. Each tracker waits for a
 * per-core-server model collection, then for the DesktopConfigModel inside it, and listens to that
 * model and its servers and binaries so that any change pushes the whole configuration to the
 * tracker's clients. The trackers map and configurationModel are guarded by the updater's monitor,
 * while each tracker guards its own clients and loaded config.
 */
package com.evleren.panel.client.desktop.ws;

import com.evleren.panel.client.desktop.ws.service.ClientConnectionListener;
import com.evleren.panel.lib.admin.model.ConfigurationModel;
import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.communication.mtl.api.ModelCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;
import com.evleren.panel.lib.desktop.model.BinaryLaunchConfig;
import com.evleren.panel.lib.desktop.model.DesktopConfigModel;
import com.evleren.panel.lib.desktop.model.DesktopServerConfig;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesktopClientConfigurationUpdater implements ClientConnectionListener, ModelClient.ModelListener {

	private static final Logger logger = LoggerFactory.getLogger(DesktopClientConfigurationUpdater.class);

	private final ModelClient modelClient;

	private ConfigurationModel configurationModel;

	/**
	 * Keyed by the slug exactly as received, not by core server id. With a single core server, two
	 * different slugs therefore get two trackers that watch the same id.
	 */
	private final Map<String, ModelTracker> trackers = new HashMap<String, ModelTracker>();

	private final WebsocketServiceImpl websocketServiceImpl;

	public DesktopClientConfigurationUpdater(ModelClient modelClient, WebsocketServiceImpl websocketServiceImpl) {
		logger.debug("Starting DesktopClientConfigurationUpdater");
		this.modelClient = modelClient;
		this.websocketServiceImpl = websocketServiceImpl;

		// Until modelAvailable delivers this model, configurationModel is null. A connect for a
		// new slug then fails with IllegalStateException, which clientConnected only logs, so that
		// client gets no tracker.
		modelClient.addModelListener("com.evleren.panel.server.model.config", this);
		websocketServiceImpl.addConnectionListener(this);
	}

	/**
	 * Both listener registrations are dropped first. Then, under the updater's lock, every tracker
	 * unregisters its model listeners before the map is emptied.
	 */
	public void shutdown() {
		logger.debug("Stopping DesktopClientConfigurationManager");
		websocketServiceImpl.removeConnectionListener(this);
		modelClient.removeModelListener("com.evleren.panel.server.model.config", this);
		synchronized (this) {
			for (ModelTracker tracker : trackers.values()) {
				tracker.shutdown();
			}
			trackers.clear();
		}
	}

	@Override
	public synchronized void clientConnected(String coreServerSlug, DesktopClientWebsocket desktopClientWebsocket) {
		logger.debug("Adding client connection coreServerSlug:{} client:{}", coreServerSlug, desktopClientWebsocket);
		try {
			// A tracker is built only for an unseen slug, and it is stored only after the id
			// lookup succeeds. A failed lookup leaves the map unchanged.
			ModelTracker tracker = trackers.get(coreServerSlug);
			if (tracker == null) {
				logger.debug("Adding new tracker for core server with slug {}", coreServerSlug);
				tracker = new ModelTracker(getCoreServerIdFromSlug(coreServerSlug));
				trackers.put(coreServerSlug, tracker);
			}
			tracker.addClient(desktopClientWebsocket);
		} catch (CoreServerIdNotFoundException e) {
			// Rethrown rather than logged so that DesktopClientWebsocket.fireClientConnected can
			// answer the client with a CoreServerRequiredMessage.
			throw e;
		} catch (Exception e) {
			logger.error("Failed to add desktop client connection", e);
		}
	}

	@Override
	public synchronized void clientDisconnected(String coreServerSlug, DesktopClientWebsocket desktopClientWebsocket) {
		logger.debug("Removing client connection coreServerSlug:{} client:{}", coreServerSlug, desktopClientWebsocket);
		ModelTracker tracker = trackers.get(coreServerSlug);
		if (tracker != null) {
			// removeClient returns how many clients remain. At zero the tracker stops listening
			// and is dropped, so a later connect with the same slug builds a fresh tracker and
			// resolves the id again.
			if (tracker.removeClient(desktopClientWebsocket) == 0) {
				logger.debug("Removing tracker for core server with slug:{}", coreServerSlug);
				tracker.shutdown();
				trackers.remove(coreServerSlug);
			}
		}
	}

	/**
	 * The key is not checked and the model is cast without a type test. Being synchronized, the
	 * update cannot interleave with a clientConnected that is resolving a slug.
	 */
	public synchronized void modelAvailable(String key, Model model) {
		logger.debug("Main configuration model available");
		configurationModel = (ConfigurationModel) model;
	}

	public synchronized void modelUnavailable(String key, Model model) {
		logger.debug("Main configuration model unavailable");
		configurationModel = null;
	}

	/**
	 * Called only from clientConnected with the updater's lock held. Example: with one core server
	 * instance its id is returned for any slug, even "". With two instances and a slug that
	 * matches neither, CoreServerIdNotFoundException is thrown.
	 */
	private String getCoreServerIdFromSlug(String coreServerSlug) {
		if (configurationModel == null) {
			throw new IllegalStateException("No configuration model set");
		}
		IndexedCollection<CoreServerInstance> coreServers = configurationModel.getCoreServerInstances();
		// With a single core server the slug is ignored
		if (coreServers.values().stream().count() == 1L) {
			return coreServers.values().stream().findFirst().get().getId();
		}
		CoreServerInstance coreServerInstance = configurationModel.getCoreServerInstances().get("slug", coreServerSlug);
		if (coreServerInstance == null) {
			throw new CoreServerIdNotFoundException();
		}
		return coreServerInstance.getId();
	}

	/**
	 * Unchecked so it can pass through the ClientConnectionListener call; it is the one exception
	 * clientConnected lets escape.
	 */
	public static final class CoreServerIdNotFoundException extends RuntimeException {
		private static final long serialVersionUID = -1752318339912058964L;
	}

	/**
	 * Watches one core server in two stages: the per-id key on modelClient delivers a
	 * ModelCollection, and that collection's DesktopConfigModel listener delivers the config. Both
	 * stages arrive through the same modelAvailable and modelUnavailable pair.
	 */
	private class ModelTracker implements ModelClient.ModelListener, CollectionChangeListener, PropertyChangeListener {

		private final String coreServerId;

		private ModelCollection modelCollection;

		private DesktopConfigModel config;

		private final Set<DesktopClientWebsocket> clients = new HashSet<DesktopClientWebsocket>();

		private ModelTracker(String coreServerId) {
			this.coreServerId = coreServerId;
			// The key is built from the resolved core server id, and shutdown must rebuild exactly
			// the same key to unregister.
			modelClient.addModelListener("com.evleren.panel.server.core.config.model-" + coreServerId, this);
		}

		private void shutdown() {
			modelClient.removeModelListener("com.evleren.panel.server.core.config.model-" + coreServerId, this);
			unsetModelCollection();
		}

		public void modelAvailable(String key, Model model) {
			// The instanceof test tells the two registrations apart: the modelClient key yields
			// the collection, and the collection yields the config model.
			if (model instanceof ModelCollection) {
				setModelCollection((ModelCollection) model);
			} else if (model instanceof DesktopConfigModel) {
				loadDesktopConfigModel((DesktopConfigModel) model);
			}
		}

		public void modelUnavailable(String key, Model model) {
			if (model instanceof ModelCollection) {
				unsetModelCollection();
			} else if (model instanceof DesktopConfigModel) {
				unloadDesktopConfigModel();
			}
		}

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			sendConfigurationUpdateMessages();
		}

		@Override
		public void collectionChange(CollectionChangeEvent event) {
			// Servers and binaries added to the config later get this tracker as their property
			// listener, and removed ones lose it. Any event type other than ADD counts as a
			// removal. Either way every client receives the whole configuration again.
			ModelObject modelObject = (ModelObject) event.getValue();
			if (event.getType() == CollectionChangeEvent.Type.ADD) {
				modelObject.addPropertyChangeListener(this);
			} else {
				modelObject.removePropertyChangeListener(this);
			}
			sendConfigurationUpdateMessages();
		}

		private void setModelCollection(ModelCollection modelCollection) {
			logger.debug("Core server model collection available coreServerid:{}", coreServerId);
			this.modelCollection = modelCollection;
			this.modelCollection.addModelListener(DesktopConfigModel.class, this);
		}

		private void unsetModelCollection() {
			// The null check lets shutdown run after the collection has already gone away.
			if (modelCollection == null) {
				return;
			}
			logger.debug("Core server model collection unavailable coreServerid:{}", coreServerId);
			this.modelCollection.removeModelListener(DesktopConfigModel.class, this);
			this.modelCollection = null;

			// The config comes from this collection, so it is unloaded with it.
			unloadDesktopConfigModel();
		}

		/**
		 * Listeners are attached to every current server and binary, and then to the model itself
		 * for property and collection changes. All clients already waiting then receive the new
		 * configuration at once.
		 */
		private synchronized void loadDesktopConfigModel(DesktopConfigModel model) {			
			logger.debug("Loading desktop configuration model coreServerId:{}", coreServerId);
			this.config = model;
			for (DesktopServerConfig server : model.getServers()) {
				server.addPropertyChangeListener(this);
			}			
			for (BinaryLaunchConfig binary : model.getBinarys()) {
				binary.addPropertyChangeListener(this);
			}
			model.addPropertyChangeListener(this);
			model.addCollectionChangeListener(this);

			sendConfigurationUpdateMessages();
		}

		private synchronized void unloadDesktopConfigModel() {
			// Guards repeated unloads, for example a collection removal after the config was
			// already withdrawn.
			if (config == null) {
				return;
			}
			logger.debug("Unloading desktop configuration model coreServerId:{}", coreServerId);
			this.config.removePropertyChangeListener(this);
			this.config.removeCollectionChangeListener(this);
			for (DesktopServerConfig server : this.config.getServers()) {
				server.removePropertyChangeListener(this);
			}			
			for (BinaryLaunchConfig binary : this.config.getBinarys()) {
				binary.removePropertyChangeListener(this);
			}		
			// No message goes to clients here. With config null, addClient stops sending an
			// initial configuration until a new model is loaded.
			this.config = null;
		}

		private synchronized int addClient(DesktopClientWebsocket client) {
			// DesktopClientWebsocket equality follows its sessionId property. A plain add would
			// keep the older equal socket, so the old one is removed first and the newer instance
			// is stored.
			if (this.clients.contains(client)) {
				this.clients.remove(client);
			}
			this.clients.add(client);

			if (this.config != null) {
				sendConfigurationUpdateMessage(client);
			}
			return this.clients.size();
		}

		private synchronized int removeClient(DesktopClientWebsocket client) {
			this.clients.remove(client);
			return this.clients.size();
		}

		/**
		 * Holding the tracker's lock keeps addClient and removeClient from changing the set during
		 * iteration.
		 */
		private synchronized void sendConfigurationUpdateMessages() {
			for (DesktopClientWebsocket client : this.clients) {
				sendConfigurationUpdateMessage(client);
			}
		}

		private void sendConfigurationUpdateMessage(DesktopClientWebsocket client) {
			logger.debug("Sending configuration update message coreServerId:{} client:{}", coreServerId, client);
			// Each client's failure is logged and swallowed, so one broken socket does not stop
			// delivery to the others.
			try {
				client.sendConfigurationUpdateMessage(this.config);
			} catch (Exception e) {
				logger.error("Failed to send configuration update message", e);
			}
		}
	}
}
