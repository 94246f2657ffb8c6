/*
 * Adds a record toggle to a conversation, with an icon that follows the call segment's recording
 * flag. A click sends a ToggleRecordRequest asynchronously and leaves the icon alone. The icon
 * changes only when the segment fires a "recording" property change, which RecordingButton
 * receives while attached and passes to updateRecordState inside rootUI.access. The action object
 * itself is the button's click listener.
 */
package com.evleren.panel.client.pbx.account.conversation.action;

import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.conversation.AccountConversationAction;
import com.evleren.panel.client.pbx.account.conversation.PBXAccountCallConversation;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.pbx.request.callsegment.ToggleRecordRequest;
import com.evleren.panel.lib.vaadin.request.UIRequest;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class ConversationRecordAction extends AccountConversationAction implements Button.ClickListener {
  private static final long serialVersionUID = 1L;
  private Component component;
  private ClientRootUI rootUI;
  private Button button;
  private final PBXAccountCallConversation conversation;

  /**
   * Listens to the segment only between attach and detach, so a button removed from the UI stops
   * getting events and the segment's listener list no longer holds it.
   */
  private class RecordingButton extends Button implements PropertyChangeListener {
    private static final long serialVersionUID = 1L;

    @Override
    public void attach() {
      super.attach();
      conversation.getCallSegment().addPropertyChangeListener("recording", this);
    }

    @Override
    public void detach() {
      super.detach();
      conversation.getCallSegment().removePropertyChangeListener("recording", this);
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
      // Property events may arrive outside a UI request, so the icon update runs through
      // rootUI.access, which holds the UI lock while it runs.
      ConversationRecordAction.this.rootUI.access(new Runnable() {

        @Override
        public void run() {
          updateRecordState();
        }
      });
    }

  }

  public ConversationRecordAction(ClientRootUI rootUI, PBXAccountCallConversation conversation) {
    this.rootUI = rootUI;
    this.conversation = conversation;
  }

  @Override
  public Component getComponent() {
    if (this.component == null) {
      this.button = new RecordingButton();
      this.button.setWidth("20px");
      this.button.setHeight("20px");
      this.button.addStyleName("action-button");
      this.button.addStyleName("link");
      this.button.setDescription(
          this.rootUI.__("com_evleren_panel_client_pbx_conversation_action_ConversationRecordAction_RecordDescriptionLabel"));
      this.button.addClickListener(this);
      // Sets the first icon here, because a change event arrives only when the recording flag next
      // changes.
      this.updateRecordState();
      this.component = this.button;
    }
    return this.component;
  }

  /**
   * Picks images/record_on.png when isRecording is true and images/record_off.png otherwise;
   * button must already exist, so this runs only after getComponent has built it.
   */
  private void updateRecordState() {
    this.button.setIcon(new ThemeResource("images/record_" + (this.conversation.getCallSegment().isRecording() ? "on" : "off") + ".png"));
  }

  @Override
  public int getSortOrder() {
    return 10;
  }

  /**
   * Built from the segment at click time; the new recording state reaches the icon only through
   * the property change event, not here.
   */
  @Override
  public void buttonClick(Button.ClickEvent event) {
    final ToggleRecordRequest request = new ToggleRecordRequest(this.rootUI.getCurrentUser(), this.conversation.getCallSegment());
    CoreServerRequestClientModule csr = this.rootUI.getModule(CoreServerRequestClientModule.class);
    csr.asyncRequest(new UIRequest() {

      @Override
      public boolean notifyOnSuccess() {
        return false;
      }

      @Override
      public String getSuccessMessage() {
        return null;
      }

      @Override
      public String getRequestId() {
        return "com.evleren.panel.server.core.pbx.action-" + ConversationRecordAction.this.rootUI.getCurrentCoreServer().getId();
      }

      @Override
      public Request getRequest() {
        return request;
      }

      @Override
      public String getErrorMessage() {
        return "There was a problem starting/stopping recording on the call.";
      }
    });

  }
}
