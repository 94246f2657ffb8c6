/*
 * Keeps chat sessions between users of this server and serves chat requests against them.
 * Activation reads the server id, gives every existing user an empty session collection parameter,
 * publishes a ChatModel, registers a "chat" permission descriptor, then listens for user
 * collection changes and for requests on a channel named after the server id. handleRequest
 * dispatches each request by type to a handler that looks up users and sessions by id and changes
 * the shared ChatModel and the two participants' session collections. All four services must be
 * bound before activate runs, and deactivate undoes the registrations in reverse order.
 */
package com.evleren.panel.server.core.chat;

import com.evleren.panel.lib.admin.model.PermissionConfigDescriptor;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.chat.model.ChatMessage;
import com.evleren.panel.lib.chat.model.ChatModel;
import com.evleren.panel.lib.chat.model.ChatSession;
import com.evleren.panel.lib.chat.request.ChatSessionChatStateSetRequest;
import com.evleren.panel.lib.chat.request.ChatSessionDismissRequest;
import com.evleren.panel.lib.chat.request.ChatSessionStartRequest;
import com.evleren.panel.lib.chat.request.SendChatMessageRequest;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelIndexedCollection;
import com.evleren.panel.lib.communication.request.api.Action;
import com.evleren.panel.lib.communication.request.api.Reply;
import com.evleren.panel.lib.communication.request.api.Request;
import com.evleren.panel.lib.communication.request.manager.IRequestListener;
import com.evleren.panel.lib.communication.service.CommunicationService;
import com.evleren.panel.lib.core.model.CoreServerModel;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserParameter;
import com.evleren.panel.lib.core.request.PermissibleReply;
import com.evleren.panel.server.core.chat.service.ChatModelService;
import com.evleren.panel.server.core.model.CoreServerModelService;
import com.evleren.panel.server.core.model.service.UserService;
import com.evleren.panel.server.core.permission.PermissionService;

import java.util.HashSet;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the chat model service, the request listener for chat requests and the listener for
 * changes to the user collection.
 */
public class ChatManager implements ChatModelService, IRequestListener, CollectionChangeListener {
	private static final Logger logger = LoggerFactory.getLogger(ChatManager.class);
	
	/**
	 * Taken from the core server model service when it is bound; the handlers use it to look up
	 * users by id.
	 */
	private CoreServerModel coreServerModel;
	private CoreServerModelService coreServerModelService;
	private CommunicationService communicationService;
	private PermissionService permissionService;
	private UserService userService;
	private ChatModel chatModel;
	/**
	 * Read from the bundle property at activation and appended to the request channel name, so
	 * register and unregister build the same string.
	 */
	private String coreServerId;
	
	/**
	 * Shared by every instance; the "chat" key registered here is the one the start handler checks
	 * with hasPermission.
	 */
	private static Set<PermissionConfigDescriptor> permissionDescriptors = new HashSet<PermissionConfigDescriptor>();
	static {
		permissionDescriptors.add(new PermissionConfigDescriptor("chat", "Chat", "Allows users to start chat sessions with this user.", UserConfiguration.class));
	}
	
	/**
	 * Users that exist at activation get their parameter here, before the listener is registered;
	 * users added later get it through collectionChange.
	 */
	public void activate(ComponentContext context) throws Exception {
    	logger.debug("Starting ChatManager");
		
		BundleContext bundleContext = context.getBundleContext();
		coreServerId = bundleContext.getProperty("com.evleren.panel.server.id");
		// Throwing here happens before any registration, so nothing is left for deactivate to
		// undo.
		if (coreServerId == null) throw new IllegalArgumentException("No server id provided.");
		
		chatModel = new ChatModel();
		
		for (User user : userService.getAll()) {
			addUser(user);
		}
		
		coreServerModelService.addCoreModel(chatModel);
		permissionService.addPermissionDescriptors(permissionDescriptors);
		userService.addCollectionChangeListener(this);
		// With a server id of "s1" the channel is "com.evleren.panel.server.core.chat.request-s1".
		communicationService.getRequestManager().registerRequestListener("com.evleren.panel.server.core.chat.request-" + coreServerId, this);
	}
	
	public void deactivate() throws Exception {
		logger.debug("Stopping ChatManager");
		
		communicationService.getRequestManager().unregisterRequestListener("com.evleren.panel.server.core.chat.request-" + coreServerId);
		userService.removeCollectionChangeListener(this);
		permissionService.removePermissionDescriptors(permissionDescriptors);
		coreServerModelService.removeCoreModel(chatModel);
	}
	
	public void bindCoreServerModelService(CoreServerModelService coreServerModelService) {
		this.coreServerModelService = coreServerModelService;
		// The model is cached at bind time, so the handlers use the model of the service bound
		// when the request arrives.
		this.coreServerModel = coreServerModelService.getCoreServerModel();
	}
	
	public void unbindCoreServerModelService(CoreServerModelService coreServerModelService) {
		this.coreServerModelService = null;
		this.coreServerModel = null;
	}
	
	public void bindCommunicationService(CommunicationService communicationService) {
		this.communicationService = communicationService;
	}
	
	public void bindUserService(UserService service) {
		this.userService = service;
	}
	
	public void unbindCommunicationService(CommunicationService communicationService) {
		this.communicationService = null;
	}
	
	public void bindPermissionService(PermissionService permissionService) {
		this.permissionService = permissionService;
	}
	
	
	@Override
	public ChatModel getChatModel() {
		return chatModel;
	}
	
	/**
	 * Attaches a fresh session collection under a fixed key; the start and dismiss handlers find
	 * it by that key and cast it to ModelIndexedCollection, so every user in a session needs this
	 * parameter first.
	 */
	private void addUser(User user) {
		logger.debug("Adding user {}", user);
		
		UserParameter param = new UserParameter(user);
		param.setKey("com.evleren.panel.chat.user.param.chatsessioncollection");
		param.setValue(new ModelIndexedCollection(new BaseIndexedCollection(ChatSession.class)));
		user.addParameter(param);
	}
	
	
	@Override
	public Reply handleRequest(String clientId, Request request) {
		if (request instanceof ChatSessionStartRequest) return handle((ChatSessionStartRequest)request);
		if (request instanceof ChatSessionDismissRequest) return handle((ChatSessionDismissRequest)request);
		if (request instanceof SendChatMessageRequest) return handle((SendChatMessageRequest)request);
		if (request instanceof ChatSessionChatStateSetRequest) return handle((ChatSessionChatStateSetRequest)request);
		
		return null;
	}

	@Override
	public void handleAction(String clientId, Action action) {
	}
	
	/**
	 * Lookup failures come back as exception replies, while a missing permission comes back as a
	 * plain false reply.
	 */
	private PermissibleReply handle(ChatSessionStartRequest request) {
		logger.debug("Handling ChatSessionStartRequest");
		
		User sourceUser = coreServerModel.getUsers().get("id", request.getRequestingUserId());
		if (sourceUser == null) {
			return new PermissibleReply(new Exception("Failed to locate the local source user"));
		}
		
		User destinationUser = coreServerModel.getUsers().get("id", request.getDestinationUserId());
		if (destinationUser == null) {
			return new PermissibleReply(new Exception("Failed to locate the local destination user"));
		}
		
		// The destination user must grant the requesting user the "chat" permission.
		if (!destinationUser.hasPermission(sourceUser, "chat")) {
			return new PermissibleReply(false);
		}
		
		// Look for an existing session between the two users, in either direction
		Set<ChatSession> sourceSessions = new HashSet<ChatSession>();
		sourceSessions.addAll(chatModel.getChatSessions().getAll("sourceUser", sourceUser));
		sourceSessions.addAll(chatModel.getChatSessions().getAll("sourceUser", destinationUser));
		
		Set<ChatSession> destinationSessions = new HashSet<ChatSession>();
		destinationSessions.addAll(chatModel.getChatSessions().getAll("destinationUser", sourceUser));
		destinationSessions.addAll(chatModel.getChatSessions().getAll("destinationUser", destinationUser));
		
		// The intersection keeps sessions whose source and destination are both one of the two
		// users, so a session started by either side is found. For example, a session from B to A
		// is in the source set through B and in the destination set through A.
		destinationSessions.retainAll(sourceSessions);
		
		if (!destinationSessions.isEmpty()) {
			// If several sessions match, an arbitrary one from the HashSet is reused.
			ChatSession chatSession = destinationSessions.iterator().next();
			
			// Only the requester's side is reopened; the other side keeps its dismissed flag.
			if (sourceUser.equals(chatSession.getSourceUser())) {
				chatSession.setSourceDismissed(false);
			} else if (sourceUser.equals(chatSession.getDestinationUser())) {
				chatSession.setDestinationDismissed(false);
			}
			
			// Clearing first means the final set always goes from null to sourceUser, instead of
			// possibly assigning the value it already holds.
			chatSession.setForceFocusUser(null);
			chatSession.setForceFocusUser(sourceUser);

			return new PermissibleReply(true);
		}
		
		
		logger.debug("Creating new chat session for source user: {} and destination user: {}", sourceUser, destinationUser);
		// The destination side starts dismissed, so the session is open only for the requester
		// until a message is sent, which clears both flags.
		ChatSession chatSession = new ChatSession(System.currentTimeMillis(), sourceUser, destinationUser);
		chatSession.setSourceDismissed(false);
		chatSession.setDestinationDismissed(true);
		chatModel.addChatSession(chatSession);
		
		// The session is added both to the model and to each participant's own collection, and the
		// dismiss handler removes it from all three.
		UserParameter userParameter = sourceUser.getParameters().get("key", "com.evleren.panel.chat.user.param.chatsessioncollection");
		((ModelIndexedCollection)userParameter.getValue()).addElement(chatSession);
		
		userParameter = destinationUser.getParameters().get("key", "com.evleren.panel.chat.user.param.chatsessioncollection");
		((ModelIndexedCollection)userParameter.getValue()).addElement(chatSession);
		
		chatSession.setForceFocusUser(null);
		chatSession.setForceFocusUser(sourceUser);
		
		return new PermissibleReply(true);
	}
	
	/**
	 * Marks the requesting user's side dismissed and ends the session once both sides are
	 * dismissed.
	 */
	private Reply handle(ChatSessionDismissRequest request) {
		logger.debug("Handling ChatSessionDismissRequest");
		
		ChatSession chatSession = chatModel.getChatSessions().get("id", request.getChatSessionId());
		if (chatSession == null) {
			return new Reply(new Exception("Failed to locate the local chat session"));
		}
		
		User dismissingUser = coreServerModel.getUsers().get("id", request.getDismissingUserId());
		if (dismissingUser == null) {
			return new Reply(new Exception("Failed to locate the local user"));
		}
		
		// A user who is in neither role changes no flag, though the both-dismissed check below
		// still runs.
		if (dismissingUser.equals(chatSession.getSourceUser())) {
			chatSession.setSourceDismissed(true);
		} else if (dismissingUser.equals(chatSession.getDestinationUser())) {
			chatSession.setDestinationDismissed(true);
		}
		
		// The session is removed from the model and from both users' collections only once both
		// sides have dismissed it.
		if (chatSession.isSourceDismissed() && chatSession.isDestinationDismissed()) {
			logger.debug("Ending chat session {}", chatSession);
			
			chatModel.removeChatSession(chatSession);
			
			UserParameter userParameter = chatSession.getSourceUser().getParameters().get("key", "com.evleren.panel.chat.user.param.chatsessioncollection");
			((ModelIndexedCollection)userParameter.getValue()).removeElement(chatSession);
			
			userParameter = chatSession.getDestinationUser().getParameters().get("key", "com.evleren.panel.chat.user.param.chatsessioncollection");
			((ModelIndexedCollection)userParameter.getValue()).removeElement(chatSession);
		}
		
		return new Reply();
	}
	
	/**
	 * The reply is returned before the message is stored, so a true reply means only that the
	 * session and user were found.
	 */
	private PermissibleReply handle(final SendChatMessageRequest request) {
		logger.debug("Handling SendChatMessageRequest");
		
		// Declared final because the anonymous thread below captures these values.
		final ChatSession chatSession = chatModel.getChatSessions().get("id", request.getChatSessionId());
		if (chatSession == null) {
			return new PermissibleReply(new Exception("Failed to locate the local chat session"));
		}
		
		final User user = coreServerModel.getUsers().get("id", request.getRequestingUserId());
		if (user == null) {
			return new PermissibleReply(new Exception("Failed to locate the local user"));
		}
		
		
		// The work runs on a new thread per message, so messages sent close together may be
		// applied in any order.
		new Thread() {
			@Override
			public void run() {
				// Sending resets the sender's chat state to IDLE, and clearing both dismissed
				// flags reopens the session for both users.
				if (user.equals(chatSession.getSourceUser())) {
					chatSession.setSourceUserChatState(ChatSession.ChatState.IDLE);
				} else if (user.equals(chatSession.getDestinationUser())) {
					chatSession.setDestinationUserChatState(ChatSession.ChatState.IDLE);
				}
				
				chatSession.setSourceDismissed(false);
				chatSession.setDestinationDismissed(false);
				
				logger.debug("Adding new chat message \"{}\" to chat session {}", request.getBody(), chatSession);
				ChatMessage chatMessage = new ChatMessage(user, System.currentTimeMillis(), request.getBody());
				chatSession.addChatMessage(chatMessage);
			}
		}.start();
		
		return new PermissibleReply(true);
	}
	
	/**
	 * Failures are returned as PermissibleReply carrying the exception, while success returns a
	 * plain Reply.
	 */
	private Reply handle(ChatSessionChatStateSetRequest request) {
		logger.debug("Handling ChatSessionChatStateSetRequest");
		
		ChatSession chatSession = chatModel.getChatSessions().get("id", request.getChatSessionId());
		if (chatSession == null) {
			return new PermissibleReply(new Exception("Failed to locate the local chat session"));
		}
		
		User user = coreServerModel.getUsers().get("id", request.getUserId());
		if (user == null) {
			return new PermissibleReply(new Exception("Failed to locate the local user"));
		}
		
		
		// A user who is neither the source nor the destination leaves both chat states unchanged.
		if (user.equals(chatSession.getSourceUser())) {
			chatSession.setSourceUserChatState(request.getChatState());
		} else if (user.equals(chatSession.getDestinationUser())) {
			chatSession.setDestinationUserChatState(request.getChatState());
		}
		
		return new Reply();
	}

	@Override
	public void collectionChange(CollectionChangeEvent event) {
		User user = (User)event.getValue();
		
		// A removed user's sessions are only marked dismissed on that user's side and stay in the
		// model until the other side also dismisses them.
		if (event.getType() == CollectionChangeEvent.Type.REMOVE) {
			Set<ChatSession> sourceSessions = new HashSet<ChatSession>();
			sourceSessions.addAll(chatModel.getChatSessions().getAll("sourceUser", user));
			
			for (ChatSession session : sourceSessions) {
				session.setSourceDismissed(true);
			}
			
			Set<ChatSession> destinationSessions = new HashSet<ChatSession>();
			destinationSessions.addAll(chatModel.getChatSessions().getAll("destinationUser", user));
			
			for (ChatSession session : destinationSessions) {
				session.setDestinationDismissed(true);
			}
		} else {
			// Every event type other than REMOVE is treated as an added user and gets a new
			// session collection parameter.
			addUser(user);
		}
		
	}
}
