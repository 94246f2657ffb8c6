package com.evleren.panel.lib.vaadin;

/**
 * Told when a root UI has closed.
 */
public interface IVaadinOSGIAppCloseListener {

	void close();
}
