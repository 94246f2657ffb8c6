/*
 * Counts Equinox framework startups. When activated as a component, it registers itself as a
 * framework listener on the bundle context. On each STARTED event it logs and calls
 * EquinoxStartupManager.incrementInstancesStarted. The shutdown method must follow the startup
 * method, because it uses the stored context to unregister.
 */
package com.evleren.panel.framework;

import com.evleren.panel.framework.manager.EquinoxStartupManager;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EquinoxStartupDispatchManager implements FrameworkListener {

	private static final Logger logger = LoggerFactory.getLogger(EquinoxStartupDispatchManager.class);

	/**
	 * Set in startup and cleared in shutdown, so it is null outside that window.
	 */
	private BundleContext context;

	public EquinoxStartupDispatchManager() {
	}

	public void startup(ComponentContext context) throws Exception {
		this.context = context.getBundleContext();
		this.context.addFrameworkListener(this);
	}

	public void shutdown(@SuppressWarnings("unused") ComponentContext context) {
		// Relies on startup having stored the context; calling this first would dereference null.
		this.context.removeFrameworkListener(this);
		this.context = null;
	}

	@Override
	public void frameworkEvent(@SuppressWarnings("NullableProblems") FrameworkEvent event) {
		// Events of every other type are ignored.
		if (event.getType() == FrameworkEvent.STARTED) {
			logger.debug("Equinox instance has finished starting up");
			EquinoxStartupManager.incrementInstancesStarted();
		}
	}

}
