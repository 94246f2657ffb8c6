package com.evleren.panel.vaadin.shared.ui;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the items a user component shows: the entries of its account popup and its buttons.
 * Like DropDownMenuItem, an item is told apart by a random double id, which the server RPC refers
 * back to, and equality is identity. The owning component listens to changes and sends the edited
 * item to the client.
 */
public class UserComponentItem implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Told of every change of a property that the client shows.
	 */
	public interface ItemChangeListener extends Serializable {
		void itemChanged(UserComponentItem item);
	}

	private double id = Math.random();
	private List<String> styles = new ArrayList<String>();
	private final List<ItemChangeListener> changeListeners = new ArrayList<ItemChangeListener>();

	public double getId() {
		return id;
	}

	public void setId(double id) {
		this.id = id;
	}

	public List<String> getStyles() {
		return styles;
	}

	public void setStyles(List<String> styles) {
		this.styles = styles;
	}

	/**
	 * A style that is already present is ignored and fires nothing.
	 */
	public void addStyle(String style) {
		if (!styles.contains(style)) {
			styles.add(style);
			fireChanged();
		}
	}

	public void removeStyle(String style) {
		if (styles.remove(style)) {
			fireChanged();
		}
	}

	public void addChangeListener(ItemChangeListener listener) {
		changeListeners.add(listener);
	}

	public void removeChangeListener(ItemChangeListener listener) {
		changeListeners.remove(listener);
	}

	protected void fireChanged() {
		for (ItemChangeListener listener : new ArrayList<ItemChangeListener>(changeListeners)) {
			listener.itemChanged(this);
		}
	}
}
