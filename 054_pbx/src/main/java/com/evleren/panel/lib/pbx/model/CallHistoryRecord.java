/*
 * Holds one call history entry for an extension: caller ID, incoming, outgoing or missed category,
 * duration, timestamp, PBX-specific details and a reference to the source PBX. Records sort by
 * timestamp through compareTo. The setters for the first five fields fire property changes through
 * the inherited support, while details and source are plain assignments that notify no one.
 */
package com.evleren.panel.lib.pbx.model;

import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;

/**
 * 
 *         Represents a call history record
 */
public class CallHistoryRecord extends ModelObject implements
        Comparable<CallHistoryRecord>
{
    public static enum Type
    {
        INCOMING, OUTGOING, MISSED;
    }

    /* The extension number for this call history record */
    private String extension;

    /* The caller id of the call */
    private CallerId callerId;

    /* Category of this call history record */
    private Type type;

    /* Duration of the call */
    private long duration;

    /* The date and time of the call */
    private long dateAndTime;

    /* PBX specific data */
    private String details;

    /* Reference to the PBX from which this record sourced */
    private String source;

    private static final long serialVersionUID = 1L;

    public String getExtension()
    {
        return extension;
    }

    public void setExtension(String extension)
    {
        // Same pattern as the other observable setters: capture the old value, assign, then fire;
        // equal non-null old and new values produce no event.
        PropertyChangeSupport pcs = getPropertyChangeSupport();
        String oldValue = this.extension;
        this.extension = extension;
        pcs.firePropertyChange("extension", oldValue, extension);
    }

    public CallerId getCallerId()
    {
        return callerId;
    }

    public void setCallerId(CallerId callerId)
    {
        PropertyChangeSupport pcs = getPropertyChangeSupport();
        CallerId oldValue = this.callerId;
        this.callerId = callerId;
        pcs.firePropertyChange("callerId", oldValue, callerId);
    }

    public Type getType()
    {
        return type;
    }

    public void setType(Type type)
    {
        PropertyChangeSupport pcs = getPropertyChangeSupport();
        Type oldValue = this.type;
        this.type = type;
        pcs.firePropertyChange("type", oldValue, type);
    }

    public long getDateAndTime()
    {
        return dateAndTime;
    }

    public void setDateAndTime(long dateAndTime)
    {
        PropertyChangeSupport pcs = getPropertyChangeSupport();
        // The old long is boxed to Long and the new one is autoboxed because firePropertyChange
        // takes objects here; setting the same timestamp twice fires only once.
        Long oldValue = this.dateAndTime;
        this.dateAndTime = dateAndTime;
        pcs.firePropertyChange("dateAndTime", oldValue, dateAndTime);
    }

    public long getDuration()
    {
        return duration;
    }

    public void setDuration(long duration)
    {
        PropertyChangeSupport pcs = getPropertyChangeSupport();
        Long oldValue = this.duration;
        this.duration = duration;
        pcs.firePropertyChange("duration", oldValue, duration);
    }

    public String getDetails()
    {
        return details;
    }

    public void setDetails(String details)
    {
        // Unlike the observable fields, a change to details fires no property change, so bound
        // listeners never see it.
        this.details = details;
    }

    public String getSource()
    {
        return source;
    }

    public void setSource(String source)
    {
        // Source is also a plain assignment with no change event.
        this.source = source;
    }

    @Override
    public String toString()
    {
        // Details are left out of the printed form, while source is included.
        StringBuilder builder = new StringBuilder();
        builder.append("CallHistoryRecord [extension=");
        builder.append(extension);
        builder.append(", callerId=");
        builder.append(callerId);
        builder.append(", type=");
        builder.append(type);
        builder.append(", duration=");
        builder.append(duration);
        builder.append(", dateAndTime=");
        builder.append(dateAndTime);
        builder.append(", source=");
        builder.append(source);
        builder.append("]");
        return builder.toString();
    }

	/**
	 * Orders records by dateAndTime ascending: a record at 1000 compared with one at 2000 gives a
	 * negative result, and equal timestamps give 0 whatever the other fields hold.
	 */
	@Override
	public int compareTo(CallHistoryRecord o) {
		Long l1 = new Long(getDateAndTime());
		Long l2 = new Long(o.getDateAndTime());
		// Long.compareTo returns -1, 0 or 1 without subtracting, so timestamps far apart cannot
		// overflow the int result.
		return l1.compareTo(l2);
	} 


}
