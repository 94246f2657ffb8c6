/*
 * Offers a preference page with one combo box for the user's call transfer type, and sends the
 * chosen settings to the core server. The combo box is built once and bound through a FieldGroup
 * to the transferType property. Each time it is attached, the current user's settings, or BLIND
 * when the user has none, become its data source. save commits the form into that bean and sends
 * an edit request asynchronously, so it relies on getComponent having run and the field having
 * been attached.
 */
package com.evleren.panel.client.pbx.preference;

import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.server.ClientConnector;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.client.preferences.BaseClientPreference;
import com.evleren.panel.lib.client.preferences.ClientPreferenceCategory;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.pbx.model.UserCallSettings;
import com.evleren.panel.lib.pbx.request.settings.EditCallSettingsRequest;
import com.evleren.panel.lib.vaadin.request.UIRequest;

import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallSettingsPreference extends BaseClientPreference {
  
  private static final Logger logger =
    LoggerFactory.getLogger(CallSettingsPreference.class);

  private static final String TRANSFER_TYPE_DESCRIPTION =
    "com_evleren_panel_client_pbx_preference_ui_CallSettingsDialog_TransferTypeDescription";
  
  private static final String TRANSFER_TYPE_LABEL =
    "com_evleren_panel_client_pbx_preference_ui_CallSettingsDialog_TransferTypeLabel";
  
  private final ClientRootUI rootUI;
  
  private ComboBox transferTypeField;
  private FieldGroup fieldGroup;
  private UserCallSettings currentSettings;
 
  public CallSettingsPreference(ClientRootUI rootUI) {
    this.rootUI = rootUI;
  }
  
  public ClientPreferenceCategory getCategory() {
    return CallSettingsPreferenceProvider.CALL_SETTINGS_PREFERENCE_CATEGORY;
  }
  
  public Component getComponent() {
    // Built lazily on the first call, with fieldGroup created alongside it; later calls return the
    // same field.
    if(transferTypeField == null) {
      fieldGroup = new FieldGroup();
      BeanItemContainer<UserCallSettings.TransferType> transferTypeContainer = 
        new BeanItemContainer<UserCallSettings.TransferType>(
            UserCallSettings.TransferType.class);
      // Every TransferType constant becomes a selectable item.
      transferTypeContainer.addAll(EnumSet.allOf(UserCallSettings.TransferType.class));
      transferTypeField =
        new ComboBox(rootUI.__(TRANSFER_TYPE_LABEL));
      transferTypeField.setContainerDataSource(transferTypeContainer);
      transferTypeField.focus();
      // Only listed constants can be chosen, and the user cannot clear the selection or type free
      // text.
      transferTypeField.setNewItemsAllowed(false);
      transferTypeField.setNullSelectionAllowed(false);
      transferTypeField.setTextInputAllowed(false);
      transferTypeField.setDescription(
        rootUI.__(TRANSFER_TYPE_DESCRIPTION));
      fieldGroup.bind(transferTypeField, "transferType");
      transferTypeField.addAttachListener(
          new ClientConnector.AttachListener() {
            
            private static final long serialVersionUID = -1167040167509718287L;

            // Reloads on every attach, so reopening the preferences shows the stored settings and
            // drops any choice left uncommitted from before.
            public void attach(ClientConnector.AttachEvent event) {
              UserCallSettings userCallSettings =
                  ClientPbxUtilities.getUserCallSettings(rootUI.getCurrentUser());
              if(userCallSettings == null) {
                currentSettings =
                  new UserCallSettings(UserCallSettings.TransferType.BLIND);
              }
              else {
                currentSettings = userCallSettings.copy();
              }
              fieldGroup.setItemDataSource(new BeanItem<UserCallSettings>(
                currentSettings));
            }
          });
    }
    return transferTypeField;
  }
  
  public int getSortOrder() {
    return 0;
  } 
  
  public void save() {
    try {
      // Commit writes the field value into currentSettings; if it fails, the error is logged and
      // no request is sent.
      fieldGroup.commit();
    } catch (FieldGroup.CommitException e) {
      logger.error("Failed to commit call settings form", e);
      return;
    }
    // Commit the update
    final EditCallSettingsRequest request =
      new EditCallSettingsRequest(
        rootUI.getCurrentUser().getId(), currentSettings);
    rootUI.getModule(CoreServerRequestClientModule.class)
      .asyncRequest(new UIRequest() {
        // No success notice is requested; only the error text below is supplied for a failed
        // request.
        public boolean notifyOnSuccess() {
          return false;
        }
        public String getSuccessMessage() {
          return null;
        }
        // The request id joins a fixed prefix with the current core server's id, so a server with
        // id 5 gives an id ending in "-5".
        public String getRequestId() {
          return "com.evleren.panel.server.core.pbx.action-" +
            rootUI.getCurrentCoreServer().getId();
        }
        public Request getRequest() {
          return request;
        }
        public String getErrorMessage() {
          return "There was a problem updating your call settings.";
        }
      });
   
  }
  
}
