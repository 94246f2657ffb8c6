package com.evleren.panel.client.account;

import com.evleren.panel.lib.core.model.User;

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

/**
 * 
 * Manages registrations/unregistrations of UserAccountProviders to User's.
 * 
 * The registry is held in static state so that external callers interact with the same registered providers
 * and listeners as those registered by the OSGi component management infrastructure.
 * 
 */
public class UserAccountProviderManager {

	/**
	 * All registry state below is static, so every instance of this manager and every static
	 * caller sees the same providers and listeners.
	 */
	private static final Logger logger = LoggerFactory.getLogger(UserAccountProviderManager.class);

	/**
	 * Map of User to specific UserAccountProvider implementations for that user.
	 * */
	private static final ConcurrentMap<User, ConcurrentMap<String, UserAccountProvider>> providers = new ConcurrentHashMap<User, ConcurrentMap<String, UserAccountProvider>>();

	/**
	 * Map of UserAccountProvider implementation name to the UserAccountProvider's ComponentFactory, allowing for
	 * creation of individual UserAccountProvider implementations for a specific user.
	 * */
	private static final ConcurrentMap<String, ComponentFactory> factories = new ConcurrentHashMap<String, ComponentFactory>();

	/**
	 * Stores a mapping of UserAccountProviders to the OSGi ComponentInstances. This allows for proper disposal of the
	 * ComponentInstance when calls are made outside of normal OSGi patterns.
	 */
	private static final ConcurrentMap<UserAccountProvider, ComponentInstance> providerToComponentInstance = new ConcurrentHashMap<UserAccountProvider, ComponentInstance>();

	/**
	 * Map of User(s) to listeners listening for updates to the Users state
	 */
	private static final ConcurrentMap<User, Set<UserAccountListener>> listeners = new ConcurrentHashMap<User, Set<UserAccountListener>>();

	/**
	 * Instances are created by the component framework to receive factory callbacks. Creating one
	 * adds no state of its own.
	 */
	public UserAccountProviderManager() {
		logger.debug("Creating UserAccountProviderManager");
	}

	/** Called when a new UserAccountProviderFactory service is registered. */
	public void providerFactoryRegistered(ComponentFactory factory, Map<String, Object> properties) {

		/** Obtain the name of the UserAccountProviderFactory from the ComponentFactory's properties. */
		final String name = (String) properties.get("component.name");
		// A second factory registered under the same name replaces the first in the factories map.
		logger.debug("Registering UserAccountProviderFactory: {}", name);

		/**
		 * Store the ComponentFactory mapped to a String containing the name of the UserAccountProviderFactory.
		 * 
		 * This allows the same factory to instantiate multiple instances of a UserAccountProvider.
		 */
		factories.put(name, factory);

		/** Loop through each listener registered for a User. */
		for (Map.Entry<User, Set<UserAccountListener>> entry : listeners.entrySet()) {
			// Every user with listeners is given a provider from this factory. That lets a factory
			// arriving after login still reach users who are already logged in.
			User user = entry.getKey();
			Set<UserAccountListener> listenerSet = entry.getValue();

			ConcurrentMap<String, UserAccountProvider> userProviders = providers.get(user);
			if (userProviders == null) {
				// registerListener has not stored this user's providers yet; it builds them from the
				// factories map, which already holds this factory.
				continue;
			}

			/** Instantiate a new instance of the UserAccountProviderFactory. */
			UserAccountProvider provider = buildProvider(factory, user);

			/** Store the name of the factory to the associated UserAccountProvider. */
			disposeProvider(userProviders.put(name, provider));

			/** Register all listeners listening to the User with the newly created UserAccountProvider. */
			for (UserAccountListener listener : listenerSet) {
				logger.debug("Adding UserAccountListener to provider: [l={},p={}]", listener, provider);
				// The new provider gets every listener already registered for this user, so they
				// receive its account events as well.
				provider.registerUserAccountListener(listener);
			}
		}
	}

	/** Called when a UserAccountProviderFactory service is unregistered. */
	public void providerFactoryUnregistered(ComponentFactory factory, Map<String, Object> properties) {

		/** Obtain the name of the UserAccountProviderFactory from the ComponentFactory's properties. */
		final String name = (String) properties.get("component.name");
		logger.debug("Unregistering UserAccountProviderFactory: {}", name);

		/** Remove the ComponentFactory associated with the name of the UserAccountProviderFactory. */
		factories.remove(name);

		/** Remove all instantiated instances of the UserAccountProviderFactory, cleaning up resources. */
		for (Map<String, UserAccountProvider> providerMap : providers.values()) {
			// The provider is removed from each user's map, and the component instance it came
			// from is then looked up and disposed. Providers created by other factories are left
			// untouched.
			disposeProvider(providerMap.remove(name));
		}
	}

	/**
	 * Register a listener for account information associated with a User.
	 * 
	 * @param user
	 *            User to obtain UserAccounts for.
	 * @param listener
	 *            UserAccountListener to handle updates on UserAccounts associated with the User.
	 */
	public static void registerListener(User user, UserAccountListener listener) {
		// Lock-free registration: putIfAbsent decides which of two racing threads creates the
		// listener set for a new user.
		Set<UserAccountListener> userListeners = listeners.get(user);
		if (userListeners == null) {
			// Create a new listeners collection, optimized for concurrency since this will be frequently accessed.
			Set<UserAccountListener> value = new CopyOnWriteArraySet<UserAccountListener>();
			userListeners = listeners.putIfAbsent(user, value);

			// putIfAbsent returned null, so this thread's set was stored. Otherwise the set that
			// another thread stored is used.
			if (userListeners == null) {
				userListeners = value;
			}
		}

		/** Add the listener to this User's collection of listeners. */
		userListeners.add(listener);

		/** Obtain the '''UserAccountProvider''' instances associated with the User. */
		ConcurrentMap<String, UserAccountProvider> userProviders;
		synchronized (providers) {
		userProviders = providers.get(user);

		/** Checks for null UserAccountProviders when a new user has logged in to the system. */
		if (userProviders == null) {
			/** Creates a new collection of providers for the new user. */
			ConcurrentMap<String, UserAccountProvider> value = new ConcurrentHashMap<String, UserAccountProvider>();
			// Only the thread whose map wins putIfAbsent instantiates the factories. This way each
			// factory is built at most once per user through this path.
			userProviders = providers.putIfAbsent(user, value);

			if (userProviders == null) {
				userProviders = value;

				/** Loops through each registered factory. */
				for (Map.Entry<String, ComponentFactory> entry : factories.entrySet()) {
					final String name = entry.getKey();
					ComponentFactory factory = entry.getValue();

					/** Instantiates each factory. */
					UserAccountProvider provider = buildProvider(factory, user);

					/** Place each provider into the user providers collection. */
					userProviders.put(name, provider);
				}
			}
			}
		}

		/** Registers the listener with each user provider. */
		for (UserAccountProvider provider : userProviders.values()) {
			// The hash code is logged alongside the listener to tell apart instances whose
			// toString output is the same.
			logger.debug("Adding listener to user: [user={},listener={}@{}]",
					new Object[] { user, listener, Integer.valueOf(listener.hashCode()) });
			logger.debug("\tProvider: {}", provider);
			// The listener is registered with every provider of the user, whether the provider was
			// just created or already existed.
			provider.registerUserAccountListener(listener);
		}
	}

	/**
	 * Unregister a listener for account information associated with a User.
	 * 
	 * @param user
	 *            User to remove the listener for.
	 * @param listener
	 *            UserAccountListener to remove.
	 */
	public static void unregisterListener(User user, UserAccountListener listener) {
		/** Remove the listener from the User's listeners collection. */
		listeners.get(user).remove(listener);

		/** Obtain the User's providers. */
		Map<String, UserAccountProvider> userProviders = providers.get(user);

		/** Unregister the listener from each provider associated with the User. */
		for (UserAccountProvider provider : userProviders.values()) {
			// This expects registerListener to have been called for this user first. Both lookups
			// above assume an entry exists.
			provider.unregisterUserAccountListener(listener);
		}
	}

	/**
	 * Helper method for building a UserAccountProvider from its factory.
	 * 
	 * @param userAccountProviderFactory
	 *            UserAccountProviderFactory to be instantiated.
	 * @param user
	 *            User the UserAccountProvider is created for.
	 * 
	 * @return UserAccountProvider that has been created.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static UserAccountProvider buildProvider(
			ComponentFactory userAccountProviderFactory,
			User user) {
		
		Dictionary<String, Object> properties = new Hashtable<String, Object>();
		// Passed to the component under the key "user", the same string as
		// XUserAccountProvider.USER_FACTORY_KEY.
		properties.put("user", user);
		ComponentInstance instance = userAccountProviderFactory
				.newInstance(properties);
		// Records the instance so providerFactoryUnregistered can dispose it later, using the
		// provider object as the key.
		providerToComponentInstance.put((UserAccountProvider) instance
				.getInstance(), instance);
		
		return (UserAccountProvider) instance.getInstance();
	}

	private static void disposeProvider(UserAccountProvider provider) {
		if (provider == null) {
			return;
		}
		ComponentInstance instance = providerToComponentInstance.remove(provider);
		if (instance != null) {
			instance.dispose();
		}
	}

}
