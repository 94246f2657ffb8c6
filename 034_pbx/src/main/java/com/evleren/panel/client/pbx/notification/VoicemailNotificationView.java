/*
 * Label for a voicemail notification, reading as the caller ID text, a comma, the formatted
 * message length, then " long".
 */
package com.evleren.panel.client.pbx.notification;

import com.vaadin.ui.Label;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.lib.pbx.model.VoiceMail;

public class VoicemailNotificationView extends Label {

  private static final long serialVersionUID = -7047149208154933660L;

  public VoicemailNotificationView(VoiceMail vm) {
    setValue(ClientPbxUtilities.getCallerIdText(vm.getCallerId()) +
      ", " + ClientPbxUtilities.formatTime(vm.getLength()) + " long");
  }
  
}
