/*
 * Starts and stops the administration side's communication manager for an OSGi component. Startup
 * reads the config path and server id from bundle properties and tags logging with the server id.
 * It then loads the manager from servlet.xml with the administrator connection type and an event
 * filter, and starts it. Shutdown stops and releases the manager, so it relies on startup having
 * run.
 */
package com.evleren.panel.admin.communication;

import com.evleren.panel.lib.communication.jms.IJMSConnection;
import com.evleren.panel.lib.communication.service.AbstractCommunicationService;
import com.evleren.panel.lib.util.Axn;

import java.io.File;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class AdministrationCommunicationService extends AbstractCommunicationService {

	private static final Logger logger = LoggerFactory.getLogger(AdministrationCommunicationService.class);

	static {
		// MDC values are per thread, so this tag applies only to the thread that loads the class.
		MDC.put("servlet", "admin");
	}

	public void startup(ComponentContext context) throws Exception {
		logger.debug("Starting up");

		BundleContext bundleContext = context.getBundleContext();

		// two levels above the configuration directory
		String CONFIG_TEMP = context.getBundleContext().getProperty("com.evleren.panel.config.path")
				+ File.separator + ".." + File.separator + "..";
		Axn.soneoq(CONFIG_TEMP);

		String serverId = bundleContext.getProperty("com.evleren.panel.server.id");
		if (serverId == null) {
			// Startup aborts here before any manager is loaded.
			throw new IllegalArgumentException("No server id provided.");
		}
		MDC.put("core-server-id", serverId);

		String configPath = bundleContext.getProperty("com.evleren.panel.config.path");
		// The clause, beginning with AND, limits delivery to events whose event_filter is 'all' or
		// contains "admin".
		loadCommunicationManager(configPath + File.separator + "servlet.xml", "com.evleren.panel.admin",
				IJMSConnection.Type.ADMINISTRATOR, " AND (event_filter = 'all' OR event_filter LIKE '%admin%')");

		manager.start();
		logger.debug("Administration communications available.");
	}

	public void shutdown() {
		logger.debug("Shutting down");
		manager.stop();
		manager = null;
	}
}
