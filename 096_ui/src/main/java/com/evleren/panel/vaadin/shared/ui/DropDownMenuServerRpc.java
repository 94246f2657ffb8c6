package com.evleren.panel.vaadin.shared.ui;

import com.vaadin.shared.MouseEventDetails;
import com.vaadin.shared.communication.ServerRpc;

/**
 * A custom Vaadin server remote procedure call (RPC) interface.
 * 
 * <br>This is used for communication from the client to the server.
 * 
 * The opposite interface is {@link DropDownMenuClientRpc}
 * 
 * @see DropDownMenuClientRpc
 */
public interface DropDownMenuServerRpc extends ServerRpc {
	
	/**
	 * Called when a menu item is clicked on.
	 * Called from the client (to send information to the server). 
	 * 
	 * @param itemId the id of the menu item that was clicked.
	 * @param eventDetails the event details. 
	 */
	public void menuItemClicked(double itemId, MouseEventDetails eventDetails);
}
