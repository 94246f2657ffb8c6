/*
 * Fills a menu bar with entries supplied by OSGi component factories for administration menu
 * items. Each factory creates an instance that receives the root UI as the "rootUI" property, and
 * that instance builds its own top-level entry. Attach and refresh rebuild the entries only while
 * the root UI has an active core server, and detach removes them. The two collections keep what
 * shutdown must dispose and release.
 */
package com.evleren.panel.admin.ui.menu;

import com.vaadin.ui.MenuBar;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.admin.menu.service.AdministrationMenuItem;

import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdministrationMenu extends MenuBar {

	private static final long serialVersionUID = -5465990851249632099L;
	
	private static final Logger logger = LoggerFactory.getLogger(AdministrationMenu.class);
	
	private final AdministrationRootUI rootUI;
	
	/**
	 * Maps each live component instance to the top-level entry it built, so shutdown can remove
	 * the entry and dispose the instance together.
	 */
	private Map<ComponentInstance, MenuItem> componentInstances = new HashMap<>();
	/**
	 * Holds every factory reference met during startup, including ones whose instance failed, so
	 * each gets a matching ungetService at shutdown.
	 */
	private Set<ServiceReference<ComponentFactory>> serviceReferences = new HashSet<>();
	
	private boolean factoriesActive = false;
	
	public AdministrationMenu(AdministrationRootUI rootUI) {
		this.rootUI = rootUI;
		setAutoOpen(true);
		setWidth("100%");
	}
	
	/**
	 * Shutdown runs first because startupFactories does not check factoriesActive and would add a
	 * second set of entries on top of the current ones.
	 */
	public void refresh() {
		if (factoriesActive) {
			shutdownFactories();
		}
		if (rootUI.getActiveCoreServer() != null) {
			startupFactories();
		}
	}
	
	@Override
	public void attach() {
		super.attach();
		refresh();
	}
	
	@Override
	public void detach() {
		super.detach();
		if (factoriesActive) {
			shutdownFactories();
		}
	}
	
	private synchronized void startupFactories() {
		String filter = 
				"(component.factory=com.evleren.panel.admin.factory.AdministrationMenuItem)";
		BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
		Collection<ServiceReference<ComponentFactory>> services;
		try {
			services = bundleContext.getServiceReferences(ComponentFactory.class, filter);
		} catch (InvalidSyntaxException e) {
			logger.error("InvalidSyntaxException loading menu item: ", e);
			return;
		}
		
		Dictionary<String, Object> props = new Hashtable<>();
		props.put("rootUI", rootUI);
		
		logger.debug("\t... found {}!", services.size());
		// The TreeSet orders the items by their natural ordering, and iterating it fixes the
		// left-to-right order of the bar. If an item compares equal to one already kept, add
		// rejects it and its instance is disposed.
		SortedSet<AdministrationMenuItem> menuItems = new TreeSet<>();
		HashMap<AdministrationMenuItem, ComponentInstance> instances = new HashMap<>();
		for (ServiceReference<ComponentFactory> service : services) {
			serviceReferences.add(service);
			ComponentInstance instance = null;
			try {
				ComponentFactory factory = bundleContext.<ComponentFactory>getService(service);
				instance = factory.newInstance(props);
				AdministrationMenuItem menuItem = 
						(AdministrationMenuItem)instance.getInstance();
				if (menuItems.add(menuItem)) {
					instances.put(menuItem, instance);
				} else {
					instance.dispose();
				}
			} catch (Throwable e) {
				// Any failure, including a failed cast, skips only this factory, and an instance
				// that was already created is disposed.
				logger.error("Exception building menu item: ", e);
				if (instance != null) {
					instance.dispose();
				}
			}
		}
		
		for (AdministrationMenuItem menuItem : menuItems) {
			// The entry starts with an empty caption and no command, and buildItem supplies the
			// text, the command or the sub-items.
			MenuItem item = addItem("", null);
			menuItem.buildItem(item);
			ComponentInstance instance = instances.get(menuItem);
			componentInstances.put(instance, item);
		}
		
		// This is set even when no factories were found, so the next refresh or detach still runs
		// shutdown. A filter syntax error returns before this point and leaves it false.
		factoriesActive = true;
	}
	
	private synchronized void shutdownFactories() {
		if (!factoriesActive) {
			return;
		}
		for (Map.Entry<ComponentInstance, MenuItem> entry : componentInstances.entrySet()) {
			removeItem(entry.getValue());
			entry.getKey().dispose();
		}
		BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
		for (ServiceReference<ComponentFactory> service : serviceReferences) {
			bundleContext.ungetService(service);
		}
		serviceReferences.clear();
		componentInstances.clear();

		factoriesActive = false;
	}
	
}
