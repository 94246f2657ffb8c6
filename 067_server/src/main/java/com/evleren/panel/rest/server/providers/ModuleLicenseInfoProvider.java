/*
 * Exposes the module licenses of one LicenseInfo as a read-only JAX-RS sub-resource: listing them
 * all, looking one up by the "id" index, and handing a module's properties on to a
 * ModuleLicensePropertyInfoProvider.
 */
package com.evleren.panel.rest.server.providers;

import com.evleren.panel.lib.admin.model.LicenseInfo;
import com.evleren.panel.lib.admin.model.ModuleLicenseInfo;

import java.util.ArrayList;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

public class ModuleLicenseInfoProvider {

	private LicenseInfo licenseInfo;
	
	public ModuleLicenseInfoProvider(LicenseInfo licenseInfo) {
		this.licenseInfo = licenseInfo;
	}
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public ArrayList<ModuleLicenseInfo> getModuleLicenseInfos() {
		return new ArrayList<ModuleLicenseInfo>(licenseInfo.getModuleLicenses().values());
	}
	
	@GET
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public ModuleLicenseInfo getModuleLicenseInfo(@PathParam("id") String id) {
		// Returns the index lookup directly; an unknown id gives null, not an exception.
		return licenseInfo.getModuleLicenses().get("id", id);
	}
	
	@Path("{id}/properties")
	public ModuleLicensePropertyInfoProvider getModuleLicensePropertyInfoProvider(@PathParam("id") String id)
	{
		// Reuses the lookup above, so the locator yields null when no module has this id.
		ModuleLicenseInfo moduleLicenseInfo = getModuleLicenseInfo(id);
		if(moduleLicenseInfo == null) return null;
		else return new ModuleLicensePropertyInfoProvider(moduleLicenseInfo);
	}
}
