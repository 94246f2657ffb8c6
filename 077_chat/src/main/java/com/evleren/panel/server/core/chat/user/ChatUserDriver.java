/*
 * Connects one panel user to a pluggable chat driver. At startup it makes sure the user has a
 * chat-session collection, a roster collection and a chat-profile parameter, then opens an OSGi
 * tracker for the ComponentFactory matching the selected driver id and creates a driver instance
 * from it. The driver reports back through onChatDriverEvent, which updates sessions, roster items
 * and the profile. Requests from the request server are permission-checked and turned into events
 * handed to the driver. Status, login and display-name changes are pushed to the driver as
 * presence and display-name events, but only while a driver is loaded and the profile is marked
 * connected. Switching the selected driver unloads the current instance first, which empties
 * sessions and roster and drops the chat user id mapping.
 */
package com.evleren.panel.server.core.chat.user;

import com.evleren.panel.lib.admin.chat.service.ChatConfigurationModelService;
import com.evleren.panel.lib.chat.event.ChatConnectionEvent;
import com.evleren.panel.lib.chat.event.ChatDriverEvent;
import com.evleren.panel.lib.chat.event.ChatMessageEvent;
import com.evleren.panel.lib.chat.event.ChatRosterAddedEvent;
import com.evleren.panel.lib.chat.event.ChatRosterDisplayNameEvent;
import com.evleren.panel.lib.chat.event.ChatRosterObjectAddedEvent;
import com.evleren.panel.lib.chat.event.ChatRosterPresenceEvent;
import com.evleren.panel.lib.chat.event.ChatRosterRemovedEvent;
import com.evleren.panel.lib.chat.event.ChatSessionEndedEvent;
import com.evleren.panel.lib.chat.event.ChatSessionStartedEvent;
import com.evleren.panel.lib.chat.event.ChatStateEvent;
import com.evleren.panel.lib.chat.event.ChatUserIdEvent;
import com.evleren.panel.lib.chat.event.impl.ChatMessageEventImpl;
import com.evleren.panel.lib.chat.event.impl.ChatRosterDisplayNameEventImpl;
import com.evleren.panel.lib.chat.event.impl.ChatRosterPresenceEventImpl;
import com.evleren.panel.lib.chat.event.impl.ChatSessionEndedEventImpl;
import com.evleren.panel.lib.chat.event.impl.ChatSessionStartedEventImpl;
import com.evleren.panel.lib.chat.event.impl.ChatStateEventImpl;
import com.evleren.panel.lib.chat.exception.ChatException;
import com.evleren.panel.lib.chat.model.ChatMessage;
import com.evleren.panel.lib.chat.model.ChatRosterItem;
import com.evleren.panel.lib.chat.model.ChatSession;
import com.evleren.panel.lib.chat.model.UserChatProfile;
import com.evleren.panel.lib.chat.request.ChatSessionChatStateSetRequest;
import com.evleren.panel.lib.chat.request.ChatSessionDismissRequest;
import com.evleren.panel.lib.chat.request.ChatSessionStartRequest;
import com.evleren.panel.lib.chat.request.SendChatMessageRequest;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.request.Action;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserParameter;
import com.evleren.panel.lib.core.model.UserStatus;
import com.evleren.panel.lib.core.request.PermissibleReply;
import com.evleren.panel.lib.core.service.permissions.PermissionService;
import com.evleren.panel.server.core.chat.driver.service.ChatDriver;
import com.evleren.panel.server.core.chat.driver.service.ChatDriverListener;
import com.evleren.panel.server.core.chat.service.ChatUserIdService;
import com.evleren.panel.server.core.model.service.BaseUserDriver;
import com.evleren.panel.server.core.model.service.UserService;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Set;
import java.util.UUID;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This object is also the tracker's customizer, so the object that serves chat requests receives
 * addingService and removedService for the driver factory, and it is passed to the driver as its
 * listener.
 */
public class ChatUserDriver extends BaseUserDriver implements ChatDriverListener, RequestServer.RequestListener, PropertyChangeListener,
        CollectionChangeListener, ChatUserIdService.ChatUserIdMappingListener, ServiceTrackerCustomizer<ComponentFactory, ComponentFactory> {
    private static final Logger logger = LoggerFactory.getLogger(ChatUserDriver.class);
    //Services
    private PermissionService permissionService;
    /**
     * Used to register under a name built from the server id and the config id, so chat requests
     * for this user arrive at handleRequest.
     */
    private RequestServer requestServer;
    private ChatConfigurationModelService chatConfigurationModelService;
    private UserService userService;
    private ChatUserIdService chatUserIdService;
    //Instance
    private User.UserCollection<ChatSession> chatSessions;
    /**
     * Roster entries indexed by chatUserId. The add handlers reject a second item with the same
     * chatUserId, and getChatUserDisplayName reads names from here.
     */
    private User.UserCollection<ChatRosterItem> rosterItems;
    /**
     * Taken from the chat profile parameter at startup. Holds the chat user id, the connected flag
     * and the connection error message, which the presence and display-name updates check before
     * talking to the driver.
     */
    private UserChatProfile userChatProfile;
    /**
     * Set only between loadChatDriverInstance and unloadChatDriverInstance. While it is set,
     * loadChatDriverInstance refuses to create another instance.
     */
    private ComponentInstance chatDriverCompInstance;
    /**
     * Null when no driver is loaded. updateUserPresence and updateDisplayName return quietly on
     * null, while request handlers go through getChatDriver, which throws instead.
     */
    private ChatDriver chatDriver;
    private BundleContext bundleContext;
    /**
     * Read from a bundle context property at startup. It is part of the request listener name, so
     * startup stops without it.
     */
    private String coreServerId;
    /**
     * The UserStatus object this driver currently listens to. It is replaced on each userStatus
     * change, so property changes inside the status object trigger presence updates.
     */
    private UserStatus localUserStatus;
    private UserDisplayNameListener userDisplayNameListener;
    /**
     * Tracks factories matching the selected driver id. Set by loadChatDriver and closed and
     * cleared by unloadChatDriverInstance.
     */
    private ServiceTracker chatDriverServiceTracker;

    @Override
    public void startup(ComponentContext componentContext) {
        bundleContext = componentContext.getBundleContext();
        super.startup(componentContext);
        logger.debug("Starting ChatUserDriver username:{}", live.getUserName());
        coreServerId = bundleContext.getProperty("com.evleren.panel.server.id");
        // Without a server id the request listener name cannot be formed, so startup stops here
        // before any collection, parameter or listener is set up.
        if (coreServerId == null)
            throw new IllegalArgumentException("No server id provided.");
        // Reuses a collection already on the user under this key, or creates and adds one. The
        // roster and the chat profile parameter below follow the same pattern.
        chatSessions = (User.UserCollection<ChatSession>) live.getCollections().get("key", "com.evleren.panel.chat.user.param.chatsessioncollection");
        if (chatSessions == null) {
            chatSessions = new User.UserCollection<ChatSession>(live, "com.evleren.panel.chat.user.param.chatsessioncollection", ChatSession.class);
            live.addCollection(chatSessions);
        }
        rosterItems = (User.UserCollection<ChatRosterItem>) live.getCollections().get("key", "com.evleren.panel.chat.user.param.chatroster");
        if (rosterItems == null) {
            rosterItems = new User.UserCollection<ChatRosterItem>(live, "com.evleren.panel.chat.user.param.chatroster", ChatRosterItem.class);
            live.addCollection(rosterItems);
        }
        UserParameter chatProfileParam = live.getParameters().get("key", "com.evleren.panel.chat.user.param.chatprofile");
        if (chatProfileParam == null) {
            chatProfileParam = new UserParameter(live);
            chatProfileParam.setKey("com.evleren.panel.chat.user.param.chatprofile");
            // A fresh profile built from the config id is stored only when the user has no profile
            // parameter yet.
            chatProfileParam.setValue(new UserChatProfile(config.getId()));
            live.addParameter(chatProfileParam);
        }
        userChatProfile = (UserChatProfile) chatProfileParam.getValue();
        // Loading only opens a tracker. The instance is created in addingService when open finds a
        // matching factory or one is registered later. A failure is logged, and startup continues
        // with no driver.
        try {
            loadChatDriver(chatConfigurationModelService.getChatConfigurationModel().getSelectedChatDriverId());
        } catch (Exception e) {
            logger.error("Failed to load chat driver", e);
        }
        // Later changes to the selected driver id reach propertyChange, which reloads the driver.
        chatConfigurationModelService.getChatConfigurationModel().addPropertyChangeListener("selectedChatDriverId", this);
        try {
            // Example: with server id s1 and config id 42, the name registered is
            // com.evleren.panel.server.core.chat.request-s1-42. shutdown builds the same string to
            // unregister.
            requestServer.registerRequestListener("com.evleren.panel.server.core.chat.request-" + coreServerId + "-" + config.getId(), this);
        } catch (Exception e) {
            logger.error("Failed to register as a listener for chat requests", e);
        }
        // Attaches to the current status object and sends presence if a driver is already loaded
        // and connected.
        setLocalUserStatus(live.getUserStatus());
        // A replaced status object and any change to the user's logins both re-send presence,
        // because availability depends on whether a login exists.
        live.addPropertyChangeListener("userStatus", this);
        live.addCollectionChangeListener("userLogin", this);
        chatUserIdService.addChatUserIdMappingListener(this);
        // Created last. Its constructor pushes the display name at once if the display-name
        // parameter exists, and then listens for later changes.
        userDisplayNameListener = new UserDisplayNameListener();
    }

    @Override
    public void shutdown(ComponentContext componentContext) {
        super.shutdown(componentContext);
        logger.debug("Stopping ChatUserDriver username:{}", live.getUserName());
        // Null when startup stopped before its last step.
        if (userDisplayNameListener != null)
            userDisplayNameListener.dispose();
        // Listeners are removed before unloading, so a late driver-id, status or login change no
        // longer reaches this object during teardown.
        chatConfigurationModelService.getChatConfigurationModel().removePropertyChangeListener("selectedChatDriverId", this);
        chatUserIdService.removeChatUserIdMappingListener(this);
        live.removeCollectionChangeListener("userLogin", this);
        live.removePropertyChangeListener("userStatus", this);
        // Passing null detaches from the current status object without sending presence.
        setLocalUserStatus(null);
        try {
            requestServer.unregisterRequestListener("com.evleren.panel.server.core.chat.request-" + coreServerId + "-" + config.getId());
        } catch (Exception e) {
            logger.error("Failed to unregister as a listener for chat requests", e);
        }
        // Unloading disposes the instance, closes the tracker, empties both collections and drops
        // the chat id mapping. It therefore has to run while chatSessions, rosterItems and
        // userChatProfile are still set.
        unloadChatDriverInstance();
        // The collections and the profile parameter are removed from the user only after they were
        // emptied above.
        live.removeCollection(chatSessions);
        live.removeCollection(rosterItems);
        live.removeParameter(live.getParameters().get("key", "com.evleren.panel.chat.user.param.chatprofile"));
    }

//OSGi Refs------------------------------------------------------------------------------------------------------------

    public void setPermissionService(PermissionService permissionService) {
        this.permissionService = permissionService;
    }

    public void setRequestServer(RequestServer requestServer) {
        this.requestServer = requestServer;
    }

    public void setChatConfigurationModelService(ChatConfigurationModelService chatConfigurationModelService) {
        this.chatConfigurationModelService = chatConfigurationModelService;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public void setChatUserIdService(ChatUserIdService chatUserIdService) {
        this.chatUserIdService = chatUserIdService;
    }

//Functionality--------------------------------------------------------------------------------------------------------

    private void setLocalUserStatus(UserStatus localUserStatus) {
        // Detaches from the previous status object first, so changes on the old status no longer
        // trigger updates.
        if (this.localUserStatus != null)
            this.localUserStatus.removePropertyChangeListener(this);
        this.localUserStatus = localUserStatus;
        if (localUserStatus != null) {
            localUserStatus.addPropertyChangeListener(this);
            try {
                // Presence is sent once straight away for the new status. Failures are logged
                // rather than thrown, since callers include startup and property callbacks.
                updateUserPresence();
            } catch (ChatException e) {
                logger.error("Failed to update user presence", e);
            }
        }
    }

    private synchronized void loadChatDriver(String chatDriverId) throws InvalidSyntaxException {
        // Any current instance and tracker are discarded first, which also clears sessions, roster
        // and chat user id. Switching drivers therefore starts from empty state.
        unloadChatDriverInstance();
        logger.debug("Requesting chat driver chatDriverId:{} username:{}", chatDriverId, live.getUserName());
        // Example: driver id d1 gives
        // (&(component.factory=com.evleren.panel.server.core.chat.driver.factory)(component.name=d1)).
        // An id containing filter syntax characters makes createFilter throw
        // InvalidSyntaxException, which every caller logs.
        String chatDriverFilterStr = "(&(component.factory=com.evleren.panel.server.core.chat.driver.factory)"
                + "(component.name=" + chatDriverId + "))";
        Filter chatDriverFilter = bundleContext.createFilter(chatDriverFilterStr);
        // Because this object is the customizer, open makes the tracker call addingService for
        // each matching factory, and it calls removedService when a factory goes away or the
        // tracker closes.
        chatDriverServiceTracker = new ServiceTracker(bundleContext, chatDriverFilter, this);
        chatDriverServiceTracker.open();
    }

    private synchronized ComponentFactory loadChatDriverInstance(ServiceReference<ComponentFactory> reference) {
        // Only one instance is allowed at a time. addingService catches this exception, logs it
        // and returns null, so the tracker does not keep that factory.
        if (chatDriverCompInstance != null)
            throw new ServiceException("Cannot load an instance of the new chat driver. An instance is already loaded");
        logger.debug("Loading chat driver username:{}", live.getUserName());
        // The driver receives the user, the config and this object as its listener, so it reports
        // back through onChatDriverEvent.
        Dictionary properties = new Hashtable();
        properties.put("live", live);
        properties.put("config", config);
        properties.put("listener", this);
        // The service obtained here is released with ungetService in removedService.
        ComponentFactory componentFactory = bundleContext.getService(reference);
        chatDriverCompInstance = componentFactory.newInstance(properties);
        chatDriver = (ChatDriver) chatDriverCompInstance.getInstance();
        // Presence and display name are pushed at once, but both return early unless the profile
        // already says connected. They are sent again when a connected ChatConnectionEvent
        // arrives.
        try {
            updateUserPresence();
        } catch (ChatException e) {
            logger.error("Failed to initialize chat presence", e);
        }
        try {
            updateDisplayName();
        } catch (ChatException e) {
            logger.error("Failed to initialize the chat display name", e);
        }
        return componentFactory;
    }

    private synchronized void unloadChatDriverInstance() {
        logger.debug("UnLoading chat driver username:{}", live.getUserName());
        // Clearing chatDriver here makes updateUserPresence and updateDisplayName no-ops and makes
        // getChatDriver throw until a new instance loads.
        if (chatDriverCompInstance != null) {
            chatDriverCompInstance.dispose();
            chatDriverCompInstance = null;
            chatDriver = null;
        }
        if (chatDriverServiceTracker != null) {
            chatDriverServiceTracker.close();
            chatDriverServiceTracker = null;
        }
        // Every session and roster item from the old driver is removed through removeElement on
        // its collection.
        for (ChatSession chatSession : chatSessions.getElements())
            chatSessions.removeElement(chatSession);
        for (ChatRosterItem chatRosterItem : rosterItems.getElements())
            rosterItems.removeElement(chatRosterItem);
        // The mapping is dropped so chatUserIdService stops resolving this chat id to the user.
        // The profile is then reset to disconnected, with no id and no error message.
        String chatUserId = userChatProfile.getChatUserId();
        if (chatUserId != null && !chatUserId.isEmpty())
            chatUserIdService.removeChatUserIdMapping(chatUserId);
        userChatProfile.setChatUserId(null);
        userChatProfile.setConnected(false);
        userChatProfile.setConnectionErrorMessage(null);
    }

//ChatDriver Event Handling--------------------------------------------------------------------------------------------

    public void onChatDriverEvent(ChatDriverEvent event) throws ChatException {
        // Dispatches on runtime type in this order. An event implementing several of these
        // interfaces goes only to the first match, so ChatRosterAddedEvent wins over
        // ChatRosterObjectAddedEvent. Unmatched types are ignored, and ChatExceptions from
        // handlers propagate to the caller.
        if (event instanceof ChatUserIdEvent)
            handle((ChatUserIdEvent) event);
        else if (event instanceof ChatConnectionEvent)
            handle((ChatConnectionEvent) event);
        else if (event instanceof ChatSessionStartedEvent)
            handle((ChatSessionStartedEvent) event);
        else if (event instanceof ChatSessionEndedEvent)
            handle((ChatSessionEndedEvent) event);
        else if (event instanceof ChatMessageEvent)
            handle((ChatMessageEvent) event);
        else if (event instanceof ChatStateEvent)
            handle((ChatStateEvent) event);
        else if (event instanceof ChatRosterAddedEvent)
            handle((ChatRosterAddedEvent) event);
        else if (event instanceof ChatRosterObjectAddedEvent)
            handle((ChatRosterObjectAddedEvent) event);
        else if (event instanceof ChatRosterRemovedEvent)
            handle((ChatRosterRemovedEvent) event);
        else if (event instanceof ChatRosterDisplayNameEvent)
            handle((ChatRosterDisplayNameEvent) event);
        else if (event instanceof ChatRosterPresenceEvent)
            handle((ChatRosterPresenceEvent) event);
    }

    private void handle(ChatUserIdEvent event) {
        logger.debug("Setting chat user id on user username:{} chatUserId:{}", live.getUserName(), event.getChatUserId());
        String oldChatUserId = userChatProfile.getChatUserId();
        String newChatUserId = event.getChatUserId();
        userChatProfile.setChatUserId(newChatUserId);
        // Null-safe comparison, where two nulls count as equal. Example: old a and new b removes
        // the mapping for a and maps b to this user. Old a and new a leaves the mapping alone.
        // Empty ids are stored on the profile but never mapped.
        boolean chatUserIdsMatch = oldChatUserId == null ? newChatUserId == null : oldChatUserId.equals(newChatUserId);
        if (!chatUserIdsMatch) {
            if (oldChatUserId != null && !oldChatUserId.isEmpty())
                chatUserIdService.removeChatUserIdMapping(oldChatUserId);
            if (newChatUserId != null && !newChatUserId.isEmpty())
                chatUserIdService.addChatUserIdMapping(newChatUserId, live);
        }
    }

    private void handle(ChatConnectionEvent event) {
        logger.debug("Setting chat profile connection status on user username:{} connected:{} errorMessage:{}",
                live.getUserName(), event.isConnected(), event.getErrorMessage());
        userChatProfile.setConnected(event.isConnected());
        userChatProfile.setConnectionErrorMessage(event.getErrorMessage());
        // Presence and display name are re-sent only on connect. A disconnect just records the
        // flag and the error message.
        if (event.isConnected()) {
            try {
                updateUserPresence();
            } catch (ChatException e) {
                logger.error("Failed to update chat presence username:{}", live.getUserName(), e);
            }
            try {
                updateDisplayName();
            } catch (ChatException e) {
                logger.error("Failed to update chat display name username:{}", live.getUserName(), e);
            }
        }
    }

    private void handle(ChatSessionStartedEvent event) throws ChatException {
        // Thread ids must be unique among this user's sessions, and a repeated start fails before
        // anything is added.
        if (chatSessions.getElements().containsIndex("threadId", event.getThreadId()))
            throw new ChatException("User chat session with thread id already exists threadId:" + event.getThreadId());
        logger.debug("Creating a new user chat session threadId:{} username:{} destinationId:{}",
                event.getThreadId(), live.getUserName(), event.getDestinationId());
        // The destination display name is resolved once here and refreshed later by
        // updateDisplayNameOnChatSessions when the roster or the id mapping changes.
        ChatSession chatSession = new ChatSession(event.getThreadId(), event.getTimeStamp(), live,
                event.getDestinationId(), getChatUserDisplayName(event.getDestinationId()));
        chatSessions.addElement(chatSession);
    }

    private void handle(ChatSessionEndedEvent event) throws ChatException {
        // getAll returns every session with this thread id, so all of them are removed. Finding
        // none is an error.
        Set<ChatSession> chatSessions = this.chatSessions.getElements().getAll("threadId", event.getThreadId());
        if (chatSessions.isEmpty())
            throw new ChatException("Failed to locate the chat session to end threadId:" + event.getThreadId()
                    + " username:" + live.getUserName());
        for (ChatSession chatSession : chatSessions) {
            logger.debug("Removing user chat session threadId:{} username:{} destinationId:{}",
                    chatSession.getThreadId(), live.getUserName(), chatSession.getDestinationId());
            this.chatSessions.removeElement(chatSession);
        }
    }

    private void handle(ChatMessageEvent event) throws ChatException {
        // Each matching session gets its own ChatMessage. Finding no session for the thread is an
        // error, so messages for unknown threads are not stored.
        Set<ChatSession> chatSessions = this.chatSessions.getElements().getAll("threadId", event.getThreadId());
        if (chatSessions.isEmpty())
            throw new ChatException("Failed to locate the chat session to append the message to threadId:" + event.getThreadId()
                    + " username:" + live.getUserName());
        // Looked up once, before the loop, and reused for every matching session.
        String sourceDisplayName = getChatUserDisplayName(event.getSourceId());
        for (ChatSession chatSession : chatSessions) {
            logger.debug("Adding new chat message to chat session threadId:{} username:{} sourceId:{} body:{}",
                    chatSession.getThreadId(), live.getUserName(), event.getSourceId(), event.getBody());
            ChatMessage chatMessage = new ChatMessage(chatSession, event.getSourceId(), sourceDisplayName,
                    event.getTimestamp(), event.getBody(), event.isError());
            chatSession.addChatMessage(chatMessage);
        }
    }

    private void handle(ChatStateEvent event) throws ChatException {
        // The chat state is applied to every session with the thread id. Finding none throws.
        Set<ChatSession> chatSessions = this.chatSessions.getElements().getAll("threadId", event.getThreadId());
        if (chatSessions.isEmpty())
            throw new ChatException("Failed to locate the chat session to set chat state on threadId:" + event.getThreadId()
                    + " username:" + live.getUserName());
        for (ChatSession chatSession : chatSessions) {
            logger.debug("Setting chat state on chat session threadId:{} username:{} chatState:{}",
                    chatSession.getThreadId(), live.getUserName(), event.getChatState());
            chatSession.setChatState(event.getChatState());
        }
    }

    private void handle(ChatRosterAddedEvent event) throws ChatException {
        // Creates a roster item from the id alone, while the object-added variant below stores the
        // driver's item as given. Both refresh session names, because roster names feed
        // getChatUserDisplayName.
        if (rosterItems.getElements().containsIndex("chatUserId", event.getChatUserId()))
            throw new ChatException("The user already has a roster item for the given chat user chatUserId:"
                    + event.getChatUserId());
        logger.debug("Adding a new roster item username:{} chatUserId:{}", live.getUserName(), event.getChatUserId());
        ChatRosterItem chatRosterItem = new ChatRosterItem(event.getChatUserId());
        rosterItems.addElement(chatRosterItem);
        updateDisplayNameOnChatSessions(event.getChatUserId());
    }

    private void handle(ChatRosterObjectAddedEvent event) throws ChatException {
        // Duplicate check on chatUserId, identical to the plain added event, before the driver's
        // own item is stored.
        if (rosterItems.getElements().containsIndex("chatUserId", event.getChatUserId()))
            throw new ChatException("The user already has a roster item for the given chat user chatUserId:"
                    + event.getChatUserId());
        logger.debug("Adding a new roster item username:{} chatUserId:{}", live.getUserName(), event.getChatUserId());
        rosterItems.addElement(event.getChatRosterItem());
        updateDisplayNameOnChatSessions(event.getChatUserId());
    }

    private void handle(ChatRosterRemovedEvent event) throws ChatException {
        // getChatRosterItem throws when the id is missing, so an unknown id fails before anything
        // changes. After removal, sessions for that id fall back to the mapped user's name or the
        // raw id.
        ChatRosterItem chatRosterItem = getChatRosterItem(event.getChatUserId());
        logger.debug("Removing roster item username:{} chatUserId:{}", live.getUserName(), event.getChatUserId());
        rosterItems.removeElement(chatRosterItem);
        updateDisplayNameOnChatSessions(event.getChatUserId());
    }

    private void handle(ChatRosterDisplayNameEvent event) throws ChatException {
        // The new name takes effect on sessions only when no panel user is mapped to the id, since
        // a mapped user's name has precedence.
        ChatRosterItem chatRosterItem = getChatRosterItem(event.getChatUserId());
        logger.debug("Updating roster item display name username:{} chatUserId:{} displayName:{}",
                live.getUserName(), event.getChatUserId(), event.getDisplayName());
        chatRosterItem.setDisplayName(event.getDisplayName());
        updateDisplayNameOnChatSessions(event.getChatUserId());
    }

    private void handle(ChatRosterPresenceEvent event) throws ChatException {
        // Presence updates touch only the roster item. Session display names are not refreshed
        // here.
        ChatRosterItem chatRosterItem = getChatRosterItem(event.getChatUserId());
        logger.debug("Updating roster item presence username:{} chatUserId:{} availabilityType:{} presenceType:{} " +
                        "status:{} note:{} returnTime:{}", live.getUserName(), event.getChatUserId(),
                event.getAvailabilityType(), event.getPresenceType(), event.getStatus(), event.getNote(), event.getReturnTime());
        chatRosterItem.setAvailabilityType(event.getAvailabilityType());
        chatRosterItem.setPresenceType(event.getPresenceType());
        chatRosterItem.setStatus(event.getStatus());
        chatRosterItem.setNote(event.getNote());
        chatRosterItem.setReturnTime(event.getReturnTime());
    }

//Request Handling-----------------------------------------------------------------------------------------------------

    public Reply handleRequest(Request request) {
        // Any exception from a handler, ChatException included, becomes an error Reply. A request
        // of any other type gets null.
        try {
            if (request instanceof ChatSessionStartRequest)
                return handle((ChatSessionStartRequest) request);
            else if (request instanceof ChatSessionDismissRequest)
                return handle((ChatSessionDismissRequest) request);
            else if (request instanceof SendChatMessageRequest)
                return handle((SendChatMessageRequest) request);
            else if (request instanceof ChatSessionChatStateSetRequest)
                return handle((ChatSessionChatStateSetRequest) request);
        } catch (Exception e) {
            return new Reply(e);
        }
        return null;
    }

    public void handleAction(Action action) {
        // Every action is rejected on this listener.
        throw new UnsupportedOperationException();
    }

    private Reply handle(final ChatSessionStartRequest request) throws ChatException {
        logger.debug("Handling ChatSessionStartRequest username:{} destinationUserId:{} ", live.getUserName(), request.getDestinationUserId());
        // Both users must exist, and the requesting user must have the chat permission on the
        // destination. A denial returns PermissibleReply(false) rather than throwing.
        User requestingUser = userService.getById(request.getRequestingUserId());
        if (requestingUser == null)
            throw new ChatException("Failed to locate requesting user userId:" + request.requestingUserId);
        User destinationUser = userService.getById(request.getDestinationUserId());
        if (destinationUser == null)
            throw new ChatException("Failed to locate destination user userId:" + request.getDestinationUserId());
        if (!permissionService.can(requestingUser, "chat", destinationUser))
            return new PermissibleReply(false);
        // Throws when the destination has no chat profile parameter, no profile, or an empty chat
        // id.
        String destinationChatUserId = getUserChatId(destinationUser);
        // Only one session per destination chat id is allowed.
        if (chatSessions.getElements().containsIndex("destinationId", destinationChatUserId))
            throw new ChatException("A ChatSession between the user and the destination already exists" +
                    " username:" + live.getUserName() + " destiationId:" + destinationChatUserId);
        // No session is added here. The driver receives a start event with a new random thread id,
        // and the local list changes only in handle(ChatSessionStartedEvent), so the session
        // appears if the driver reports it back.
        String threadId = UUID.randomUUID().toString();
        long timeStamp = System.currentTimeMillis();
        getChatDriver().onChatDriverEvent(new ChatSessionStartedEventImpl(threadId, destinationChatUserId, timeStamp));
        return new Reply();
    }

    private Reply handle(ChatSessionDismissRequest request) throws ChatException {
        logger.debug("Handling ChatSessionDismissRequest username:{} chatSessionId:{}", live.getUserName(), request.getChatSessionId());
        // Looks up by session id, not thread id, then asks the driver to end the thread. The local
        // session stays until an end event comes back through onChatDriverEvent.
        ChatSession chatSession = chatSessions.getElements().get("id", request.getChatSessionId());
        if (chatSession == null)
            throw new ChatException("Failed to locate the chat session to dismiss chatSessionId:" + request.getChatSessionId()
                    + " username:" + live.getUserName());
        getChatDriver().onChatDriverEvent(
                new ChatSessionEndedEventImpl(chatSession.getThreadId(), chatSession.getDestinationId()));
        return new Reply();
    }

    private Reply handle(SendChatMessageRequest request) throws ChatException {
        logger.debug("Handling SendChatMessageRequest username:{} chatSessionId:{} body:{}",
                live.getUserName(), request.getChatSessionId(), request.getBody());
        ChatSession chatSession = chatSessions.getElements().get("id", request.getChatSessionId());
        if (chatSession == null)
            throw new ChatException("Failed to locate the chat session to send the message on chatSessionId:" + request.getChatSessionId()
                    + " username:" + live.getUserName());
        User requestingUser = userService.getById(request.getRequestingUserId());
        if (requestingUser == null)
            throw new ChatException("Failed to locate requesting user userId:" + request.requestingUserId);
        // Permission is checked only when the destination chat id maps to a panel user. For an
        // unmapped chat id the message goes to the driver without that check.
        User destinationUser = chatUserIdService.getUser(chatSession.getDestinationId());
        if (destinationUser != null) {
            if (!permissionService.can(requestingUser, "chat", destinationUser))
                return new PermissibleReply(false);
        }
        long timeStamp = System.currentTimeMillis();
        // The source id is this user's own chat id, which must be set, or getUserChatId throws
        // before anything is sent.
        String chatUserId = getUserChatId(live);
        getChatDriver().onChatDriverEvent(new ChatMessageEventImpl(chatSession.getThreadId(), chatSession.getDestinationId(),
                chatUserId, timeStamp, request.getBody(), false));
        // After the message, the driver is told that the thread's chat state is IDLE.
        getChatDriver().onChatDriverEvent(new ChatStateEventImpl(chatSession.getThreadId(), chatSession.getDestinationId(),
                ChatSession.ChatState.IDLE));
        return new Reply();
    }

    private Reply handle(ChatSessionChatStateSetRequest request) throws ChatException {
        logger.debug("Handling ChatSessionChatStateSetRequest username:{} chatSessionId:{} chatState:{}",
                live.getUserName(), request.getChatSessionId(), request.getChatState());
        // Same lookup by session id as the other requests. The requested state is passed to the
        // driver unchanged.
        ChatSession chatSession = chatSessions.getElements().get("id", request.getChatSessionId());
        if (chatSession == null)
            throw new ChatException("Failed to locate the chat session that is changing chat state chatSessionId:" + request.getChatSessionId()
                    + " username:" + live.getUserName());
        getChatDriver().onChatDriverEvent(
                new ChatStateEventImpl(chatSession.getThreadId(), chatSession.getDestinationId(), request.getChatState()));
        return new Reply();
    }

//Functionality--------------------------------------------------------------------------------------------------------

    private void updateUserPresence() throws ChatException {
        // Nothing is sent without a driver or before the profile is connected.
        if (chatDriver == null)
            return;
        if (!userChatProfile.isConnected())
            return;
        UserStatus userStatus = live.getUserStatus();
        // Availability depends only on whether the user has any login at all.
        ChatRosterItem.AvailabilityType availabilityType = live.getUserLogins().values().isEmpty()
                ? ChatRosterItem.AvailabilityType.UNAVAILABLE : ChatRosterItem.AvailabilityType.AVAILABLE;
        ChatRosterItem.PresenceType presenceType = ChatRosterItem.PresenceType.AVAILABLE;
        // Mapping: away and unavailable become AWAY, xa becomes XA, dnd becomes DND, chat becomes
        // CHAT, and any other type stays AVAILABLE. Example: type dnd with one login sends
        // AVAILABLE availability and DND presence.
        if (userStatus.getType().equals("away") || userStatus.getType().equals("unavailable"))
            presenceType = ChatRosterItem.PresenceType.AWAY;
        else if (userStatus.getType().equals("xa"))
            presenceType = ChatRosterItem.PresenceType.XA;
        else if (userStatus.getType().equals("dnd"))
            presenceType = ChatRosterItem.PresenceType.DND;
        else if (userStatus.getType().equals("chat"))
            presenceType = ChatRosterItem.PresenceType.CHAT;
        // Keyed by the config id, the same key used for display-name events.
        ChatRosterPresenceEventImpl event = new ChatRosterPresenceEventImpl(config.getId(), availabilityType,
                presenceType, userStatus.getName(), userStatus.getNote(), userStatus.getReturnTime());
        chatDriver.onChatDriverEvent(event);
    }

    private void updateDisplayName() throws ChatException {
        String chatUserId = userChatProfile.getChatUserId();
        // chatUserIdService listeners are notified whenever a chat id is set, even with no driver.
        // Only the driver notification below waits for a loaded, connected driver.
        if (chatUserId != null && !chatUserId.isEmpty())
            chatUserIdService.fireChatUserIdDisplayNameChangedEvent(chatUserId);
        if (chatDriver == null)
            return;
        if (!userChatProfile.isConnected())
            return;
        ChatRosterDisplayNameEventImpl event = new ChatRosterDisplayNameEventImpl(config.getId(),
                live.getDisplayedName());
        chatDriver.onChatDriverEvent(event);
    }

    private String getChatUserDisplayName(String chatUserId) {
        // Precedence is the panel user mapped to this chat id, then a non-empty roster display
        // name, then the raw id. Example: an unmapped id x whose roster name is empty returns x.
        User destinationUser = chatUserIdService.getUser(chatUserId);
        if (destinationUser != null)
            return destinationUser.getDisplayedName();
        else {
            ChatRosterItem chatRosterItem = rosterItems.getElements().get("chatUserId", chatUserId);
            if (chatRosterItem != null
                    && chatRosterItem.getDisplayName() != null && !chatRosterItem.getDisplayName().isEmpty())
                return chatRosterItem.getDisplayName();
            return chatUserId;
        }
    }

    private void updateDisplayNameOnChatSessions(String chatUserId) {
        // Resolves the name once and writes it to every session whose destination is this chat id.
        // If no session matches, nothing changes.
        Set<ChatSession> chatSessions = this.chatSessions.getElements().getAll("destinationId", chatUserId);
        String displayName = getChatUserDisplayName(chatUserId);
        for (ChatSession chatSession : chatSessions)
            chatSession.setDestinationDisplayName(displayName);
    }

    private ChatDriver getChatDriver() throws ChatException {
        // Request handlers call this, so a missing driver becomes a ChatException that
        // handleRequest turns into an error reply.
        if (chatDriver == null)
            throw new ChatException("No chat driver loaded");
        return chatDriver;
    }

    private ChatRosterItem getChatRosterItem(String chatUserId) throws ChatException {
        // Shared by the roster removal, name and presence handlers, which all require the item to
        // exist already.
        ChatRosterItem chatRosterItem = rosterItems.getElements().get("chatUserId", chatUserId);
        if (chatRosterItem == null)
            throw new ChatException("The user does not have a roster item form the give chat user chatUserId:"
                    + chatUserId);
        return chatRosterItem;
    }

    private String getUserChatId(User user) throws ChatException {
        // Reads the chat id from the given user's own chat profile parameter. Each missing step,
        // whether parameter, profile or id, throws with the username.
        UserParameter userParameter = user.getParameters().get("key", "com.evleren.panel.chat.user.param.chatprofile");
        if (userParameter == null)
            throw new ChatException("Cannot determine the user's chat id"
                    + " username:" + user.getUserName() + ": no user chat profile parameter found");
        UserChatProfile userChatProfile = (UserChatProfile) userParameter.getValue();
        if (userChatProfile == null)
            throw new ChatException("Cannot determine the user's chat id"
                    + " username:" + user.getUserName() + ": no user chat profile found");
        String chatUserId = userChatProfile.getChatUserId();
        if (chatUserId == null || chatUserId.isEmpty())
            throw new ChatException("Cannot determine the user's chat id"
                    + " username:" + user.getUserName() + ": no chat user id found");
        return chatUserId;
    }

//ServiceTracker Implementation----------------------------------------------------------------------------------------

    public ComponentFactory addingService(ServiceReference<ComponentFactory> reference) {
        // Returning null when loading fails tells the tracker not to track this factory, so
        // removedService is not called for it.
        ComponentFactory componentFactory = null;
        try {
            componentFactory = loadChatDriverInstance(reference);
        } catch (Exception e) {
            logger.error("Failed to load the chat driver instance", e);
        }
        return componentFactory;
    }

    public void modifiedService(ServiceReference<ComponentFactory> reference, ComponentFactory componentFactory) {

    }

    public void removedService(ServiceReference<ComponentFactory> reference, ComponentFactory componentFactory) {
        synchronized (this) {
            // unloadChatDriverInstance would close the tracker, so the field is hidden during the
            // unload and restored afterwards. The tracker stays open and can pick up a matching
            // factory again, while the instance, sessions, roster and chat id are cleared. When
            // close in unloadChatDriverInstance triggers this callback, the instance is already
            // disposed.
            ServiceTracker tracker = chatDriverServiceTracker;
            chatDriverServiceTracker = null;
            unloadChatDriverInstance();
            chatDriverServiceTracker = tracker;
        }
        // Releases the service obtained with getService in loadChatDriverInstance.
        bundleContext.ungetService(reference);
    }

//PropertyChangeListener Implementation--------------------------------------------------------------------------------

    public void propertyChange(PropertyChangeEvent event) {
        // Checks by property name first and then by source. Any other property change on the
        // attached UserStatus re-sends presence.
        if (event.getPropertyName().equals("userStatus"))
            setLocalUserStatus((UserStatus) event.getNewValue());
        else if (event.getPropertyName().equals("selectedChatDriverId")) {
            try {
                // A new driver id reloads from scratch, clearing current sessions and roster
                // before the new tracker opens.
                loadChatDriver((String) event.getNewValue());
            } catch (InvalidSyntaxException e) {
                logger.error("Failed to load chat driver username:{}", live.getUserName(), e);
            }
        } else if (event.getSource() instanceof UserStatus) {
            try {
                updateUserPresence();
            } catch (ChatException e) {
                logger.error("Failed to update chat presence username:{}", live.getUserName(), e);
            }
        }
    }

//CollectionChangeListener---------------------------------------------------------------------------------------------

    public void collectionChange(CollectionChangeEvent event) {
        // Registered only for the userLogin collection, so any login added or removed recomputes
        // availability.
        try {
            updateUserPresence();
        } catch (ChatException e) {
            logger.error("Failed to update chat presence username:{}", live.getUserName(), e);
        }
    }

//ChatUserIdMappingListener--------------------------------------------------------------------------------------------

    public void onChatUserIdMappingChange(ChatUserIdService.ChatUserIdMappingEvent evt) {
        // A chat id gaining or losing its panel user changes which name getChatUserDisplayName
        // picks, so sessions with that destination are refreshed.
        updateDisplayNameOnChatSessions(evt.getChatUserId());
    }

    /**
     * Watches the user's display-name parameter, meaning its value, its addition to or removal
     * from the parameter collection, and the userName property. It re-sends the display name on
     * each of these.
     */
    private class UserDisplayNameListener implements PropertyChangeListener, CollectionChangeListener {
        /**
         * The parameter currently watched for value changes, or null when the user has none.
         */
        private UserParameter displayNameUserParam;

        public UserDisplayNameListener() {
            // Attaching an existing parameter triggers an immediate display-name push.
            setDisplayNameUserParameter(live.getParameters().get("key", "com.evleren.panel.user.param.displayName"));
            live.addCollectionChangeListener("parameter", this);
            live.addPropertyChangeListener("userName", this);
        }

        public void dispose() {
            live.removeCollectionChangeListener("parameter", this);
            live.removePropertyChangeListener("userName", this);
            // Passing null detaches from the parameter without another push.
            setDisplayNameUserParameter(null);
        }

        private void setDisplayNameUserParameter(UserParameter userParameter) {
            // Detaches from the old parameter before switching, so its later value changes are
            // ignored.
            if (displayNameUserParam != null)
                displayNameUserParam.removePropertyChangeListener("value", this);
            displayNameUserParam = userParameter;
            if (displayNameUserParam != null) {
                try {
                    updateDisplayName();
                } catch (ChatException e) {
                    logger.error("Failed to update display name", e);
                }
                displayNameUserParam.addPropertyChangeListener("value", this);
            }
        }

        public void collectionChange(CollectionChangeEvent evt) {
            // Treats every element of the parameter collection as a UserParameter. Changes to
            // other keys are ignored, and any non-ADD change for the display-name key stops
            // watching.
            UserParameter userParameter = (UserParameter) evt.getValue();
            if (userParameter.getKey().equals("com.evleren.panel.user.param.displayName")) {
                if (evt.getType() == CollectionChangeEvent.Type.ADD)
                    setDisplayNameUserParameter((UserParameter) evt.getValue());
                else
                    setDisplayNameUserParameter(null);
            }
        }

        public void propertyChange(PropertyChangeEvent evt) {
            // Both a change to the watched value and a userName change lead here and re-send the
            // name.
            try {
                updateDisplayName();
            } catch (ChatException e) {
                logger.error("Failed to update display name", e);
            }
        }
    }
}
