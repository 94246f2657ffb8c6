package com.evleren.panel.client.user.action;

import com.evleren.panel.lib.core.model.User;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.osgi.service.component.ComponentConstants;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages UserActionProvider instantiations.
 */
public class UserActionProviderManager {
    
    private static final Logger logger = LoggerFactory.getLogger(UserActionProviderManager.class);
    
    /**
     * Static, so every manager instance shares these maps. Factories are keyed by component name.
     */
    private static final Map<String, ComponentFactory> factories = new ConcurrentHashMap<>();
    
    /**
     * One provider per user and factory name.
     */
    private static final Map<User, Map<String, UserActionProvider>> providers = new ConcurrentHashMap<>();
    
    /**
     * Keeps each provider's component instance so it can be disposed when its factory goes away.
     */
    private static final Map<UserActionProvider, ComponentInstance> providerToComponentInstance = new ConcurrentHashMap<>();
    
    /**
     * Listeners per user. The sets are copy-on-write, so factory callbacks can iterate while
     * listeners are added.
     */
    private static final Map<User, Set<UserActionListener>> listeners = new ConcurrentHashMap<>();
    
    public UserActionProviderManager() {
        logger.debug("Creating UserActionProviderManager");
    }
    
    /**
     * A factory that arrives late still gets a provider for every user with listeners, and those
     * listeners are registered on it.
     */
    public void providerFactoryRegistered(ComponentFactory factory, Map<String, Object> properties) {
        String name = (String)properties.get(ComponentConstants.COMPONENT_NAME);
        logger.debug("Registering UserActionProviderFactory: {}", name);
        factories.put(name, factory);
        
        // Add the user action provider for every registered user action listener.
        for (Map.Entry<User, Set<UserActionListener>> entry : listeners.entrySet()) {
            User user = entry.getKey();
            Set<UserActionListener> listenerSet = entry.getValue();
            Map<String, UserActionProvider> userProviders = providers.get(user);
            if (userProviders == null) {
                // The listener registration builds this user's providers, this factory included.
                continue;
            }
            UserActionProvider provider = buildProvider(factory, user);
            userProviders.put(name, provider);
            
            // Register listeners.
            for (UserActionListener listener : listenerSet) {
                provider.registerUserActionListener(listener);
            }
        }
    }
    
    /**
     * Disposes the component instance of this factory's provider for each user.
     */
    public void providerFactoryUnregistered(ComponentFactory factory, Map<String, Object> properties) {
        String name = (String)properties.get(ComponentConstants.COMPONENT_NAME);
        logger.debug("Unregistering UserActionProviderFactory: {}", name);
        factories.remove(name);
        
        // Remove the user action provider for every registered user action listener.
        for (Map<String, UserActionProvider> providerMap : providers.values()) {
            UserActionProvider provider = providerMap.remove(name);
            if (provider != null) {
                providerToComponentInstance.remove(provider).dispose();
            }
        }
    }
    
    /**
     * Get UserActionProvider instances, then register the listener with each of them.
     * User action providers introduced after this call will be automatically handled.
     * 
     * @param user
     * @param listener
     */
    public static void listenerRegistered(final User user, final UserActionListener listener) {
        // Keep track of all existing listeners for each user.
        if (!listeners.containsKey(user)) {
            // Lets factory callbacks iterate this set while other listeners are added.
            listeners.putIfAbsent(user, new CopyOnWriteArraySet<UserActionListener>());
        }
        listeners.get(user).add(listener);
        
        // Locking the user's listener set means only one caller builds that user's provider map.
        // Other callers wait, then find it present.
        synchronized (listeners.get(user)) {
            // Check if the user action providers for this user exist yet.
            if (!providers.containsKey(user)) {
                providers.put(user, new ConcurrentHashMap<String, UserActionProvider>());

                // Initialize the new user action providers.
                for (Map.Entry<String, ComponentFactory> factoryEntry : factories.entrySet()) {
                    ComponentFactory factory = factoryEntry.getValue();
                    String name = factoryEntry.getKey();
                    UserActionProvider provider = buildProvider(factory, user);

                    providers.get(user).put(name, provider);
                }
            }
        }
        
        // Add the user action listener to each user action provider for the given user.
        Map<String, UserActionProvider> userProviders = providers.get(user);
        // Registration on every provider happens after the lock is released.
        if (userProviders != null) {
            for (UserActionProvider provider : userProviders.values()) {
                provider.registerUserActionListener(listener);
            }
        }
    }
    
    public static void listenerUnregistered(User user, UserActionListener listener) {
        // Remove the listener.
        listeners.get(user).remove(listener);
        
        // Remove the user action listener from all user action providers from the given user.
        Map<String, UserActionProvider> userProviders = providers.get(user);
        // Detaches the listener from every provider of that user.
        for (UserActionProvider provider : userProviders.values()) {
            provider.unregisterUserActionListener(listener);
        }
    }
    
    /**
     * Builds a user action provider.
     * 
     * @param factory
     * @param user
     * @return
     */
    private static UserActionProvider buildProvider(ComponentFactory factory, User user) {
        // Each instance receives the user under USER_FACTORY_KEY. It is recorded so it can be
        // disposed with its factory.
        Dictionary<String, Object> properties = new Hashtable<>();
        properties.put(XUserActionProvider.USER_FACTORY_KEY, user);
        
        ComponentInstance instance = factory.newInstance(properties);
        providerToComponentInstance.put((UserActionProvider)instance.getInstance(), instance);
        return (UserActionProvider) instance.getInstance();
    }
    
}
