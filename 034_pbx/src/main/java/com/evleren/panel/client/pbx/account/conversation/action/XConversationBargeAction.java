/*
 * Barges the current user into an existing call. A click finds the user's default extension and
 * sends a BargeOriginateRequest aimed at that extension and at the call segment given at
 * construction, through the core server request module. Icon, tooltip and sort order feed the base
 * action class, which also supplies rootUI. destroy and drops do nothing.
 */
package com.evleren.panel.client.pbx.account.conversation.action;

import com.vaadin.event.MouseEvents;
import com.vaadin.server.Resource;
import com.vaadin.server.ThemeResource;
import com.evleren.panel.client.account.conversation.XAbstractAccountConversationAction;
import com.evleren.panel.client.account.conversation.XAccountConversation;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.request.originate.BargeOriginateRequest;
import com.evleren.panel.lib.vaadin.request.UIRequest;
import com.evleren.panel.vaadin.ui.UserComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XConversationBargeAction extends XAbstractAccountConversationAction {
  private static Logger logger = LoggerFactory.getLogger(XConversationBargeAction.class);
  /**
   * Fixed at construction, unlike the other conversation actions, which read the segment from the
   * conversation at click time.
   */
  private CallSegment callSegment;

  public XConversationBargeAction(XAccountConversation accountConversation, CallSegment callSegment) {
    super(accountConversation);
    this.callSegment = callSegment;
  }

  /**
   * Nothing to release: this action registers no listeners.
   */
  @Override
  public void destroy() {

  }

  @Override
  public Resource getIcon() {
    return new ThemeResource("images/barge.png");
  }

  @Override
  public String getToolTip() {
    return rootUI
        .__("com_evleren_panel_client_pbx_account_conversation_action_ConversationBargeAction_BargeDescriptionLabel");
  }

  @Override
  public int getSortOrder() {
    return 70;
  }

  @Override
  public void onClick(MouseEvents.ClickEvent event) {
    logger.debug("Attempting to barge call segment {}", callSegment);
    // Looked up on each click, so the request uses whatever extension is the user's default at
    // that moment.
    Extension originateTo = ClientPbxUtilities.findDefaultExtension(rootUI.getCurrentUser());
    BargeOriginateRequest request = new BargeOriginateRequest(rootUI.getCurrentUser(), originateTo, callSegment);
    CoreServerRequestClientModule csr = rootUI.getModule(CoreServerRequestClientModule.class);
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
        // Same id format as the other PBX actions, so all actions for one core server share this
        // id.
        return "com.evleren.panel.server.core.pbx.action-" + rootUI.getCurrentCoreServer().getId();
      }

      @Override
      public Request getRequest() {
        return request;
      }

      @Override
      public String getErrorMessage() {
        return "There was a problem barging on the call.";
      }
    });
  }

  /**
   * Drops onto this action are ignored.
   */
  @Override
  public void onDrop(UserComponent.ObjectDropEvent event) {
    // do nothing
  }
}
