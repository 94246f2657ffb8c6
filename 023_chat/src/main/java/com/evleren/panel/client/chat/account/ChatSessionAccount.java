/*
 * Wraps one chat session as a user account for the client UI: it builds the compact or expanded
 * session views and a conversation view, tracks the destination's roster entry, and reacts to
 * messages added to the session. The constructor registers the account as a listener on the
 * session's chatMessage collection and starts the roster tracker, and shutdown undoes both, so
 * each account should be shut down when it is discarded. Conversation views put themselves in a
 * shared set while they are attached. That set drives forceFocus and the check of whether an
 * incoming message needs attention. Attention changes are pushed to the registered attention
 * listeners.
 */
package com.evleren.panel.client.chat.account;

import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Component;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.AccountAttentionListener;
import com.evleren.panel.client.account.ConversationView;
import com.evleren.panel.client.account.UserAccount;
import com.evleren.panel.client.account.UserAccountListener;
import com.evleren.panel.client.account.conversation.AccountConversationListener;
import com.evleren.panel.client.audio.AudioClientModule;
import com.evleren.panel.client.chat.account.ui.ChatConversationView;
import com.evleren.panel.client.chat.account.ui.CompactMeChatSessionView;
import com.evleren.panel.client.chat.account.ui.ExpandedMeChatSessionView;
import com.evleren.panel.client.chat.util.RosterItemTracker;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.chat.model.ChatMessage;
import com.evleren.panel.lib.chat.model.ChatSession;
import com.evleren.panel.lib.chat.model.UserChatProfile;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.core.model.Notification;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserParameter;
import com.evleren.panel.lib.core.request.NotificationAddRequest;
import com.evleren.panel.lib.vaadin.request.UIRequest;
import com.evleren.panel.lib.chat.ChatConstants;

import java.util.Date;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.vaadin.addon.portallayout.portal.StackPortalLayout;

public class ChatSessionAccount extends UserAccount implements
		CollectionChangeListener {
	private final User user;
	private final ChatSession chatSession;
	/**
	 * Changed only through setNeedsAttention, which also informs the attention listeners.
	 */
	private boolean needsAttention = false;
	private final ClientRootUI app;
	/**
	 * Copy-on-write sets let listener loops run over a snapshot while other code registers or
	 * unregisters concurrently.
	 */
	private final Set<AccountAttentionListener> accountAttentionListeners = new CopyOnWriteArraySet<>();
	private final Set<AccountConversationListener> conversationListeners = new CopyOnWriteArraySet<>();
	/**
	 * Holds only the conversation views that are currently attached: the attach and detach
	 * overrides in getConversationView add and remove them.
	 */
	private final Set<ChatConversationView> chatSessionConversationViews = new CopyOnWriteArraySet<>();
	private final RosterItemTracker destRosterItemTracker;

	public ChatSessionAccount(ClientRootUI app, User user, ChatSession chatSession) {
		this.user = user;
		this.chatSession = chatSession;
		this.app = app;

		// This registration is what delivers calls to collectionChange, and shutdown removes the
		// same registration, so both must use the same collection key.
		chatSession.addCollectionChangeListener(
				"chatMessage", this);

		// Follows the destination's roster entry as seen by the current UI user; it is started
		// here and stopped in shutdown.
		destRosterItemTracker = new RosterItemTracker(app.getCurrentUser(),
				chatSession.getDestinationId());
		destRosterItemTracker.startup();
	}

	public ChatSession getChatSession() {
		return chatSession;
	}

	public void shutdown() {
		destRosterItemTracker.shutdown();
		
		chatSession.removeCollectionChangeListener(
				"chatMessage", this);
	}

	public String getDisplayName() {
		return chatSession.getDestinationDisplayName();
	}
	
	public RosterItemTracker getDestinationRosterItemTracker() {
		return destRosterItemTracker;
	}

	public Object getDragObject() {
		return null;
	}

	public int getSortOrder() {
		return 500;
	}

	public void registerAccountConversationListener(
			AccountConversationListener listener) {
		conversationListeners.add(listener);
	}

	public void unregisterAccountConversationListener(
			AccountConversationListener listener) {
		conversationListeners.remove(listener);
	}

	public Set<AccountConversationListener> getConversationListeners() {
		return conversationListeners;
	}

	public String getFilterString() {
		return null;
	}

	/**
	 * Views are built only for the FIRST party with a COMPACT or EXPANDED type; every other
	 * combination returns null, so callers must handle a missing view.
	 */
	public Component buildView(ClientRootUI app, UserAccountListener listener,
			ViewType viewType, Party party) {
		if (party == Party.FIRST) {
			if(viewType == ViewType.COMPACT) {
				return new CompactMeChatSessionView(app, chatSession,this, listener);
			} else if(viewType == ViewType.EXPANDED) {
				return new ExpandedMeChatSessionView(app, chatSession,this, listener);
			}
		}
		return null;
	}

	public ConversationView getConversationView(final ClientRootUI app,
			final UserAccountListener listener, Party party) {
		if (party == Party.FIRST) {
			// Views exist only for the FIRST party; the anonymous subclass keeps
			// chatSessionConversationViews in step with what is actually attached.
			return new ChatConversationView(app, this, chatSession) {
				private static final long serialVersionUID = 1L;

				@Override
				public void attach() {
					super.attach();
					
					chatSessionConversationViews.add(this);
				}

				@Override
				public void detach() {
					super.detach();
					
					chatSessionConversationViews.remove(this);
				}
			};
		}
		return null;
	}

	public User getUser() {
		return user;
	}
	
	public void forceFocus() {
		// Focus is forced only on views whose great-grandparent component is a StackPortalLayout;
		// views nested any other way are left untouched.
		for(ChatConversationView conversationView : chatSessionConversationViews) {
			if(conversationView.getParent().getParent().getParent() instanceof StackPortalLayout) {
				conversationView.forceFocus();
			}
		}
	}

	public void collectionChange(CollectionChangeEvent collectionChangeEvent) {
		// Every change to the session's chatMessage collection arrives here, and the value is cast
		// to ChatMessage without a type check.
		final ChatMessage chatMessage = (ChatMessage) collectionChangeEvent
				.getValue();

		// The user's own chat id comes from the chat profile parameter and stays null when the
		// parameter or its profile is missing; with null, the sender comparison below treats every
		// message as coming from someone else.
		String chatUserId = null;
		UserParameter chatUserIdParam = app.getCurrentUser().getParameters()
				.get("key", "com.evleren.panel.chat.user.param.chatprofile");
		if(chatUserIdParam != null) {
			UserChatProfile userChatProfile = (UserChatProfile) chatUserIdParam.getValue();
			if(userChatProfile != null) {
				chatUserId = userChatProfile.getChatUserId();
			}
		}

		// if it's this user's own message, then there's nothing to do other than dismiss it, the default state
		if (collectionChangeEvent.getType() == CollectionChangeEvent.Type.ADD
				&& chatSession.getSourceUser().equals(app.getCurrentUser())
				&& !chatMessage.getSourceId().equals(chatUserId)) {

			// A sound plays only for messages added to a session opened by the current user whose
			// sender id differs from the user's own chat id; removals and the user's own messages
			// fall through with no effect.
			app.access(new Runnable() {
				public void run() {
					app.getModule(AudioClientModule.class)
							.playAudio(new ThemeResource("audio/incoming_chat.wav"));
				}
			});

			// The focus check and attention update also run through app.access, with the UI
			// session locked.
			app.access(new Runnable() {
				public void run() {
			// One focused view is enough to suppress the notification: with two attached views of
			// this session, one focused, notify becomes false and the loop stops early. Sessions
			// are compared by identity.
			boolean notify = true;
			for(ChatConversationView chatSessionConversation : chatSessionConversationViews) {
				if(chatSessionConversation.getChatSession() == chatMessage.getChatSession()) {
					if(chatSessionConversation.hasFocus()) {
						notify = false;
						break;
					}
				}
			}

			if(notify) {
				// The account is flagged, and its attention listeners are told, before the server
				// notification is sent.
				setNeedsAttention(true);

				// Set up the notification
				Notification notification = new Notification();
				notification.setTitleI18nKey("com.evleren.panel.client.chat.notification.new_chat_message_title");
				notification.setIconPath("images/chat.png");
				notification.setType(Notification.Type.NOTIFICATION);
				notification.setTransientType(true);
				notification.setTime(new Date(System.currentTimeMillis()));
				notification.setUser(app.getCurrentUser());
				// Ties the popup to this session and message, for example
				// sessionId=42,messageId=7.
				notification.setConfiguration(new StringBuilder()
						.append("sessionId=").append(chatSession.getId()).append(",")
						.append("messageId=").append(chatMessage.getId()).toString());

				notification.setViewFactory("com.evleren.panel.client.chat.notification.ChatNotificationViewFactory");
				notification.setPopupTimeout(ChatConstants.CHAT_POPUP_TIMEOUT);
				// The request targets the user this account was built with, while the notification
				// itself carries the UI's current user.
				final Request request = new NotificationAddRequest(user,
						notification);

				// Sent asynchronously; with notifyOnSuccess false and no success message, only a
				// failure reaches the user, using the error text below.
				app
						.getModule(CoreServerRequestClientModule.class)
						.asyncRequest(new UIRequest() {
							public boolean notifyOnSuccess() {
								return false;
							}

							public String getSuccessMessage() {
								return null;
							}

							public String getRequestId() {
								// Combines a fixed notification prefix with the current core
								// server's id.
								return new StringBuilder()
										.append("com.evleren.panel.server.core.notification.request-")
										.append(app.getCurrentCoreServer()
												.getId())
										.toString();
							}

							public Request getRequest() {
								return request;
							}

							public String getErrorMessage() {
								return "There was a problem creating the notification for the incoming chat message.";
							}
						});
			}
				}
			});
		}
	}

	public boolean isNeedsAttention() {
		return needsAttention;
	}

	/**
	 * Listeners are called on every call, even when the value does not change.
	 */
	public void setNeedsAttention(boolean needsAttention) {
		this.needsAttention = needsAttention;

		for (AccountAttentionListener listener : accountAttentionListeners) {
			listener.accountAttentionStateSet(needsAttention);
		}
	}

	public void registerAccountAttentionListener(
			AccountAttentionListener listener) {
		accountAttentionListeners.add(listener);
	}

	public void unregisterAccountAttentionListener(
			AccountAttentionListener listener) {
		accountAttentionListeners.remove(listener);
	}

	public Set<AccountAttentionListener> getAccountAttentionListeners() {
		return accountAttentionListeners;
	}

	public Object getAccountObject() {
		return chatSession;
	}

	public String getId() {
		// Taken from the user's configuration id rather than from the chat session, so all
		// accounts built for the same user return the same id.
		return user.getConfigurationId();
	}
}
