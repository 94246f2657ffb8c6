/*
 * Gives the tests an IVaadinApplication whose dialogs and notifications do nothing and whose
 * request and executor service are null.
 */
package com.evleren.panel.lib.vaadin;

import com.vaadin.server.VaadinRequest;
import com.evleren.panel.lib.util.execute.TaskExecutorService;

/**
 * An application for the tests: translations are the keys themselves.
 */
class TestApplication implements IVaadinApplication {

	@Override
	public String __(String key) {
		// Returning the key unchanged lets tests compare captions directly with keys.
		return key;
	}

	@Override
	public void openErrorDialog(String message, Throwable exception) {
	}

	@Override
	public void openNotification(String message) {
	}

	@Override
	public VaadinRequest getRequest() {
		return null;
	}

	@Override
	public TaskExecutorService getExecutorService() {
		return null;
	}
}
