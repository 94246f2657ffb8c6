/*
 * Keeps the client's handle on the server-side PBX model for one panel session and derives the
 * current user's extensions and call segments from it. startup reads the UI root and communication
 * manager from the property map, then subscribes to the model key of the current core server.
 * Registration happens in two stages: the arrival of the core server model collection triggers a
 * subscription for PBX models, and the arrival of a PBX model stores it and raises a waitable
 * flag. getPbxModel blocks briefly on that flag, so callers can ask before the model has arrived.
 */
package com.evleren.panel.client.pbx;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.session.ClientSession;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.communication.mtl.api.ModelIndexedCollection;
import com.evleren.panel.lib.communication.mtl.manager.IModelListener;
import com.evleren.panel.lib.communication.util.CommunicationManager;
import com.evleren.panel.lib.core.model.CoreServerModel;
import com.evleren.panel.lib.core.model.CoreServerModelCollection;
import com.evleren.panel.lib.core.model.UserParameter;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.Device;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.PBXModel;
import com.evleren.panel.lib.util.WaitableBoolean;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FactoriedPbxClientSession implements ClientSession, IModelListener {

	private static final Logger logger = LoggerFactory.getLogger(FactoriedPbxClientSession.class);

	public static final String SESSION_NAME = "com.evleren.panel.client.pbx.session";

	private ClientRootUI app;

	private CommunicationManager comm;

	private PBXModel pbxModel;

	/**
	 * Raised when a PBX model is registered and lowered when it or the core server collection is
	 * unregistered; getPbxModel waits on it instead of polling pbxModel.
	 */
	private WaitableBoolean pbxModelAvailable = new WaitableBoolean(false);

	/**
	 * Kept so the PBX-model subscription made on it can be removed again on shutdown or when the
	 * collection goes away.
	 */
	private CoreServerModelCollection coreServerModels;

	/**
	 * Both entries must be present with the right types, otherwise an IllegalArgumentException is
	 * thrown and no listener is registered.
	 */
	@Override
	public void startup(Map<String, Object> properties) throws Exception {
		Object appObj = properties.get("app");
		if (!(appObj instanceof ClientRootUI))
			throw new IllegalArgumentException("No ClientApplication provided.");
		this.app = (ClientRootUI) appObj;

		logger.debug("{}: Starting up PbxClientSession.", app.hashCode());

		Object commObj = properties.get("comm");
		if (!(commObj instanceof CommunicationManager))
			throw new IllegalArgumentException("No CommunicationManager provided.");
		this.comm = (CommunicationManager) commObj;

		// The key is the fixed prefix plus the current core server id; shutdown rebuilds the same
		// string, so it removes this listener only while the current core server is unchanged.
		comm.getModelTransportConnection().addModelListener(
				"com.evleren.panel.server.core.model-" + app.getCurrentCoreServer().getId(), this);
	}

	/**
	 * Must follow a successful startup, since it dereferences app and comm.
	 */
	@Override
	public void shutdown() {
		logger.debug("{}: Shutting down PbxClientSession.", app.hashCode());

		comm.getModelTransportConnection().removeModelListener(
				"com.evleren.panel.server.core.model-" + app.getCurrentCoreServer().getId(), this);

		// The collection is only set once it has been registered, so a session shut down before
		// that has nothing to unsubscribe from.
		if (coreServerModels != null)
			coreServerModels.removeModelListener(PBXModel.class, this);
	}

	@Override
	public void modelRegistered(Model model) {
		// The collection arrives first; subscribing to its PBXModel entries is what later delivers
		// the PBXModel branch below.
		if (model instanceof CoreServerModelCollection) {
			coreServerModels = (CoreServerModelCollection) model;
			coreServerModels.addModelListener(PBXModel.class, this);
		} else if (model instanceof PBXModel) {
			logger.debug("{}: Registering PBXModel.", app.hashCode());
			pbxModel = (PBXModel) model;
			pbxModelAvailable.setValue(true);
		}
	}

	@Override
	public void modelUnregistered(Model model) {
		// Losing the collection also drops the PBX model, so getPbxModel stops returning a model
		// from a server that is gone.
		if (model instanceof CoreServerModelCollection) {
			coreServerModels.removeModelListener(PBXModel.class, this);
			pbxModelAvailable.setValue(false);
			pbxModel = null;
		} else if (model instanceof PBXModel) {
			logger.debug("{}: Unregistering PBXModel.", app.hashCode());
			pbxModelAvailable.setValue(false);
			pbxModel = null;
		}
	}

	public ClientRootUI getApp() {
		return app;
	}

	/**
	 * Waits on the availability flag with a timeout of 500; on timeout or interruption it logs and
	 * returns null, so callers must handle a null model.
	 */
	public PBXModel getPbxModel() {
		try {
			if (!pbxModelAvailable.waitUntilTrue(500)) {
				logger.error("PbxModel not available.");
				return null;
			}
		} catch (InterruptedException e) {
			logger.error("PbxModel not available.");
			return null;
		}
		return pbxModel;
	}

	/**
	 * Reads the user parameter holding the extension collection; if it is missing, a warning with
	 * a stack trace is logged and an immutable empty set is returned.
	 */
	public Set<Extension> buildMyExtensionsSet() {
		UserParameter param = app.getCurrentUser().getParameters()
				.get("key", "com.evleren.panel.pbx.user.param.ext_collection");

		if (param == null) {
			logger.warn("No extension collection found while attempting to build extensions set.", new Exception());
			return Collections.emptySet();
		}

		// The elements are copied into a new HashSet, so callers can modify the result without
		// touching the parameter's collection.
		return new HashSet<Extension>(((ModelIndexedCollection<Extension>) param.getValue()).getElements().values());
	}

	/**
	 * Walks extension, then device, then call segment; a segment reachable through several devices
	 * is kept once, as decided by its equals.
	 */
	public Set<CallSegment> getMyCallSegmentsSet() {
		Set<CallSegment> callSegments = new HashSet<CallSegment>();
		for (Extension extension : buildMyExtensionsSet()) {
			for (Device device : extension.getDevices().values()) {
				callSegments.addAll(device.getCallSegments().values());
			}
		}
		return callSegments;
	}

	public CoreServerModel getCoreServerModel() {
		return app.getCoreServerModel();
	}
}
