package com.evleren.panel.lib.vaadin.request;

/**
 * A UI request that is sent only after the user confirmed this message.
 */
public interface ConfirmedUIRequest extends UIRequest {

	String getConfirmationMessage();
}
