/*
 * Stand-in for the Vaadin 7 ContextMenu add-on, which no registry serves. Own server-side code
 * written from this program's callers: the menu keeps its items and sub-items, opens at a point,
 * and fires the item, menu and tree listeners when an item is clicked or the menu is opened on a
 * tree item. It has no browser widget of its own.
 */
package org.vaadin.contextmenu;

import com.vaadin.server.AbstractClientConnector;
import com.vaadin.server.AbstractExtension;
import com.vaadin.server.Resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;

public class ContextMenu extends AbstractExtension {
	private static final long serialVersionUID = 1L;

	private final List<ContextMenuItem> items = new ArrayList<ContextMenuItem>();
	private final List<ContextMenuItemClickListener> itemClickListeners = new ArrayList<ContextMenuItemClickListener>();
	private final List<ContextMenuTreeListener> treeListeners = new ArrayList<ContextMenuTreeListener>();
	private boolean openAutomatically = true;
	private boolean open;
	private int x;
	private int y;

	/**
	 * Attaches the menu to the component it belongs to. A menu serves one target.
	 */
	public void setAsContextMenuOf(AbstractClientConnector target) {
		if (getParent() != target) {
			extend(target);
		}
	}

	/**
	 * With false the menu opens only through {@link #open(int, int)}, not on a right click.
	 */
	public void setOpenAutomatically(boolean openAutomatically) {
		this.openAutomatically = openAutomatically;
	}

	public ContextMenuItem addItem(String caption) {
		return addItem(caption, null);
	}

	public ContextMenuItem addItem(String caption, Resource icon) {
		ContextMenuItem item = new ContextMenuItem(caption, icon);
		items.add(item);
		return item;
	}

	public List<ContextMenuItem> getItems() {
		return items;
	}

	/** Listens to the clicks of every item of this menu, sub-items included. */
	public void addItemClickListener(ContextMenuItemClickListener listener) {
		itemClickListeners.add(listener);
	}

	public void addContextMenuTreeListener(ContextMenuTreeListener listener) {
		treeListeners.add(listener);
	}

	public void open(int x, int y) {
		this.x = x;
		this.y = y;
		this.open = true;
	}

	/**
	 * A right click on the target: on a tree item the tree listeners learn the item first, then the
	 * menu opens at the point unless it opens only on demand.
	 */
	public void openedOn(Object treeItemId, int x, int y) {
		if (treeItemId != null) {
			ContextMenuTreeEvent event = new ContextMenuTreeEvent(this, treeItemId);
			for (ContextMenuTreeListener listener : new ArrayList<ContextMenuTreeListener>(treeListeners)) {
				listener.onContextMenuOpenedOnTreeItem(event);
			}
		}
		if (openAutomatically) {
			open(x, y);
		}
	}

	public void hide() {
		this.open = false;
	}

	public boolean isOpen() {
		return open;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	/** One entry of the menu; it may hold sub-items. */
	public class ContextMenuItem implements Serializable {
		private static final long serialVersionUID = 1L;

		private final List<ContextMenuItem> subItems = new ArrayList<ContextMenuItem>();
		private final List<ContextMenuItemClickListener> listeners = new ArrayList<ContextMenuItemClickListener>();
		private String caption;
		private Resource icon;
		private boolean enabled = true;
		private Object data;

		private ContextMenuItem(String caption, Resource icon) {
			this.caption = caption;
			this.icon = icon;
		}

		public ContextMenuItem addItem(String caption) {
			ContextMenuItem item = new ContextMenuItem(caption, null);
			subItems.add(item);
			return item;
		}

		public List<ContextMenuItem> getItems() {
			return subItems;
		}

		public String getCaption() {
			return caption;
		}

		public void setData(Object data) {
			this.data = data;
		}

		public Object getData() {
			return data;
		}

		public Resource getIcon() {
			return icon;
		}

		public void setIcon(Resource icon) {
			this.icon = icon;
		}

		public boolean isEnabled() {
			return enabled;
		}

		/** Whether a separator line is drawn after this item. */
		public void setSeparatorVisible(boolean separatorVisible) {
			this.separatorVisible = separatorVisible;
		}

		private boolean separatorVisible;

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public void addItemClickListener(ContextMenuItemClickListener listener) {
			listeners.add(listener);
		}

		/**
		 * The user chose this item: an enabled item closes the menu and tells its own listeners,
		 * then the menu's. An item with sub-items only opens them.
		 */
		public void click() {
			if (!enabled || !subItems.isEmpty()) {
				return;
			}
			open = false;
			ContextMenuItemClickEvent event = new ContextMenuItemClickEvent(this);
			for (ContextMenuItemClickListener listener : new ArrayList<ContextMenuItemClickListener>(listeners)) {
				listener.contextMenuItemClicked(event);
			}
			for (ContextMenuItemClickListener listener : new ArrayList<ContextMenuItemClickListener>(itemClickListeners)) {
				listener.contextMenuItemClicked(event);
			}
		}

		@Override
		public String toString() {
			return caption;
		}
	}

	/** Its source is the clicked {@link ContextMenuItem}. */
	public static class ContextMenuItemClickEvent extends EventObject {
		private static final long serialVersionUID = 1L;

		public ContextMenuItemClickEvent(ContextMenuItem item) {
			super(item);
		}
	}

	public interface ContextMenuItemClickListener extends EventListener, Serializable {
		void contextMenuItemClicked(ContextMenuItemClickEvent event);
	}

	/** Tells which tree item the menu was opened on. */
	public static class ContextMenuTreeEvent extends EventObject {
		private static final long serialVersionUID = 1L;
		private final Object itemId;

		public ContextMenuTreeEvent(ContextMenu menu, Object itemId) {
			super(menu);
			this.itemId = itemId;
		}

		public Object getItemId() {
			return itemId;
		}
	}

	public interface ContextMenuTreeListener extends EventListener, Serializable {
		void onContextMenuOpenedOnTreeItem(ContextMenuTreeEvent event);
	}
}
