/*
 * Keeps each panel user's status and the presence state of that user's Asterisk peers in step, in
 * both directions. The constructor registers every existing peer and user and then listens for
 * peers, users, config changes, extensions, devices and the default-extension parameter. Incoming
 * work picks one peer state by the configured method (default extension, priority or latest) and
 * sends a SetCustomUserStatusRequest to the core server. Outgoing work turns the user's status
 * into a presencestate change CLI command for one or all peers. All sync work runs on the task
 * executor and is serialized per user by locking on the User object.
 */
package com.evleren.panel.server.core.asterisk.driver;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfigurationModel;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskUserStatusTypeConfigDescriptor;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskUserStatusTypeMapping;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.UserStatusTypeConfigDescriptor;
import com.evleren.panel.lib.asterisk.model.AsteriskPeer;
import com.evleren.panel.lib.asterisk.model.AsteriskPresenceState;
import com.evleren.panel.lib.asterisk.request.ManagerMessageRequest;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserParameter;
import com.evleren.panel.lib.core.model.UserStatus;
import com.evleren.panel.lib.core.request.SetCustomUserStatusRequest;
import com.evleren.panel.lib.pbx.PbxUtilities;
import com.evleren.panel.lib.pbx.model.Device;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.server.core.model.service.UserService;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.asteriskjava.manager.action.CommandAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PresenceDriver {
	
	private static final Logger logger = LoggerFactory.getLogger(PresenceDriver.class);
	
	
	private final AsteriskDriver asteriskDriver;
	
	private final AsteriskConfigurationModel asteriskConfigurationModel;
	private final CoreServerConfigurationModel coreServerConfigurationModel;
	
	/**
	 * One shared instance is registered on every peer, so the remove in removeAsteriskPeer matches
	 * the instance that addAsteriskPeer added.
	 */
	private final AsteriskPeerStatusListener asteriskPeerStatusListener = new AsteriskPeerStatusListener();
	/**
	 * Shared across all users. setAsteriskPresenceStateOnUser detaches and re-attaches this same
	 * instance, so an incoming change is not echoed back to Asterisk.
	 */
	private final UserStatusListener userStatusListener = new UserStatusListener();
	
	private final UserService userService;
	
	/**
	 * Holds the user resolved for each peer when the peer was added. removeAsteriskPeer reads it
	 * to find which user to resync after the peer goes away.
	 */
	private final Map<AsteriskPeer, User> asteriskPeerToUserMap = new ConcurrentHashMap<AsteriskPeer, User>();
	
	/**
	 * A key here marks the user as tracked. attachUserStatusListener checks it, so a reply
	 * arriving after removeUser does not re-attach the status listener.
	 */
	private final Map<User, UserAsteriskRelationshipListener> userAsteriskRelationshipListeners = new ConcurrentHashMap<>();
	
	
	
	/**
	 * Existing peers and users are loaded before the change listeners are registered. Each added
	 * peer with a resolvable user queues an incoming sync.
	 */
	public PresenceDriver(AsteriskDriver asteriskDriver) {
		this.asteriskDriver = asteriskDriver;
		this.asteriskConfigurationModel = asteriskDriver.getAsteriskManager().getAsteriskConfigurationModel();
		this.coreServerConfigurationModel = asteriskDriver.getAsteriskManager().getCoreServerConfigurationModel();
		this.userService = asteriskDriver.getAsteriskManager().getUserService();
		for ( AsteriskPeer asteriskPeer : asteriskDriver.getAsteriskManager().getAsteriskPeerManager().getAsteriskPeers() ) {
			addAsteriskPeer(asteriskPeer);
		}
		
		for ( User user : userService.getAll() ) {
			addUser(user);
		}
		
		/* Listen For Users */
		userService.addCollectionChangeListener(new UserServiceListener());
		
		asteriskConfigurationModel.getAsteriskStatusSyncConfig().addPropertyChangeListener("configuring", new StatusSyncConfigListener());
		asteriskDriver.getAsteriskManager().getAsteriskPeerManager().addCollectionChangeListener("asteriskPeer", new AsteriskPeerManagerListener());
	}
	
	/**
	 * The relationship listener is stored before start() runs, so attachUserStatusListener finds
	 * the user and attaches the status listener.
	 */
	private void addUser(User user) {
		UserAsteriskRelationshipListener userAsteriskRelationshipListener = new UserAsteriskRelationshipListener(user);
		userAsteriskRelationshipListeners.put(user, userAsteriskRelationshipListener);
		userAsteriskRelationshipListener.start();
		attachUserStatusListener(user);
	}
	
	/**
	 * Removes the listener before adding it again, so repeated calls do not stack registrations.
	 * It runs under the user lock, so it cannot interleave with removeUser.
	 */
	private void attachUserStatusListener(User user) {
		synchronized (user) {
			user.removePropertyChangeListener("userStatus", userStatusListener);
			if ( userAsteriskRelationshipListeners.containsKey(user) ) {
				user.addPropertyChangeListener("userStatus", userStatusListener);
			}
		}
	}
	
	/**
	 * The listener is detached and the map entry removed under the user lock. stop() runs outside
	 * the lock and itself queues a final incoming sync if a default-extension parameter exists.
	 */
	private void removeUser(User user) {
		final UserAsteriskRelationshipListener userAsteriskRelationshipListener;
		synchronized (user) {
			user.removePropertyChangeListener("userStatus", userStatusListener);
			userAsteriskRelationshipListener = userAsteriskRelationshipListeners.remove(user);
		}
		if ( userAsteriskRelationshipListener != null) {
			userAsteriskRelationshipListener.stop();
		}
	}
	
	/**
	 * A peer whose device, extension or user cannot be resolved is still watched for presenceState
	 * changes. Those changes resolve the user again at event time.
	 */
	private void addAsteriskPeer(AsteriskPeer asteriskPeer) {
		final User user = getUserForAsteriskPeer(asteriskPeer);
		if ( user != null ) {
			asteriskPeerToUserMap.put(asteriskPeer, user);
			syncIncomingUserPresenceAsync(user);
		}
		asteriskPeer.addPropertyChangeListener("presenceState", asteriskPeerStatusListener);
	}
	
	/**
	 * Only a peer that was mapped at add time triggers a resync. The presence listener is removed
	 * in every case.
	 */
	private void removeAsteriskPeer(AsteriskPeer asteriskPeer) {
		final User user = asteriskPeerToUserMap.get(asteriskPeer);
		if ( user != null ) {
			asteriskPeerToUserMap.remove(asteriskPeer);
			syncIncomingUserPresenceAsync(user);
		}
		asteriskPeer.removePropertyChangeListener("presenceState", asteriskPeerStatusListener);
	}
	
	
	private void syncAllIncomingUserPresence() {
		for ( final User user : userService.getAll() ) {
			syncIncomingUserPresenceAsync(user);
		}
	}
	
	/**
	 * The Runnable captures the user, so each event queues an independent sync. Ordering between
	 * queued syncs depends on the executor.
	 */
	private void syncIncomingUserPresenceAsync(final User user) {
		asteriskDriver.getAsteriskManager().getTaskExecutorService().execute(new Runnable() {
	
			@Override
			public void run() {
				syncIncomingUserPresence(user);
			}
			
		});
	}
	
	/**
	 * Exceptions from each strategy are logged and not rethrown, so one failing user does not stop
	 * the executor task. A disabled sync returns before any strategy runs.
	 */
	private void syncIncomingUserPresence(User user) {
		synchronized(user) {
			logger.debug("Synchronizing incoming user presence state on user {}", user);
			
			if ( !asteriskConfigurationModel.getAsteriskStatusSyncConfig().isStatusSyncEnabled() ) {
				return;
			}
	
			switch ( asteriskConfigurationModel.getAsteriskStatusSyncConfig().getIncomingSyncMethod() ) {
			case DEFAULT:
				try {
					syncIncomingUserPresenceOnDefaultExtension(user);
				} catch ( Exception e ) {
					logger.error("Failed to synchronize user presence state on default extension", e);
				}
				break;
			case PRIORITY:
				try {
					syncIncomingUserPresenceOnPriority(user);
				} catch ( Exception e ) {
					logger.error("Failed to synchronize user presence state on priority", e);
				}
				break;
			case LATEST:
				try {
					syncIncomingUserPresenceOnLatest(user);
				} catch ( Exception e ) {
					logger.error("Failed to synchronize user presence state on latest", e);
				}
				break;
			}
		}
	}
	
	private void syncIncomingUserPresenceOnDefaultExtension(User user) throws Exception {
		final Extension defaultExtension = PbxUtilities.findDefaultExtension(user);
		
		if ( defaultExtension == null ) {
			logger.debug("Failed to locate a default extension for user {}", user);
			return;
		}
		
		final AsteriskPeer asteriskPeer = getAsteriskPeerForExtension(defaultExtension);
		
		if ( asteriskPeer == null ) {
			logger.debug("Failed to locate a default asterisk peer for user {}", user);
			return;
		}
		
		setAsteriskPresenceStateOnUser(user, asteriskPeer.getPresenceState());
		
	}
	
	/**
	 * Picks the state whose mapped descriptor has the highest priority, with a newer timestamp
	 * breaking ties. Example: A (priority 5, ts 100), B (5, ts 200), C (3, ts 300). A wins over
	 * MIN_VALUE, B ties and is newer so it replaces A, C is lower, so B is applied.
	 */
	private void syncIncomingUserPresenceOnPriority(User user) throws Exception {
		final IndexedCollection<Extension> extensions = getUserExtensions(user);
		AsteriskPresenceState higestAsteriskPresenceState = null;
		int higestStatePriority = Integer.MIN_VALUE;
		
		for ( Extension extension : extensions ) {
			final AsteriskPeer asteriskPeer = getAsteriskPeerForExtension(extension);
			
			if ( asteriskPeer == null ) {
				logger.debug("Failed to locate a default asterisk peer for extension {}", extension);
				continue;
			}
			
			final AsteriskPresenceState state = asteriskPeer.getPresenceState();
			
			if ( state == null ) {
				logger.debug("Presence state on asterisk peer {} is null", asteriskPeer);
				continue;
			}
			
			final AsteriskUserStatusTypeConfigDescriptor asteriskDescriptor =
					asteriskConfigurationModel.getAsteriskUserStatusTypeConfigDescriptors().get("identifier", state.getType());
			
			if ( asteriskDescriptor == null ) {
				// An unknown state type aborts the whole user sync instead of skipping that
				// extension. syncIncomingUserPresence catches and logs it.
				throw new AsteriskDriverException("Failed to locate an asterisk user status type configuration descriptor for type " + state.getType());
			}
			
			if ( higestStatePriority < asteriskDescriptor.getPriority() ) {
				higestAsteriskPresenceState = state;
				higestStatePriority = asteriskDescriptor.getPriority();
			}
			
			// On equal priority the more recent state wins
			if ( higestStatePriority == asteriskDescriptor.getPriority() && higestAsteriskPresenceState.getTimestamp() < state.getTimestamp() ) {
				higestAsteriskPresenceState = state;
			}
		}
		
		if ( higestAsteriskPresenceState != null ) {
			setAsteriskPresenceStateOnUser(user, higestAsteriskPresenceState);
		} else {
			logger.debug("Failed to locate a suitable asterisk presence state for user {}", user);
		}
		
	}
	
	/**
	 * Keeps the state with the strictly greatest timestamp. On equal timestamps the first
	 * extension in iteration order wins. Example: timestamps 50, 80, 80 select the second.
	 */
	private void syncIncomingUserPresenceOnLatest(User user) throws Exception {
		final IndexedCollection<Extension> extensions  = getUserExtensions(user);
		AsteriskPresenceState mostRecentAsteriskPresenceState = null;
		long latestStateTimestamp = Long.MIN_VALUE;
		
		for ( Extension extension : extensions ) {
			final AsteriskPeer asteriskPeer = getAsteriskPeerForExtension(extension);
			
			if ( asteriskPeer == null ) {
				logger.debug("Failed to locate a default asterisk peer for extension {}", extension);
				continue;
			}
			
			final AsteriskPresenceState state = asteriskPeer.getPresenceState();
			
			if ( state == null ) {
				logger.debug("Presence state on asterisk peer {} is null", asteriskPeer);
				continue;
			}
			
			if ( latestStateTimestamp < state.getTimestamp() ) {
				latestStateTimestamp = state.getTimestamp();
				mostRecentAsteriskPresenceState = state;
			}
		}
		
		if ( mostRecentAsteriskPresenceState != null ) {
			setAsteriskPresenceStateOnUser(user, mostRecentAsteriskPresenceState);
		} else {
			logger.debug("Failed to locate a suitable asterisk presence state for user {}", user);
		}
	}
	
	/**
	 * Maps the Asterisk type to a server type through its descriptor and the status-sync mappings.
	 * An unmapped type or a missing server type ends the method quietly, while an unknown
	 * descriptor throws.
	 */
	private void setAsteriskPresenceStateOnUser(User user, AsteriskPresenceState asteriskPresenceState) throws Exception {
		logger.debug("Setting asterisk presence state {} on user {}", asteriskPresenceState, user);
		
		if ( asteriskPresenceState == null ) {
			logger.debug("Aborting status synchronization: Current asterisk state is null");
			return;
		}
		
		final AsteriskUserStatusTypeConfigDescriptor asteriskDescriptor =
				asteriskConfigurationModel.getAsteriskUserStatusTypeConfigDescriptors().get("identifier", asteriskPresenceState.getType());
		
		if ( asteriskDescriptor == null ) {
			throw new AsteriskDriverException("Failed to locate an asterisk user status type configuration descriptor for type " + asteriskPresenceState.getType());
		}
	
		final AsteriskUserStatusTypeMapping mapping = asteriskConfigurationModel.getAsteriskStatusSyncConfig()
				.getAsteriskUserStatusTypeMappings().get("asteriskType", asteriskDescriptor);
		
		if ( mapping == null || mapping.getServerType() == null ) {
			logger.debug("Aborting status synchronization: Asterisk type {} is not mapped to any server type", asteriskPresenceState.getType());
			return;
		}
		
		final RequestClient connection = asteriskDriver.getAsteriskManager().getRequestClient();
		// A missing name falls back to the server type identifier and a missing note becomes the
		// empty string.
		final String name = asteriskPresenceState.getName() == null ? mapping.getServerType().getIdentifier() : asteriskPresenceState.getName();
		final String note = asteriskPresenceState.getNote() == null ? "" : asteriskPresenceState.getNote();
		final UserStatus status = new UserStatus(UUID.randomUUID().toString(), name, mapping.getServerType().getIdentifier(), note, -1L, true);
		final SetCustomUserStatusRequest request = new SetCustomUserStatusRequest(null, user, status);
		
		// The equality check comes before the listener is detached. An unchanged status therefore
		// returns with the listener still attached, since no callback would re-attach it.
		if ( status.isStatusEqual(user.getUserStatus()) ) {
			return;
		}
		
		// Detach the status listener so this change is not synced back to asterisk
		user.removePropertyChangeListener("userStatus", userStatusListener);
		
		// Both callbacks re-attach through attachUserStatusListener, which skips users removed
		// while the request was in flight.
		connection.send("com.evleren.panel.server.core.action-" + asteriskDriver.getAsteriskManager().getCoreServerId(), request, new RequestClient.Callback() {

			@Override
			public void onSuccess(Reply reply) {
				attachUserStatusListener(user);
			}

			@Override
			public void onException(Exception exception) {
				attachUserStatusListener(user);	
			}
			
		});
		
	}
	
	
	private void syncAllOutgoingUserPresence() {
		for ( final User user : userService.getAll() ) {
			syncOutgoingUserPresenceAsync(user);
		}
	}
	
	private void syncOutgoingUserPresenceAsync(final User user) {
		asteriskDriver.getAsteriskManager().getTaskExecutorService().execute(new Runnable() {
	
			@Override
			public void run() {
				syncOutgoingUserPresence(user);
			}
			
		});
	}
	
	/**
	 * Mirrors the incoming sync. The outgoing method chooses between the default extension only
	 * and every extension of the user, and failures are logged.
	 */
	private void syncOutgoingUserPresence(User user) {
		synchronized (user) {
			logger.debug("Synchronizing outgoing user presence state on user {}", user);
	
			if ( !asteriskConfigurationModel.getAsteriskStatusSyncConfig().isStatusSyncEnabled() ) {
				return;
			}
			
			switch ( asteriskConfigurationModel.getAsteriskStatusSyncConfig().getOutgoingSyncMethod() ) {
			case DEFAULT:
				try {
					syncOutgoingUserPresenceOnDefaultExtension(user);
				} catch ( Exception e ) {
					logger.error("Failed to synchronize user presence state on default extension", e);
				}
				break;
			case ALL:
				try {
					syncOutgoingUserPresenceOnAllExtensions(user);
				} catch ( Exception e ) {
					logger.error("Failed to synchronize user presence state on all extensions", e);
				}
				break;
			}	
		}
	}
	
	/**
	 * A failure on one peer is logged and the loop goes on with the remaining extensions.
	 */
	private void syncOutgoingUserPresenceOnAllExtensions(User user) {
		final IndexedCollection<Extension> extensions = getUserExtensions(user);
		
		for ( Extension extension : extensions ) {
			final AsteriskPeer asteriskPeer = getAsteriskPeerForExtension(extension);
			if ( asteriskPeer == null ) {
				logger.debug("Failed to locate a asterisk peer for extension {}", extension);
				continue;
			}
			try {
				setUserStateOnAsteriskPeer(asteriskPeer, user.getUserStatus());
			} catch ( Exception e ) {
				logger.error("Exception updating asterisk peer status from user: ", e);
			}
		}
	}
	
	private void syncOutgoingUserPresenceOnDefaultExtension(User user) {
		final Extension defaultExtension = PbxUtilities.findDefaultExtension(user);
		
		if ( defaultExtension == null ) {
			logger.debug("Failed to locate a default extension for user {}", user);
			return;
		}
		
		final AsteriskPeer asteriskPeer = getAsteriskPeerForExtension(defaultExtension);
		
		if ( asteriskPeer == null ) {
			logger.debug("Failed to locate a default asterisk peer for user {}", user);
			return;
		}
		
		setUserStateOnAsteriskPeer(asteriskPeer, user.getUserStatus());
	}
	
	/**
	 * Throws if the status type has no server descriptor. Returns quietly if no mapping gives an
	 * Asterisk type.
	 */
	private void setUserStateOnAsteriskPeer(final AsteriskPeer asteriskPeer, final UserStatus status) {
		logger.debug("Setting user state {} on asterisk peer {}", status, asteriskPeer);
		
		final UserStatusTypeConfigDescriptor descriptor = coreServerConfigurationModel
				.getUserStatusTypeConfigDescriptors().get("identifier", status.getType());
		
		if ( descriptor == null ) {
			throw new IllegalStateException("Failed to locate a server user status type configuration descriptor for type " + status.getType());
		}
		
		final AsteriskUserStatusTypeMapping mapping = asteriskConfigurationModel.getAsteriskStatusSyncConfig()
				.getAsteriskUserStatusTypeMappings().get("serverType", descriptor);
		
		if ( mapping == null || mapping.getAsteriskType() == null ) {
			logger.debug("Aborting status synchronization: Server type {} is not mapped to any asterisk type", status.getType());
			return;
		}
	
		// Builds one quoted argument. Example: type away, name Lunch, note back soon gives
		// "away,Lunch,back soon". An empty or null note is left out with its comma.
		String statusOptions = "\"" + mapping.getAsteriskType().getIdentifier() + "," + escapeCommandArgument(status.getName());
		if ( status.getNote() != null && status.getNote().isEmpty() == false ) {
			statusOptions += "," + escapeCommandArgument(status.getNote());
		}
		statusOptions += "\"";
		
		// Expects peer names of the form technology/id; for example SIP/201 yields 201.
		final String peerId = asteriskPeer.getPeerName().split("/")[1];
		
		final RequestClient connection = asteriskDriver.getAsteriskManager().getRequestClient();
		final CommandAction action = new CommandAction("presencestate change CustomPresence:" + peerId + " " + statusOptions);
		final ManagerMessageRequest request = new ManagerMessageRequest(asteriskPeer.getAsteriskServerHashId(), action);
		
		// Delivery is fire-and-forget. Only failures are logged, and nothing is retried.
		connection.send("com.evleren.panel.proxy.asterisk.manageraction", request, new RequestClient.Callback() {

			@Override
			public void onSuccess(Reply reply) {
			}

			@Override
			public void onException(Exception exception) {
				logger.error("Exception synchronizing user status to peer: {} => {}", status, asteriskPeer, exception);
			}
			
		});
		
	}
	
	/**
	 * Backslashes are doubled first, so the backslashes added before quotes are not doubled again.
	 * Line breaks become spaces, keeping the argument on one command line. Example: a"b\n becomes
	 * a\"b followed by a space.
	 */
	private static String escapeCommandArgument(String value) {
		if ( value == null ) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", " ").replace("\n", " ");
	}
	
	private static IndexedCollection<Extension> getUserExtensions(User user) {
		return user.getCollection("com.evleren.panel.pbx.user.param.ext_collection", Extension.class);
	}
	
	/**
	 * Only the first device from the extension's device map values is used. Which device that is
	 * depends on the map's iteration order.
	 */
	private AsteriskPeer getAsteriskPeerForExtension(Extension extension) {
		final Collection<Device> devices = extension.getDevices().values();
		
		if ( devices.isEmpty() ) {
			logger.debug("Failed to locate a device for the extension {}", extension);
			return null;
		}
		
		return asteriskDriver.getDeviceDriver().getAsteriskPeerFromDevice(devices.iterator().next());
	}
	
	/**
	 * Resolves peer to device to extension to user. Any missing link yields null, which callers
	 * treat as an unassigned peer.
	 */
	private User getUserForAsteriskPeer(AsteriskPeer asteriskPeer) {
		final Device device = asteriskDriver.getDeviceDriver().getDeviceFromAsteriskPeer(asteriskPeer);
		if ( device == null ) {
			logger.debug("Failed to locate a device for the asterisk peer {}", asteriskPeer);
			return null;
		}
		
		return getUserForDevice(device);
	}
	
	private User getUserForDevice(Device device) {
		final Extension extension = device.getExtension();
		
		if ( extension == null ) {
			logger.debug("Failed to locate an extension for the device {}", device);
			return null;
		}
		
		return getUserForExtension(device.getExtension());
	}
	
	/**
	 * An extension shared by several users resolves to the first user from its users collection.
	 */
	private User getUserForExtension(Extension extension) {
		if ( extension.getUsers().values().isEmpty() ) {
			return null;
		}
		return extension.getUsers().iterator().next();
	}
	
	/**
	 * A full resync in both directions is queued only when the configuring property turns false.
	 * Outgoing tasks are queued before incoming ones.
	 */
	private class StatusSyncConfigListener implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			if ( (Boolean) event.getNewValue() == false ) {
				syncAllOutgoingUserPresence();
				syncAllIncomingUserPresence();
			}
		}
		
	}
	
	/**
	 * Any event type other than ADD is handled as a removal.
	 */
	private class AsteriskPeerManagerListener implements CollectionChangeListener {

		@Override
		public void collectionChange(CollectionChangeEvent event) {
			AsteriskPeer asteriskPeer = (AsteriskPeer) event.getValue();
			if ( event.getType() == CollectionChangeEvent.Type.ADD ) {
				addAsteriskPeer(asteriskPeer);
			} else {
				removeAsteriskPeer(asteriskPeer);
			}
		}
		
	}
	
	/**
	 * The user is resolved again on each event, so mapping changes made after the peer was added
	 * are picked up.
	 */
	private class AsteriskPeerStatusListener implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			final AsteriskPeer asteriskPeer = (AsteriskPeer) evt.getSource();
			final User user = getUserForAsteriskPeer(asteriskPeer);
			if ( user != null ) {
				syncIncomingUserPresenceAsync(user);
			}
		}
		
	}
	
	/**
	 * Fires only while attached. It is detached during incoming updates and for users that are no
	 * longer tracked.
	 */
	private class UserStatusListener implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			final User user = (User) event.getSource();
			syncOutgoingUserPresenceAsync(user);
		}
		
	}
	
	/**
	 * Any event type other than ADD is handled as a removal.
	 */
	private class UserServiceListener implements CollectionChangeListener {

		@Override
		public void collectionChange(CollectionChangeEvent event) {
			final User user = (User) event.getValue();
			if ( event.getType() == CollectionChangeEvent.Type.ADD ) {
				addUser(user);
			} else {
				removeUser(user);
			}
		}
		
	}
	
	/**
	 * One instance per tracked user watches the extensions, their device collections, the
	 * parameter collection and the default-extension parameter value. Any of these changes queues
	 * an incoming resync, because each can change which peer the user's presence comes from.
	 */
	private class UserAsteriskRelationshipListener implements CollectionChangeListener, PropertyChangeListener {

		private final User user;
		
		public UserAsteriskRelationshipListener(User user) {
			this.user = user;
		}
		
		/**
		 * Extensions are watched first, then an existing default-extension parameter is loaded,
		 * then later parameter additions and removals are watched.
		 */
		public void start() {
			PbxUtilities.listenForExtensions(user, this);
			final UserParameter userParameter =
					user.getParameters().get("key", "com.evleren.panel.pbx.user.param.default_ext");
			if ( userParameter != null ) {
				loadDefaultExtensionParam(userParameter);
			}
			user.addCollectionChangeListener("parameter", this);
		}
		
		/**
		 * Undoes start(): stops watching parameters and extensions, then unloads the
		 * default-extension parameter if one is present.
		 */
		public void stop() {
			user.removeCollectionChangeListener("parameter", this);
			PbxUtilities.unlistenForExtensions(user, this);
			final UserParameter userParameter =
					user.getParameters().get("key", "com.evleren.panel.pbx.user.param.default_ext");
			if ( userParameter != null ) {
				unloadDefaultExtensionParam(userParameter);
			}
		}
		
		private void loadDefaultExtensionParam(UserParameter userParameter) {
			syncIncomingUserPresenceAsync(user);
			userParameter.addPropertyChangeListener("value", this);
		}
		
		private void unloadDefaultExtensionParam(UserParameter userParameter) {
			userParameter.removePropertyChangeListener("value", this);
			syncIncomingUserPresenceAsync(user);
		}
		
		/**
		 * Syncs and then watches the extension's devices, so adding or removing a device also
		 * queues a resync.
		 */
		public void addExtension(Extension extension) {
			syncIncomingUserPresenceAsync(user);
			extension.addCollectionChangeListener("device", this);
		}
		
		public void removeExtension(Extension extension) {
			extension.removeCollectionChangeListener("device", this);
			syncIncomingUserPresenceAsync(user);
		}
		
		/**
		 * Handles parameter, extension and device events from several sources. Only the
		 * default-extension parameter key is acted on, and device events only trigger a resync.
		 */
		@Override
		public void collectionChange(CollectionChangeEvent event) {
			if ( event.getType() == CollectionChangeEvent.Type.ADD ) {
				if ( event.getValue() instanceof UserParameter ) {
					final UserParameter userParameter = (UserParameter) event.getValue();
					if ( userParameter.getKey().equals("com.evleren.panel.pbx.user.param.default_ext") ) {
						loadDefaultExtensionParam(userParameter);
					}
				} else if ( event.getValue() instanceof Extension ) {
					addExtension((Extension) event.getValue());
				} else if ( event.getValue() instanceof Device ) {
					syncIncomingUserPresenceAsync(user);
				}
			} else {
				if ( event.getValue() instanceof UserParameter ) {
					final UserParameter userParameter = (UserParameter) event.getValue();
					if ( userParameter.getKey().equals("com.evleren.panel.pbx.user.param.default_ext") ) {
						unloadDefaultExtensionParam(userParameter);
					}
				} else if ( event.getValue() instanceof Extension ) {
					removeExtension((Extension) event.getValue());
				} else if ( event.getValue() instanceof Device ) {
					syncIncomingUserPresenceAsync(user);
				}
			}
			
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			syncIncomingUserPresenceAsync(user);
		}
		
	}

}
