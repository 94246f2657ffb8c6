package com.evleren.panel.lib.chat.event;

/**
 * <p>
 * A generic Chat Event
 * </p>
 * 
 * 
 */
public interface ChatDriverEvent {
	
	
}
