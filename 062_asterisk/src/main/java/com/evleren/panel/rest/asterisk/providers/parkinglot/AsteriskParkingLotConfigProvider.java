/*
 * Serves REST endpoints to list, fetch, create, update and delete parking lot configurations held
 * in the Asterisk configuration model. Reads go straight to the model's parking lot collection,
 * searched through its "id" or "identifier" index. Writes never change the model here. Once
 * verifyParkingLotConfig and the uniqueness checks pass, each builds a create, edit or delete
 * request and passes it to the inherited sendAndProcessRequest. Update and delete reuse
 * getAsteriskParkingLotConfiguration, so a missing id surfaces from them as the same NOT_FOUND.
 */
package com.evleren.panel.rest.asterisk.providers.parkinglot;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfigurationModel;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskParkingLotConfiguration;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskParkingLotConfigurationCreateRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskParkingLotConfigurationDeleteRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskParkingLotConfigurationEditRequest;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.rest.asterisk.providers.BaseAsteriskProvider;
import com.evleren.panel.rest.service.ResourceInternalServerException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

public class AsteriskParkingLotConfigProvider extends BaseAsteriskProvider {

	public AsteriskParkingLotConfigProvider(
			CoreServerConfigurationModel coreServerConfigurationModel,
			AsteriskConfigurationModel asteriskConfigurationModel,
			RequestClient requestClient) {
		super(coreServerConfigurationModel, asteriskConfigurationModel,
				requestClient);
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public ArrayList<AsteriskParkingLotConfiguration> getAsteriskParkingLotConfigurations() {
		// Copies the collection's values into a new list for the JSON response.
		return new ArrayList<AsteriskParkingLotConfiguration>(
				asteriskConfigurationModel.getParkingLots().values());
	}

	@GET
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public AsteriskParkingLotConfiguration getAsteriskParkingLotConfiguration(
			@PathParam("id") String id) {
		// Throws rather than returning null, which lets update and delete use the result without
		// their own null check.
		AsteriskParkingLotConfiguration existingAsteriskParkingLotConfiguration = asteriskConfigurationModel
				.getParkingLots().get("id", id);

		if (existingAsteriskParkingLotConfiguration == null) {
			throw new ResourceInternalServerException(
					"A parkingLot with the given id does not exist", Response.Status.NOT_FOUND);
		}
		return existingAsteriskParkingLotConfiguration;
	}

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response addNewParkingLotConfiguration(@Context UriInfo uriInfo,
			AsteriskParkingLotConfiguration asteriskParkingLotConfiguration) {
		// verify field set
		verifyParkingLotConfig(asteriskParkingLotConfiguration);

		// verify id not taken
		if (asteriskConfigurationModel.getParkingLots().containsIndex("id",
				asteriskParkingLotConfiguration.getId())) {
			// Checks run in this order: required fields, then id, then identifier. A body that is
			// incomplete and also clashes gets PRECONDITION_FAILED, and one clashing on both id
			// and identifier gets the id message.
			throw new ResourceInternalServerException(
					"An parkingLot with the given id already exists", Response.Status.CONFLICT);

		}

		// verify identifier not taken
		if (asteriskConfigurationModel.getParkingLots().containsIndex(
				"identifier",
				asteriskParkingLotConfiguration.getIdentifier())) {
			throw new ResourceInternalServerException(
					"An parkingLot with the given identifier already exists",
					Response.Status.CONFLICT);

		}

		AsteriskParkingLotConfigurationCreateRequest asteriskParkingLotConfigurationCreateRequest = new AsteriskParkingLotConfigurationCreateRequest(
				asteriskParkingLotConfiguration);

		// The created URI is the request path plus the new id, so a body with id p1 gives that
		// path followed by /p1; the result of sendAndProcessRequest is returned as the response.
		UriBuilder builder = uriInfo.getAbsolutePathBuilder();
		builder.path(asteriskParkingLotConfiguration.getId());

		return sendAndProcessRequest(
				asteriskParkingLotConfigurationCreateRequest, builder.build());

	}

	@Path("{id}")
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	public void updateAsteriskParkingLotConfiguration(@PathParam("id") String id,
			AsteriskParkingLotConfiguration asteriskParkingLotConfiguration) {
		// verify fields set
		verifyParkingLotConfig(asteriskParkingLotConfiguration);
		// verify identifier not taken by another parking lot
	
		AsteriskParkingLotConfiguration sameId = asteriskConfigurationModel
				.getParkingLots().get("identifier",
						asteriskParkingLotConfiguration.getIdentifier());
		// A matching identifier is a conflict only when another lot holds it. If lot a holds
		// identifier 700, a PUT to a with 700 passes, while a PUT to b with 700 gets CONFLICT.
		// This runs before the existence check, so an unknown id can still get CONFLICT.
		if (sameId != null  && !sameId.getId().equals(id)) {
			throw new ResourceInternalServerException(
					"An parkingLot with the given identifier already exists",
					Response.Status.CONFLICT);
		}

		// Starting from a copy of the stored lot means only identifier, name, destination context
		// and destination extension change; the path id, not any id in the body, picks the lot.
		AsteriskParkingLotConfiguration clone = getAsteriskParkingLotConfiguration(
				id).copy();
		clone.setIdentifier(asteriskParkingLotConfiguration.getIdentifier());
		clone.setName(asteriskParkingLotConfiguration.getName());
		clone.setDestinationContext(asteriskParkingLotConfiguration
				.getDestinationContext());		
		clone.setDestinationExtension(asteriskParkingLotConfiguration.getDestinationExtension());
		AsteriskParkingLotConfigurationEditRequest asteriskParkingLotConfigurationEditRequest = new AsteriskParkingLotConfigurationEditRequest(
				clone);
		// No URI is passed for an edit, since nothing new is created.
		sendAndProcessRequest(asteriskParkingLotConfigurationEditRequest, null);

	}

	@Path("{id}")
	@DELETE
	@Consumes(MediaType.APPLICATION_JSON)
	public void deleteAsteriskParkingLotConfiguration(@PathParam("id") String id) {
		AsteriskParkingLotConfiguration neededAsteriskParkingLotConfiguration = getAsteriskParkingLotConfiguration(id);
		// The delete request takes a set, so the single lot is wrapped in a one-element set.
		Set<AsteriskParkingLotConfiguration> parkingLotSet = new HashSet<AsteriskParkingLotConfiguration>();
		parkingLotSet.add(neededAsteriskParkingLotConfiguration);

		AsteriskParkingLotConfigurationDeleteRequest asteriskParkingLotConfigurationDeleteRequest = new AsteriskParkingLotConfigurationDeleteRequest(
				parkingLotSet);
		sendAndProcessRequest(asteriskParkingLotConfigurationDeleteRequest,
				null);

	}

	/**
	 * Checks the four required strings in order and throws PRECONDITION_FAILED for the first that
	 * is null or exactly empty; a value of only spaces passes. A missing name is reported as
	 * displayName.
	 */
	private void verifyParkingLotConfig(
			AsteriskParkingLotConfiguration asteriskParkingLotConfiguration) {

		// check for identifier parameter
		if (asteriskParkingLotConfiguration.getIdentifier() == null
				|| asteriskParkingLotConfiguration.getIdentifier().equals("")) {
			throw new ResourceInternalServerException(
					"No identifier provided", Response.Status.PRECONDITION_FAILED);
			// check for name parameter
		} else if (asteriskParkingLotConfiguration.getName() == null
				|| asteriskParkingLotConfiguration.getName().equals("")) {
			throw new ResourceInternalServerException("No displayName provided",
					Response.Status.PRECONDITION_FAILED);
		} else if (asteriskParkingLotConfiguration.getDestinationContext() == null
				|| asteriskParkingLotConfiguration.getDestinationContext().equals("")) {
			throw new ResourceInternalServerException("No destinationContext provided",
					Response.Status.PRECONDITION_FAILED);
		} else if (asteriskParkingLotConfiguration.getDestinationExtension() == null
				|| asteriskParkingLotConfiguration.getDestinationExtension().equals("")) {
			throw new ResourceInternalServerException("No destinationExtension provided",
					Response.Status.PRECONDITION_FAILED);
		}

	}
}
