package com.evleren.panel.lib.admin.model;

import java.io.Serializable;

/**
 * A key and value written into a server instance's config.ini, web.xml context parameters or
 * servlet init parameters.
 */
public class ServerInstanceParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String key;

	private final Object value;

	public ServerInstanceParameter(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}
}
