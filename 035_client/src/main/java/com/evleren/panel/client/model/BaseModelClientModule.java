/*
 * On startup the module listens on the communication module for two keys built from the current
 * core server's id: one for the model collection and one for the license model. Shutdown removes
 * both listeners. When a collection arrives, it waits with a limit of 1000 for the core server
 * model inside it. If that fails, the error is logged and coreModel keeps its previous value. The
 * fields are volatile so getters on other threads see the latest values, and each is null until
 * its model arrives and again after it goes away.
 */
package com.evleren.panel.client.model;

import com.evleren.panel.client.module.BaseClientModule;
import com.evleren.panel.client.module.ModelClientModule;
import com.evleren.panel.lib.admin.model.CoreServerLicenseModel;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.core.model.CoreServerModel;
import com.evleren.panel.lib.core.model.CoreServerModelCollection;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Model module holding the current core server's live models and its license model, taken from
 * the model transport while the user is logged in.
 */
public class BaseModelClientModule extends BaseClientModule implements ModelClientModule, ModelClient.ModelListener {
	private static final Logger logger = LoggerFactory.getLogger(BaseModelClientModule.class);

	public static final String FACTORY_NAME = "com.evleren.panel.client.module.model.base";

	private volatile CoreServerModelCollection models;
	private volatile CoreServerModel coreModel;
	private volatile CoreServerLicenseModel coreLicenseModel;

	@Override
	public void startup(ComponentContext context) {
		super.startup(context);
		final CommunicationModule communication = rootUI.getModule(CommunicationModule.class);
		communication.addModelListener(modelKey(), this);
		communication.addModelListener(licenseKey(), this);
	}

	@Override
	public void shutdown(ComponentContext context) {
		final CommunicationModule communication = rootUI.getModule(CommunicationModule.class);
		communication.removeModelListener(modelKey(), this);
		communication.removeModelListener(licenseKey(), this);
		super.shutdown(context);
	}

	/**
	 * The key is built from the current core server at call time, so shutdown removes the same
	 * listeners only if the current core server is unchanged since startup.
	 */
	private String modelKey() {
		return "com.evleren.panel.server.core.model-" + rootUI.getCurrentCoreServer().getId();
	}

	private String licenseKey() {
		return "com.evleren.panel.server.model.license-" + rootUI.getCurrentCoreServer().getId();
	}

	@Override
	public void modelAvailable(String key, Model model) {
		if (model instanceof CoreServerModelCollection) {
			models = (CoreServerModelCollection) model;
			try {
				coreModel = models.getModelSync(CoreServerModel.class, 1000);
			} catch (Exception e) {
				logger.error("Exception loading the core server model", e);
			}
		} else if (model instanceof CoreServerLicenseModel) {
			coreLicenseModel = (CoreServerLicenseModel) model;
		}
	}

	@Override
	public void modelUnavailable(String key, Model model) {
		// The models are matched by identity, so an unavailable model that is neither the current
		// collection nor the current license model changes nothing. Losing the collection also
		// clears coreModel, which came from it.
		if (model == models) {
			models = null;
			coreModel = null;
		} else if (model == coreLicenseModel) {
			coreLicenseModel = null;
		}
	}

	/**
	 * Null while no collection is available.
	 */
	public CoreServerModelCollection getModels() {
		return models;
	}

	public CoreServerModel getCoreModel() {
		return coreModel;
	}

	public CoreServerLicenseModel getCoreLicenseModel() {
		return coreLicenseModel;
	}

	@Override
	public String getFactoryName() {
		return FACTORY_NAME;
	}

	@Override
	public Class<?> getClassReference() {
		return BaseModelClientModule.class;
	}
}
