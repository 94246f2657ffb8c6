/*
 * Turns an incoming-call notification into a view or into popup text. Both entry points parse a
 * call segment id from the notification's configuration and look it up among the PBX model's call
 * segments. When no segment matches, they return null.
 */
package com.evleren.panel.client.pbx.notification;

import com.vaadin.ui.Component;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.notification.ClientNotificationViewFactory;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.client.pbx.model.PbxModelClientModule;
import com.evleren.panel.lib.core.model.Notification;
import com.evleren.panel.lib.pbx.model.CallSegment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IncomingCallNotificationViewFactory
  implements
    ClientNotificationViewFactory {

  private static final Logger logger =
    LoggerFactory.getLogger(IncomingCallNotificationViewFactory.class);
  
  public Component getComponent(
    ClientRootUI app,
    Notification notification) {
    CallSegment cs = getCallSegment(app, notification);
    if(cs == null) {
      logger.warn("Can't find call segment, returning null. ");
      return null;
    }
    return new IncomingCallNotificationView(cs);
  }

  public String getPopupContents(
    ClientRootUI app,
    Notification notification) {
    logger.debug("Getting popup contents for notification: {}", notification);
    CallSegment cs = getCallSegment(app, notification);
    if(cs == null) {
      logger.warn("Can't find call segment, returning null. ");
      return null;
    }
    logger.debug("\t{}", ClientPbxUtilities.getCallerIdText(cs));
    return ClientPbxUtilities.getCallerIdText(cs);
  }
  
  private static CallSegment getCallSegment(
    ClientRootUI rootUI, Notification notification) {
    String config = notification.getConfiguration();
    // The configuration must contain '='. The id is the text after the first '=' and before any
    // second one, so "call=17" gives "17" and "a=b=c" gives "b".
    String parts[] = config.split("=");
    String id = parts[1];
    logger.debug("Rendering view for voicemail notification: [config={}]", config);
    // Assumes the PBX model is already loaded; the segment is found by matching its "id" property
    // to the parsed id.
    CallSegment cs = rootUI.getModule(PbxModelClientModule.class).getPbxModel().
      getCallSegments().get("id", id);
    if(cs == null) {
      logger.error("Could not locate call segment for notification: {}", id);
    }
    return cs;
  }
  
}
