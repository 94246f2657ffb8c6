/*
 * Builds a "dndEnable" event carrying the extension's id, number and first user for a core server.
 */
package com.evleren.panel.lib.pbx.event;

import com.evleren.panel.lib.pbx.model.Extension;

public class DNDEnableEvent extends ExtensionEvent {
	private static final long serialVersionUID = 7322559393849979889L;

	public DNDEnableEvent(String coreServerId, Extension extension) {
		super("dndEnable", coreServerId, extension);
	}
}
