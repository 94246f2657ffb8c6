package com.evleren.panel.client.session;

import java.util.Map;

/**
 * A per-user session of a client feature, started with its properties (such as "app", the client
 * root UI) and shut down when the user leaves.
 */
public interface ClientSession {

	void startup(Map<String, Object> properties) throws Exception;

	void shutdown();
}
