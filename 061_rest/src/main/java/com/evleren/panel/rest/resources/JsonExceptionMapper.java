/*
 * Turns any exception from a JAX-RS resource into a JSON error response: toResponse picks a base
 * response, logs the exception with its stack frames at SEVERE, then sends a JsonError body.
 */
package com.evleren.panel.rest.resources;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class JsonExceptionMapper implements ExceptionMapper<Exception> {

	private static final Logger LOGGER = Logger.getLogger(JsonExceptionMapper.class.getName());

	public static class JsonError {
		private final String error;
		private final String exception;
		private final String stackTrace;
		/**
		 * The stack trace is always null, so the body carries only the message (null if the
		 * exception has none) and the class name.
		 */
		private JsonError(Throwable e) {
			this.error = e.getMessage();
			this.exception = e.getClass().getName();
			this.stackTrace = null;
		}
		public String getError() {
			return this.error;
		}
		public String getException() {
			return this.exception;
		}
		public String getStackTrace() {
			return this.stackTrace;
		}
	}

  @Override
	public Response toResponse(Exception e) {
	  ResponseBuilder builder;
    // A WebApplicationException keeps its own status and headers (a 404 stays 404), with the
    // entity replaced below; anything else becomes 500.
    if (e instanceof WebApplicationException)
    	builder = Response.fromResponse(((WebApplicationException)e).getResponse());
    else
    	builder = Response.serverError();
    if (LOGGER.isLoggable(Level.SEVERE))
    	LOGGER.severe(e.getClass().getName() + ": " + e.getMessage() + '\n' + stackTraceToString(e));
    return builder.type(MediaType.APPLICATION_JSON).entity(new JsonError(e)).build();
  }

  /**
   * Writes one frame per line and leaves out the frames of any causes.
   */
  private static String stackTraceToString(Throwable e) {
      StringBuilder sb = new StringBuilder();
      for (StackTraceElement element : e.getStackTrace()) {
          sb.append(element.toString());
          sb.append('\n');
      }
      return sb.toString();
  }
}
