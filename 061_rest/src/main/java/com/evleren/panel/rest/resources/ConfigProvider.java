/*
 * Resolves each config/{resourceid} request to the object RestResourceManager's singleton has
 * mapped under that id, as a sub-resource locator.
 */
package com.evleren.panel.rest.resources;

import com.evleren.panel.rest.RestResourceManager;

import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

@Path("config")
public class ConfigProvider {
	
	@Path("{resourceid}/")
	public Object getResource( @PathParam("resourceid") String resourceid ) {
		return RestResourceManager.getInstance().getMappedResources().get( resourceid );
	}			
}
