package com.evleren.panel.rest.pbx.providers.live.action;

import com.evleren.panel.lib.core.model.CoreServerModelCollection;
import com.evleren.panel.lib.pbx.model.PBXModel;
import com.evleren.panel.rest.service.DefaultRestActionProvider;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.osgi.service.component.ComponentContext;

/**
 * A base class which provides access to the pbx model.
 *
 */
public abstract class PBXModelActionProvider extends DefaultRestActionProvider {

	/**
	 * Wait bound passed to getModelSync on every model lookup.
	 */
	private static final long MODEL_TIMEOUT = 500;
	
	private CoreServerModelCollection coreServerModelCollection;
	
	@Override
	public void startup(ComponentContext context) {
		super.startup(context);
		// The collection is read once at startup; later lookups reuse it.
		coreServerModelCollection = (CoreServerModelCollection) getSubResourceProperties().get("com.evleren.panel.core.model.collection");
	}
	
	/**
	 * Get the parent PBX model that this resource was requested from
	 * @return the parent PBX model
	 */
	protected PBXModel getPBXModel() {
		// Any failure, including a timeout in getModelSync, becomes a 500 that keeps the original
		// exception as its cause.
		try {
			return coreServerModelCollection.getModelSync(PBXModel.class, MODEL_TIMEOUT);
		} catch (Exception e) {
			throw new WebApplicationException("Failed to get the PBX model", e, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

}
