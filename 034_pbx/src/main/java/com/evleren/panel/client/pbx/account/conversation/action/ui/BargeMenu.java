/*
 * Context menu for choosing how the current user talks on a barged call: muted, to the agent only,
 * or unmuted. Clicking an item moves the check icon to that item and sends the matching talk-type
 * request to the core server asynchronously. The icons reflect only the last click; nothing here
 * reads the talk type back from the segment.
 */
package com.evleren.panel.client.pbx.account.conversation.action.ui;

import com.vaadin.server.ThemeResource;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.pbx.model.BargerCallSegment;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.request.transfer.SetBargeTalkTypeRequest;
import com.evleren.panel.lib.vaadin.request.UIRequest;

import org.vaadin.contextmenu.ContextMenu;

public class BargeMenu extends ContextMenu {

	private static final long serialVersionUID = 2599405913045347720L;

	public BargeMenu(final ClientRootUI rootUI, final CallSegment callSegemnt) {
		// Mute carries the check when the menu is built, independent of the segment's current talk
		// type.
		final ContextMenuItem muteItem = addItem(rootUI.__("com_evleren_panel_client_pbx_account_conversation_action_ConversationBargeStatusAction_MuteLabel"));
		muteItem.setIcon(new ThemeResource("images/check.png"));
		final ContextMenuItem agentItem = addItem(rootUI.__("com_evleren_panel_client_pbx_account_conversation_action_ConversationBargeStatusAction_AgentOnlyLabel"));
		final ContextMenuItem allItem = addItem(rootUI.__("com_evleren_panel_client_pbx_account_conversation_action_ConversationBargeStatusAction_UnmuteLabel"));

		addItemClickListener(new ContextMenuItemClickListener() {

			@Override
			public void contextMenuItemClicked(ContextMenuItemClickEvent event) {
				// The clicked item is compared by identity with the three captured items. It gets
				// the check icon and the other two are cleared.
				final ContextMenuItem selected = (ContextMenuItem) event.getSource();
				SetBargeTalkTypeRequest request = null;

				if (selected == muteItem) {
					request = new SetBargeTalkTypeRequest(rootUI.getCurrentUser(), callSegemnt, BargerCallSegment.Type.MUTE);
					muteItem.setIcon(new ThemeResource("images/check.png"));
					agentItem.setIcon(null);
					allItem.setIcon(null);
				} else if (selected == agentItem) {
					// The agent-only item maps to the WHISPER type.
					request = new SetBargeTalkTypeRequest(rootUI.getCurrentUser(), callSegemnt, BargerCallSegment.Type.WHISPER);
					muteItem.setIcon(null);
					agentItem.setIcon(new ThemeResource("images/check.png"));
					allItem.setIcon(null);
				} else if (selected == allItem) {
					// The unmute item maps to the BROADCAST type.
					request = new SetBargeTalkTypeRequest(rootUI.getCurrentUser(), callSegemnt, BargerCallSegment.Type.BROADCAST);
					muteItem.setIcon(null);
					agentItem.setIcon(null);
					allItem.setIcon(new ThemeResource("images/check.png"));
				}

				// Copied into a final local so the anonymous request below can capture it.
				final Request r = request;
				rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(new UIRequest() {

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
						return new StringBuilder("com.evleren.panel.server.core.pbx.action-").append(rootUI.getCurrentCoreServer().getId()).toString();
					}

					@Override
					public Request getRequest() {
						return r;
					}

					@Override
					public String getErrorMessage() {
						return "There was a problem changing your talk status on the barged call.";
					}
				});

			}
		});
	}
}
