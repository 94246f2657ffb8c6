/*
 * Vaadin label showing the caller ID text of one call segment, used for incoming-call
 * notifications.
 */
package com.evleren.panel.client.pbx.notification;

import com.vaadin.ui.Label;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.lib.pbx.model.CallSegment;

public class IncomingCallNotificationView extends Label {
  
  public IncomingCallNotificationView(CallSegment cs) {
    setValue(ClientPbxUtilities.getCallerIdText(cs));
  }
  
}
