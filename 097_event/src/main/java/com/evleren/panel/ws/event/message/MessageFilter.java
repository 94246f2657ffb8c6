package com.evleren.panel.ws.event.message;

import java.io.Serializable;

/**
 * Lets through the events whose property has the given value; "*" lets any value through.
 */
public class MessageFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String property;

	private Object value;

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return property + "=" + value;
	}
}
