/*
 * Event wrapping an asterisk-java ManagerEvent together with a server hash string. It can be built
 * complete through the two-argument constructor, or built empty and filled through the setters.
 */
package com.evleren.panel.lib.asterisk.event;

import com.evleren.panel.lib.communication.event.Event;

import org.asteriskjava.manager.event.ManagerEvent;

public class ManagerMessageEvent extends Event {

	private static final long serialVersionUID = 1L;
	
	private ManagerEvent managerEvent;
	private String asteriskServerHash;
	
	/**
	 * Leaves both fields null until the setters run, so readers of this event must allow for null
	 * values.
	 */
	public ManagerMessageEvent(){ }
	
	public ManagerMessageEvent(String asteriskServerHash, ManagerEvent managerEvent){
		this.asteriskServerHash = asteriskServerHash;
		this.managerEvent = managerEvent;
	}

	public ManagerEvent getManagerEvent() {
		return managerEvent;
	}

	public void setManagerEvent(ManagerEvent managerEvent) {
		this.managerEvent = managerEvent;
	}

	public String getAsteriskServerHash() {
		return asteriskServerHash;
	}

	public void setAsteriskServerHash(String asteriskServerHash) {
		this.asteriskServerHash = asteriskServerHash;
	}
}
