package com.evleren.panel.lib.vaadin;

import com.vaadin.server.VaadinRequest;
import com.evleren.panel.lib.util.execute.TaskExecutorService;

import java.util.Locale;

/**
 * What the shared screens need from the root UI they run in.
 */
public interface IVaadinApplication {

	/**
	 * The translation of the key in the user's language.
	 */
	String __(String key);

	void openErrorDialog(String message, Throwable exception);

	void openNotification(String message);

	/**
	 * The request that opened the UI.
	 */
	VaadinRequest getRequest();

	TaskExecutorService getExecutorService();

	/**
	 * The locale of the browser, taken from the request that opened the UI.
	 */
	default Locale getBrowserLocale() {
		return getRequest().getLocale();
	}
}
