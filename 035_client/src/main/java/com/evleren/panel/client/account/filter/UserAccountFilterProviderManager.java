/*
 * Connects OSGi provider factories to per-UI filter listeners. Static maps hold the factories by
 * component name, the listeners of each root UI, each listener's own provider per factory name,
 * and the component instance behind each provider. Registering a listener builds a fresh provider
 * from every known factory and registers the listener with each one. A factory that arrives later
 * is instantiated for each listener already present, and a factory that leaves has the provider it
 * made for each listener disposed. Work on one UI runs while holding that UI's monitor.
 */
package com.evleren.panel.client.account.filter;

import com.evleren.panel.client.ClientRootUI;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserAccountFilterProviderManager {

    private static final Logger logger = LoggerFactory.getLogger(UserAccountFilterProviderManager.class);

    /**
     * Static, so every manager instance shares the same registrations; keys come from the
     * component.name property.
     */
    private static final ConcurrentMap<String, ComponentFactory> nameToFactories = new ConcurrentHashMap<>();
    /**
     * Each listener gets its own provider instances, keyed by factory name, rather than sharing
     * one provider per factory.
     */
    private static final ConcurrentMap<UserAccountFilterListener, ConcurrentMap<String, UserAccountFilterProvider>> providers = new ConcurrentHashMap<UserAccountFilterListener, ConcurrentMap<String, UserAccountFilterProvider>>();
    private static final ConcurrentMap<ClientRootUI, Set<UserAccountFilterListener>> listeners = new ConcurrentHashMap<ClientRootUI, Set<UserAccountFilterListener>>();
    /**
     * Lets a provider's OSGi component instance be found and disposed when only the provider
     * object is at hand.
     */
    private static final ConcurrentMap<UserAccountFilterProvider, ComponentInstance> providerToComponentInstance = new ConcurrentHashMap<UserAccountFilterProvider, ComponentInstance>();

    public UserAccountFilterProviderManager() {
        logger.debug("Creating UserAccountFilterProviderManager");
    }

    public void providerFactoryRegistered(ComponentFactory providerFactory, Map<String, Object> properties) {
        // A missing component.name gives a null key, which ConcurrentHashMap rejects with a
        // NullPointerException; a non-String value fails the cast.
        String name = (String) properties.get("component.name");
        logger.debug("Registering UserAccountFilterProviderFactory: {}", name);

        nameToFactories.put(name, providerFactory);

        for (Map.Entry<ClientRootUI, Set<UserAccountFilterListener>> entry : listeners.entrySet()) {
            ClientRootUI app = entry.getKey();
            // Shadows the static listeners map; inside the loop it is the listener set of one UI.
            Set<UserAccountFilterListener> listeners = entry.getValue();

            // Holds the same UI monitor as registerListener and unregisterListener, so applying
            // the new factory does not interleave with a listener joining or leaving that UI.
            synchronized (app) {
                for (UserAccountFilterListener listener : listeners) {
                    Map<String, UserAccountFilterProvider> listenerProviders = providers.get(listener);
                    // Skips listeners without a provider map and those that already hold a
                    // provider under this name, such as one that registerListener built after the
                    // factory entered nameToFactories. This keeps a listener from getting two
                    // providers from one factory.
                    if (listenerProviders == null || listenerProviders.containsKey(name)) {
                        continue;
                    }
                    UserAccountFilterProvider provider = buildProvider(providerFactory, app);

                    listenerProviders.put(name, provider);
                    provider.registerUserAccountFilterListener(listener);
                }
            }
        }
    }

    public void providerFactoryUnregistered(ComponentFactory providerFactory, Map<String, Object> properties) {
        String name = (String) properties.get("component.name");
        logger.debug("Unregistering UserAccountFilterProviderFactory: {}", name);

        // Removed first, so listeners registered from now on get no provider from this factory.
        nameToFactories.remove(name);

        // Covers every listener of every UI without taking a UI lock. Unlike disposeProviders,
        // this path disposes the component instance without calling
        // unregisterUserAccountFilterListener.
        for (Map<String, UserAccountFilterProvider> providerMap : providers.values()) {
            UserAccountFilterProvider provider = providerMap.remove(name);
            if (provider != null) {
                ComponentInstance instance = providerToComponentInstance.remove(provider);
                if (instance != null) {
                    instance.dispose();
                }
            }
        }
    }

    public static void registerListener(ClientRootUI app, UserAccountFilterListener listener) {
        logger.debug("{}: Registering UserAccountFilterListener: {}", app.hashCode(), listener);

        // The UI lock covers creating the UI's listener set and rebuilding the listener's
        // providers, so a factory change for this UI cannot land between the two.
        synchronized (app) {
            Set<UserAccountFilterListener> listenerSet = listeners.get(app);
            // The set for a UI is created on its first listener, and the lock prevents two callers
            // from both creating it.
            if (listenerSet == null) {
                listenerSet = new CopyOnWriteArraySet<UserAccountFilterListener>();
                listeners.put(app, listenerSet);
            }

            listenerSet.add(listener);
            // put returns the listener's previous provider map, if any, so registering the same
            // listener again first releases and disposes its old providers before new ones are
            // built.
            disposeProviders(providers.put(listener, new ConcurrentHashMap<String, UserAccountFilterProvider>()), listener);

            Map<String, UserAccountFilterProvider> appProviders = providers.get(listener);

            // Builds a provider from each known factory; the listener is registered with them only
            // afterwards, once all of them are stored.
            for (Map.Entry<String, ComponentFactory> entry : nameToFactories.entrySet()) {
                String name = entry.getKey();
                ComponentFactory providerFactory = entry.getValue();

                UserAccountFilterProvider provider = buildProvider(providerFactory, app);
                appProviders.put(name, provider);
            }

            if (appProviders != null) {
                for (UserAccountFilterProvider provider : appProviders.values()) {
                    logger.debug("{}: Registering UserAccountFilterListener with provider: {}", app.hashCode(), provider);
                    provider.registerUserAccountFilterListener(listener);
                }
            }
        }
    }

    public static void unregisterListener(ClientRootUI app, UserAccountFilterListener listener) {
        logger.debug("{}: Unregistering UserAccountFilterListener: {}", app.hashCode(), listener);

        synchronized (app) {
            Set<UserAccountFilterListener> listenerSet = listeners.get(app);
            // For a UI with no listener set nothing happens at all, including provider disposal.
            if (listenerSet != null) {
                listenerSet.remove(listener);

                // The UI's entry is dropped once its last listener leaves, so the static map no
                // longer holds that UI.
                if (listenerSet.isEmpty()) {
                    listeners.remove(app);
                }

                // providers.remove returns null for a listener that was never registered, and
                // disposeProviders ignores null.
                disposeProviders(providers.remove(listener), listener);
            }
        }
    }

    /**
     * Each of the providers releases the listener and its component instance is disposed.
     */
    private static void disposeProviders(Map<String, UserAccountFilterProvider> listenerProviders, UserAccountFilterListener listener) {
        if (listenerProviders != null) {
            for (UserAccountFilterProvider provider : listenerProviders.values()) {
                // The listener is released from the provider before the provider's component
                // instance is disposed.
                provider.unregisterUserAccountFilterListener(listener);
                ComponentInstance instance = providerToComponentInstance.remove(provider);
                if (instance != null) {
                    instance.dispose();
                }
            }
        }
    }

    /**
     * Creates a component instance whose properties carry the UI under PROPERTY_APP and records it
     * against its provider object for later disposal, then returns that provider. The component
     * object must implement UserAccountFilterProvider, or the cast throws ClassCastException.
     */
    private static UserAccountFilterProvider buildProvider(ComponentFactory providerFactory, ClientRootUI app) {
        // Build a new instance
        Dictionary<String, Object> properties = new Hashtable<>();
        properties.put(UserAccountFilterProvider.PROPERTY_APP, app);
        ComponentInstance instance = providerFactory.newInstance(properties);
        providerToComponentInstance.put((UserAccountFilterProvider) instance.getInstance(), instance);
        return (UserAccountFilterProvider) instance.getInstance();
    }
}
