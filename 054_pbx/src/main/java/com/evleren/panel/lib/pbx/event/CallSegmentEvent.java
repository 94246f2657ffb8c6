/*
 * Base for call-segment events: it passes the extension of the segment's device to ExtensionEvent,
 * then records the segment id, caller ID name and number, and DID in the properties map that the
 * accessors read and write.
 */
package com.evleren.panel.lib.pbx.event;

import com.evleren.panel.lib.pbx.model.CallSegment;

/**
 * Event produced when a call or call segment changes on the PBX.
 */
public abstract class CallSegmentEvent extends ExtensionEvent {

    private static final long serialVersionUID = 139387950977906235L;

    public CallSegmentEvent(String type, String coreServerId, CallSegment segment) {
        // A segment with no device passes a null extension to the superclass instead of failing.
        super(type, coreServerId, segment.getDevice() != null ? segment.getDevice().getExtension() : null);
        this.properties.put("callSegmentId", segment.getId());
        // getCallerId() must not return null here, or construction fails before the event exists.
        this.properties.put("callerIdName", segment.getCallerId().getName());
        this.properties.put("callerIdNumber", segment.getCallerId().getNumber());
        this.properties.put("did", segment.getDid());

    }

    public String getCallSegmentId() {
        // The getters cast to String, so only Strings may be stored under these keys.
        return (String) this.properties.get("callSegmentId");
    }

    public void setCallSegmentId(String callSegmentId) {
        this.properties.put("callSegmentId", callSegmentId);
    }

    public String getCallerIdName() {
        return (String) this.properties.get("callerIdName");
    }

    public void setCallerIdName(String callerIdName) {
        this.properties.put("callerIdName", callerIdName);
    }

    public String getCallerIdNumber() {
        return (String) this.properties.get("callerIdNumber");
    }

    public void setCallerIdNumber(String callerIdNumber) {
        this.properties.put("callerIdNumber", callerIdNumber);
    }

    public String getDid() {
        return (String) this.properties.get("did");
    }

    public void setDid(String did) {
        this.properties.put("did", did);
    }


}
