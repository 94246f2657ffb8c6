/*
 * Renders voicemail notifications. The notification's configuration carries a voicemail hash id,
 * which is looked up in the PBX model's voicemail list. A miss is logged and makes both entry
 * points return null.
 */
package com.evleren.panel.client.pbx.notification;

import com.vaadin.ui.Component;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.notification.ClientNotificationViewFactory;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.client.pbx.model.PbxModelClientModule;
import com.evleren.panel.lib.core.model.Notification;
import com.evleren.panel.lib.pbx.model.VoiceMail;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VoicemailNotificationViewFactory
  implements
    ClientNotificationViewFactory {

  private static final Logger logger = 
    LoggerFactory.getLogger(VoicemailNotificationViewFactory.class);
  
  public Component getComponent(ClientRootUI app, Notification notification) {
    VoiceMail voiceMail = getVoicemailFromNotification(app, notification);
    if(voiceMail == null) {
      return null;
    }
    return new VoicemailNotificationView(
      getVoicemailFromNotification(app, notification));
  }

  public String getPopupContents(ClientRootUI app, Notification notification) {
    VoiceMail voiceMail = getVoicemailFromNotification(app, notification);
    if(voiceMail == null) {
      return null;
    }
    // Popup text is the translated notification title followed by the caller ID in brackets, e.g.
    // "Title [caller]".
    return app.__(notification.getTitleI18nKey()) + " [" +
        ClientPbxUtilities.getCallerIdText(voiceMail.getCallerId()) + "]";
  }

  private VoiceMail getVoicemailFromNotification(
      ClientRootUI rootUI, Notification notification) {
    String config = notification.getConfiguration();
    // The configuration must contain '=', and the part after the first '=', up to any next '=', is
    // taken as the hash id; "vm=ab12" gives "ab12".
    String parts[] = config.split("=");
    String id = parts[1];
    logger.debug("Rendering view for voicemail notification: [config={}]", config);

    VoiceMail vm = rootUI.getModule(PbxModelClientModule.class).
      getPbxModel().getVoiceMail().get("hashId", id, true);
    if(vm == null) {
      logger.error("Could not locate voicemail for notification: {}", id);
      return null;
    }
    return vm;
  }

}
