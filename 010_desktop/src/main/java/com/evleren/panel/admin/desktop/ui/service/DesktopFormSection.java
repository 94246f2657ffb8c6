package com.evleren.panel.admin.desktop.ui.service;

import com.evleren.panel.admin.service.AbstractFormSection;
import com.evleren.panel.lib.desktop.model.DesktopConfigModel;

import org.osgi.service.component.ComponentContext;

public abstract class DesktopFormSection extends AbstractFormSection {

	// The String used to search service component configurations for this class
	public static final String	FACTORY_NAME						= "com.evleren.panel.admin.factory.DesktopFormSection";

	/**
	 * The key to the desktop configuration property
	 */
	public static final String	DESKTOP_CONFIG_MODEL_PROPERTY_NAME	= "desktopConfigModel";

	protected DesktopConfigModel	desktopConfig;

	@Override
	public void startup(ComponentContext context) {
		super.startup(context);
		// Stays null if the component properties lack this key. Subclasses can rely on it only
		// after startup has run.
		desktopConfig = (DesktopConfigModel) context.getProperties().get(DESKTOP_CONFIG_MODEL_PROPERTY_NAME);
	}

}
