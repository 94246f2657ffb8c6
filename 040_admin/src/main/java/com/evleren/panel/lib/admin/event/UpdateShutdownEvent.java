/*
 * Marker event with no fields of its own; it carries only what Event provides.
 */
package com.evleren.panel.lib.admin.event;

import com.evleren.panel.lib.communication.event.Event;

public class UpdateShutdownEvent extends Event {

	/**
	 * @uml.property  name="serialVersionUID"
	 */
	private static final long serialVersionUID = 1L;

}
