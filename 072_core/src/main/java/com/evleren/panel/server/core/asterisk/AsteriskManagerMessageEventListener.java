/*
 * Callback contract through which a listener receives each ManagerMessageEvent.
 */
package com.evleren.panel.server.core.asterisk;

import com.evleren.panel.lib.asterisk.event.ManagerMessageEvent;

public interface AsteriskManagerMessageEventListener {
	void eventReceived(ManagerMessageEvent managerMessageEvent);
}
