package com.evleren.panel.vaadin.shared.ui;

import com.vaadin.shared.AbstractComponentState;
import com.vaadin.shared.communication.URLReference;

import java.util.ArrayList;
import java.util.List;

/**
 * An object that contains the information necessary to maintain the 
 * Drop-Down menu shared state between the client and server.
 */
public class DropDownMenuState extends AbstractComponentState {
	private static final long serialVersionUID = 1L;
	
	public URLReference icon;
	/**
	 * Items are told apart by their double id, since names and types may repeat.
	 */
	public List<DropDownMenuItem> menuItems = new ArrayList<DropDownMenuItem>();
}
