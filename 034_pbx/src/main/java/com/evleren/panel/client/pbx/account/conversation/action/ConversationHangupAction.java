/*
 * Provides the hang-up button for a call conversation. The button is built once in getComponent
 * and cached. Each click sends a HangupRequest for the conversation's current call segment through
 * the core server request module, without waiting for the result. The UIRequest it passes shows no
 * success notice, carries a fixed error message and uses a request id built from the current core
 * server's id.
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
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.request.callsegment.HangupRequest;
import com.evleren.panel.lib.vaadin.request.UIRequest;

public class ConversationHangupAction extends AccountConversationAction {
  private Component component;
  private ClientRootUI rootUI;
  private final PBXAccountCallConversation conversation;

  public ConversationHangupAction(ClientRootUI rootUI, PBXAccountCallConversation conversation) {
    this.conversation = conversation;
    this.rootUI = rootUI;
  }

  @Override
  public Component getComponent() {
    // Lazy creation: the first call builds the button and its listener, and later calls return the
    // cached component.
    if (this.component == null) {
      Button button = new Button();
      button.setIcon(new ThemeResource("images/hangup.png"));
      button.setWidth("20px");
      button.setHeight("20px");
      button.addStyleName("action-button");
      button.addStyleName("link");
      button.setDescription(
          this.rootUI.__("com_evleren_panel_client_pbx_account_conversation_action_ConversationHangupAction_HangupDescriptionLabel"));
      button.addClickListener(new Button.ClickListener() {
        private static final long serialVersionUID = 6292392519911038290L;

        @Override
        public void buttonClick(Button.ClickEvent event) {
          // The segment is read at click time, not at construction, so the request follows
          // whatever segment the conversation holds when the user clicks.
          CallSegment callSegment = conversation.getCallSegment();
          final HangupRequest request = new HangupRequest(rootUI.getCurrentUser(), callSegment);
          final CoreServerRequestClientModule csr = rootUI.getModule(CoreServerRequestClientModule.class);
          // Success is not announced: notifyOnSuccess is false and there is no success message.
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
              // Same id format as the other PBX actions, so every action aimed at one core server
              // shares this id.
              return "com.evleren.panel.server.core.pbx.action-" + rootUI.getCurrentCoreServer().getId();
            }

            @Override
            public Request getRequest() {
              return request;
            }

            @Override
            public String getErrorMessage() {
              return "There was a problem hanging up the call.";
            }
          });
        }
      });
      this.component = button;
    }
    return this.component;
  }

  /**
   * 0, the lowest value among the conversation actions shown; the others use 10 to 70.
   */
  @Override
  public int getSortOrder() {
    return 0;
  }

}
