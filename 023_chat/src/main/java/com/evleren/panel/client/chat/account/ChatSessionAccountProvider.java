/*
 * Keeps a set of ChatSessionAccount objects for each client UI of a single user, mirroring the
 * user's chat session collection. startup reads the user from properties and listens on that
 * collection; ADD events create accounts in every UI tracker, and any other event removes them. A
 * UI's tracker is created when its first UserAccountListener registers, and it is dropped, with
 * its accounts shut down, when its last listener leaves. Trackers also wire sessions opened by the
 * UI's current user to the focus module, so that a focus request activates the account in each
 * listener. Registration and collection events are synchronized on the provider.
 */
package com.evleren.panel.client.chat.account;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.UserAccountListener;
import com.evleren.panel.client.account.UserAccountProvider;
import com.evleren.panel.client.chat.module.ChatViewFocusClientModule;
import com.evleren.panel.lib.chat.model.ChatSession;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.util.BPConcurrentHashMap;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatSessionAccountProvider implements UserAccountProvider,
		CollectionChangeListener {
	private static final Logger logger = LoggerFactory
			.getLogger(ChatSessionAccountProvider.class);

	private User user;
	/**
	 * Keyed by UI; an entry exists only while that UI has at least one registered listener.
	 */
	private final Map<ClientRootUI, UserAccountApplicationTracker> userAccountAppTrackers = new BPConcurrentHashMap();

	/**
	 * Throws IllegalArgumentException when the user property is missing or is not a User; the
	 * other methods rely on user having been set here.
	 */
	public void startup(Map<String, Object> properties) {
		Object userObj = properties.get("user");
		if(!(userObj instanceof User)) {
			throw new IllegalArgumentException("No User provided.");
		}

		user = (User) userObj;
		
		logger.debug("Starting up ChatAccountProvider [user={}]", user);

		user.addCollectionChangeListener(
				"com.evleren.panel.chat.user.param.chatsessioncollection",
				this);
	}

	public void shutdown() {
		logger.debug("Shutting down ChatSessionAccountProvider [user={}]", user);

		user.removeCollectionChangeListener(
				"com.evleren.panel.chat.user.param.chatsessioncollection",
				this);

		// First clean up all the user account listeners
		for (UserAccountApplicationTracker tracker : userAccountAppTrackers
				.values()) {
			for (UserAccountListener listener : tracker
					.getUserAccountListeners()) {
				unregisterUserAccountListener(listener);
			}
			tracker.clean();
		}
	}

	public synchronized void registerUserAccountListener(
			UserAccountListener listener) {
		logger.debug("Registering UserAccountListener: [user={},provider={}]",
				user, listener);

		// Trackers are found by the listener's UI, so listeners in the same UI share one set of
		// accounts.
		ClientRootUI app = listener.getClientApplication();
		UserAccountApplicationTracker tracker = userAccountAppTrackers.get(app);
		if (tracker == null) {
			tracker = new UserAccountApplicationTracker(app);
			userAccountAppTrackers.put(app, tracker);
		}
		tracker.addUserAccountListener(listener);
	}

	public synchronized void unregisterUserAccountListener(
			UserAccountListener listener) {
		logger.debug("Unregistering UserAccountListener: [user={},provider={}]",
				user, listener);

		ClientRootUI app = listener.getClientApplication();
		UserAccountApplicationTracker tracker = userAccountAppTrackers.get(app);
		if (tracker == null) {
			return;
		}

		tracker.removeUserAccountListener(listener);

		// Teardown waits for the last listener: with two listeners on one UI, removing the first
		// leaves the accounts alive, and removing the second shuts them down and forgets the
		// tracker.
		if (tracker.getUserAccountListeners().isEmpty()) {
			for (ChatSessionAccount chatSessionAccount : tracker.getChatSessionAccounts().values()) {
				chatSessionAccount.shutdown();
			}
			
			userAccountAppTrackers.remove(app);
			tracker.clean();
		}
	}

	private void addChatSession(ChatSession chatSession) {
		logger.debug("Adding chat session account {}", chatSession);
		for (UserAccountApplicationTracker tracker : userAccountAppTrackers
				.values()) {
			tracker.addChatSession(chatSession);
		}
	}

	private void removeChatSession(ChatSession chatSession) {
		logger.debug("Removing chat session account {}", chatSession);
		for (UserAccountApplicationTracker tracker : userAccountAppTrackers
				.values()) {
			tracker.removeChatSession(chatSession);
		}
	}

	public synchronized void collectionChange(CollectionChangeEvent e) {
		logger.debug("CollectionChangeEvent: [event={}]", e);

		// Values that are not a ChatSession are ignored; any event type other than ADD is treated
		// as a removal.
		if(e.getValue() instanceof ChatSession) {
			ChatSession chatSession = (ChatSession) e.getValue();
	
			if (e.getType() == CollectionChangeEvent.Type.ADD) {
				addChatSession(chatSession);
			} else {
				removeChatSession(chatSession);
			}
		}
	}

	private class UserAccountApplicationTracker {
		private final ClientRootUI rootUI;
		/**
		 * Accounts of this UI by session; focusListeners holds only the accounts whose session was
		 * opened by this UI's current user.
		 */
		private final Map<ChatSession, ChatSessionAccount> chatSessionAccounts = new BPConcurrentHashMap();
		private final Map<ChatSessionAccount, ChatViewFocusClientModule.FocusListener> focusListeners = new BPConcurrentHashMap();
		private final Set<UserAccountListener> userAccountListeners = new CopyOnWriteArraySet<>();

		public UserAccountApplicationTracker(ClientRootUI rootUI) {
			this.rootUI = rootUI;
		}

		public void addChatSession(ChatSession chatSession) {
			// Each UI tracker builds its own account for the same session, because an account is
			// bound to one UI.
			final ChatSessionAccount account = new ChatSessionAccount(rootUI,
					user, chatSession);
			chatSessionAccounts.put(chatSession, account);

			// Only sessions whose source user is this UI's current user get a focus listener,
			// registered under the destination id, so a focus request for that destination
			// activates this account.
			if(account.getChatSession().getSourceUser().equals(rootUI.getCurrentUser())) {
				ChatViewFocusClientModule.FocusListener focusListener = new ChatViewFocusClientModule.FocusListener() {
					public void focusChatSessionView() {
						forceChatSessionFocus(account);
					}
				};
				ChatViewFocusClientModule chatModule = rootUI.getModule(ChatViewFocusClientModule.class);
				chatModule.addFocusListener(account.getChatSession().getDestinationId(), focusListener);
				focusListeners.put(account, focusListener);
			}

			for(UserAccountListener listener : userAccountListeners) {
				listener.userAccountAdded(account);
			}
			
			ChatViewFocusClientModule chatModule = rootUI.getModule(ChatViewFocusClientModule.class);
			
			// If this newly-added chat session is the one that this account was added for, then
			// all we need to do is force focus on this chat session and we're done
			// otherwise, do nothing.
			if(chatModule.hasChatSessionDestId(account.getChatSession().getDestinationId())) {
				// The pending destination id is cleared after use, so a later addition of the same
				// destination does not take focus again.
				forceChatSessionFocus(account);
				chatModule.unRegisterChatSessionDestId(account.getChatSession().getDestinationId());
			}
		}

		public void removeChatSession(ChatSession chatSession) {
			ChatSessionAccount account = chatSessionAccounts.get(chatSession);
			// Unknown sessions are ignored, so a repeated removal does nothing.
			if (account == null) {
				return;
			}

			// Listeners are told before the account is shut down, while it is still working.
			for(UserAccountListener listener : userAccountListeners) {
				listener.userAccountRemoved(account);
			}

			ChatViewFocusClientModule.FocusListener focusListener = focusListeners.remove(account);
			if(focusListener != null) {
				ChatViewFocusClientModule chatModule = rootUI.getModule(ChatViewFocusClientModule.class);
				chatModule.removeFocusListener(account.getChatSession().getDestinationId(), focusListener);
			}
			
			chatSessionAccounts.remove(account.getChatSession());

			account.shutdown();
		}

		public void addUserAccountListener(UserAccountListener listener) {
			userAccountListeners.add(listener);

			IndexedCollection<ChatSession> chatSessions = user
					.getCollection(
							"com.evleren.panel.chat.user.param.chatsessioncollection",
							ChatSession.class);

			// First add the current accounts
			for (ChatSession chatSession : chatSessions) {
				ChatSessionAccount account = chatSessionAccounts
						.get(chatSession);
				if (account == null) {
					addChatSession(chatSession);
				} else {
					listener.userAccountAdded(account);
				}
			}
		}

		public void removeUserAccountListener(UserAccountListener listener) {
			// The leaving listener is told about every account before it is taken out of the set.
			for(ChatSessionAccount sessionAccount : chatSessionAccounts.values()) {
				listener.userAccountRemoved(sessionAccount);
			}
			
			userAccountListeners.remove(listener);
		}

		public Map<ChatSession, ChatSessionAccount> getChatSessionAccounts() {
			return chatSessionAccounts;
		}

		public Set<UserAccountListener> getUserAccountListeners() {
			return userAccountListeners;
		}
		
		public void forceChatSessionFocus(ChatSessionAccount account) {
			if(account == null) {
				return;
			}

			// Each listener activates the account, and focus is then forced on the account's
			// attached stacked views.
			for(UserAccountListener listener : userAccountListeners) {
				listener.activateAccount(account);

				account.forceFocus();
			}
		}
		
		public void clean() {
			// Removes only the focus registrations; the accounts themselves are not shut down
			// here.
			for(Map.Entry<ChatSessionAccount, ChatViewFocusClientModule.FocusListener> focusListenerEntry : focusListeners.entrySet()) {
				ChatViewFocusClientModule chatModule = rootUI.getModule(ChatViewFocusClientModule.class);
				chatModule.removeFocusListener(focusListenerEntry.getKey().getChatSession().getDestinationId(), 
						focusListenerEntry.getValue());
			}
		}
	}
}
