package com.evleren.panel.vaadin.shared.ui;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a item that can be added to the drop-down menu.
 * <br/><br/>
 * Each menu item has an identifier (<code>item.id</code>) so many menu items 
 * may have the same name and type. You can use this property to find a 
 * particular menu item.
 */
public class DropDownMenuItem implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private double id;
	private String name = "";
	private String type = "";
	private List<String> styles = new ArrayList<String>();
	private List<DropDownMenuItemChangeListener> changeListeners = 
			new ArrayList<DropDownMenuItemChangeListener>();
	
	/**
	 *  The menu item listener interface. 
	 *  <br/><br/>
	 *  
	 *  Note: the interface does not test for equality, rather it passes the 
	 *  instance of the menu item that changed (via an event object). You 
	 *  should check whether this is the instance that you are listening for. 
	 */
	public interface DropDownMenuItemChangeListener {
		public void menuItemChanged(DropDownMenuItemChangedEvent e);
	}

	/**
	 * The event sent to {@link DropDownMenuItemChangeListener}s.
	 */
	public static class DropDownMenuItemChangedEvent {
		private DropDownMenuItem item;
		
		public DropDownMenuItemChangedEvent(DropDownMenuItem item) {
			this.item = item;
		}
		
		/**
		 * Gets the <code>DropDownMenuItem</code> that changed.
		 * 
		 * @return the <code>DropDownMenuItem</code>
		 */
		public DropDownMenuItem getItem() {
			return item;
		}
		
		/**
		 * Sets the <code>DropDownMenuItem</code> contained within this event.
		 * It has the effect of changing the <code>DropDownMenuItem</code> that 
		 * the event describes.
		 * 
		 * @param item the new <code>DropDownMenuItem</code>
		 */
		public void setItem(DropDownMenuItem item) {
			this.item = item;
		}
	}
	
	/**
	 * Math.random gives an id in the range [0.0, 1.0). The server RPC refers back to items by this
	 * value.
	 */
	public DropDownMenuItem() {
		// set the id to a random double
		id = Math.random();
	}
	
	public DropDownMenuItem(String name, String type) {
		this();
		this.name = name;
		this.type = type;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
		fireChangeListeners();
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
		fireChangeListeners();
	}
	
	public double getId() {
		return id;
	}
	
	/**
	 * Unlike the name and type setters, changing the id fires no change listeners.
	 */
	public void setId(double id) {
		this.id = id;
	}
	
	public void addStyle(String style) {
		// A duplicate style is ignored, and then no event is fired.
		if(!styles.contains(style)) {
			styles.add(style);
			fireChangeListeners();
		}
	}
	
	/**
	 * Listeners fire even when the style was not present.
	 */
	public void removeStyle(String style) {
		styles.remove(style);
		fireChangeListeners();
	}
	
	/**
	 * Keeps the given list itself and fires no listeners.
	 */
	public void setStyles(List<String> styles) {
		this.styles = styles;
	}
	
	public List<String> getStyles() {
		return styles;
	}
	
	public void addChangeListener(DropDownMenuItemChangeListener listener) {
		changeListeners.add(listener);
	}
	
	public void removeChangeListener(DropDownMenuItemChangeListener listener) {
		changeListeners.remove(listener);
	}
	
	public List<DropDownMenuItemChangeListener> getChangeListeners() {
		return changeListeners;
	}
	
	/**
	 * Called when property of the DropDownMenuItem state is changed. 
	 * Delegates it onto the change listeners.
	 */
	protected void fireChangeListeners() {
		// Each listener gets its own event, so calling setItem in one listener does not affect the
		// next. Listeners must not add or remove listeners during this call, as the ArrayList
		// iterator would throw.
		for(DropDownMenuItemChangeListener listener : changeListeners) {
			listener.menuItemChanged(new DropDownMenuItemChangedEvent(this));
		}
	}
}
