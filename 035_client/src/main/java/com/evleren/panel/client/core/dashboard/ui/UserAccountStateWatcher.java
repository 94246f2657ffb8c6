/*
 * Tracks OSGi component factories for user account providers and user action providers, creating
 * one component instance per factory with the root UI and user as properties. It mirrors the
 * accounts, conversations and user actions those providers expose into concurrent sets. It also
 * registers itself as a collection and property listener on providers, accounts, conversations and
 * actions, so later additions and removals update the sets. The default account comes from the
 * first provider that implements the default-provider interface. Call init after construction to
 * open the trackers and destroy to close them; subclasses override userAccountStateChanged to
 * react after each change.
 */
package com.evleren.panel.client.core.dashboard.ui;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.XDefaultUserAccountProvider;
import com.evleren.panel.client.account.XUserAccount;
import com.evleren.panel.client.account.XUserAccountAction;
import com.evleren.panel.client.account.XUserAccountProvider;
import com.evleren.panel.client.account.conversation.XAccountConversation;
import com.evleren.panel.client.account.conversation.XAccountConversationAction;
import com.evleren.panel.client.user.action.XUserAction;
import com.evleren.panel.client.user.action.XUserActionProvider;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.core.model.User;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public abstract class UserAccountStateWatcher implements CollectionChangeListener, PropertyChangeListener {

	/**
	 * Turns each matching account-provider factory into a live provider instance and tears it down
	 * again when the factory service leaves.
	 */
	private class UserAccountProviderServiceCustomizer implements
			ServiceTrackerCustomizer<ComponentFactory, ComponentFactory> {

		@Override
		public ComponentFactory addingService(
				ServiceReference<ComponentFactory> serviceRef) {

			// The keys "app" and "user" are the configuration handed to the new component, so
			// every provider instance is bound to this watcher's root UI and user.
			Dictionary<String, Object> props = new Hashtable<>();
			props.put("app", rootUI);
			props.put("user", user);

			ComponentFactory factory = bundleContext.getService(serviceRef);
			ComponentInstance componentInstance = factory.newInstance(props);
			// The instance is recorded under its service reference so removedService can find,
			// detach and dispose exactly this instance later.
			userAccountProviderComponentInstances.put(serviceRef,
					componentInstance);
			XUserAccountProvider provider = (XUserAccountProvider) componentInstance
					.getInstance();
			// Accounts are registered before the hook fires, so an overriding
			// userAccountStateChanged already sees the new provider's accounts.
			addUserAccountProvider(provider);
			userAccountStateChanged();
			// Returning the non-null factory tells the tracker to keep tracking this service,
			// which is what makes removedService get called later.
			return factory;
		}

		/**
		 * Service property changes are ignored; the existing instance keeps the properties it was
		 * created with.
		 */
		@Override
		public void modifiedService(
				ServiceReference<ComponentFactory> reference,
				ComponentFactory factory) {
		}

		@Override
		public void removedService(
				ServiceReference<ComponentFactory> serviceRef,
				ComponentFactory factory) {

			ComponentInstance componentInstance = userAccountProviderComponentInstances
					.get(serviceRef);
			// A reference with no recorded instance is skipped, so nothing is disposed or released
			// twice.
			if (componentInstance != null) {
				XUserAccountProvider provider = (XUserAccountProvider) componentInstance
						.getInstance();
				// The provider is detached while its instance is still live, then disposed, and
				// only then is the service released, balancing the getService call in
				// addingService.
				removeUserAccountProvider(provider);
				userAccountProviderComponentInstances.remove(serviceRef);
				componentInstance.dispose();
				bundleContext.ungetService(serviceRef);
				userAccountStateChanged();
			}

		}

	}

	/**
	 * Same lifecycle as the account-provider customizer, but the instances are user action
	 * providers and their actions feed the action set.
	 */
	private class UserActionProviderServiceCustomizer implements
			ServiceTrackerCustomizer<ComponentFactory, ComponentFactory> {

		@Override
		public ComponentFactory addingService(
				ServiceReference<ComponentFactory> serviceRef) {

			Dictionary<String, Object> props = new Hashtable<>();
			props.put("app", rootUI);
			props.put("user", user);

			ComponentFactory factory = bundleContext.getService(serviceRef);
			ComponentInstance componentInstance = factory.newInstance(props);
			userActionProviderComponentInstances.put(serviceRef,
					componentInstance);
			XUserActionProvider provider = (XUserActionProvider) componentInstance
					.getInstance();
			addUserActionProvider(provider);
			userAccountStateChanged();
			return factory;
		}

		@Override
		public void modifiedService(
				ServiceReference<ComponentFactory> reference,
				ComponentFactory factory) {
		}

		@Override
		public void removedService(
				ServiceReference<ComponentFactory> serviceRef,
				ComponentFactory factory) {

			ComponentInstance componentInstance = userActionProviderComponentInstances
					.get(serviceRef);
			if (componentInstance != null) {
				XUserActionProvider provider = (XUserActionProvider) componentInstance
						.getInstance();
				removeUserActionProvider(provider);
				userActionProviderComponentInstances.remove(serviceRef);
				componentInstance.dispose();
				bundleContext.ungetService(serviceRef);
				userAccountStateChanged();
			}
		}

	}

	/**
	 * Keyed by service reference so each tracked factory maps to the single component instance
	 * created for it.
	 */
	private final Map<ServiceReference<ComponentFactory>, ComponentInstance> userAccountProviderComponentInstances = new ConcurrentHashMap<>();
	private final Map<ServiceReference<ComponentFactory>, ComponentInstance> userActionProviderComponentInstances = new ConcurrentHashMap<>();

	/**
	 * Null until a default-capable provider arrives; cleared again only when that same provider is
	 * removed.
	 */
	private XDefaultUserAccountProvider defaultUserAccountProvider;

	/**
	 * Backed by ConcurrentHashMap so tracker callbacks and listener events can add and remove
	 * while callers iterate, without ConcurrentModificationException.
	 */
	private final Set<XUserAccount> userAccounts = Collections
			.newSetFromMap(new ConcurrentHashMap<XUserAccount, Boolean>());
	private final Set<XAccountConversation> userConversations = Collections
			.newSetFromMap(new ConcurrentHashMap<XAccountConversation, Boolean>());
	private final Set<XUserAction> userActions = Collections
			.newSetFromMap(new ConcurrentHashMap<XUserAction, Boolean>());

	private ServiceTracker<ComponentFactory, ComponentFactory> userAccountProviderServiceTracker;
	private ServiceTracker<ComponentFactory, ComponentFactory> userActionProviderServiceTracker;

	private final BundleContext bundleContext;
	protected final ClientRootUI rootUI;
	protected final User user;
	/**
	 * Null whenever no default provider is attached or the provider reports no default account.
	 */
	protected XUserAccount defaultUserAccount;

	public UserAccountStateWatcher(BundleContext bundleContext,
			ClientRootUI rootUI, User user) {
		this.bundleContext = bundleContext;
		this.rootUI = rootUI;
		this.user = user;
	}

	/**
	 * Each filter matches factories whose component.factory property equals the provider
	 * interface's class name; an invalid filter raises InvalidSyntaxException before any tracker
	 * opens.
	 */
	public void init() throws InvalidSyntaxException {

		Filter userAccountFilter = bundleContext
				.createFilter("(component.factory="
						+ XUserAccountProvider.class.getName() + ")");

		Filter userActionFilter = bundleContext
				.createFilter("(component.factory="
						+ XUserActionProvider.class.getName() + ")");

		userAccountProviderServiceTracker = new ServiceTracker<>(
				bundleContext, userAccountFilter,
				new UserAccountProviderServiceCustomizer());
		// Opening a tracker calls addingService for factories that are already registered, so
		// providers and the state-change hook can run during init itself.
		userAccountProviderServiceTracker.open();

		userActionProviderServiceTracker = new ServiceTracker<>(bundleContext,
				userActionFilter, new UserActionProviderServiceCustomizer());
		userActionProviderServiceTracker.open();

	}

	/**
	 * Closing a tracker triggers removedService for every tracked factory, which detaches
	 * providers and disposes instances; the null checks let destroy run before init or twice.
	 */
	public void destroy() {
		if (userAccountProviderServiceTracker != null) {
			userAccountProviderServiceTracker.close();
			userAccountProviderServiceTracker = null;
		}
		if (userActionProviderServiceTracker != null) {
			userActionProviderServiceTracker.close();
			userActionProviderServiceTracker = null;
		}
	}

	public User getUser() {
		return user;
	}

	/**
	 * Returns the live set rather than a copy, so callers observe later additions and removals.
	 */
	public Set<XUserAccount> getUserAccounts() {
		return userAccounts;
	}

	public Set<XAccountConversation> getUserConversations() {
		return userConversations;
	}

	public XUserAccount getDefaultUserAccount() {
		return defaultUserAccount;
	}

	public Set<XUserAction> getUserActions() {
		return userActions;
	}

	// user actions provider
	private void addUserActionProvider(XUserActionProvider provider) {
		// Listening starts before the current actions are read, so an action added in between is
		// still reported by event.
		provider.addCollectionChangeListener(this);
		for (XUserAction action : provider.getUserActions())
			addUserAction(action);
	}

	private void removeUserActionProvider(XUserActionProvider provider) {
		provider.removeCollectionChangeListener(this);
		for (XUserAction action : provider.getUserActions())
			removeUserAction(action);
	}

	// user account provider
	private void addUserAccountProvider(XUserAccountProvider provider) {

		// common for all account providers
		provider.addCollectionChangeListener(this);
		// Each account is expanded recursively into its actions and conversations by
		// addUserAccount.
		for (XUserAccount account : provider.getUserAccounts())
			addUserAccount(account);

		// the first default provider that appears supplies
		// the default user account
		if (defaultUserAccountProvider == null
				&& provider instanceof XDefaultUserAccountProvider) {
			// Only the first default provider wins: if plain provider A, then default provider B,
			// then default provider C arrive, B supplies the default, and removing B leaves it
			// null rather than switching to C.
			defaultUserAccountProvider = (XDefaultUserAccountProvider) provider;

			setDefaultUserAccount(defaultUserAccountProvider
					.getDefaultUserAccount());

			defaultUserAccountProvider.addPropertyChangeListener(this);
		}

	}

	private void removeUserAccountProvider(XUserAccountProvider provider) {

		// common for all account providers
		provider.removeCollectionChangeListener(this);
		for (XUserAccount account : provider.getUserAccounts())
			removeUserAccount(account);

		// if the default user account provider goes away,
		// the default user account is cleared
		if (provider == defaultUserAccountProvider) {
			setDefaultUserAccount(null);
			// The listener is removed before the field is nulled, since the field is the only
			// reference used to reach it.
			defaultUserAccountProvider.removePropertyChangeListener(this);
			defaultUserAccountProvider = null;
		}

	}

	/**
	 * Protected so subclasses can react to a new default; called with null when the default
	 * provider goes away.
	 */
	protected void setDefaultUserAccount(XUserAccount defaultUserAccount) {
		this.defaultUserAccount = defaultUserAccount;
	}

	// user accounts
	protected void addUserAccount(XUserAccount account) {
		userAccounts.add(account);
		account.addCollectionChangeListener(this);
		account.addPropertyChangeListener(this);
		for (XUserAccountAction action : account.getUserAccountActions()) {
			addUserAccountAction(action);
		}
		for (XAccountConversation conv : account.getAccountConversations()) {
			addAccountConversation(conv);
		}

	}

	/**
	 * Listeners are detached before children are walked, and the account leaves the set last.
	 */
	protected void removeUserAccount(XUserAccount account) {
		account.removeCollectionChangeListener(this);
		account.removePropertyChangeListener(this);
		for (XUserAccountAction action : account.getUserAccountActions()) {
			removeUserAccountAction(action);
		}
		for (XAccountConversation conv : account.getAccountConversations()) {
			removeAccountConversation(conv);
		}
		userAccounts.remove(account);
	}

	protected void addUserAction(XUserAction action) {
		userActions.add(action);
		action.addPropertyChangeListener(this);
		action.addCollectionChangeListener(this);
	}

	protected void removeUserAction(XUserAction action) {
		action.removePropertyChangeListener(this);
		action.removeCollectionChangeListener(this);
		userActions.remove(action);
	}

	/**
	 * Account-level and conversation-level actions are only listened to, not stored in any set;
	 * their events still reach collectionChange and propertyChange.
	 */
	protected void addUserAccountAction(XUserAccountAction action) {
		action.addPropertyChangeListener(this);
		action.addCollectionChangeListener(this);
	}

	protected void removeUserAccountAction(XUserAccountAction action) {
		action.removePropertyChangeListener(this);
		action.removeCollectionChangeListener(this);
	}

	/**
	 * Registering a conversation also starts listening to all of its current actions.
	 */
	protected void addAccountConversation(XAccountConversation conv) {
		userConversations.add(conv);
		conv.addCollectionChangeListener(this);
		conv.addPropertyChangeListener(this);
		for (XAccountConversationAction action : conv
				.getAccountConversationActions()) {
			addAccountConversationAction(action);
		}
	}

	protected void removeAccountConversation(XAccountConversation conv) {
		conv.removeCollectionChangeListener(this);
		conv.removePropertyChangeListener(this);
		userConversations.remove(conv);
		for (XAccountConversationAction action : conv
				.getAccountConversationActions()) {
			removeAccountConversationAction(action);
		}
	}

	protected void addAccountConversationAction(XAccountConversationAction action) {
		action.addPropertyChangeListener(this);
		action.addCollectionChangeListener(this);
	}

	protected void removeAccountConversationAction(XAccountConversationAction action) {
		action.removePropertyChangeListener(this);
		action.removeCollectionChangeListener(this);
	}

	/**
	 * No-op hook, called after every tracker add or remove and after every collection or property
	 * event handled here.
	 */
	protected void userAccountStateChanged() {
	}

	@Override
	public void collectionChange(CollectionChangeEvent event) {

		// Dispatch is by the runtime type of the event value, and the first matching branch wins.
		// Any event type other than ADD counts as a removal. Values of other types change no
		// state, but the hook below still fires.
		if (event.getValue() instanceof XUserAccount) {
			XUserAccount account = (XUserAccount) event.getValue();
			if (event.getType() == CollectionChangeEvent.Type.ADD)
				addUserAccount(account);
			else
				removeUserAccount(account);
		} else if (event.getValue() instanceof XAccountConversation) {
			XAccountConversation conv = (XAccountConversation) event.getValue();
			if (event.getType() == CollectionChangeEvent.Type.ADD)
				addAccountConversation(conv);
			else
				removeAccountConversation(conv);
		} else if (event.getValue() instanceof XUserAccountAction) {
			XUserAccountAction action = (XUserAccountAction) event.getValue();
			if (event.getType() == CollectionChangeEvent.Type.ADD)
				addUserAccountAction(action);
			else
				removeUserAccountAction(action);
		} else if (event.getValue() instanceof XAccountConversationAction) {
			XAccountConversationAction action = (XAccountConversationAction) event
					.getValue();
			if (event.getType() == CollectionChangeEvent.Type.ADD)
				addAccountConversationAction(action);
			else
				removeAccountConversationAction(action);
		} else if (event.getValue() instanceof XUserAction) {
			XUserAction action = (XUserAction) event.getValue();
			if (event.getType() == CollectionChangeEvent.Type.ADD)
				addUserAction(action);
			else
				removeUserAction(action);
		}

		userAccountStateChanged();
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {

		// Any listened object that fires this property name, not only the default provider,
		// replaces the default; a null new value clears it, and other property names only trigger
		// the hook.
		if (event.getPropertyName().equals("defaultUserAccount")) {
			setDefaultUserAccount((XUserAccount) event.getNewValue());
		}
		userAccountStateChanged();
	}

}
