package com.evleren.panel.server.core.pbx.callhistory;

import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.pbx.model.CallHistoryRecord;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.CallerId;
import com.evleren.panel.lib.pbx.model.Device;
import com.evleren.panel.lib.pbx.model.ExtendedCallSegment;
import com.evleren.panel.lib.pbx.service.callhistory.CallHistoryService;
import com.evleren.panel.lib.pbx.service.model.CoreServerPbxModelService;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches the PBX model's call segments and keeps one tracker per live segment. When a segment
 * goes away, its tracker decides whether a history record is saved.
 */
public class PbxCallHistoryDriver implements CollectionChangeListener {
    private static final Logger logger = LoggerFactory.getLogger(PbxCallHistoryDriver.class);
    private String coreServerId;
    private CoreServerPbxModelService pbxModelService;
    private CallHistoryService callHistoryService;
    
    /**
     * Keyed by the segment object itself, so lookups depend on CallSegment's equals and hashCode.
     * Trackers look each other up here to set opposite call directions.
     */
    private Map<CallSegment, CallSegmentHistoryTracker> trackers = new HashMap<CallSegment,CallSegmentHistoryTracker>();
    /**
     * Builds one record from the property and collection events of a single call segment. Type,
     * time, caller id and extension can arrive in any order, so most handlers fill only what is
     * still unset.
     */
    private class CallSegmentHistoryTracker implements PropertyChangeListener, CollectionChangeListener {
        private CallSegment cs;
        private CallHistoryRecord record;
        public CallSegmentHistoryTracker(CallSegment cs) {
            this.cs = cs;
            logger.debug("CallSegmentHistoryTracker: Starting up for cs: {}", cs);
            cs.addPropertyChangeListener(this);
            cs.addCollectionChangeListener(this);
            
            this.record = new CallHistoryRecord();
            // Marks records that were built from live call events.
            this.record.setSource("live");
        }
        public void shutdown() {
            logger.debug("CallSegmentHistoryTracker: Shutting down: cs={}, callHistory={}", cs, record);
            // Listeners are removed first, so no late event can change the record after the
            // decision to save it.
            this.cs.removePropertyChangeListener(this);
            this.cs.removeCollectionChangeListener(this);
            
            // WE can't even do anything with it
            if (this.record.getExtension() == null)
                return;
            
            // It never took place
            if (this.record.getDateAndTime() == 0)
                return;
            
            // It was incoming but it never connected
            if (this.record.getType() == CallHistoryRecord.Type.INCOMING)
                if (this.record.getDuration() == 0)
                    return;
            
            // If we are still here, add the record.
            logger.debug("\tGoing to add a call history record: {}", this.record);
            // A MISSED record passes these checks and is saved. Only an INCOMING call with zero
            // duration is dropped.
            callHistoryService.addCallHistoryRecord(this.record);
        }
        
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            logger.debug("CallSegmentHistoryTracker: {}, {}", cs.getId().substring(0, 5), event);
            // If we have a property called dialingFromCallSegment and it is non-null, then that
            // means another call segment is dialing us, so we set our type to missed and the
            // dialing segment's type to outgoing if it has none yet.
            if (event.getPropertyName().equals("dialingFromCallSegment")) {
                CallSegment other = (CallSegment) event.getNewValue();
                if (other != null) {
                    this.record.setDateAndTime(new Date().getTime());
                    this.record.setType(CallHistoryRecord.Type.MISSED);
                    
                    if (other.getCallerId() != null) {
                        // A new CallerId is built from the dialer's name and number rather than
                        // sharing the dialer's object.
                        this.record.setCallerId(new CallerId(other.getCallerId().getName(), other.getCallerId().getNumber()));
                    }
                    
                    
                    CallSegmentHistoryTracker otherTracker = trackers.get(other);
                    if (otherTracker != null) {
                        // Fills only an unset type, so a direction the dialer already has is kept.
                        if (otherTracker.record.getType() == null) {
                            otherTracker.record.setType(CallHistoryRecord.Type.OUTGOING);
                        }
                    }
                }
            }
            // If we get linkedCallSegment and the newValue is non-null (another call segment linked to us)
            // then we need to determine the call history record type. If we were Type.MISSED, then we
            // are now Type.INCOMING.
            else if (event.getPropertyName().equals("linkedCallSegment")) {
                // If the call segment is being disconnected...
                if (event.getNewValue() == null) {
                    if (this.record.getDateAndTime() != 0) {
                        // Duration is in whole seconds, counted from dateAndTime. For a missed
                        // call that later linked, dateAndTime is when ringing began, so ringing
                        // time is included. For example, dialed at 10,000 ms and unlinked at
                        // 75,500 ms gives 65.
                        this.record.setDuration((new Date().getTime() - this.record.getDateAndTime()) / 1000);
                    }
                }
                else {
                    // Only MISSED turns into INCOMING. OUTGOING and unset types stay as they are.
                    if (this.record.getType() == CallHistoryRecord.Type.MISSED)
                        this.record.setType(CallHistoryRecord.Type.INCOMING);
                }
                
                
                // If the call history record date and time are not set (we are receiving)
                // then set them now.
                if (this.record.getDateAndTime() == 0) {
                    // This runs on link and unlink alike. An unlink with no earlier time gets
                    // stamped now and keeps a duration of 0.
                    this.record.setDateAndTime(new Date().getTime());
                }
                
                // If another segment is linked, take its caller id if we have none and,
                // if our type is unset, take the opposite of the other's direction.
                CallSegment other = (CallSegment) event.getNewValue();
                if (other != null) {
                    if (this.record.getCallerId() == null) {
                        if (other.getCallerId() != null) {
                            this.record.setCallerId(other.getCallerId());
                        }
                    }
                    
                    if (this.record.getType() == null) { // If my type is already set (late update on a cs, then I won't check it)
                        CallSegmentHistoryTracker otherTracker = trackers.get(other);
                        if (otherTracker != null) {
                            // Any type on the other tracker except OUTGOING, including unset,
                            // makes this side OUTGOING. If the other segment has no tracker, this
                            // type stays unset.
                            if (otherTracker.record.getType() == CallHistoryRecord.Type.OUTGOING)
                                this.record.setType(CallHistoryRecord.Type.INCOMING);
                            else
                                this.record.setType(CallHistoryRecord.Type.OUTGOING);
                        }
                    }
                }
                
            }
            // If extendedCallSegment is set and the new value is not null, then we
            // are dialing out. Update the caller id and date and time if needed.
            // When it is cleared, record the duration if it is not yet known.
            else if (event.getPropertyName().equals("extendedCallSegment")) {
                ExtendedCallSegment ext = (ExtendedCallSegment)event.getNewValue();
                if (ext != null) {
                    if (this.record.getCallerId() == null) {
                        if (ext.getCallerId() != null) {
                            this.record.setCallerId(ext.getCallerId());
                        }
                    }
                    if (this.record.getDateAndTime() == 0) {
                        this.record.setDateAndTime(new Date().getTime());
                    }
                    
                    // Always OUTGOING here, replacing a MISSED or INCOMING type set earlier.
                    this.record.setType(CallHistoryRecord.Type.OUTGOING);
                }
                else if (this.record.getDateAndTime() != 0 && this.record.getDuration() == 0) {
                    long now = new Date().getTime();
                    long duration = (now - this.record.getDateAndTime()) / 1000;
                    
                    this.record.setDuration(duration);
                }
            }
            else if (event.getPropertyName().equals("device")) {
                Device d = (Device)event.getNewValue();
                if (d != null) {
                    if (d.getExtension() != null) {
                        // Records without an extension are dropped at shutdown, so a segment whose
                        // device has no extension never reaches the database.
                        this.record.setExtension(d.getExtension().getExtensionNumber());
                    }
                }
            }
        }

        @Override
        public void collectionChange(CollectionChangeEvent event) {
            // Only ADD events on dialingToCallSegment count, and removals are ignored.
            if (event.getCollectionName().equals("dialingToCallSegment") && event.getType() == CollectionChangeEvent.Type.ADD) {
                // Unlike the other handlers, this overwrites time and type even when they are
                // already set. The caller id becomes this segment's own DID with an empty name.
                this.record.setDateAndTime(new Date().getTime());
                this.record.setType(CallHistoryRecord.Type.OUTGOING);
                
                this.record.setCallerId(new CallerId("", cs.getDid()));
            }
        }
    }
    
/* ************************************************************************* *
 * DECLARATIVE SERVICES                                                      *
 * ************************************************************************* */
    public void bindCoreServerPbxModelService(CoreServerPbxModelService pbxModelService) {
        this.pbxModelService = pbxModelService;
    }
    public void bindCallHistoryService(CallHistoryService callHistoryService) {
        this.callHistoryService = callHistoryService;
    }
    
    public void startup(ComponentContext context) {
        BundleContext bundleContext = context.getBundleContext();
        this.coreServerId = bundleContext.getProperty("com.evleren.panel.server.id");
        if (this.coreServerId == null)
            throw new IllegalArgumentException("No server id provided.");
        
        logger.debug("Starting up, watching pbx model for new call segments.");
        // Only the "callSegment" collection is observed. Shutdown must pass the same name to stop
        // listening.
        this.pbxModelService.getCoreServerPbxModel().addCollectionChangeListener("callSegment", this);
    }
    
    public void shutdown(ComponentContext context) {
        this.pbxModelService.getCoreServerPbxModel().removeCollectionChangeListener("callSegment", this);
        for (CallSegmentHistoryTracker tracker : trackers.values()) {
            tracker.shutdown();
        }
        trackers.clear();
    }

    
/* ************************************************************************* *
 * COLLECTION CHANGE LISTENER API                                            *
 * ************************************************************************* */
    @Override
    public void collectionChange(CollectionChangeEvent event) {
        // The cast assumes that collection holds only CallSegment values.
        CallSegment cs = (CallSegment) event.getValue();
        
        if (event.getType() == CollectionChangeEvent.Type.ADD) {
            CallSegmentHistoryTracker tracker = new CallSegmentHistoryTracker(cs);
            trackers.put(cs, tracker);
        }
        else {
            // Any change other than ADD ends tracking, and shutting down the tracker is what saves
            // the record. Segments with no tracker are ignored.
            CallSegmentHistoryTracker tracker = trackers.remove(cs);
            if (tracker != null) {
                tracker.shutdown();
            }
        }
    }

}
