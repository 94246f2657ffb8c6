/*
 * Read-only JAX-RS sub-resource over the properties of one module license. GET lists every
 * property as a new list, and GET with an id returns the "id" index lookup, which is null for an
 * unknown id.
 */
package com.evleren.panel.rest.server.providers;

import com.evleren.panel.lib.admin.model.ModuleLicenseInfo;
import com.evleren.panel.lib.admin.model.ModuleLicensePropertyInfo;

import java.util.ArrayList;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

public class ModuleLicensePropertyInfoProvider {
	
	private ModuleLicenseInfo moduleLicenseInfo;

	public ModuleLicensePropertyInfoProvider(ModuleLicenseInfo moduleLicenseInfo) {
		this.moduleLicenseInfo = moduleLicenseInfo;
	}
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public ArrayList<ModuleLicensePropertyInfo> getModuleLicensePropertyInfos() {
		return new ArrayList<ModuleLicensePropertyInfo>(moduleLicenseInfo.getProperties().values());
	}
	
	@GET
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public ModuleLicensePropertyInfo getModuleLicensePropertyInfo(@PathParam("id") String id) {
		return moduleLicenseInfo.getProperties().get("id", id);
	}
}
