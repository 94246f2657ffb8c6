package com.evleren.panel.rest.pbx.providers.live.action;

import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.request.transfer.TransferToNumberRequest;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * This provider supports actions on call segments.
 *
 */
public class LiveCallSegmentActionProvider extends PBXModelActionProvider {

	/**
	 * This method handles any POST requests sent to a call segment resource
	 * 
	 * @param providerProperties
	 *            the parameters and any additional information for the resource
	 * @throws each
	 *             of the actions will set the response codes
	 */
	@POST
	@Consumes("application/json")
	public void execute(Map<String, Object> providerProperties) {
		String action = getPathName();
		
		// Transfer is the only action here; any other path name gives 404.
		if (action.equals("transfer")) {
			handleTransfer(providerProperties);
		} else {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
	}

	/*
	 * Handle the transfer operation
	 */
	private void handleTransfer(Map<String, Object> providerProperties) {
		String destinationNumber = (String) providerProperties.get("destinationNumber");
		// Both null and an empty string count as missing.
		if (destinationNumber == null || destinationNumber.isEmpty()) {
			throw new WebApplicationException("No destination number provided", 422);
		}
		Object attendedVal = providerProperties.get("attended");
		if (attendedVal == null) {
			throw new WebApplicationException("No attended value provided", 422);
		}
		// The attended flag must arrive as a boolean; a string "true" gives 422.
		if (!(attendedVal instanceof Boolean)) {
			throw new WebApplicationException("The attended value must be a boolean", 422);
		}
		Boolean attended = (Boolean) attendedVal;
		
		String coreServerId = (String) getSubResourceProperties().get("com.evleren.panel.core.id");
		
		// The call segment this resource belongs to is the one transferred; attended is passed
		// through unchanged.
		TransferToNumberRequest request = new TransferToNumberRequest(null, (CallSegment) getParentInstance(), destinationNumber, attended);
		sendRequest("com.evleren.panel.server.core.pbx.action-" + coreServerId, request);
	}

}
