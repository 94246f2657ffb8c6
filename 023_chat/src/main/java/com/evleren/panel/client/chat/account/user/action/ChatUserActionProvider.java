/*
 * Offers a single chat action for one user to every listener that registers. startup must run
 * first, since it takes the user from the "user" property and each action is built for that user.
 * On registration the chat client session is fetched through the listener's app, one
 * UserChatAction is wrapped in a set, stored for that listener and announced to it. Unregistering
 * removes the stored set and announces each removal. If the session is unavailable, the failure is
 * only logged and the listener gets neither actions nor a map entry.
 */
package com.evleren.panel.client.chat.account.user.action;

import com.evleren.panel.client.chat.FactoriedChatClientSession;
import com.evleren.panel.client.session.SessionNotAvailableException;
import com.evleren.panel.client.user.action.UserAction;
import com.evleren.panel.client.user.action.UserActionListener;
import com.evleren.panel.client.user.action.UserActionProvider;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.util.BPConcurrentHashMap;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * User Detail.FW Controls: Create chat session with selected User.
 */
public class ChatUserActionProvider implements UserActionProvider {
	private static final Logger logger = LoggerFactory
			.getLogger(ChatUserActionProvider.class);

	/**
	 * Remembers which actions each listener was given, so unregistering can announce exactly those
	 * removals.
	 */
	private final Map<UserActionListener, Set<UserAction>> listenerToActions = new BPConcurrentHashMap<UserActionListener, Set<UserAction>>();
	private User user;

	public void startup(final Map<String, Object> properties) {
		final Object userObj = properties.get("user");
		// A missing "user" key yields null, which also fails instanceof, so startup rejects both
		// absent and wrongly typed values.
		if (!(userObj instanceof User)) {
			throw new IllegalArgumentException("No User provided.");
		}
		this.user = (User) userObj;

		logger.debug("Starting up ChatUserActionProvider [user={}]", user);
	}

	public void registerUserActionListener(UserActionListener listener) {
		logger.debug("Registering UserActionListener: [user={},listener={}]",
				user, listener);

		try {
			final FactoriedChatClientSession session = (FactoriedChatClientSession) listener
					.getApp()
					.getSessionManager()
					.getSession(
							"com.evleren.panel.client.chat.FactoriedChatClientSession");

			final Set<UserAction> actions = new CopyOnWriteArraySet<UserAction>();
			actions.add(new UserChatAction(session, this.user));

			// Registering the same listener again replaces its earlier set, and the replaced
			// actions get no removal call.
			this.listenerToActions.put(listener, actions);

			for (final UserAction action : actions) {
				listener.userActionAdded(action);
			}

		} catch (final SessionNotAvailableException e) {
			logger.error("Can't get ChatClientSession: ", e);
		}
	}

	public void unregisterUserActionListener(
			final UserActionListener listener) {
		logger.debug("Unregistering UserActionListener: [user={},listener={}]",
				this.user, listener);

		// remove returns null for a listener with no entry, which happens when the session lookup
		// failed.
		final Set<UserAction> actions = this.listenerToActions.remove(listener);
		// listener may never have been registered successfully
		if (actions == null) {
			return;
		}
		for (final UserAction action : actions) {
			listener.userActionRemoved(action);
		}
	}
}
