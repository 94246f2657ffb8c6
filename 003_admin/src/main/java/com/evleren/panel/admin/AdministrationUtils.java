package com.evleren.panel.admin;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.component.ComponentFactory;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Administration module utilities.
 */
public class AdministrationUtils {

	/**
	 * Opens a factory service tracker for a component factory.
	 *
	 * @param factoryName the factory name
	 * @param trackerCustomizer the tracker customizer
	 * @return the service tracker
	 * @throws InvalidSyntaxException the invalid syntax exception
	 */
	public static ServiceTracker<ComponentFactory, ComponentFactory> openFactoryServiceTracker(final String factoryName, final ServiceTrackerCustomizer<ComponentFactory, ComponentFactory> trackerCustomizer) throws InvalidSyntaxException {
		final String filterStr = "(component.factory=" + factoryName + ")";
		final BundleContext bundleContext = FrameworkUtil.getBundle(AdministrationUtils.class).getBundleContext();
		final Filter filterObj = bundleContext.createFilter(filterStr);
		final ServiceTracker<ComponentFactory, ComponentFactory> factoryTracker = new ServiceTracker<ComponentFactory, ComponentFactory>(bundleContext, filterObj, trackerCustomizer);
		factoryTracker.open();
		return factoryTracker;
	}
}
