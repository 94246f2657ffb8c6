package com.evleren.panel.rest.core;

import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestClient;

import java.io.Serializable;
import java.net.URI;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public abstract class BaseCoreServerProvider {

	/**
	 * Time to wait for a request to complete before assuming that it has failed.
	 */
	public static final long REQUEST_TIMEOUT = 5L;
	
	/**
	 * The request client used for sending requests.
	 */
	protected final RequestClient requestClient;
	
	/**
	 * The core server configuration model.
	 */
	protected final CoreServerConfigurationModel coreServerConfigurationModel;
	
	/**
	 * Constructor that stores the core server configuration model.
	 * 
	 * @param coreServerConfigurationModel
	 *            The core server configuration model.
	 * @param requestClient
	 *            The request client used for sending requests.
	 */
	public BaseCoreServerProvider(
			CoreServerConfigurationModel coreServerConfigurationModel,
			RequestClient requestClient) {
		this.coreServerConfigurationModel = coreServerConfigurationModel;
		this.requestClient = requestClient;
	}

	
	/**
	 * Sends the given request to the correct core server and waits for the reply. Once
	 * received, the reply is parsed for issues and the result is transformed into a REST response.
	 * 
	 * @param requestName
	 *            The base name of the request. This will have the server ID appended to it. 
	 * @param request
	 *            The request to send to the core server.
	 * @return The REST response to return to the client.
	 */
	protected Response sendAndProcessRequest(String requestName, Request request) {
		return sendAndProcessRequest(requestName, request, 200, null);
	}


	/**
	 * Sends the given request to the correct core server and waits for the reply. Once
	 * received, the reply is parsed for issues and the result is transformed into a REST response. 
	 * 
	 * @param requestName
	 *            The base name of the request. This will have the server ID appended to it.
	 * @param request
	 *            The request to send to the core server.
	 * @param status
	 *            The status code to return if the request was successful.
	 * @return The REST response to return to the client.
	 */
	protected Response sendAndProcessRequest(String requestName, Request request, int status) {
		return sendAndProcessRequest(requestName, request, status, null);
	}

	
	/**
	 * Sends the given request to the correct core server and waits for the reply. Once
	 * received, the reply is parsed for issues and the result is transformed into a REST response. 
	 * 
	 * @param requestName
	 *            The base name of the request. This will have the server ID appended to it. 
	 * @param request
	 *            The request to send to the core server.
	 * @param location
	 *            The location to return with the response.
	 * @return The REST response to return to the client.
	 */
	protected Response sendAndProcessRequest(String requestName, Request request, URI location) {
		return sendAndProcessRequest(requestName, request, 200, location);
	}

	
	/**
	 * Sends the given request to the correct core server and waits for the reply. Once
	 * received, the reply is parsed for issues and the result is transformed into a REST response. 
	 * 
	 * @param requestName
	 *            The base name of the request. This will have the server ID appended to it. 
	 * @param request
	 *            The request to send to the core server.
	 * @param status
	 *            The status code to return if the request was successful.
	 * @param location
	 *            The location to return with the response.
	 * @return The REST response to return to the client.
	 */
	protected Response sendAndProcessRequest(String requestName, Request request, int status, URI location) {
		try {
			// Append name of server to request name
			requestName += '-' + coreServerConfigurationModel.getServerId();
			
			// Send request
			Future<Reply> future = requestClient.send(requestName, request, null);
			
			// Wait for reply
			Reply reply = future.get(REQUEST_TIMEOUT, TimeUnit.SECONDS);
																													
			// Check for exception
			if (reply.getException() != null)
				throw reply.getException();
			
			// Create response
			Response.ResponseBuilder builder = Response.status(status);
			
			// Check if a message was returned
			if (reply.getMessage() != null)
				builder.entity(new WarningMessage(reply.getMessage()));

			// Add location header
			if (location != null)
				builder.location(location);
			
			// Return response
			return builder.build();
		} catch (WebApplicationException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new WebApplicationException(ex);
		}
	}

	
	/**
	 * Serializable wrapper around a warning message.
	 */
	class WarningMessage implements Serializable {
		
		private static final long serialVersionUID = 1113546107560237808L;
		
		/** The warning text. */
		private final String message;
		
		public WarningMessage(String message) {
			this.message = message;
		}
		
		public String getMessage() {
			return message;
		}
	}
	
}
