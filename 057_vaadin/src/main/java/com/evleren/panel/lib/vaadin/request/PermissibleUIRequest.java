package com.evleren.panel.lib.vaadin.request;

/**
 * A UI request with its own text for a reply that denies the permission.
 */
public interface PermissibleUIRequest extends UIRequest {

	String getPermissionDeniedMessage();
}
