/*
 * Factory name and property keys under which a provider receives its root UI and display.
 */
package com.evleren.panel.lib.client.preferences;

public interface ClientPreferenceProvider {

	final static String FACTORY_NAME = "com.evleren.panel.client.factory.user.preference";

	final static String PROPERTY_ROOT_UI = "rootUI";
	final static String PROPERTY_DISPLAY = "display";
	
}
