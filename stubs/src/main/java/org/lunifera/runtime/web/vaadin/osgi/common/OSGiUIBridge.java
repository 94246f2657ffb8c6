/*
 * Stand-in for the working part of lunifera's OSGi bridge for Vaadin, which no registry serves.
 * Own code written from this program's callers: in each servlet's framework the root UI is a
 * Declarative Services factory component whose factory name is the UI's class name
 * (AdministrationRootUI, ClientRootUI: OSGiUI subclasses whose activate method takes the bundle
 * context). This component serves that UI with a Vaadin servlet at the root of the framework's
 * HTTP service, and Vaadin's static files (/VAADIN/...) from the bundles that hold them.
 */
package org.lunifera.runtime.web.vaadin.osgi.common;

import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentConstants;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Registers the framework's root UI, once its factory is there, as a Vaadin servlet at "/". */
public class OSGiUIBridge implements ServiceTrackerCustomizer<ComponentFactory, ComponentFactory> {

	private static final Logger logger = LoggerFactory.getLogger(OSGiUIBridge.class);

	/** The UI is the whole servlet: the program links /client/VAADIN/... from its context root. */
	private static final String ALIAS = "/";

	private HttpService httpService;
	private BundleContext bundleContext;
	private ServiceTracker<ComponentFactory, ComponentFactory> tracker;
	private ServiceReference<ComponentFactory> served;
	/**
	 * Opens the tracker on its own thread: the HTTP service comes while its runtime is still
	 * registering, and a servlet registered from within that event is never started.
	 */
	private final ExecutorService registrar = Executors.newSingleThreadExecutor(r -> new Thread(r, "OSGiUIBridge"));

	public void setHttpService(HttpService httpService) {
		this.httpService = httpService;
	}

	protected void activate(BundleContext bundleContext) {
		this.bundleContext = bundleContext;
		tracker = new ServiceTracker<ComponentFactory, ComponentFactory>(bundleContext, ComponentFactory.class, this);
		registrar.execute(tracker::open);
	}

	protected void deactivate() {
		registrar.shutdownNow();
		tracker.close();
	}

	public synchronized ComponentFactory addingService(ServiceReference<ComponentFactory> reference) {
		Class<? extends OSGiUI> uiClass = uiClass(reference);
		if (uiClass == null) {
			// A UI module's factory, which the root UI itself tracks.
			return null;
		}
		if (served != null) {
			logger.warn("Root UI {} not served: {} is already served at {}", uiClass.getName(),
					served.getProperty(ComponentConstants.COMPONENT_FACTORY), ALIAS);
			return null;
		}
		ComponentFactory factory = bundleContext.getService(reference);
		try {
			httpService.registerServlet(ALIAS, new OSGiUIServlet(factory, uiClass), null, new VaadinResources(reference.getBundle()));
			served = reference;
			logger.info("Serving root UI {} at {}", uiClass.getName(), ALIAS);
			return factory;
		} catch (Exception e) {
			logger.error("Could not register the servlet of root UI {}", uiClass.getName(), e);
			bundleContext.ungetService(reference);
			return null;
		}
	}

	public void modifiedService(ServiceReference<ComponentFactory> reference, ComponentFactory factory) {
		// The factory name, which chose the UI, does not change.
	}

	public synchronized void removedService(ServiceReference<ComponentFactory> reference, ComponentFactory factory) {
		served = null;
		try {
			httpService.unregister(ALIAS);
		} catch (IllegalArgumentException | IllegalStateException e) {
			// The HTTP service already dropped it, or is gone.
		}
		bundleContext.ungetService(reference);
	}

	/** The UI class a factory is named after, loaded by the factory's bundle; null for any other factory. */
	private static Class<? extends OSGiUI> uiClass(ServiceReference<ComponentFactory> reference) {
		Object name = reference.getProperty(ComponentConstants.COMPONENT_FACTORY);
		Bundle bundle = reference.getBundle();
		if (!(name instanceof String) || bundle == null) {
			return null;
		}
		try {
			Class<?> type = bundle.loadClass((String) name);
			return OSGiUI.class.isAssignableFrom(type) ? type.asSubclass(OSGiUI.class) : null;
		} catch (ClassNotFoundException | NoClassDefFoundError e) {
			return null;
		}
	}

	/**
	 * The servlet's context resources: Vaadin's static files under /VAADIN/ (widget set, themes,
	 * bootstrap and push scripts), first from the UI's bundle, else from any bundle holding them.
	 */
	private final class VaadinResources implements HttpContext {
		private final Bundle uiBundle;

		VaadinResources(Bundle uiBundle) {
			this.uiBundle = uiBundle;
		}

		public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response) {
			return true;
		}

		public String getMimeType(String name) {
			return null;
		}

		public URL getResource(String name) {
			String path = name.startsWith("/") ? name.substring(1) : name;
			if (!path.startsWith("VAADIN/")) {
				return null;
			}
			URL url = uiBundle.getEntry(path);
			for (Bundle bundle : bundleContext.getBundles()) {
				if (url != null) {
					break;
				}
				url = bundle.getEntry(path);
			}
			return url;
		}
	}
}
