/*
 * Holds the Asterisk-side configuration tied to a server id: scalar settings such as contexts,
 * timeouts and status flags, plus collections of PBX servers, extensions, queues, conference
 * rooms, parking lots, default user extensions, extension groups, status descriptors, voicemail
 * agent identifiers and queue alerts. Every setter fires a property-change event, and every
 * add/remove method fires a collection-change event carrying the item. The collections are
 * excluded from JSON with @JsonIgnore, so they must be filled through the add methods. Getters
 * hand out the live collections, and changes made directly through them fire no event.
 */
package com.evleren.panel.lib.admin.asterisk.model.config;

import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent.Type;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.Model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Unknown JSON properties are skipped rather than failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AsteriskConfigurationModel extends Model {
	private static final long serialVersionUID = 1L;

	private String serverId;
	private String tenantId;
	private boolean ringStatusEnabled, pageStatusEnabled, confBridge;
	private String originatingContext, redirectingContext, musicOnHoldClass;
	private int originateTimeout;
	/**
	 * The field starts as a fresh instance, so the getter returns a non-null value until
	 * setAsteriskStatusSyncConfig replaces it.
	 */
	@JsonIgnore
	private AsteriskStatusSyncConfig asteriskStatusSyncConfig = new AsteriskStatusSyncConfig();

	/**
	 * Every collection field is final and created in both constructors. None of them take part in
	 * this object's JSON form.
	 */
	@JsonIgnore
	private final CopyOnWriteArraySet<String> voiceMailAgentIdentifiers;
	@JsonIgnore
	private final BaseIndexedCollection<AsteriskPbxServerConfiguration> pbxServers;
	@JsonIgnore
	private final BaseIndexedCollection<AsteriskExtensionConfiguration> extensions;
	@JsonIgnore
	private final BaseIndexedCollection<AsteriskQueueConfiguration> queues;
	/**
	 * Queue alerts are kept in a map keyed by alert id, unlike the other children, which live in
	 * indexed collections.
	 */
	@JsonIgnore
	private final Map<String, AsteriskQueueAlertConfiguration> queueAlerts;
	@JsonIgnore
	private final BaseIndexedCollection<AsteriskConfRoomConfiguration> confRooms;
	@JsonIgnore
	private final BaseIndexedCollection<AsteriskParkingLotConfiguration> parkingLots;
	@JsonIgnore
	private final BaseIndexedCollection<UserExtensionConfiguration> defaultExtensions;
	@JsonIgnore
	private final BaseIndexedCollection<AsteriskExtensionGroupConfiguration> extensionGroups;
	@JsonIgnore
	private final BaseIndexedCollection<AsteriskUserStatusTypeConfigDescriptor> asteriskUserStatusTypeConfigDescriptors;

	/**
	 * Because the collection fields are final, each constructor must assign all of them. A new
	 * collection field added to only one constructor will not compile.
	 */
	public AsteriskConfigurationModel() {
		this.voiceMailAgentIdentifiers = new CopyOnWriteArraySet<String>();
		this.pbxServers = new BaseIndexedCollection<AsteriskPbxServerConfiguration>(AsteriskPbxServerConfiguration.class);
		this.extensions = new BaseIndexedCollection<AsteriskExtensionConfiguration>(AsteriskExtensionConfiguration.class);
		this.queues = new BaseIndexedCollection<AsteriskQueueConfiguration>(AsteriskQueueConfiguration.class);
		this.queueAlerts = new ConcurrentHashMap<String, AsteriskQueueAlertConfiguration>();
		this.confRooms = new BaseIndexedCollection<AsteriskConfRoomConfiguration>(AsteriskConfRoomConfiguration.class);
		this.parkingLots = new BaseIndexedCollection<AsteriskParkingLotConfiguration>(AsteriskParkingLotConfiguration.class);
		this.defaultExtensions = new BaseIndexedCollection<UserExtensionConfiguration>(UserExtensionConfiguration.class);
		this.extensionGroups = new BaseIndexedCollection<AsteriskExtensionGroupConfiguration>(AsteriskExtensionGroupConfiguration.class);
		this.asteriskUserStatusTypeConfigDescriptors = new BaseIndexedCollection<AsteriskUserStatusTypeConfigDescriptor>(AsteriskUserStatusTypeConfigDescriptor.class);
	}

	public AsteriskConfigurationModel(String serverId) {
		// The server id is assigned directly here, so no property-change event is fired during
		// construction.
		this.serverId = serverId;
		this.voiceMailAgentIdentifiers = new CopyOnWriteArraySet<String>();
		this.pbxServers = new BaseIndexedCollection<AsteriskPbxServerConfiguration>(AsteriskPbxServerConfiguration.class);
		this.extensions = new BaseIndexedCollection<AsteriskExtensionConfiguration>(AsteriskExtensionConfiguration.class);
		this.queues = new BaseIndexedCollection<AsteriskQueueConfiguration>(AsteriskQueueConfiguration.class);
		this.queueAlerts = new ConcurrentHashMap<String, AsteriskQueueAlertConfiguration>();
		this.confRooms = new BaseIndexedCollection<AsteriskConfRoomConfiguration>(AsteriskConfRoomConfiguration.class);
		this.parkingLots = new BaseIndexedCollection<AsteriskParkingLotConfiguration>(AsteriskParkingLotConfiguration.class);
		this.defaultExtensions = new BaseIndexedCollection<UserExtensionConfiguration>(UserExtensionConfiguration.class);
		this.extensionGroups = new BaseIndexedCollection<AsteriskExtensionGroupConfiguration>(AsteriskExtensionGroupConfiguration.class);
		this.asteriskUserStatusTypeConfigDescriptors = new BaseIndexedCollection<AsteriskUserStatusTypeConfigDescriptor>(AsteriskUserStatusTypeConfigDescriptor.class);
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		// Java evaluates arguments left to right. The second argument therefore reads the old
		// serverId before the third argument, the assignment, stores and yields the new one. For
		// example, changing "a" to "b" fires the event with old "a" and new "b".
		getPropertyChangeSupport().firePropertyChange("serverId", this.serverId, this.serverId = serverId);
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		getPropertyChangeSupport().firePropertyChange("tenantId", this.tenantId, this.tenantId = tenantId);
	}

	/**
	 * This returns the live set. Adding or removing through it skips the collection-change event
	 * that addVoiceMailAgentIdentifier and removeVoiceMailAgentIdentifier fire.
	 */
	public CopyOnWriteArraySet<String> getVoiceMailAgentIdentifiers() {
		return voiceMailAgentIdentifiers;
	}

	public void addVoiceMailAgentIdentifier(String voiceMailAgentIdentifier) {
		this.voiceMailAgentIdentifiers.add(voiceMailAgentIdentifier);
		getCollectionChangeSupport().fireCollectionChange(Type.ADD, "voiceMailAgentIdentifier", voiceMailAgentIdentifier);
	}

	public void removeVoiceMailAgentIdentifier(String voiceMailAgentIdentifier) {
		this.voiceMailAgentIdentifiers.remove(voiceMailAgentIdentifier);
		getCollectionChangeSupport().fireCollectionChange(Type.REMOVE, "voiceMailAgentIdentifier", voiceMailAgentIdentifier);
	}

	/**
	 * This returns the live collection typed as IndexedCollection. Changes made through it are not
	 * announced to listeners.
	 */
	public IndexedCollection<AsteriskPbxServerConfiguration> getPbxServers() {
		return pbxServers;
	}

	public void addPbxServer(AsteriskPbxServerConfiguration pbxServer) {
		this.pbxServers.add(pbxServer);
		getCollectionChangeSupport().fireCollectionChange(Type.ADD, "pbxServer", pbxServer);
	}

	/**
	 * The item is removed only when an element with the same id is indexed, and the REMOVE event
	 * then carries whatever remove returns. If the id is absent, nothing is removed and no event
	 * fires.
	 */
	public void removePbxServer(AsteriskPbxServerConfiguration pbxServer) {
		if (this.pbxServers.containsIndex("id", pbxServer.getId()))
			getCollectionChangeSupport().fireCollectionChange(Type.REMOVE, "pbxServer", this.pbxServers.remove(pbxServer));
	}

	public IndexedCollection<AsteriskExtensionConfiguration> getExtensions() {
		return extensions;
	}

	public void addExtension(AsteriskExtensionConfiguration extension) {
		this.extensions.add(extension);
		getCollectionChangeSupport().fireCollectionChange(Type.ADD, "extension", extension);
	}

	public void removeExtension(AsteriskExtensionConfiguration extension) {
		if (this.extensions.containsIndex("id", extension.getId()))
			getCollectionChangeSupport().fireCollectionChange(Type.REMOVE, "extension", this.extensions.remove(extension));
	}

	public IndexedCollection<AsteriskQueueConfiguration> getQueues() {
		return queues;
	}

	public void addQueue(AsteriskQueueConfiguration queue) {
		this.queues.add(queue);
		getCollectionChangeSupport().fireCollectionChange(Type.ADD, "queue", queue);
	}

	public void removeQueue(AsteriskQueueConfiguration queue) {
		if (this.queues.containsIndex("id", queue.getId()))
			getCollectionChangeSupport().fireCollectionChange(Type.REMOVE, "queue", this.queues.remove(queue));
	}

	/**
	 * This returns the live map. Entries put directly into it fire no event.
	 */
	public Map<String, AsteriskQueueAlertConfiguration> getQueueAlerts() {
		return queueAlerts;
	}

	public void addQueueAlert(AsteriskQueueAlertConfiguration queueAlert) {
		// An alert whose id is already present is ignored: the stored alert is kept and no event
		// fires. Adding two alerts with id "q1" keeps the first one. ConcurrentHashMap rejects a
		// null id with a NullPointerException.
		if (!this.queueAlerts.containsKey(queueAlert.getId())) {
			this.queueAlerts.put(queueAlert.getId(), queueAlert);
			getCollectionChangeSupport().fireCollectionChange(Type.ADD, "queueAlert", queueAlert);
		}
	}

	public void removeQueueAlert(AsteriskQueueAlertConfiguration queueAlert) {
		// Removal goes by id, so any alert object with a matching id removes the stored one. The
		// REMOVE event carries the stored instance, not the argument, and fires only when
		// something was removed.
		AsteriskQueueAlertConfiguration alert = this.queueAlerts.remove(queueAlert.getId());
		if (alert != null)
			getCollectionChangeSupport().fireCollectionChange(Type.REMOVE, "queueAlert", alert);
	}

	public IndexedCollection<AsteriskConfRoomConfiguration> getConfRooms() {
		return confRooms;
	}

	public void addConfRoom(AsteriskConfRoomConfiguration confRoom) {
		this.confRooms.add(confRoom);
		getCollectionChangeSupport().fireCollectionChange(Type.ADD, "confRoom", confRoom);
	}

	public void removeConfRoom(AsteriskConfRoomConfiguration confRoom) {
		if (this.confRooms.containsIndex("id", confRoom.getId()))
			getCollectionChangeSupport().fireCollectionChange(Type.REMOVE, "confRoom", this.confRooms.remove(confRoom));
	}

	public IndexedCollection<AsteriskParkingLotConfiguration> getParkingLots() {
		return parkingLots;
	}

	public void addParkingLot(AsteriskParkingLotConfiguration parkingLot) {
		this.parkingLots.add(parkingLot);
		getCollectionChangeSupport().fireCollectionChange(Type.ADD, "parkingLot", parkingLot);
	}

	public void removeParkingLot(AsteriskParkingLotConfiguration parkingLot) {
		if (this.parkingLots.containsIndex("id", parkingLot.getId()))
			getCollectionChangeSupport().fireCollectionChange(Type.REMOVE, "parkingLot", this.parkingLots.remove(parkingLot));
	}

	public boolean isRingStatusEnabled() {
		return ringStatusEnabled;
	}

	public void setRingStatusEnabled(boolean ringStatusEnabled) {
		// Same evaluation order as the string setters. The boolean old and new values are
		// autoboxed for the event.
		getPropertyChangeSupport().firePropertyChange("ringStatusEnabled", this.ringStatusEnabled, this.ringStatusEnabled = ringStatusEnabled);
	}

	public boolean isPageStatusEnabled() {
		return pageStatusEnabled;
	}

	public void setPageStatusEnabled(boolean pageStatusEnabled) {
		getPropertyChangeSupport().firePropertyChange("pageStatusEnabled", this.pageStatusEnabled, this.pageStatusEnabled = pageStatusEnabled);
	}

	public String getOriginatingContext() {
		return originatingContext;
	}

	public void setOriginatingContext(String originatingContext) {
		getPropertyChangeSupport().firePropertyChange("originatingContext", this.originatingContext, this.originatingContext = originatingContext);
	}

	public String getRedirectingContext() {
		return redirectingContext;
	}

	public void setRedirectingContext(String redirectingContext) {
		getPropertyChangeSupport().firePropertyChange("redirectingContext", this.redirectingContext, this.redirectingContext = redirectingContext);
	}

	public String getMusicOnHoldClass() {
		return musicOnHoldClass;
	}

	public void setMusicOnHoldClass(String musicOnHoldClass) {
		getPropertyChangeSupport().firePropertyChange("musicOnHoldClass", this.musicOnHoldClass, this.musicOnHoldClass = musicOnHoldClass);
	}

	public AsteriskStatusSyncConfig getAsteriskStatusSyncConfig() {
		return asteriskStatusSyncConfig;
	}

	public void setAsteriskStatusSyncConfig(AsteriskStatusSyncConfig asteriskStatusSyncConfig) {
		// Passing null here replaces the initial instance, after which the getter returns null.
		getPropertyChangeSupport().firePropertyChange("asteriskStatusSyncConfig", this.asteriskStatusSyncConfig, this.asteriskStatusSyncConfig = asteriskStatusSyncConfig);
	}

	public int getOriginateTimeout() {
		return originateTimeout;
	}

	public void setOriginateTimeout(int originateTimeout) {
		// The old timeout is read before the assignment, so the event reports both values,
		// autoboxed as integers.
		getPropertyChangeSupport().firePropertyChange("originateTimeout", this.originateTimeout, this.originateTimeout = originateTimeout);
	}

	public IndexedCollection<UserExtensionConfiguration> getDefaultExtensions() {
		return defaultExtensions;
	}

	/**
	 * This keeps at most one default extension per user value. If the "user" index already holds
	 * an entry for this user, that entry is removed first through removeDefaultExtension, which
	 * fires its own REMOVE event. Replacing extension A with B for user u1 therefore fires REMOVE
	 * A, then ADD B.
	 */
	public void addDefaultExtension(UserExtensionConfiguration userExtension) {
		if (this.defaultExtensions.containsIndex("user", userExtension.getUser()))
			removeDefaultExtension(this.defaultExtensions.get("user", userExtension.getUser()));
		this.defaultExtensions.add(userExtension);
		getCollectionChangeSupport().fireCollectionChange(Type.ADD, "defaultExtension", userExtension);
	}

	public void removeDefaultExtension(UserExtensionConfiguration defaultExtension) {
		// As with the other children, removal and its event depend on the id being indexed.
		if (this.defaultExtensions.containsIndex("id", defaultExtension.getId()))
			getCollectionChangeSupport().fireCollectionChange(Type.REMOVE, "defaultExtension", this.defaultExtensions.remove(defaultExtension));
	}

	public IndexedCollection<AsteriskExtensionGroupConfiguration> getExtensionGroups() {
		return this.extensionGroups;
	}

	public void addExtensionGroup(AsteriskExtensionGroupConfiguration extensionGroup) {
		this.extensionGroups.add(extensionGroup);
		getCollectionChangeSupport().fireCollectionChange(Type.ADD, "extensionGroup", extensionGroup);
	}

	public void removeExtensionGroup(AsteriskExtensionGroupConfiguration extensionGroup) {
		if (this.extensionGroups.containsIndex("id", extensionGroup.getId()))
			getCollectionChangeSupport().fireCollectionChange(Type.REMOVE, "extensionGroup", this.extensionGroups.remove(extensionGroup));
	}

	public IndexedCollection<AsteriskUserStatusTypeConfigDescriptor> getAsteriskUserStatusTypeConfigDescriptors() {
		return this.asteriskUserStatusTypeConfigDescriptors;
	}

	public void addAsteriskUserStatusTypeConfigDescriptor(AsteriskUserStatusTypeConfigDescriptor asteriskUserStatusTypeConfigDescriptor) {
		this.asteriskUserStatusTypeConfigDescriptors.add(asteriskUserStatusTypeConfigDescriptor);
		getCollectionChangeSupport().fireCollectionChange(Type.ADD, "asteriskUserStatusTypeConfigDescriptor", asteriskUserStatusTypeConfigDescriptor);
	}

	public void removeAsteriskUserStatusTypeConfigDescriptor(AsteriskUserStatusTypeConfigDescriptor asteriskUserStatusTypeConfigDescriptor) {
		// The descriptor is matched by id before removal, so a descriptor that was never added
		// fires no event.
		if (this.asteriskUserStatusTypeConfigDescriptors.containsIndex("id", asteriskUserStatusTypeConfigDescriptor.getId()))
			getCollectionChangeSupport().fireCollectionChange(Type.REMOVE, "asteriskUserStatusTypeConfigDescriptor", this.asteriskUserStatusTypeConfigDescriptors.remove(asteriskUserStatusTypeConfigDescriptor));
	}

	public boolean getConfBridge() {
		return confBridge;
	}

	/**
	 * The same left-to-right evaluation supplies the old flag before the new one is stored.
	 */
	public void setConfBridge(boolean confBridge) {
		getPropertyChangeSupport().firePropertyChange("confBridge", this.confBridge, this.confBridge = confBridge);
	}
}
