/*
 * Base class for providers that read the live PBX model. startup caches the server's model
 * collection from the sub-resource properties, and getPBXModel fetches the model from it
 * synchronously on each call.
 */
package com.evleren.panel.rest.pbx.providers.live;

import com.evleren.panel.lib.core.model.CoreServerModelCollection;
import com.evleren.panel.lib.pbx.model.PBXModel;
import com.evleren.panel.rest.service.DefaultRestResourceProvider;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.osgi.service.component.ComponentContext;

public abstract class PBXModelProvider extends DefaultRestResourceProvider {
	private static final long MODEL_TIMEOUT = 500L;
	private CoreServerModelCollection coreServerModelCollection;

	@Override
	public void startup(ComponentContext context) {
		super.startup(context);
		coreServerModelCollection = (CoreServerModelCollection) getSubResourceProperties()
				.get("com.evleren.panel.core.model.collection");
	}

	/**
	 * Requires startup to have run. Any exception, including the NullPointerException raised if
	 * startup has not run, becomes a 500 WebApplicationException that wraps the cause.
	 */
	protected PBXModel getPBXModel() {
		try {
			return coreServerModelCollection.getModelSync(PBXModel.class,
					MODEL_TIMEOUT);
		} catch (Exception e) {
			throw new WebApplicationException("Failed to get the PBX model", e,
					Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

}
