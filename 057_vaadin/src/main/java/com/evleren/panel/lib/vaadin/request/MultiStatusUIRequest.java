package com.evleren.panel.lib.vaadin.request;

/**
 * A UI request with its own text for a multi-status reply in which some parts failed.
 */
public interface MultiStatusUIRequest extends UIRequest {

	String getPartialSuccessMessage();
}
