/*
 * Connects one user's chat client to a chat model shared on the server. Events from the client
 * become changes to that model, and the model's change notifications about this user's sessions,
 * messages, chat states and roster come back as events passed to chatDriverListener. Each chat
 * thread is held as one ChatSession per participant; these share a threadId and differ by
 * sourceUser. startup replays this user's existing sessions and then registers listeners, and
 * shutdown unregisters them and removes the user's sessions and roster item. Connection status
 * follows the user's login collection, changing only when it goes from empty to non-empty or back.
 */
package com.evleren.panel.server.core.chat.driver.defaultdriver;

import com.evleren.panel.lib.chat.event.ChatDriverEvent;
import com.evleren.panel.lib.chat.event.ChatMessageEvent;
import com.evleren.panel.lib.chat.event.ChatRosterAddedEvent;
import com.evleren.panel.lib.chat.event.ChatRosterDisplayNameEvent;
import com.evleren.panel.lib.chat.event.ChatRosterPresenceEvent;
import com.evleren.panel.lib.chat.event.ChatRosterRemovedEvent;
import com.evleren.panel.lib.chat.event.ChatSessionEndedEvent;
import com.evleren.panel.lib.chat.event.ChatSessionStartedEvent;
import com.evleren.panel.lib.chat.event.ChatStateEvent;
import com.evleren.panel.lib.chat.event.impl.ChatConnectionEventImpl;
import com.evleren.panel.lib.chat.event.impl.ChatMessageEventImpl;
import com.evleren.panel.lib.chat.event.impl.ChatRosterObjectAddedEventImpl;
import com.evleren.panel.lib.chat.event.impl.ChatRosterRemovedEventImpl;
import com.evleren.panel.lib.chat.event.impl.ChatSessionEndedEventImpl;
import com.evleren.panel.lib.chat.event.impl.ChatSessionStartedEventImpl;
import com.evleren.panel.lib.chat.event.impl.ChatStateEventImpl;
import com.evleren.panel.lib.chat.event.impl.ChatUserIdEventImpl;
import com.evleren.panel.lib.chat.exception.ChatException;
import com.evleren.panel.lib.chat.model.ChatMessage;
import com.evleren.panel.lib.chat.model.ChatRosterItem;
import com.evleren.panel.lib.chat.model.ChatSession;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.server.core.chat.driver.defaultdriver.server.DefaultChatServerModelService;
import com.evleren.panel.server.core.chat.driver.service.BaseChatDriver;
import com.evleren.panel.server.core.model.service.UserService;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultChatDriver extends BaseChatDriver implements CollectionChangeListener, PropertyChangeListener
{
	private static final Logger logger = LoggerFactory.getLogger(DefaultChatDriver.class);
	
	/**
	 * Used as the body of an error message, instead of display text, when the peer of a session
	 * has no logins.
	 */
	private static final String I18N_KEY_USER_LOGGED_OFF_ERROR_LABEL =  "com_evleren_panel_client_chat_account_ui_ExpandedMeChatSessionView_UserLoggedOffErrorLabel";
	
	private DefaultChatServerModelService defaultChatServerModelService;
	
	private UserService userService;
	
	/**
	 * Roster entry for this driver's user, keyed by config.getId(); the display name and presence
	 * handlers change it in place, so it must be set by startup before any client event arrives.
	 */
	private ChatRosterItem userRosterItem;
	
	/**
	 * True while a connected event has been sent with no matching disconnected event; it is read
	 * and written only inside the synchronized updateConnection.
	 */
	private boolean hasConnection = false;
	
	/**
	 * Sessions that already hold a logged-off error message, so repeated messages to an offline
	 * peer add only one. An entry is cleared when the peer has logins again at the next send, or
	 * when the session is removed.
	 */
	private final Set<ChatSession> userLoggedOffErrorContainingSessions = new CopyOnWriteArraySet<ChatSession>();
	
	/**
	 * The base startup runs before the inherited live, config and chatDriverListener are used
	 * here. Replay comes before listener registration, so sessions present now are announced by
	 * the loop and later ones by collectionChange. updateConnection is not called here, so a
	 * connection event is sent only on a later change to the user's logins.
	 */
	public void startup(ComponentContext context)
	{
		super.startup(context);
		
		logger.debug("Starting default chat driver username:{}", live.getUserName());
		
		try
		{
			// The user id event goes out before any session, state or message event, so the client
			// has its own id first.
			fireChatUserIdEvent(config.getId());
		}
		catch(ChatException e)
		{
			logger.error("Failed to set the user's chat user id");
		}
		
		// Reuses an existing roster item indexed by chatUserId; when none exists, one with empty
		// display name and status is created and added to the shared model.
		userRosterItem = defaultChatServerModelService.getDefaultChatServerModel().getChatRosterItems().get("chatUserId", config.getId());
		
		if(userRosterItem == null)
		{
			userRosterItem = new ChatRosterItem(config.getId());
			userRosterItem.setDisplayName("");
			userRosterItem.setStatus("");
			defaultChatServerModelService.getDefaultChatServerModel().addChatRosterItem(userRosterItem);
		}
		
		// Only sessions whose sourceUser is live are this user's side of each thread.
		Set<ChatSession> chatSessions = defaultChatServerModelService.getDefaultChatServerModel().getChatSessions().getAll("sourceUser", live);
		
		for(ChatSession chatSession : chatSessions)
		{
			// If adding a session fails, its state and messages are skipped; a failure on one
			// message is logged and the loop goes on to the next.
			try
			{
				addLocalChatSession(chatSession);
				
				try
				{
					fireChatStateEvent(chatSession, chatSession.getChatState());
				}
				catch(ChatException e)
				{
					logger.error("Failed to load chat state.", e);
				}
				
				for(ChatMessage chatMessage : chatSession.getChatMessages())
				{
					try
					{
						fireChatMessageEvent(chatMessage);
					}
					catch(ChatException e)
					{
						logger.error("Failed to load chat message.", e);
					}
				}
			}
			catch(ChatException e)
			{
				logger.error("Failed to add the local chat session.", e);
			}
		}
		
		defaultChatServerModelService.getDefaultChatServerModel().addCollectionChangeListener("chatSession", this);
		
		live.addCollectionChangeListener("userLogin", this);
	}
	
	/**
	 * The chatSession listener is removed before the sessions are removed from the model, so
	 * collectionChange does not see those removals and no session-ended events are sent; each
	 * session's own listeners are detached directly in the loop instead.
	 */
	public void shutdown()
	{
		logger.debug("Stopping default chat driver username:{}", live.getUserName());
		
		live.removeCollectionChangeListener("userLogin", this);
		
		defaultChatServerModelService.getDefaultChatServerModel().removeCollectionChangeListener("chatSession", this);
		
		defaultChatServerModelService.getDefaultChatServerModel().removeCollectionChangeListener("chatRosterItem", this);
		
		Set<ChatSession> chatSessions = defaultChatServerModelService.getDefaultChatServerModel().getChatSessions().getAll("sourceUser", live);
		
		for(ChatSession chatSession : chatSessions)
		{
			defaultChatServerModelService.getDefaultChatServerModel().removeChatSession(chatSession);
			chatSession.removeCollectionChangeListener("chatMessage", this);
			chatSession.removePropertyChangeListener("chatState", this);
			chatSession.removePropertyChangeListener("destinationDisplayName", this);
		}
		
		// Still null only if startup never reached the roster lookup.
		if(userRosterItem != null)
		{
			defaultChatServerModelService.getDefaultChatServerModel().removeChatRosterItem(userRosterItem);
		}
	}
	
	/**
	 * Synchronized because it is reached from login change notifications and changes
	 * hasConnection. It acts only on transitions. For example, logins going 0 to 1 send connected
	 * true, then one added event per roster item, then start listening for roster changes; going 2
	 * to 1 does nothing; going 1 to 0 stops listening, sends one removed event per item, then
	 * connected false.
	 */
	private synchronized void updateConnection()
	{
		boolean hasUserLogins = !live.getUserLogins().values().isEmpty();
		
		if(hasUserLogins && !hasConnection)
		{
			hasConnection = true;
			
			try
			{
				fireChatConnectionEvent(true);
			}
			catch(ChatException e)
			{
				logger.error("Failed to send chat connection event", e);
			}
			
			Collection<ChatRosterItem> chatRosterItems = defaultChatServerModelService.getDefaultChatServerModel().getChatRosterItems().values();
			
			for(ChatRosterItem chatRosterItem : chatRosterItems)
			{
				try
				{
					fireChatRosterObjectAddedEvent(chatRosterItem);
				}
				catch(ChatException e)
				{
					logger.error("Failed to add the chat roster item.", e);
				}
			}
			
			// Registered after the snapshot, so items are not announced twice by the snapshot and
			// a notification together.
			defaultChatServerModelService.getDefaultChatServerModel().addCollectionChangeListener("chatRosterItem", this);
		}
		else if(!hasUserLogins && hasConnection)
		{
			hasConnection = false;
			
			// Removed before the snapshot removal, so no roster notification arrives after the
			// client has been told it is disconnected.
			defaultChatServerModelService.getDefaultChatServerModel().removeCollectionChangeListener("chatRosterItem", this);
			
			Collection<ChatRosterItem> chatRosterItems = defaultChatServerModelService.getDefaultChatServerModel().getChatRosterItems().values();
			
			for(ChatRosterItem chatRosterItem : chatRosterItems)
			{
				try
				{
					fireChatRosterRemovedEvent(chatRosterItem);
				}
				catch(ChatException e)
				{
					logger.error("Failed to add the chat roster item.", e);
				}
			}
			
			try
			{
				fireChatConnectionEvent(false);
			}
			catch(ChatException e)
			{
				logger.error("Failed to send chat connection event", e);
			}
		}
	}
	
	public void setDefaultChatServerModelService(
			DefaultChatServerModelService defaultChatServerModelService)
	{
		this.defaultChatServerModelService = defaultChatServerModelService;
	}
	
	public void setUserService(UserService userService)
	{
		this.userService = userService;
	}
	
	/**
	 * The session's listeners are attached before the start event is fired, so message and state
	 * changes made after that point reach this driver.
	 */
	private void addLocalChatSession(ChatSession chatSession) throws ChatException
	{
		logger.debug("Adding chat session threadId:{} username:{}", 
				new Object[]{chatSession.getThreadId(), chatSession.getSourceUser().getUserName()});
		
		chatSession.addCollectionChangeListener("chatMessage", this);
		chatSession.addPropertyChangeListener("chatState", this);
		chatSession.addPropertyChangeListener("destinationDisplayName", this);

		fireChatSessionStartEvent(chatSession);
	}
	
	/**
	 * Detaches the session listeners and drops the session from the logged-off set, then tells the
	 * client the session ended.
	 */
	private void removeLocalChatSession(ChatSession chatSession) throws ChatException
	{
		logger.debug("Removing chat session threadId:{} username:{}", 
				new Object[]{chatSession.getThreadId(), chatSession.getSourceUser().getUserName()});
		
		chatSession.removeCollectionChangeListener("chatMessage", this);
		chatSession.removePropertyChangeListener("chatState", this);
		chatSession.removePropertyChangeListener("destinationDisplayName", this);
		
		userLoggedOffErrorContainingSessions.remove(chatSession);
		
		fireChatSessionEndEvent(chatSession);
	}
	
	/**
	 * The fully qualified class name is this driver's id.
	 */
	public String getChatDriverId()
	{
		return DefaultChatDriver.class.getName();
	}

	@Override
	public void propertyChange(PropertyChangeEvent event)
	{
		// Only chatState changes are forwarded; the new value is cast straight to
		// ChatSession.ChatState.
		if(event.getSource() instanceof ChatSession && event.getPropertyName().equals("chatState"))
		{
			ChatSession chatSession = (ChatSession)event.getSource();
			ChatSession.ChatState chatState = (ChatSession.ChatState)event.getNewValue();
			
			try
			{
				fireChatStateEvent(chatSession, chatState);
			}
			catch (ChatException e)
			{
				logger.error("Failed to set chat state.", e);
			}
		}
	}
	
	/**
	 * Dispatches on the collection name. For chatSession and chatRosterItem, any event type other
	 * than ADD is treated as a removal. For chatMessage, only ADD is acted on.
	 */
	public void collectionChange(CollectionChangeEvent event)
	{
		if(event.getCollectionName().equals("chatSession"))
		{
			ChatSession chatSession = (ChatSession)event.getValue();
			
			// Identity comparison: only sessions whose sourceUser is the very same User object as
			// live belong to this driver.
			if(chatSession.getSourceUser() == live)
			{
				if(event.getType() == CollectionChangeEvent.Type.ADD)
				{
					try
					{
						addLocalChatSession(chatSession);
					}
					catch(ChatException e)
					{
						logger.error("Failed to add chat session.", e);
					}
				}
				else
				{
					try
					{
						removeLocalChatSession(chatSession);
					}
					catch(ChatException e)
					{
						logger.error("Failed to remove chat session.", e);
					}
				}
			}
		}
		else if(event.getCollectionName().equals("chatMessage") && event.getType() == CollectionChangeEvent.Type.ADD)
		{
			ChatMessage chatMessage = (ChatMessage)event.getValue();
			
			try
			{
				fireChatMessageEvent(chatMessage);
			}
			catch(ChatException e)
			{
				logger.error("Failed to add chat message.", e);
			}
		}
		else if(event.getCollectionName().equals("chatRosterItem"))
		{
			ChatRosterItem chatRosterItem = (ChatRosterItem)event.getValue();
			
			if(event.getType() == CollectionChangeEvent.Type.ADD)
			{
				try
				{
					fireChatRosterObjectAddedEvent(chatRosterItem);
				}
				catch(ChatException e)
				{
					logger.error("Failed to add chat roster event", e);
				}
			}
			else
			{
				try
				{
					fireChatRosterRemovedEvent(chatRosterItem);
				}
				catch(ChatException e)
				{
					logger.error("Failed to remove chat roster event", e);
				}
			}
		}
		else if(event.getCollectionName().equals("userLogin"))
		{
			// Each login change recomputes the connection state.
			updateConnection();
		}
	}

	/**
	 * Entry point for events from the client. Exceptions from the handlers propagate to the
	 * caller, and event types not listed here are ignored.
	 */
	public void onChatDriverEvent(ChatDriverEvent event) throws ChatException
	{
		if(event instanceof ChatSessionStartedEvent)
		{
			handle((ChatSessionStartedEvent)event);
		}
		else if(event instanceof ChatSessionEndedEvent)
		{
			handle((ChatSessionEndedEvent)event);
		}
		else if(event instanceof ChatMessageEvent)
		{
			handle((ChatMessageEvent)event);
		}
		else if(event instanceof ChatStateEvent)
		{
			handle((ChatStateEvent)event);
		}
		else if(event instanceof ChatRosterAddedEvent || event instanceof ChatRosterRemovedEvent)
		{
			// Roster additions and removals from the client are ignored.
		}
		else if(event instanceof ChatRosterDisplayNameEvent)
		{
			handle((ChatRosterDisplayNameEvent)event);
		}
		else if(event instanceof ChatRosterPresenceEvent)
		{
			handle((ChatRosterPresenceEvent)event);
		}
	}
	
	/**
	 * Creates only the initiator's session under a new random thread id; the peer's session is
	 * created lazily by the first message. Adding it to the model triggers the chatSession ADD
	 * notification, which calls addLocalChatSession and sends the start event back to the client.
	 */
	private void handle(ChatSessionStartedEvent event) throws ChatException
	{
		String threadId = UUID.randomUUID().toString();
		logger.debug("Handling ChatSessionStartedEvent threadId:{} username:{} destinationId:{}", 
				new Object[]{threadId, live.getUserName(), event.getDestinationId()});

		User destinationUser = userService.getByConfigurationId(event.getDestinationId());
		
		if(destinationUser == null)
		{
			throw new ChatException(new StringBuilder("Failed to locate destination user userConfigurationId:")
					.append(event.getDestinationId()).toString());
		}
		
		ChatSession sourceChatSession = new ChatSession(threadId, System.currentTimeMillis(), live,
				destinationUser.getConfigurationId(), destinationUser.getDisplayedName());
		defaultChatServerModelService.getDefaultChatServerModel().addChatSession(sourceChatSession);
	}
	
	/**
	 * Removes only this user's session for the thread; the peer's session of the same thread stays
	 * in the model.
	 */
	private void handle(ChatSessionEndedEvent event) throws ChatException
	{
		logger.debug("Handling ChatSessionEndedEvent threadId:{} username:{}", event.getThreadId(), live.getUserName());

		ChatSession chatSession = getChatSession(event.getThreadId());
		
		if(chatSession == null)
		{
			throw new ChatException(new StringBuilder(
					"Chat session with given thread id and user does not exist threadId:")
					.append(event.getThreadId())
					.append(" username:")
					.append(live.getUserName())
					.toString());
		}
		
		defaultChatServerModelService.getDefaultChatServerModel().removeChatSession(chatSession);
	}

	/**
	 * Requires exactly one session for the thread whose sourceUser is live; zero or several throw.
	 * For example, when user A sends the first message in thread T, the thread holds only A's
	 * session, so a session for peer B is created under T with A's id and name as destination. The
	 * message is then added to both sessions, and A's chatMessage listener echoes it to A's
	 * client.
	 */
	private void handle(ChatMessageEvent event) throws ChatException
	{
		logger.debug("Handling ChatMessageEvent threadId:{} username:{} message:{}", 
				new Object[]{event.getThreadId(), live.getUserName(), event.getBody()});

		IndexedCollection<ChatSession> threadChatSessions = 
				defaultChatServerModelService.getDefaultChatServerModel().getChatSessions().filter("threadId", event.getThreadId());
		
		Set<ChatSession> userChatSessions = threadChatSessions.getAll("sourceUser", live);

		if(userChatSessions.isEmpty())
		{
			throw new ChatException(new StringBuilder(
					"Failed to locate the local chat session threadId:")
					.append(event.getThreadId())
					.append(" username:")
					.append(live.getUserName())
					.toString());
		}
		
		if(userChatSessions.size() > 1)
		{
			throw new ChatException(new StringBuilder(
					"Found multiple instances of the local chat session when one was expected threadId:")
					.append(event.getThreadId())
					.append(" username:")
					.append(live.getUserName())
					.toString());
		}
		
		ChatSession localChatSession = userChatSessions.iterator().next();
		
		User destinationUser = userService.getByConfigurationId(localChatSession.getDestinationId());
		
		if(destinationUser == null)
		{
			throw new ChatException(new StringBuilder("Failed to locate user userConfigurationId:")
					.append(localChatSession.getDestinationId()).toString());
		}
		
		// Checks whether the thread already has a session owned by the peer; a session is created
		// only on the first message, never once per message.
		if(!threadChatSessions.containsIndex("sourceUser", destinationUser))
		{
			ChatSession destinationChatSession = new ChatSession(event.getThreadId(), System.currentTimeMillis(),
					destinationUser, 
					config.getId(), live.getDisplayedName());
			defaultChatServerModelService.getDefaultChatServerModel().addChatSession(destinationChatSession);
		}

		// Re-read after the possible insert, so the new peer session also gets the message.
		Set<ChatSession> chatSessions = getThreadChatSessions(event.getThreadId());

		for(ChatSession chatSession : chatSessions)
		{
			// A separate ChatMessage is built for each session, all stamped with this user's id
			// and displayed name; the flag false marks it as a normal message.
			ChatMessage chatMessage = new ChatMessage(chatSession, config.getId(), 
					live.getDisplayedName(), System.currentTimeMillis(), event.getBody(), false);
			chatSession.addChatMessage(chatMessage);
		}
		
		// The error message uses the peer's id as source, is flagged true, and goes only into the
		// sender's own session, so the offline peer never sees it.
		if(destinationUser.getUserLogins().values().isEmpty())
		{
			if(!userLoggedOffErrorContainingSessions.contains(localChatSession))
			{
				ChatMessage errorMessage = new ChatMessage(localChatSession, 
						destinationUser.getConfigurationId(), 
						destinationUser.getDisplayedName(), 
						System.currentTimeMillis(), 
						I18N_KEY_USER_LOGGED_OFF_ERROR_LABEL, 
						true);
				
				localChatSession.addChatMessage(errorMessage);
				
				userLoggedOffErrorContainingSessions.add(localChatSession);
			}
		}
		else
		{
			userLoggedOffErrorContainingSessions.remove(localChatSession);
		}
	}

	/**
	 * Sets the state on every participant's session except this user's own. This driver forwards
	 * chatState changes only from its own sessions, so the state reaches the other participants
	 * and is not echoed back to this client. Throws if no session has the thread id.
	 */
	private void handle(ChatStateEvent event) throws ChatException
	{
		logger.debug("Handling ChatStateEvent threadId:{} username:{} chatState:{}", 
				new Object[]{event.getThreadId(), live.getUserName(), event.getChatState()});
		
		Set<ChatSession> chatSessions = getThreadChatSessions(event.getThreadId());

		for(ChatSession chatSession : chatSessions)
		{
			if(chatSession.getSourceUser() != live)
			{
				chatSession.setChatState(event.getChatState());
			}
		}
	}

	private void handle(ChatRosterDisplayNameEvent event)
	{
		logger.debug("Handling ChatRosterDisplayNameEvent username:{} rosterDisplayName:{}", 
				new Object[]{live.getUserName(), event.getDisplayName()});
		
		userRosterItem.setDisplayName(event.getDisplayName());
	}

	private void handle(ChatRosterPresenceEvent event)
	{
		logger.debug("Handling ChatRosterPresenceEvent username:{} availabilityType:{} presenceType:{} " +
				"status:{} note:{} returnTime:{}", new Object[]{live.getUserName(), event.getAvailabilityType(), event.getPresenceType(),
					event.getStatus(), event.getNote(), event.getReturnTime()});
		
		userRosterItem.setAvailabilityType(event.getAvailabilityType());
		userRosterItem.setPresenceType(event.getPresenceType());
		userRosterItem.setStatus(event.getStatus());
		userRosterItem.setNote(event.getNote());
		userRosterItem.setReturnTime(event.getReturnTime());
	}
	
	private void fireChatConnectionEvent(boolean connected) throws ChatException
	{
		// The second constructor argument is always null here.
		chatDriverListener.onChatDriverEvent(new ChatConnectionEventImpl(connected, null));
	}
	
	private void fireChatUserIdEvent(String chatUserId) throws ChatException
	{
		chatDriverListener.onChatDriverEvent(new ChatUserIdEventImpl(chatUserId));
	}
	
	private void fireChatSessionStartEvent(ChatSession chatSession) throws ChatException
	{
		chatDriverListener.onChatDriverEvent(new ChatSessionStartedEventImpl(chatSession.getThreadId(), 
					chatSession.getDestinationId(), chatSession.getTimeStarted()));
	}
	
	private void fireChatSessionEndEvent(ChatSession chatSession) throws ChatException
	{
		chatDriverListener.onChatDriverEvent(new ChatSessionEndedEventImpl(chatSession.getThreadId(), 
				chatSession.getDestinationId()));
	}
	
	/**
	 * Carries the owning session's thread id and destination id, so for the peer's copy the
	 * destination is the sender.
	 */
	private void fireChatMessageEvent(ChatMessage chatMessage) throws ChatException
	{
		chatDriverListener.onChatDriverEvent(new ChatMessageEventImpl(chatMessage.getChatSession().getThreadId(), 
				chatMessage.getChatSession().getDestinationId(), chatMessage.getSourceId(), chatMessage.getTimestamp(), 
				chatMessage.getBody(), chatMessage.isError()));
	}
	
	private void fireChatStateEvent(ChatSession chatSession, ChatSession.ChatState chatState) throws ChatException
	{
		chatDriverListener.onChatDriverEvent(new ChatStateEventImpl(chatSession.getThreadId(), 
				chatSession.getDestinationId(), chatState));
	}
	
	/**
	 * Added events carry the whole roster item, while removed events carry only its chat user id.
	 */
	private void fireChatRosterObjectAddedEvent(ChatRosterItem chatRosterItem) throws ChatException
	{
		chatDriverListener.onChatDriverEvent(new ChatRosterObjectAddedEventImpl(chatRosterItem.getChatUserId(), chatRosterItem));
	}

	private void fireChatRosterRemovedEvent(ChatRosterItem chatRosterItem) throws ChatException
	{
		chatDriverListener.onChatDriverEvent(new ChatRosterRemovedEventImpl(chatRosterItem.getChatUserId()));
	}
	
	/**
	 * Returns the sessions of every participant in the thread, and throws rather than returning an
	 * empty set.
	 */
	private Set<ChatSession> getThreadChatSessions(String threadId) throws ChatException
	{
		Set<ChatSession> chatSessions = 
				defaultChatServerModelService.getDefaultChatServerModel().getChatSessions().getAll("threadId", threadId);
		
		if(chatSessions.size() == 0)
		{
			throw new ChatException(new StringBuilder(
					"No chat sessions found with the given thread id threadId:")
					.append(threadId)
					.toString());
		}
		
		return chatSessions;
	}
	
	/**
	 * Unlike getThreadChatSessions, returns null when this user has no session in the thread; if
	 * there are several, it returns whichever one the set's iterator yields first.
	 */
	private ChatSession getChatSession(String threadId)
	{
		IndexedCollection<ChatSession> threadChatSessions = 
				defaultChatServerModelService.getDefaultChatServerModel().getChatSessions().filter("threadId", threadId);
		
		Set<ChatSession> userChatSessions = threadChatSessions.getAll("sourceUser", live);
		
		if(userChatSessions.isEmpty())
		{
			return null;
		}
		
		return userChatSessions.iterator().next();
	}
}
