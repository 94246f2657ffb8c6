package com.evleren.panel.client.contact.dashboard.controller;

import com.evleren.panel.client.ClientRootUI;

/**
 * This class is the controller for the contact views
 * 
 */
public abstract class ContactPresenter {

	/**
	 * The rootUI controlling the ContactManager
	 */
	protected ClientRootUI rootUI;

	/**
	 * The parent of this object.
	 */
	protected ContactPresenter parent;

	/**
	 * Inject the root UI and the parent controller.
	 * 
	 * @param ui
	 *            The root UI.
	 * @param parent
	 *            The parent controller.
	 */
	public ContactPresenter(ClientRootUI ui, ContactPresenter parent) {
		// Subclasses use these protected fields directly. Both are stored as given, and every
		// subclass must pair init with destroy.
		this.rootUI = ui;
		this.parent = parent;
	}

	/**
	 * Initialize the controller with its listeners.
	 */
	public abstract void init();
	
	/**
	 * Destroy the listeners
	 */
	public abstract void destroy();
}
