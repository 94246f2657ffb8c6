/*
 * Gives a barge-status control for a conversation whose call segment carries a BargerCallSegment
 * as its extended segment. The constructor rejects any other conversation; getComponent then
 * lazily builds a button wrapped in a CssLayout, and a click on it opens a context menu. Choosing
 * a menu item sends an asynchronous SetBargeTalkTypeRequest with MUTE, WHISPER or BROADCAST to the
 * current core server. It also moves the check icon to that item. The agent-only and unmute items
 * are added only when the extension grants the matching permission, or when the account has no
 * extension.
 */
package com.evleren.panel.client.pbx.account.conversation.action;

import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.conversation.AccountConversationAction;
import com.evleren.panel.client.pbx.account.ExtensionAccount;
import com.evleren.panel.client.pbx.account.conversation.PBXAccountCallConversation;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.pbx.model.BargerCallSegment;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.ExtendedCallSegment;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.request.transfer.SetBargeTalkTypeRequest;
import com.evleren.panel.lib.vaadin.request.UIRequest;

import java.util.UUID;

import org.vaadin.contextmenu.ContextMenu;

public class ConversationBargeStatusAction extends AccountConversationAction {
  /**
   * Null until the first getComponent call; after that it holds the CssLayout wrapper, not the
   * bare button.
   */
  private Component component;
  private final ClientRootUI rootUI;
  private final PBXAccountCallConversation conversation;
  /**
   * Created by buildMenu on the first getComponent call; the button's click listener reads it when
   * opened.
   */
  private ContextMenu menu;
 
  /**
   * Constructs a new {@link ConversationBargeStatusAction} for the given conversation.
   * @param rootUI the {@link ClientRootUI}
   * @param conversation the conversation
   * @throws IllegalArgumentException if the conversation call segment does not have an extended call segment, or if it is not an instance of {@link BargerCallSegment}
   */
  public ConversationBargeStatusAction(ClientRootUI rootUI, PBXAccountCallConversation conversation) {
    this.rootUI = rootUI;
    this.conversation = conversation;
    
    // Validation runs before any UI exists, so a conversation without a barger segment never gets
    // a half-built action.
    CallSegment callSegment = conversation.getCallSegment();
    if(callSegment.getExtendedCallSegment() == null)
      throw new IllegalArgumentException("Call segment does not have an extended call segment attached.");
    ExtendedCallSegment extendedCallSegment = callSegment.getExtendedCallSegment();
    if(!(extendedCallSegment instanceof BargerCallSegment))
      throw new IllegalArgumentException("Extended call segment is not a BargerCallSegment.");
  }

  /**
   * Gets the {@link Component} to add to the conversation.
   * @return the component to add
   */
  @Override
  public Component getComponent() {
    // Building only once keeps later calls from creating a second menu, button and set of
    // listeners for the same action.
    if(this.component == null) {
      // The menu must exist before the click listener can open it and before it is attached to the
      // button below.
      buildMenu();
      Button button = new Button();
      button.setIcon(new ThemeResource("images/mute.png"));
      button.addStyleName("action-button");
      button.addStyleName("link");
      button.setDescription(rootUI.__("com_evleren_panel_client_pbx_account_conversation_action_ConversationBargeStatusAction_MuteDescriptionLabel"));
      button.setId(UUID.randomUUID().toString());
      button.addClickListener(new Button.ClickListener() {
        private static final long serialVersionUID = 6292392519911038290L;
        @Override
        public void buttonClick(Button.ClickEvent event) {
          // Opens the menu at the click's client coordinates, so a plain click shows the same menu
          // that setAsContextMenuOf gives the button.
          menu.open(event.getClientX(), event.getClientY());
        }
      });
      this.component = button;
      menu.setAsContextMenuOf(button);
      
      CssLayout cssLayout = new CssLayout();
      cssLayout.addComponent(button);
      // The wrapper replaces the button as the stored component, so every caller receives the
      // CssLayout that contains the button.
      this.component = cssLayout;
    }
    return this.component;
  }

  /**
   * Gets the sort order for the given action.
   * Actions are sorted in ascending order.
   * @return the sort order
   */
  public int getSortOrder() { 
    // Sorting is ascending, so 50 places this after an action with order 20, such as the barge
    // action.
    return 50;
  }
  
  // build the menu
  private void buildMenu() {
    this.menu = new BargeMenu();
  }
  
  private class BargeMenu extends ContextMenu {
    private static final long serialVersionUID = 2599405913045347720L;
    
    public BargeMenu() {
      // Stays null for accounts that are not ExtensionAccount; both permission checks below are
      // then skipped and all three items are added.
      Extension extension = null;
      if(conversation.getAccount() instanceof ExtensionAccount)
        extension = ((ExtensionAccount) conversation.getAccount()).getExtension();
      
      // The mute item is always added and starts with the check icon, whatever talk type the
      // segment actually has.
      final ContextMenuItem muteItem = this.addItem(rootUI.__("com_evleren_panel_client_pbx_account_conversation_action_ConversationBargeStatusAction_MuteLabel"));
      muteItem.setIcon(new ThemeResource("images/check.png"));
      
      ContextMenuItem agentItem = null;
      if(extension == null || rootUI.getModule(PermissionsClientModule.class).can("callBargeAgentOnly", extension))
        agentItem = this.addItem(rootUI.__("com_evleren_panel_client_pbx_account_conversation_action_ConversationBargeStatusAction_AgentOnlyLabel"));
      
      ContextMenuItem allItem = null;
      if(extension == null || rootUI.getModule(PermissionsClientModule.class).can("callBargeUnmute", extension))
        allItem = this.addItem(rootUI.__("com_evleren_panel_client_pbx_account_conversation_action_ConversationBargeStatusAction_UnmuteLabel"));
      
      // Final copies let the anonymous listener capture items that may be null when their
      // permission is missing.
      final ContextMenuItem fagentItem = agentItem;
      final ContextMenuItem fallItem = allItem;
      
      this.addItemClickListener(new ContextMenuItemClickListener() {
        @Override
        public void contextMenuItemClicked(ContextMenuItemClickEvent event) {
          // Items are matched by reference against the ones created in this constructor.
          ContextMenuItem selected = (ContextMenuItem) event.getSource();
          Request request = null;
          // the agent-only and unmute items are absent without permission
          if(selected == muteItem) {
            request = new SetBargeTalkTypeRequest(rootUI.getCurrentUser(), conversation.getCallSegment(), BargerCallSegment.Type.MUTE);
            // The icons change as soon as the item is clicked, before the request's result is
            // known, so the check can show a talk type the server refused.
            muteItem.setIcon(new ThemeResource("images/check.png"));
            if(fagentItem != null)
              fagentItem.setIcon(null);
            if(fallItem != null)
              fallItem.setIcon(null);
          } else if(selected == fagentItem) {
            request = new SetBargeTalkTypeRequest(rootUI.getCurrentUser(), conversation.getCallSegment(), BargerCallSegment.Type.WHISPER);
            muteItem.setIcon(null);
            fagentItem.setIcon(new ThemeResource("images/check.png"));
            if(fallItem != null)
              fallItem.setIcon(null);
          } else if(selected == fallItem) {
            request = new SetBargeTalkTypeRequest(rootUI.getCurrentUser(), conversation.getCallSegment(), BargerCallSegment.Type.BROADCAST);
            muteItem.setIcon(null);
            if(fagentItem != null)
              fagentItem.setIcon(null);
            // No null check here, because this branch runs only when the clicked item is fallItem.
            fallItem.setIcon(new ThemeResource("images/check.png"));
          }
          
          // Final copy so that the anonymous UIRequest can return the request chosen above.
          final Request r = request;
          rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(new UIRequest() {           
            @Override
            public boolean notifyOnSuccess() {
              // Returning false, together with the null message below, means a successful change
              // shows no notice.
              return false;
            }
            
            @Override
            public String getSuccessMessage() {
              return null;
            }
            
            @Override
            public String getRequestId() {
              // Reads the current core server each time it is called, so the request is routed to
              // the server current at that moment, not to the one current when the menu was built.
              return new StringBuilder("com.evleren.panel.server.core.pbx.action-").append(rootUI.getCurrentCoreServer().getId()).toString();
            }
            
            @Override
            public Request getRequest() {
              return r;
            }
            
            @Override
            public String getErrorMessage() {
              return "There was a problem changing your talk status.";
            }
          });
        }
      });
    }
  }
}
