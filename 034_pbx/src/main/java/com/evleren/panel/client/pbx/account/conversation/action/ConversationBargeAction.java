package com.evleren.panel.client.pbx.account.conversation.action;

import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.conversation.AccountConversationAction;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.client.pbx.account.conversation.PBXAccountCallConversation;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.request.originate.BargeOriginateRequest;
import com.evleren.panel.lib.vaadin.request.UIRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Button that asks the core server to barge into this conversation's call.
 */
public class ConversationBargeAction extends AccountConversationAction {
	private static Logger logger = LoggerFactory.getLogger(ConversationBargeAction.class);
	
	private Component component;
	private ClientRootUI rootUI;
	private final PBXAccountCallConversation conversation;
	
	/**
	 * Constructs a new barge action for the given conversation.
	 * @param rootUI the root UI
	 * @param conversation the conversation
	 */
	public ConversationBargeAction(ClientRootUI rootUI, PBXAccountCallConversation conversation) {
		this.conversation = conversation;
		this.rootUI = rootUI;
	}
		
	/**
	 * Gets the {@link Component} to add to the conversation.
	 * @return the component to add
	 */
	@Override
	public Component getComponent() {
		// build the barge button
		if(this.component == null) {
			// Built once and cached; later calls return the same button.
			Button button = new Button();
			button.setIcon(new ThemeResource("images/barge.png")); 
			button.addStyleName("action-button");
			button.addStyleName("link");
			button.setDescription(rootUI.__("com_evleren_panel_client_pbx_account_conversation_action_ConversationBargeAction_BargeDescriptionLabel"));
			this.component = button;
			
			button.addClickListener(new Button.ClickListener() {
				private static final long serialVersionUID = 1L;
				@Override
				public void buttonClick(Button.ClickEvent event) {
					logger.debug("Attempting to barge call: {}", conversation);
					
					// The barge is placed from the current user's default extension, not from the
					// extension shown in the conversation.
					Extension extension = ClientPbxUtilities.findDefaultExtension(rootUI.getCurrentUser());
					final Request request = new BargeOriginateRequest(rootUI.getCurrentUser(), extension, conversation.getCallSegment());
					
					rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(new UIRequest() {						
						@Override
						public boolean notifyOnSuccess() {
							// Success is silent; only a failure shows the error message below.
							return false;
						}
						
						@Override
						public String getSuccessMessage() {
							return null;
						}
						
						@Override
						public String getRequestId() {
							// Routes the request to the current core server. For example, server
							// id 7 gives "com.evleren.panel.server.core.pbx.action-7".
							return new StringBuilder("com.evleren.panel.server.core.pbx.action-").append(rootUI.getCurrentCoreServer().getId()).toString();
						}
						
						@Override
						public Request getRequest() {
							return request;
						}
						
						@Override
						public String getErrorMessage() {
							return "There was a problem barging in on the call.";
						}
					});
				}
			});
		}
		return this.component;
	}

	/**
	 * Gets the sort order for the given action.
	 * Actions are sorted in ascending order.
	 * @return the sort order
	 */
	public int getSortOrder() { 
		// Ascending order puts barge (20) before the barge status menu (50).
		return 20;
	}

	

}
