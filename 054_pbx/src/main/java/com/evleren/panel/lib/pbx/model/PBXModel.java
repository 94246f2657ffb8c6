/*
 * Root model holding two feature flags plus thirteen BaseIndexedCollection instances, one per kind
 * of entity: call segments, devices, extensions, queues, conference rooms, parking lots, voicemail
 * and its box groups, extension groups, phone number containers and three lists of
 * PropertyDescriptor. Each collection has a getter that returns the live collection and an
 * add/remove pair. Add stores the element and then fires an ADD collection change. Remove first
 * looks the element's id up in the "id" index and fires REMOVE only on a match. Listeners tell the
 * collections apart by the singular event name passed in each call.
 */
package com.evleren.panel.lib.pbx.model;

import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.Model;

public class PBXModel extends Model {

    private static final long serialVersionUID = 542805344813206032L;

    /**
     * Both flags start false and change only through their setters, which fire property change
     * events.
     */
    private boolean showExtensionSettingsEnabled = false;
    private boolean enableConferenceRooms = false;

    /**
     * Each collection is final and built with its element class, so every getter returns the same
     * instance for the life of the model.
     */
    private final BaseIndexedCollection<CallSegment> callSegments = new BaseIndexedCollection<CallSegment>(
        CallSegment.class);

    private final BaseIndexedCollection<Device> devices = new BaseIndexedCollection<Device>(Device.class);

    private final BaseIndexedCollection<Extension> extensions = new BaseIndexedCollection<Extension>(Extension.class);

    private final BaseIndexedCollection<Queue> queues = new BaseIndexedCollection<Queue>(Queue.class);

    private final BaseIndexedCollection<ConferenceRoom> conferenceRooms = new BaseIndexedCollection<ConferenceRoom>(
        ConferenceRoom.class);

    private final BaseIndexedCollection<ParkingLot> parkingLots = new BaseIndexedCollection<ParkingLot>(
        ParkingLot.class);

    private final BaseIndexedCollection<VoiceMailBoxGroup> voiceMailBoxGroups = new BaseIndexedCollection<VoiceMailBoxGroup>(
        VoiceMailBoxGroup.class);

    private final BaseIndexedCollection<VoiceMail> voiceMail = new BaseIndexedCollection<VoiceMail>(VoiceMail.class);

    private final BaseIndexedCollection<ExtensionGroup> extensionGroups = new BaseIndexedCollection<ExtensionGroup>(
        ExtensionGroup.class);

    private final BaseIndexedCollection<PhoneNumberCallSegmentContainer> phoneNumberCallSegmentContainers = new BaseIndexedCollection<PhoneNumberCallSegmentContainer>(
        PhoneNumberCallSegmentContainer.class);

    private final BaseIndexedCollection<PropertyDescriptor> queueStatisticDescriptors = new BaseIndexedCollection<PropertyDescriptor>(
        PropertyDescriptor.class);

    private final BaseIndexedCollection<PropertyDescriptor> agentStatisticDescriptors = new BaseIndexedCollection<PropertyDescriptor>(
        PropertyDescriptor.class);

    private final BaseIndexedCollection<PropertyDescriptor> confRoomPropertyDescriptors = new BaseIndexedCollection<PropertyDescriptor>(
        PropertyDescriptor.class);

    /**
     * Every field is initialised at its declaration, so the constructor has nothing to set up.
     */
    public PBXModel() {
        // Nothing here...
    }

    public boolean isShowExtensionSettingsEnabled() {
        return this.showExtensionSettingsEnabled;
    }

    public void setShowExtensionSettingsEnabled(boolean showExtensionSettingsEnabled) {
        // The old value is read before the assignment inside the argument list, so listeners
        // receive both the previous and the new flag.
        getPropertyChangeSupport().firePropertyChange("showExtensionSettingsEnabled",
            this.showExtensionSettingsEnabled, this.showExtensionSettingsEnabled = showExtensionSettingsEnabled);
    }

    public boolean isEnableConferenceRooms() {
        return this.enableConferenceRooms;
    }

    public void setEnableConferenceRooms(boolean enableConferenceRooms) {
        getPropertyChangeSupport().firePropertyChange("enableConferenceRooms", this.enableConferenceRooms,
            this.enableConferenceRooms = enableConferenceRooms);
    }

    /**
     * These getters return the live collection, and adding or removing through it changes the
     * model without the collection change events that the add and remove methods below fire.
     */
    public IndexedCollection<CallSegment> getCallSegments() {
        return this.callSegments;
    }

    public IndexedCollection<Device> getDevices() {
        return this.devices;
    }

    public IndexedCollection<Extension> getExtensions() {
        return this.extensions;
    }

    public IndexedCollection<Queue> getQueues() {
        return this.queues;
    }

    public IndexedCollection<ConferenceRoom> getConferenceRooms() {
        return this.conferenceRooms;
    }

    public IndexedCollection<ExtensionGroup> getExtensionGroups() {
        return this.extensionGroups;
    }

    /**
     * No duplicate check happens here; whether a second element with the same id is accepted is
     * left to BaseIndexedCollection.add.
     */
    public void addExtensionGroup(ExtensionGroup extensionGroup) {
        this.extensionGroups.add(extensionGroup);
        // Firing after the add means the group is already in the collection when listeners are
        // notified.
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "extensionGroup",
            extensionGroup);
    }

    public void removeExtensionGroup(ExtensionGroup extensionGroup) {
        // The guard looks the group's id up in the "id" index, so no event fires when that lookup
        // fails; a null argument throws NullPointerException at getId().
        if (this.extensionGroups.containsIndex("id", extensionGroup.getId())) {
            // remove runs while the arguments are evaluated, before the event fires, and its
            // return value, not the argument, becomes the event's payload.
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "extensionGroup",
                this.extensionGroups.remove(extensionGroup));
        }
    }

    public IndexedCollection<PhoneNumberCallSegmentContainer> getPhoneNumberCallSegmentContainers() {
        return this.phoneNumberCallSegmentContainers;
    }

    public void addPhoneNumberCallSegmentContainer(PhoneNumberCallSegmentContainer phoneNumberCallSegmentContainer) {
        this.phoneNumberCallSegmentContainers.add(phoneNumberCallSegmentContainer);
        // Same add-then-fire order as the other add methods; the event name
        // "phoneNumberCallSegmentContainer" must be matched exactly by listeners.
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD,
            "phoneNumberCallSegmentContainer", phoneNumberCallSegmentContainer);
    }

    public void removePhoneNumberCallSegmentContainer(PhoneNumberCallSegmentContainer phoneNumberCallSegmentContainer) {
        // Example: removing a container whose id is not indexed skips both the remove call and the
        // REMOVE event, leaving the collection untouched.
        if (this.phoneNumberCallSegmentContainers.containsIndex("id", phoneNumberCallSegmentContainer.getId())) {
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE,
                "phoneNumberCallSegmentContainer",
                this.phoneNumberCallSegmentContainers.remove(phoneNumberCallSegmentContainer));
        }
    }

    public IndexedCollection<VoiceMailBoxGroup> getVoiceMailBoxGroups() {
        return this.voiceMailBoxGroups;
    }

    /**
     * Listeners see this as an ADD of "voiceMailBoxGroup", distinct from the "voiceMail" events
     * fired for the voiceMail collection.
     */
    public void addVoiceMailBoxGroup(VoiceMailBoxGroup voiceMailBoxGroup) {
        this.voiceMailBoxGroups.add(voiceMailBoxGroup);
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "voiceMailBoxGroup",
            voiceMailBoxGroup);
    }

    public void removeVoiceMailBoxGroup(VoiceMailBoxGroup voiceMailBoxGroup) {
        if (this.voiceMailBoxGroups.containsIndex("id", voiceMailBoxGroup.getId())) {
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "voiceMailBoxGroup",
                this.voiceMailBoxGroups.remove(voiceMailBoxGroup));
        }
    }

    public IndexedCollection<VoiceMail> getVoiceMail() {
        return voiceMail;
    }

    /**
     * The parameter shadows the field, so this.voiceMail is needed to reach the collection; a bare
     * voiceMail here is the element itself.
     */
    public void addVoiceMail(VoiceMail voiceMail) {
        this.voiceMail.add(voiceMail);
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "voiceMail", voiceMail);
    }

    public void removeVoiceMail(VoiceMail voiceMail) {
        // Here too this.voiceMail names the collection, and voiceMail names the element whose id
        // is checked.
        if (this.voiceMail.containsIndex("id", voiceMail.getId())) {
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "voiceMail",
                this.voiceMail.remove(voiceMail));
        }
    }

    public IndexedCollection<ParkingLot> getParkingLots() {
        return this.parkingLots;
    }

    public void addCallSegment(CallSegment callSegment) {
        this.callSegments.add(callSegment);
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "callSegment", callSegment);
    }

    public void removeCallSegment(CallSegment callSegment) {
        // Same guard as the other removes: an unknown id means no removal and no REMOVE event for
        // "callSegment".
        if (this.callSegments.containsIndex("id", callSegment.getId())) {
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "callSegment",
                this.callSegments.remove(callSegment));
        }
    }

    public void addDevice(Device device) {
        this.devices.add(device);
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "device", device);
    }

    public void removeDevice(Device device) {
        // Example: with devices holding ids A and B, removeDevice on a device with id C fails the
        // lookup, so devices still holds two entries and listeners hear nothing.
        if (this.devices.containsIndex("id", device.getId())) {
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "device",
                this.devices.remove(device));
        }
    }

    public void addExtension(Extension extension) {
        this.extensions.add(extension);
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "extension", extension);
    }

    public void removeExtension(Extension extension) {
        if (this.extensions.containsIndex("id", extension.getId())) {
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "extension",
                this.extensions.remove(extension));
        }
    }

    public void addQueue(Queue queue) {
        this.queues.add(queue);
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "queue", queue);
    }

    public void removeQueue(Queue queue) {
        // No event fires when the queue's id is absent, so calling this twice for one queue yields
        // a single REMOVE.
        if (this.queues.containsIndex("id", queue.getId())) {
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "queue",
                this.queues.remove(queue));
        }
    }

    /**
     * Conference rooms are stored and reported whatever enableConferenceRooms is set to; this
     * method never reads that flag.
     */
    public void addConferenceRoom(ConferenceRoom conferenceRoom) {
        this.conferenceRooms.add(conferenceRoom);
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "conferenceRoom",
            conferenceRoom);
    }

    public void removeConferenceRoom(ConferenceRoom conferenceRoom) {
        if (this.conferenceRooms.containsIndex("id", conferenceRoom.getId())) {
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "conferenceRoom",
                this.conferenceRooms.remove(conferenceRoom));
        }
    }

    /**
     * Reported as "parkingLot"; this method neither checks nor sets the lot's configurationId,
     * which is what the lot uses as its permission id.
     */
    public void addParkingLot(ParkingLot parkingLot) {
        this.parkingLots.add(parkingLot);
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "parkingLot", parkingLot);
    }

    public void removeParkingLot(ParkingLot parkingLot) {
        if (this.parkingLots.containsIndex("id", parkingLot.getId())) {
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "parkingLot",
                this.parkingLots.remove(parkingLot));
        }
    }

    public IndexedCollection<PropertyDescriptor> getQueueStatisticDescriptors() {
        return this.queueStatisticDescriptors;
    }

    /**
     * All three descriptor collections hold PropertyDescriptor objects, so the event name alone
     * tells a listener which one changed: "queueStatisticDescriptor" here.
     */
    public void addQueueStatisticDescriptor(PropertyDescriptor queueStatisticDescriptor) {
        this.queueStatisticDescriptors.add(queueStatisticDescriptor);
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "queueStatisticDescriptor",
            queueStatisticDescriptor);
    }

    public void removeQueueStatisticDescriptor(PropertyDescriptor queueStatisticDescriptor) {
        if (this.queueStatisticDescriptors.containsIndex("id", queueStatisticDescriptor.getId())) {
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE,
                "queueStatisticDescriptor", this.queueStatisticDescriptors.remove(queueStatisticDescriptor));
        }
    }

    public IndexedCollection<PropertyDescriptor> getAgentStatisticDescriptors() {
        return this.agentStatisticDescriptors;
    }

    /**
     * Reported as "agentStatisticDescriptor"; nothing here checks the other descriptor lists, so
     * one descriptor may be added to more than one.
     */
    public void addAgentStatisticDescriptor(PropertyDescriptor agentStatisticDescriptor) {
        this.agentStatisticDescriptors.add(agentStatisticDescriptor);
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "agentStatisticDescriptor",
            agentStatisticDescriptor);
    }

    public void removeAgentStatisticDescriptor(PropertyDescriptor agentStatisticDescriptor) {
        if (this.agentStatisticDescriptors.containsIndex("id", agentStatisticDescriptor.getId())) {
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE,
                "agentStatisticDescriptor", this.agentStatisticDescriptors.remove(agentStatisticDescriptor));
        }
    }

    public IndexedCollection<PropertyDescriptor> getConfRoomPropertyDescriptors() {
        return this.confRoomPropertyDescriptors;
    }

    /**
     * Reported as "confRoomPropertyDescriptor", the third of the descriptor event names.
     */
    public void addConfRoomPropertyDescriptor(PropertyDescriptor confRoomPropertyDescriptor) {
        this.confRoomPropertyDescriptors.add(confRoomPropertyDescriptor);
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "confRoomPropertyDescriptor",
            confRoomPropertyDescriptor);
    }

    public void removeConfRoomPropertyDescriptor(PropertyDescriptor confRoomPropertyDescriptor) {
        // As with every guarded remove in this class, the REMOVE event carries the value returned
        // by remove.
        if (this.confRoomPropertyDescriptors.containsIndex("id", confRoomPropertyDescriptor.getId())) {
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE,
                "confRoomPropertyDescriptor",
                this.confRoomPropertyDescriptors.remove(confRoomPropertyDescriptor));
        }
    }
}
