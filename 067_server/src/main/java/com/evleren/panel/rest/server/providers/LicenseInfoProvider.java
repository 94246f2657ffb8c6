/*
 * Serves the license data of one core server and handles license activation and binding for it.
 * GET returns the LicenseInfo captured at construction, and moduleLicenses passes it down to a
 * ModuleLicenseInfoProvider. Activation and binding both go through sendAndProcessLicenseRequest,
 * which sends the request, waits for the reply and maps it to an HTTP outcome. When the reply says
 * a bind is required, activation answers with a temporary redirect to the bind path for the same
 * serial, where name and email are then posted.
 */
package com.evleren.panel.rest.server.providers;

import com.evleren.panel.lib.admin.exception.LicenseException;
import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.admin.model.LicenseInfo;
import com.evleren.panel.lib.admin.request.license.LicenseActivationReply;
import com.evleren.panel.lib.admin.request.license.LicenseActivationRequest;
import com.evleren.panel.lib.admin.request.license.LicenseBindRequest;
import com.evleren.panel.lib.admin.request.license.RestLicenseBindRequest;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.rest.service.ResourceInternalServerException;

import java.net.URI;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseInfoProvider {
	private final RequestClient requestClient;
	private final LicenseInfo licenseInfo;
	private final CoreServerInstance coreServerInstance;
	/**
	 * Used with TimeUnit.SECONDS, unlike the millisecond timeout of the core server provider.
	 */
	private static final long REQUEST_TIMEOUT = 5; // 5 seconds
	private static final Logger logger = LoggerFactory.getLogger(LicenseInfoProvider.class);
	
	public LicenseInfoProvider(CoreServerInstance coreServerInstance, LicenseInfo licenseInfo, RequestClient requestClient) {
		this.licenseInfo = licenseInfo;
		this.coreServerInstance = coreServerInstance;
		this.requestClient = requestClient;
	}
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public LicenseInfo getLicenseInfo() {
		return licenseInfo;
	}
	
	/**
	 * Passes the same LicenseInfo on, so module data reflects this provider's snapshot.
	 */
	@Path("moduleLicenses")
	public ModuleLicenseInfoProvider getModuleLicenses(@PathParam("id") String id) {
		return new ModuleLicenseInfoProvider(licenseInfo);
	}
	
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("activate")
	public Response activateLicense(@Context UriInfo uriInfo, String serial) {
		logger.debug("Starting license activation request");
		// A JSON string body arrives with its quotes, so "\"ABC\"" becomes ABC for both the
		// request and the bind URL.
		Request request = new LicenseActivationRequest(coreServerInstance, serial.replace("\"", "")); // Remove quotes if received serial is from JSON
		// With absolute path ".../license/activate" and serial ABC, this gives
		// ".../license/bind/ABC". Every occurrence of "/activate" in the path is replaced.
		String bindUrl = uriInfo.getAbsolutePath().toString().replace("/activate", "/bind/" + serial.replace("\"", ""));
		return sendAndProcessLicenseRequest(request, bindUrl);
	}
	
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("bind/{serial}")
	public void bindLicense(@PathParam("serial") String serial, RestLicenseBindRequest restLicenseBindRequest) {
		logger.debug("Sending license bind request");
		LicenseBindRequest request = new LicenseBindRequest(coreServerInstance, serial);
		request.setName(restLicenseBindRequest.getLicensedTo());
		request.setEmail(restLicenseBindRequest.getEmail());
		sendAndProcessLicenseRequest(request, null);
	}
	
	/**
	 * Mapping: a successful LicenseActivationReply gives 200. An unsuccessful one gives 403 with
	 * its message, or 500 when it has no message. Any other reply gives 307 to redirectTo for a
	 * bind-required exception, and otherwise its exception is rethrown.
	 */
	private Response sendAndProcessLicenseRequest(Request request, String redirectTo) {
		try {
			Future<Reply> response = requestClient.send("com.evleren.panel.license.acivate.request", request,
					new RequestClient.Callback() {
						
						@Override
						public void onSuccess(com.evleren.panel.lib.communication.request.Reply reply) {
							
						}
						
						@Override
						public void onException(Exception exception) {
							// A bind-required exception is an expected outcome handled by the
							// redirect, so only other exceptions are logged.
							if(!(exception instanceof LicenseException.LicenseBindRequiredException)) {
								logger.error("Exception in license request: ", exception);
							}
						}
					});
			Reply reply = response.get(REQUEST_TIMEOUT, TimeUnit.SECONDS);
			logger.debug("Reply: {}", reply);
			if(reply instanceof LicenseActivationReply) {
				LicenseActivationReply licenseReply = (LicenseActivationReply) reply;
				if(licenseReply.isSuccessful()) {
					return Response.ok().build();
				} else {
					if(licenseReply.getMessage() != null) {
						throw new ResourceInternalServerException(licenseReply.getMessage(), Status.FORBIDDEN);
					} else {
						throw new ResourceInternalServerException("Failed to activate license", Status.INTERNAL_SERVER_ERROR, licenseReply.getException());
					}
				}
			} else {
				if(reply.getException() instanceof LicenseException.LicenseBindRequiredException) {
					return Response.temporaryRedirect(URI.create(redirectTo)).build();
				} else {
					throw reply.getException();
				}
			}
		} catch(ResourceInternalServerException e) {
			throw e;
		} catch (Exception e) {
			// Timeouts, interruptions and rethrown remote exceptions end here as a 500 that
			// includes the cause's message.
			throw new ResourceInternalServerException("There was a problem processing the request: " + e.getMessage(), Status.INTERNAL_SERVER_ERROR, e);
		}
	}
}
