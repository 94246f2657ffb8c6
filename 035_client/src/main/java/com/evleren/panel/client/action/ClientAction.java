package com.evleren.panel.client.action;

import com.vaadin.event.Action;
import com.vaadin.ui.Component;

/**
 * An action of the client's action bar: a component with a hot key, ordered by its sort order.
 */
public abstract class ClientAction implements Comparable<ClientAction> {

	public abstract int getSortOrder();

	public abstract Action getActionHotKey();

	public abstract Component getComponent();

	/**
	 * Runs when the hot key is pressed.
	 */
	public abstract void onAction();

	@Override
	public int compareTo(ClientAction other) {
		final int order = Integer.compare(getSortOrder(), other.getSortOrder());
		return order != 0 ? order : Integer.compare(System.identityHashCode(this), System.identityHashCode(other));
	}
}
