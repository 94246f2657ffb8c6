package com.evleren.panel.vaadin.shared.ui;

import com.vaadin.shared.communication.ClientRpc;

/**
 * A custom Vaadin client remote procedure call (RPC) interface.
 * 
 * <br>This is used for communication from the server to the client.
 * 
 * The opposite interface is {@link DropDownMenuServerRpc}
 * 
 * @see DropDownMenuServerRpc
 */
public interface DropDownMenuClientRpc extends ClientRpc {
	
	/**
	 * Adds a menu item to the drop-down menu.
	 * Called from the server (to send information to the client). 
	 * 
	 * @param item the menu item to add
	 */
	public void addMenuItem(DropDownMenuItem item);
	
	/**
	 * Removes a menu item from the drop-down menu.
	 * Called from the server (to send information to the client). 
	 * 
	 * @param item the menu item to remove
	 */
	public void removeMenuItem(DropDownMenuItem item);
	
	/**
	 * Updates a menu item within the drop-down menu.
	 * Called from the server (to send information to the client). 
	 * 
	 * <br/><br/>
	 * Each menu item has an identifier (<code>item.id</code>) and the 
	 * menu item with this id will be updated to equal the supplied menu item. 
	 * 
	 * @param item the menu item to update
	 */
	public void updateMenuItem(DropDownMenuItem item);
}
