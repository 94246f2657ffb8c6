/*
 * Links OSGi component factories for sort type providers to listeners grouped per ClientRootUI.
 * Each factory is kept under its component.name. For every registered listener, one provider is
 * built from each known factory with the listener's UI as its app property, and the listener is
 * registered with that provider. A factory that arrives later gets a provider for each existing
 * listener, while a departing factory has its providers' component instances disposed. All state
 * is static, so every manager instance shares it.
 */
package com.evleren.panel.client.user.sort;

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

public class UserSortTypeProviderManager {

    private static final Logger logger = LoggerFactory.getLogger(UserSortTypeProviderManager.class);

    /**
     * Known provider factories keyed by component.name; registerListener builds one provider from
     * each entry.
     */
    private static final ConcurrentMap<String, ComponentFactory> nameToFactories =
            new ConcurrentHashMap<String, ComponentFactory>();

    /**
     * For each listener, the providers built for it, keyed by factory name.
     */
    private static final ConcurrentMap<UserSortTypeListener, ConcurrentMap<String, UserSortTypeProvider>> providers
        = new ConcurrentHashMap<UserSortTypeListener, ConcurrentMap<String, UserSortTypeProvider>>();

    /**
     * Listeners grouped by the UI they were registered under; unregisterListener drops a UI's
     * entry once its set is empty.
     */
    private static final ConcurrentMap<ClientRootUI, Set<UserSortTypeListener>> listeners =
            new ConcurrentHashMap<ClientRootUI, Set<UserSortTypeListener>>();

    /**
     * Maps each built provider back to the ComponentInstance that must be disposed, since
     * providers are handled without their instance elsewhere.
     */
    private static final ConcurrentMap<UserSortTypeProvider, ComponentInstance> providerToComponentInstance =
            new ConcurrentHashMap<UserSortTypeProvider, ComponentInstance>();

    public UserSortTypeProviderManager() {
        logger.debug("Creating UserSortTypeProviderManager");
    }

    public void providerFactoryRegistered(ComponentFactory factory, Map<String, Object> properties) {
        // This name keys both nameToFactories and every listener's provider map, so unregistering
        // must arrive with the same component.name.
        String name = (String) properties.get("component.name");
        logger.debug("Registering UserSortTypeProviderFactory: {}", name);
        nameToFactories.put(name, factory);

        // Each listener already registered gets its own new provider from this factory, built with
        // that listener's UI.
        for (Map.Entry<ClientRootUI, Set<UserSortTypeListener>> entry : listeners.entrySet()) {
            ClientRootUI app = entry.getKey();
            Set<UserSortTypeListener> listeners = entry.getValue();

            for (UserSortTypeListener listener : listeners) {
                Map<String, UserSortTypeProvider> providerMap = providers.get(listener);
                if (providerMap == null) {
                    // registerListener has not built this listener's map yet and will pick up the factory itself
                    continue;
                }
                UserSortTypeProvider provider = buildProvider(factory, app);

                // record the created provider
                providerMap.put(name, provider);

                // register the listener with the provider
                provider.registerUserSortTypeListener(listener);
            }
        }
    }

    public void providerFactoryUnregistered(ComponentFactory factory, Map<String, Object> properties) {
        String name = (String) properties.get("component.name");
        logger.debug("Unregistering UserSortTypeProviderFactory: {}", name);
        nameToFactories.remove(name);

        for (Map<String, UserSortTypeProvider> providerMap : providers.values()) {
            // Removing by name from each listener's map finds the provider this factory built for
            // that listener, whose component instance is then disposed.
            UserSortTypeProvider provider = providerMap.remove(name);
            if (provider != null) {
                providerToComponentInstance.remove(provider).dispose();
            }
        }
    }

    public static void registerListener(ClientRootUI app, UserSortTypeListener listener) {
        logger.debug("{}: Registering UserSortTypeListener: {}", app.hashCode(), listener);

        // Locking on the UI object serialises registration and unregistration for that UI, while
        // different UIs do not block each other.
        synchronized (app) {
            if (!listeners.containsKey(app)) {
                listeners.put(app, new CopyOnWriteArraySet<UserSortTypeListener>());
            }
            Set<UserSortTypeListener> listeners = UserSortTypeProviderManager.listeners.get(app);
            listeners.add(listener);

            // Get an instance of the provider.
            // We don't need to explicitly dispose of this component instance since
            // it is stored in the providerToComponentInstance map and the listener
            // will be removed later from the containing ClientRootUI
            disposeProviders(providers.put(listener, new ConcurrentHashMap<String, UserSortTypeProvider>()), listener);
            // The put above handed any map left by an earlier registration of this listener to
            // disposeProviders, so re-registering replaces those providers rather than keeping
            // them; the fresh empty map is now filled from every known factory.
            Map<String, UserSortTypeProvider> providers = UserSortTypeProviderManager.providers.get(listener);
            for (Map.Entry<String, ComponentFactory> entry : nameToFactories.entrySet()) {
                String name = entry.getKey();
                ComponentFactory factory = entry.getValue();
                UserSortTypeProvider provider = buildProvider(factory, app);
                providers.put(name, provider);
            }

            // Register the listener with the newly instantiated provider
            if (providers != null) {
                // The listener is registered only after every provider has been built and
                // recorded.
                for (UserSortTypeProvider provider : providers.values()) {
                    logger.debug("{}: Registering UserSortTypeListener with provider: {}", app.hashCode(),
                            provider);
                    provider.registerUserSortTypeListener(listener);
                }
            }
        }
    }

    public static void unregisterListener(ClientRootUI app, UserSortTypeListener listener) {
        logger.debug("{}: Unregistering UserSortTypeListener: {}", app.hashCode(), listener);

        synchronized (app) {
            Set<UserSortTypeListener> listeners = UserSortTypeProviderManager.listeners.get(app);
            if (listeners != null) {
                listeners.remove(listener);
                // Removing the emptied set means providerFactoryRegistered no longer visits this
                // UI.
                if (listeners.isEmpty()) {
                    UserSortTypeProviderManager.listeners.remove(app);
                }

                // The listener's providers are unregistered and disposed only when its UI still
                // had a listener set.
                disposeProviders(UserSortTypeProviderManager.providers.remove(listener), listener);
            }
        }
    }

    /**
     * Null is accepted because both callers pass the result of a map put or remove, which is null
     * when no map was stored. Each provider first drops the listener, and then its component
     * instance is disposed if it is still recorded.
     */
    private static void disposeProviders(Map<String, UserSortTypeProvider> providers, UserSortTypeListener listener) {
        if (providers != null) {
            for (UserSortTypeProvider provider : providers.values()) {

                provider.unregisterUserSortTypeListener(listener);

                // Dispose of the provider's component instance.
                ComponentInstance instance = UserSortTypeProviderManager.providerToComponentInstance
                        .remove(provider);
                if (instance != null) {
                    instance.dispose();
                }
            }
        }
    }

    /**
     * The UI goes in under PROPERTY_APP so the new component receives its owner, and the instance
     * is recorded so disposal can find it from the provider alone. For example, two factories and
     * three listeners yield six providers, each with its own instance.
     */
    private static UserSortTypeProvider buildProvider(ComponentFactory factory, ClientRootUI app) {
        Dictionary<String, Object> properties = new Hashtable<String, Object>();
        properties.put(UserSortTypeProvider.PROPERTY_APP, app);

        ComponentInstance instance = factory.newInstance(properties);
        providerToComponentInstance.put((UserSortTypeProvider) instance.getInstance(), instance);
        return (UserSortTypeProvider) instance.getInstance();
    }
}
