/*
 * Base for form sections that need a status-sync setting. Startup runs the parent startup first,
 * then reads the "statusSync" entry from the component properties and keeps it for subclasses.
 */
package com.evleren.panel.admin.asterisk.statussync.service;

import com.evleren.panel.admin.asterisk.service.AsteriskFormSection;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskStatusSyncConfig;

import org.osgi.service.component.ComponentContext;

public abstract class AsteriskStatusSyncFormSection extends AsteriskFormSection {
	public static final String FACTORY_NAME = "com.evleren.panel.admin.factory.AsteriskStatusSyncFormSection";
	public static final String PROPERTY_STATUS_SYNC = "statusSync";
	
	protected AsteriskStatusSyncConfig statusSync;

	public void startup(ComponentContext context) {
		super.startup(context);
		
		Object statusSyncObj = context.getProperties().get(PROPERTY_STATUS_SYNC);
		// A null entry also fails the instanceof test, so a missing property and one of the wrong
		// type both stop startup with an IllegalArgumentException.
		if(!(statusSyncObj instanceof AsteriskStatusSyncConfig)) throw new IllegalArgumentException("No AsteriskStatusSyncConfig provided.");
		statusSync = (AsteriskStatusSyncConfig) statusSyncObj;
	}
}
