/*
 * Client-side session that watches the current user's chat sessions and asks the server to raise a
 * notification when someone else posts a message the user is not currently looking at. startup
 * registers for model events on the current core server's model channel and attaches itself to the
 * chat-session collection held in a user parameter and to each session's message collection;
 * shutdown undoes the same registrations. modelRegistered tracks the core server model collection
 * and, through it, the ChatModel, whose availability is signalled by a waitable flag that
 * getChatModel blocks on. Added messages flow through collectionChange into
 * checkForNewMessageNotification, which reads the sessionToView map filled by
 * addChatSessionAccount to see whether the session's account is already open on the selected
 * dashboard.
 */
package com.evleren.panel.client.chat;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.chat.account.ChatSessionAccount;
import com.evleren.panel.client.dashboard.PortalDashboard;
import com.evleren.panel.client.core.dashboard.MyStreamDashboardWidget;
import com.evleren.panel.client.dashboard.DashboardClientModule;
import com.evleren.panel.client.session.ClientSession;
import com.evleren.panel.lib.chat.model.ChatMessage;
import com.evleren.panel.lib.chat.model.ChatModel;
import com.evleren.panel.lib.chat.model.ChatSession;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.communication.mtl.api.ModelIndexedCollection;
import com.evleren.panel.lib.communication.mtl.manager.IModelListener;
import com.evleren.panel.lib.communication.request.api.Reply;
import com.evleren.panel.lib.communication.util.CommunicationManager;
import com.evleren.panel.lib.core.model.CoreServerModel;
import com.evleren.panel.lib.core.model.CoreServerModelCollection;
import com.evleren.panel.lib.core.model.Notification;
import com.evleren.panel.lib.core.model.UserParameter;
import com.evleren.panel.lib.core.request.NotificationAddRequest;
import com.evleren.panel.lib.util.WaitableBoolean;
import com.evleren.panel.lib.chat.ChatConstants;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FactoriedChatClientSession implements ClientSession, IModelListener, CollectionChangeListener {
	private static final Logger logger = LoggerFactory.getLogger(FactoriedChatClientSession.class);

	public static final String SESSION_NAME = "com.evleren.panel.client.chat.FactoriedChatClientSession";
	
	private ClientRootUI app;
	private CommunicationManager comm;
	
	private ChatModel chatModel;
	/**
	 * Starts false, turns true when a ChatModel registers and false when it or the core server
	 * collection unregisters; getChatModel waits on it for up to 500 ms.
	 */
	private WaitableBoolean chatModelAvailable = new WaitableBoolean(false);
	/**
	 * Null until a CoreServerModelCollection registers; it is then used to listen for ChatModel
	 * registrations inside it.
	 */
	private CoreServerModelCollection coreServerModels;
	
	/**
	 * Maps each chat session to the account shown for it in a view, filled and emptied by
	 * addChatSessionAccount and removeChatSessionAccount; being a HashMap, lookups depend on
	 * ChatSession's equals and hashCode.
	 */
	private Map<ChatSession, ChatSessionAccount> sessionToView = new HashMap<ChatSession, ChatSessionAccount>();
	
	public FactoriedChatClientSession()
	{
	}

	/**
	 * Requires a ClientRootUI under "app" and a CommunicationManager under "comm", otherwise
	 * throws IllegalArgumentException. The model listener key is the core model channel name
	 * suffixed with the current core server's id. The user parameter is expected to hold a
	 * ModelIndexedCollection of ChatSession (unchecked cast); listening is added to the collection
	 * itself, for added and removed sessions, and to each existing session's message collection.
	 */
	@Override
	public void startup(Map<String, Object> properties) throws Exception {
		Object appObj = properties.get("app");
		if (!(appObj instanceof ClientRootUI)) {
			throw new IllegalArgumentException("No ClientApplication provided.");
		}
		this.app = (ClientRootUI)appObj;
		
		logger.debug("{}: Starting up ChatClientSession.", this.app.hashCode());

		Object commObj = properties.get("comm");
		if (!(commObj instanceof CommunicationManager)) {
			throw new IllegalArgumentException("No CommunicationManager provided.");
		}
		this.comm = (CommunicationManager)commObj;
		
		comm.getModelTransportConnection().addModelListener(new StringBuilder("com.evleren.panel.server.core.model-").append(app.getCurrentCoreServer().getId()).toString(), this);
		
		UserParameter param = app.getCurrentUser().getParameters().get("key", "com.evleren.panel.chat.user.param.chatsessioncollection");
		@SuppressWarnings("unchecked")
		ModelIndexedCollection<ChatSession> chatSessions = (ModelIndexedCollection<ChatSession>)param.getValue();
		
		chatSessions.addCollectionChangeListener("element", this);
		for (ChatSession chatSession : chatSessions) {
			chatSession.addCollectionChangeListener("chatMessage", this);
		}
	}

	/**
	 * Mirrors startup, so it must come after it: rereads the same user parameter, detaches from
	 * the collection and every session in it, and removes the model listener under the same key.
	 * The ChatModel listener is removed only if a core server collection was ever registered.
	 */
	@Override
	public void shutdown() {
		logger.debug("{}: Shutting down ChatClientSession.", this.app.hashCode());
		
		UserParameter param = app.getCurrentUser().getParameters().get("key", "com.evleren.panel.chat.user.param.chatsessioncollection");
		@SuppressWarnings("unchecked")
		ModelIndexedCollection<ChatSession> chatSessions = (ModelIndexedCollection<ChatSession>)param.getValue();
		
		chatSessions.removeCollectionChangeListener("element", this);
		for (ChatSession chatSession : chatSessions) {
			chatSession.removeCollectionChangeListener("chatMessage", this);
		}
		
		comm.getModelTransportConnection().removeModelListener(new StringBuilder("com.evleren.panel.server.core.model-").append(app.getCurrentCoreServer().getId()).toString(), this);
		if (coreServerModels != null) {
			coreServerModels.removeModelListener(ChatModel.class, this);
		}
	}

	/**
	 * A core server collection does not hand over the ChatModel itself; this only subscribes to
	 * ChatModel registrations inside it, which come back here through the second branch and open
	 * the wait flag.
	 */
	@Override
	public void modelRegistered(Model model) {
		if (model instanceof CoreServerModelCollection) {
			coreServerModels = (CoreServerModelCollection)model;
			coreServerModels.addModelListener(ChatModel.class, this);
		} else if (model instanceof ChatModel) {
			logger.debug("{}: Registering ChatModel.", this.app.hashCode());
			chatModel = (ChatModel)model;
			chatModelAvailable.setValue(true);
		}
	}

	/**
	 * Losing the core server collection also drops the ChatModel and clears the flag, so later
	 * getChatModel calls time out and return null instead of a stale model.
	 */
	@Override
	public void modelUnregistered(Model model) {
		if (model instanceof CoreServerModelCollection) {
			coreServerModels.removeModelListener(ChatModel.class, this);
			chatModelAvailable.setValue(false);
			chatModel = null;
		} else if (model instanceof ChatModel) {
			logger.debug("{}: Unregistering ChatModel.", this.app.hashCode());
			chatModelAvailable.setValue(false);
			chatModel = null;
		}
	}

	public ClientRootUI getApp() {
		return app;
	}
	
	/**
	 * Blocks the caller for up to 500 ms waiting for the ChatModel; on timeout or interruption it
	 * logs an error and returns null.
	 */
	public ChatModel getChatModel() {
		try {
			if (!chatModelAvailable.waitUntilTrue(500)) {
				logger.error("ChatModel not available.");
				return null;
			}
		} catch (InterruptedException e) {
			logger.error("ChatModel not available.");
			return null;
		}
		return chatModel;
	}
	
	public CoreServerModel getCoreServerModel() {
		return app.getCoreServerModel();
	}
	
	/**
	 * Builds a transient notification whose configuration reads "sessionId=<id>,messageId=<id>",
	 * e.g. session "a1" and message "m7" give "sessionId=a1,messageId=m7".
	 * doesChatSessionHaveNotification parses only the first pair, so the sessionId entry must stay
	 * first.
	 */
	private void sendNewChatNotification(ChatSession chatSession, ChatMessage chatMessage) {
		Notification notification = new Notification();
		notification.setTitleI18nKey("com.evleren.panel.client.chat.notification.new_chat_message_title");
		notification.setIconPath("images/chat.png");
		notification.setType(Notification.Type.NOTIFICATION);
		notification.setTransientType(true);
		notification.setTime(new Date(System.currentTimeMillis()));
		notification.setUser(app.getCurrentUser());
		notification.setConfiguration(new StringBuilder("sessionId=")
				.append(chatSession.getId())
				.append(",messageId=")
				.append(chatMessage.getId())
				.toString());
		notification.setViewFactory("com.evleren.panel.client.chat.notification.ChatNotificationViewFactory");
		notification.setPopupTimeout(ChatConstants.CHAT_POPUP_TIMEOUT);

		try {
			// Sent synchronously on the current core server's request channel; an exception
			// carried in the reply is rethrown so it takes the same log and error-dialog path as a
			// transport failure.
			Reply reply = comm.getRequestConnection().send(new StringBuilder("com.evleren.panel.server.core.notification.request-").append(app.getCurrentCoreServer().getId()).toString(), new NotificationAddRequest(app.getCurrentUser(), notification));
			if (reply.getException() != null) {
				throw reply.getException();
			}
		} catch (Exception e) {
			logger.error("Failed to create new chat message notification", e);
			app.openErrorDialog("Failed to create new chat message notification", e);
		}
	}
	
	/**
	 * Session-collection events add or remove the message listener, with any type other than ADD
	 * treated as removal; message-collection events are considered only when a message is added.
	 */
	@Override
	public void collectionChange(CollectionChangeEvent event) {
		if (event.getValue() instanceof ChatSession) {
			if (event.getType() == CollectionChangeEvent.Type.ADD) {
				((ChatSession)event.getValue()).addCollectionChangeListener("chatMessage", this);
			} else {
				((ChatSession)event.getValue()).removeCollectionChangeListener("chatMessage", this);
			}
		} else if (event.getValue() instanceof ChatMessage) {
			if (event.getType() != CollectionChangeEvent.Type.ADD) {
				return;
			}
			
			// The event source is the session whose message collection changed, since message
			// listeners are registered only on ChatSession objects.
			ChatSession chatSession = (ChatSession)event.getSource();
			ChatMessage chatMessage = (ChatMessage)event.getValue();
			
			// Failures are logged here rather than propagated back to the event source.
			try {
				checkForNewMessageNotification(chatSession, chatMessage);
			} catch (Exception e) {
				logger.error("Failed to check if new message requires a notification", e);
			}
		}
	}

	/**
	 * Any one of the three checks suppresses the notification; the last scans every notification
	 * of the current user.
	 */
	private void checkForNewMessageNotification(ChatSession chatSession, ChatMessage chatMessage) throws Exception {
		if (chatMessage.getUser().equals(app.getCurrentUser())) return; // change was made by me, no notification required
		if (isMyStreamVisible(chatSession)) return; // if the chat account is active in the view, no need for a notification
		if (doesChatSessionHaveNotification(chatSession)) return; // notification has already been sent in regards to this chat session
				
		sendNewChatNotification(chatSession, chatMessage);
	}
	
	/**
	 * Only the selected dashboard is searched, so a session that is open on an unselected
	 * dashboard still gets a notification.
	 */
	private boolean isMyStreamVisible(ChatSession chatSession) {
		// look in the dashboard manager's dashboards for myStream view with the chatSession.
		PortalDashboard selectedDashboard = app.getModule(DashboardClientModule.class).getSelectedDashboard();
		if (selectedDashboard != null && areaHasMyStreamAndChatAccountOpen(selectedDashboard.getRoot(), chatSession)) {
			return true; // the current active tab has a MyStream view with an open chat session.
		}
		
		return false;
	}
	
	/**
	 * Recursively walks the area tree, treating any non-leaf as a SplitArea with two children. A
	 * leaf matches when it holds a MyStream widget whose active account is the exact instance
	 * mapped to this session. With no mapped account the lookup yields null, and a leaf then
	 * matches only if the widget's active account is also null.
	 */
	private boolean areaHasMyStreamAndChatAccountOpen(PortalDashboard.Area area, ChatSession chatSession) {
		if (area instanceof PortalDashboard.LeafArea) {
			PortalDashboard.LeafArea leafArea = (PortalDashboard.LeafArea)area;
			if (!(leafArea.getWidget() instanceof MyStreamDashboardWidget)) {
				return false;
			}
			
			MyStreamDashboardWidget widget = (MyStreamDashboardWidget)leafArea.getWidget();
			ChatSessionAccount account = this.sessionToView.get(chatSession);
			if (widget.getActiveAccount() == account) {
				return true;
			}
			
			return false;
		} else {
			PortalDashboard.SplitArea splitArea = (PortalDashboard.SplitArea)area;
			
			if (areaHasMyStreamAndChatAccountOpen(splitArea.getFirstChild(), chatSession) ||
					areaHasMyStreamAndChatAccountOpen(splitArea.getSecondChild(), chatSession)) {
				return true;
			}
			
			return false;
		}
	}

	/**
	 * Extracts the session id from each chat notification's configuration:
	 * "sessionId=a1,messageId=m7" splits on "," to "sessionId=a1" and on "=" to "a1". A first
	 * entry without "=" throws, and collectionChange catches and logs that.
	 */
	private boolean doesChatSessionHaveNotification(ChatSession chatSession) throws Exception {
		for (Notification notification : app.getCurrentUser().getNotifications()) {
			if (notification.getViewFactory().equals("com.evleren.panel.client.chat.notification.ChatNotificationViewFactory")) {
				String sessionProp = notification.getConfiguration().split(",")[0];
				String sessionId = sessionProp.split("=")[1];
				
				if (chatSession.getId().equals(sessionId)) {
					return true; // chat session has an active notification, no need for a new one.
				}
			}
		}
		
		return false;
	}

	/**
	 * A later call for the same session replaces the account mapped earlier.
	 */
	public void addChatSessionAccount(ChatSession session, ChatSessionAccount account) {
		this.sessionToView.put(session, account);
	}
	
	public void removeChatSessionAccount(ChatSession session) {
		this.sessionToView.remove(session);
	}
}
