package com.evleren.panel.lib.communication.event.api;

import com.evleren.panel.lib.communication.jms.IMessage;

/** 
 * Event class. Extends the basic data exchange object IMessage
 */

public class Event extends IMessage{

	private static final long serialVersionUID = 1L;
	
	/** time at which this event was instantiated */
	private long time;

	/** 
	 * Default Constructor
	 */
	
	public Event()
	{
		super();
		time = System.currentTimeMillis();
	}

	
	/**
	 * Get the epoch time at which this event was instantiated. 
	 * 
	 * @return epoch time at which this event was instantiated
	 */
	public long getTime() {
		return time;
	}


	@Override
	public String toString() {
		return "Event [time=" + time + ", getTime()=" + getTime()
				+ ", getClientId()=" + getClientId() + ", getBaseClientId()="
				+ getBaseClientId() + "]";
	}
}
