package com.evleren.panel.rest.service;

/**
 * Resources are keyed by uri: unregistering takes only the uri used when registering.
 */
public interface IRestService {
	/**
	 * Registers a new rest web service resource with the rest end points service.
	 * @param uri
	 * @param resource
	 */
	public void registerResource(String uri, Object resource);

	/**
	 * Unregisters existing rest web service resource with the rest end points service.
	 * @param uri
	 */
	public void unregisterResource(String uri);
}
