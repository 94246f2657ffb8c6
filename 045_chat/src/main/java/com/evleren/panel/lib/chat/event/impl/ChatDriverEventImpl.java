/*
 * Shared base for every chat event class shown here, tying the communication Event type to the
 * empty ChatDriverEvent marker interface.
 */
package com.evleren.panel.lib.chat.event.impl;

import com.evleren.panel.lib.chat.event.ChatDriverEvent;
import com.evleren.panel.lib.communication.event.Event;

/**
 * <p>
 * A generic Chat Event
 * </p>
 * 
 * 
 */
public class ChatDriverEventImpl extends Event implements ChatDriverEvent {

	private static final long serialVersionUID = 3429662194984889258L;

}
