/*
 * Call segment tied to a parking lot. It records a lot number, a time stamp, a device and a caller
 * id, and it replaces the inherited caller id with a fixed label plus the lot number. Each setter
 * reports its change under the field's name.
 */
package com.evleren.panel.lib.pbx.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;

import org.codehaus.jackson.annotate.JsonIgnore;

public class ParkedCallSegment extends ExtendedCallSegment {

    @IndexedCollection.Indexed(true)
    private String lotNumber;

    private long timeStamp;

    @JsonIgnore
    private Device parkedByDevice;

    private CallerId parkedByCallerId;

    private static final long serialVersionUID = 1L;

    public ParkedCallSegment() {
        super();
    }

    public ParkedCallSegment(String lotNumber, ParkingLot parkingLot, long timeStamp, Device parkedByDevice) {
        // The lot is handed to ExtendedCallSegment; this constructor does not set
        // parkedByCallerId, so it stays null.
        super(parkingLot);
        this.lotNumber = lotNumber;
        this.timeStamp = timeStamp;
        this.parkedByDevice = parkedByDevice;
    }

    public String getLotNumber() {
        return this.lotNumber;
    }

    public void setLotNumber(String lotNumber) {
        this.getPropertyChangeSupport().firePropertyChange("lotNumber", this.lotNumber,
            this.lotNumber = lotNumber);
    }

    public long getTimeStamp() {
        return this.timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.getPropertyChangeSupport().firePropertyChange("timeStamp", this.timeStamp,
            this.timeStamp = Long.valueOf(timeStamp));
    }

    public Device getParkedByDevice() {
        return this.parkedByDevice;
    }

    public void setParkedByDevice(Device parkedByDevice) {
        this.getPropertyChangeSupport().firePropertyChange("parkedByDevice", this.parkedByDevice,
            this.parkedByDevice = parkedByDevice);
    }

    public CallerId getParkedByCallerId() {
        return this.parkedByCallerId;
    }

    public void setParkedByCallerId(CallerId parkedByCallerId) {
        this.getPropertyChangeSupport().firePropertyChange("parkedByCallerId", this.parkedByCallerId,
            this.parkedByCallerId = parkedByCallerId);
    }

    @Override
    public CallerId getCallerId() {
        // Builds a new CallerId on each call from the literal "Parked call" and the lot number, so
        // lot "701" gives CallerId("Parked call", "701"); whatever the superclass holds is
        // ignored, and a null lot number is passed through.
        return new CallerId("Parked call", this.lotNumber);
    }

    @Override
    public String toString() {
        return "ParkedCallSegment [lotNumber=" + this.lotNumber + ", timeStamp=" + this.timeStamp
            + ", parkedByDevice=" + this.parkedByDevice + ", getId()=" + this.getId() + "]";
    }

}
