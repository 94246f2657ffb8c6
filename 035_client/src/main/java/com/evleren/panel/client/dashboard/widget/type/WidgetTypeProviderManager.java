package com.evleren.panel.client.dashboard.widget.type;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class maintains a set of WidgetTypeProviders and their
 * associated listeners.  Basically, when notifying listeners of a
 * new widget, it exposed the registry of WidgetTypeProviders.
 *
 */
public class WidgetTypeProviderManager implements WidgetTypeRegistry {
	private static final Logger logger = LoggerFactory.getLogger(WidgetTypeProviderManager.class);
	
	/**
	 * Both sets are static, so every manager instance shares one registry. Copy-on-write sets let
	 * another thread iterate while entries are added or removed.
	 */
	private static Set<WidgetTypeProvider> widgetProviders = new CopyOnWriteArraySet<WidgetTypeProvider>();
	private static Set<WidgetTypeListener> widgetListeners = new CopyOnWriteArraySet<WidgetTypeListener>();
	
	public WidgetTypeProviderManager() {
		logger.debug("Starting up WidgetTypeProviderManager.");
	}
	
	@Override
	public void registerWidgetTypeProvider(WidgetTypeProvider provider) {
		// This locks the same class monitor as the static synchronized listener methods, so
		// registering a provider and registering a listener cannot interleave.
		synchronized(WidgetTypeProviderManager.class) {
			logger.debug("Registering WidgetTypeProvider: {}", provider);
			
			widgetProviders.add(provider);
			// A newly registered provider receives every listener registered so far, so a provider
			// that arrives late still reaches existing listeners.
			for(WidgetTypeListener listener : widgetListeners)
				provider.addWidgetTypeListener(listener);
		}
	}

	@Override
	public synchronized void unregisterWidgetTypeProvider(WidgetTypeProvider provider) {
		synchronized(WidgetTypeProviderManager.class) {
			widgetProviders.remove(provider);
			for(WidgetTypeListener listener : widgetListeners)
				provider.removeWidgetTypeListener(listener);
		}
	}
	
	/**
	 * This registers the given widget listener on the
	 * collection of WidgetTypeProviders.
	 * @param listener
	 */
	public static synchronized void registerWidgetTypeListener(WidgetTypeListener listener) {
		// A duplicate registration is ignored with a warning, so providers are never handed the
		// same listener twice from here.
		if(widgetListeners.contains(listener)) {
			logger.warn("Listener attempted to reregister: {}", listener);
			return;
		}
		
		widgetListeners.add(listener);
		for(WidgetTypeProvider provider : widgetProviders)
			provider.addWidgetTypeListener(listener);
	}
	
	/**
	 * This unregisters the given widget listener on all the
	 * WidgetTypeProviders.
	 * @param listener
	 */
	public static synchronized void unregisterWidgetTypeListener(WidgetTypeListener listener) {
		if(!widgetListeners.contains(listener)) {
			logger.warn("Listener attempted to unregister without being registered: {}", listener);
			return;
		}
		
		widgetListeners.remove(listener);
		for(WidgetTypeProvider provider : widgetProviders)
			provider.removeWidgetTypeListener(listener);
	}
}
