/*
 * A call segment built on a Queue that records an entry time and a queue position. It reports the
 * queue's display name and identifier as its caller id.
 */
package com.evleren.panel.lib.pbx.model;

public class QueueCallSegment extends ExtendedCallSegment {

    /**
     * Stays -1 until setPosition is called, since neither constructor sets it.
     */
    private int position = -1;
    private long timeEntered;

    public QueueCallSegment() { }

    public QueueCallSegment(Queue queue, long timeEntered) {
        super(queue);
        this.timeEntered = timeEntered;
    }

    public long getTimeEntered() {
        return timeEntered;
    }

    public void setTimeEntered(long timeEntered) {
        getPropertyChangeSupport().firePropertyChange("timeEntered", this.timeEntered, this.timeEntered = timeEntered);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        getPropertyChangeSupport().firePropertyChange("position", this.position, this.position = position);
    }

    // ------------------------------------< CallSegment >-----------------------------------------------------------

    @Override
    public CallerId getCallerId() {
        // Casts getContainer() to Queue twice, so a container of another type throws
        // ClassCastException and a null container throws NullPointerException. The display name
        // becomes the caller id name, and the identifier becomes its number.
        return new CallerId(((Queue) getContainer()).getDisplayName(), ((Queue) getContainer()).getIdentifier());
    }

    // ------------------------------------< Object >----------------------------------------------------------------

    @Override
    public String toString() {
        return "QueueCallSegment [timeEntered=" + timeEntered + ", getId()=" + getId() + "]";
    }

    // ------------------------------------< Serializable >----------------------------------------------------------

    private static final long serialVersionUID = 1L;

}
