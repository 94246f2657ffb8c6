/*
 * Context menu offering blind or attended transfer of a call segment to either an extension or a
 * dialled number. The constructor checks the destination's type and adds the two items. A click
 * builds the matching transfer request and wraps it in a confirmed or unconfirmed request, chosen
 * by the confirm flag, before sending it asynchronously.
 */
package com.evleren.panel.client.pbx.account.conversation.action.ui;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.pbx.account.request.ConfirmedTransferRequest;
import com.evleren.panel.client.pbx.account.request.UnconfirmedTransferRequest;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.request.transfer.TransferToExtensionRequest;
import com.evleren.panel.lib.pbx.request.transfer.TransferToNumberRequest;
import com.evleren.panel.lib.vaadin.request.UIRequest;

import org.vaadin.contextmenu.ContextMenu;

public class TransferTypeMenu extends ContextMenu implements ContextMenu.ContextMenuItemClickListener {

	private static final long serialVersionUID = -4771173703786513359L;

	private static final String ATTENDED_LABEL = "com_evleren_panel_client_pbx_account_action_ui_TransferTypeMenu_AttendedLabel";
	private static final String BLIND_LABEL = "com_evleren_panel_client_pbx_account_action_ui_TransferTypeMenu_BlindLabel";

	/**
	 * Holds an Extension or a String number; any other type is rejected in the constructor.
	 */
	private Object destination;
	private CallSegment callSegment;
	private ContextMenuItem attendedItem;
	private ClientRootUI rootUI;
	private boolean confirm;

	public TransferTypeMenu(final ClientRootUI rootUI, Object destination, CallSegment callSegment, boolean confirm) {
		this.rootUI = rootUI;
		this.destination = destination;
		this.callSegment = callSegment;
		this.confirm = confirm;

		// A null destination fails both instanceof checks, so it throws here as well.
		if (!(destination instanceof String) && !(destination instanceof Extension)) {
			throw new IllegalArgumentException("Destination must be of type String or Extension");
		}

		addItem(rootUI.__(BLIND_LABEL));
		// Only the attended item is kept. Any other clicked item counts as blind.
		attendedItem = addItem(rootUI.__(ATTENDED_LABEL));
		addItemClickListener(this);
	}

	@Override
	public void contextMenuItemClicked(ContextMenuItemClickEvent event) {
		final ContextMenuItem item = (ContextMenuItem) event.getSource();
		// Example: clicking the blind item makes equals return false, so transfer(false) builds a
		// blind request.
		transfer(item.equals(attendedItem));
	}

	private void transfer(boolean attended) {
		Request request = null;
		UIRequest pbxRequest = null; 

		if (destination instanceof Extension) {
			request = new TransferToExtensionRequest(rootUI.getCurrentUser(), callSegment, (Extension) destination, attended);
		} else if (destination instanceof String) {
			request = new TransferToNumberRequest(rootUI.getCurrentUser(), callSegment, (String) destination, attended);
		}
		
		// Both wrappers take the raw request and the UI. Which one is used depends only on the
		// flag given at construction.
		if(confirm) {
			pbxRequest = new ConfirmedTransferRequest(request, rootUI);
		} else {
			pbxRequest = new UnconfirmedTransferRequest(request, rootUI);
		}
		
		rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(pbxRequest);
	}
}
