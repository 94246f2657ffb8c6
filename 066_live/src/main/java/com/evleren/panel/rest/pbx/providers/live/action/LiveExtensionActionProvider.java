package com.evleren.panel.rest.pbx.providers.live.action;

import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.pbx.model.Device;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.request.device.DeviceDNDRequest;
import com.evleren.panel.lib.pbx.request.originate.OriginateToNumberRequest;
import com.evleren.panel.rest.service.DefaultRestActionProvider;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * This provider allows calls to be originated from an extension and DND to be set on its devices
 */
public class LiveExtensionActionProvider extends DefaultRestActionProvider {

	/**
	 * This method handles any POST requests sent to an extension resource
	 * 
	 * @param providerProperties
	 *            the parameters and any additional information for the resource
	 * @throws each
	 *             of the actions will set the response codes
	 */
	@POST
	@Consumes("application/json")
	public void execute(Map<String, Object> providerProperties) {
		// Extends DefaultRestActionProvider directly, so there is no PBX model lookup here; the
		// extension comes from the parent instance.
		String action = getPathName();
		
		if (action.equals("originate")) {
			handleOriginate(providerProperties);
		} else if (action.equals("enableDnd")) {
			handleEnableDnd();
		} else if (action.equals("disableDnd")) {
			handleDisableDnd();
		} else {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
	}

	/*
	 * Handle the originate operation
	 */
	private void handleOriginate(Map<String, Object> providerProperties) {
		String destinationNumber = (String) providerProperties.get("destinationNumber");
		// Both null and an empty string count as missing; the number is otherwise passed on
		// without checks.
		if (destinationNumber == null || destinationNumber.isEmpty()) {
			throw new WebApplicationException("No destination number provided", 422);
		}
		
		String coreServerId = (String) getSubResourceProperties().get("com.evleren.panel.core.id");
		
		// The call is originated from the extension this resource belongs to.
		OriginateToNumberRequest request = new OriginateToNumberRequest(null, (Extension) getParentInstance(), destinationNumber);
		sendRequest("com.evleren.panel.server.core.pbx.action-" + coreServerId, request);
	}
	
	private void handleEnableDnd() {
		Extension extension = (Extension) getParentInstance();
		String coreServerId = (String) getSubResourceProperties().get("com.evleren.panel.core.id");
		
		// DND is set per device with one request each. An extension with no devices sends nothing
		// and still returns normally.
		for (Device device : extension.getDevices()) {
			Request request = new DeviceDNDRequest(null, device, true);
			sendRequest("com.evleren.panel.server.core.pbx.action-" + coreServerId, request);
		}
	}
	
	private void handleDisableDnd() {
		Extension extension = (Extension) getParentInstance();
		String coreServerId = (String) getSubResourceProperties().get("com.evleren.panel.core.id");
		
		// Mirrors handleEnableDnd with the flag set to false.
		for (Device device : extension.getDevices()) {
			Request request = new DeviceDNDRequest(null, device, false);
			sendRequest("com.evleren.panel.server.core.pbx.action-" + coreServerId, request);
		}
	}
}
