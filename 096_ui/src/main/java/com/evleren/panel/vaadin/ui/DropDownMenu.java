/*
 * Server side of a drop-down menu whose items live in the shared state's menuItems list.
 * clientHasMenu becomes true after beforeClientResponse and false on detach. While it is true,
 * each item added, removed or changed is also pushed to the browser as a client RPC; before that,
 * the state list alone carries the items. Item clicks return through the server RPC as numeric
 * ids, which findItem resolves against the state list. Drops are filtered by acceptedDropClasses
 * through the DragAndDropComponent helpers. The item id in the target details picks the item the
 * object landed on.
 */
package com.evleren.panel.vaadin.ui;

import com.evleren.panel.vaadin.shared.ui.DropDownMenuClientRpc;
import com.evleren.panel.vaadin.shared.ui.DropDownMenuItem;
import com.evleren.panel.vaadin.shared.ui.DropDownMenuServerRpc;
import com.evleren.panel.vaadin.shared.ui.DropDownMenuState;
import com.vaadin.event.MouseEvents;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.DropTarget;
import com.vaadin.event.dd.TargetDetails;
import com.vaadin.event.dd.TargetDetailsImpl;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.shared.MouseEventDetails;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A button showing its caption that opens a menu of items. Item clicks reach the menu item click
 * listeners; objects of the accepted classes dropped on the menu or on one of its items reach the
 * object drop listeners. The state holds the full item list for a client that sees the menu for
 * the first time; once the client has the menu, changes travel as client RPC calls.
 */
public class DropDownMenu extends AbstractComponent implements DropTarget {
	private static final long serialVersionUID = 1L;

	/** Gets a {@link MenuItemClickEvent}. */
	public interface MenuItemClickListener extends MouseEvents.ClickListener {
	}

	public static class MenuItemClickEvent extends MouseEvents.ClickEvent {
		private static final long serialVersionUID = 1L;

		private final DropDownMenuItem item;

		public MenuItemClickEvent(Component source, MouseEventDetails details, DropDownMenuItem item) {
			super(source, details);
			this.item = item;
		}

		/**
		 * @return the clicked item, or null when the client named an item the menu no longer has
		 */
		public DropDownMenuItem getItem() {
			return item;
		}
	}

	public interface ObjectDropListener extends Serializable {
		void onDrop(ObjectDropEvent event);
	}

	/**
	 * A dropped object, with the item it was dropped on, or null when it was dropped on the menu
	 * itself.
	 */
	public static class ObjectDropEvent extends Component.Event {
		private static final long serialVersionUID = 1L;

		private final DragAndDropEvent event;
		private final Object dropObject;
		private final DropDownMenuItem dropItem;

		public ObjectDropEvent(DragAndDropEvent event, Component source, Object dropObject, DropDownMenuItem dropItem) {
			super(source);
			this.event = event;
			this.dropObject = dropObject;
			this.dropItem = dropItem;
		}

		public DragAndDropEvent getEvent() {
			return event;
		}

		public Object getDropObject() {
			return dropObject;
		}

		public DropDownMenuItem getDropItem() {
			return dropItem;
		}
	}

	private final List<MenuItemClickListener> clickListeners = new ArrayList<MenuItemClickListener>();
	private final List<ObjectDropListener> dropListeners = new ArrayList<ObjectDropListener>();
	private Class<?>[] acceptedDropClasses = new Class<?>[0];
	/**
	 * True from the first response until detach; it decides whether item changes also travel by
	 * RPC.
	 */
	private boolean clientHasMenu;

	private final ItemChangeListener itemChangeListener = new ItemChangeListener();

	private class ItemChangeListener implements DropDownMenuItem.DropDownMenuItemChangeListener, Serializable {
		private static final long serialVersionUID = 1L;

		@Override
		public void menuItemChanged(DropDownMenuItem.DropDownMenuItemChangedEvent e) {
			if (clientHasMenu) {
				// Before the client has the menu, a change is carried by the item object in the
				// state list, which the next full state send includes.
				getRpcProxy(DropDownMenuClientRpc.class).updateMenuItem(e.getItem());
			}
		}
	}

	private final DropHandler dropHandler = new DropHandler() {
		private static final long serialVersionUID = 1L;

		@Override
		public void drop(DragAndDropEvent event) {
			Object object = DragAndDropComponent.getDropObject(event.getTransferable());
			// With the default empty array, the loop in isAccepted finds nothing, so every drop is
			// ignored.
			if (!DragAndDropComponent.isAccepted(acceptedDropClasses, object)) {
				return;
			}
			// A missing or non-numeric id leaves item null, which means a drop on the menu itself.
			// A numeric id is compared as a double, so an Integer 3 matches an item whose id is
			// 3.0.
			Object itemId = event.getTargetDetails().getData(UserComponent.DROP_ITEM_ID);
			DropDownMenuItem item = itemId instanceof Number ? findItem(((Number) itemId).doubleValue()) : null;
			ObjectDropEvent dropEvent = new ObjectDropEvent(event, DropDownMenu.this, object, item);
			for (ObjectDropListener listener : new ArrayList<ObjectDropListener>(dropListeners)) {
				listener.onDrop(dropEvent);
			}
		}

		@Override
		public AcceptCriterion getAcceptCriterion() {
			// With no accepted classes this is Not(AcceptAll), so the browser refuses the drop
			// before it reaches the server.
			return DragAndDropComponent.acceptedClassesCriterion(acceptedDropClasses);
		}
	};

	/** Takes the item clicks from the client. */
	final DropDownMenuServerRpc rpc = new DropDownMenuServerRpc() {
		private static final long serialVersionUID = 1L;

		@Override
		public void menuItemClicked(double itemId, MouseEventDetails eventDetails) {
			// findItem returns null for an item already removed, and listeners are still called
			// with that null.
			MenuItemClickEvent event = new MenuItemClickEvent(DropDownMenu.this, eventDetails, findItem(itemId));
			for (MenuItemClickListener listener : new ArrayList<MenuItemClickListener>(clickListeners)) {
				listener.click(event);
			}
		}
	};

	public DropDownMenu() {
		// Without this registration, the client's menuItemClicked calls have no receiver.
		registerRpc(rpc);
	}

	@Override
	protected DropDownMenuState getState() {
		return (DropDownMenuState) super.getState();
	}

	@Override
	protected DropDownMenuState getState(boolean markAsDirty) {
		return (DropDownMenuState) super.getState(markAsDirty);
	}

	@Override
	public void beforeClientResponse(boolean initial) {
		super.beforeClientResponse(initial);
		// Runs after each response, including the first, so every later item change is sent by
		// RPC.
		clientHasMenu = true;
	}

	@Override
	public void detach() {
		// A detached menu gets its full state again when reattached, so RPCs stop until the next
		// response.
		clientHasMenu = false;
		super.detach();
	}

	public DropDownMenuItem addMenuItem(String name, String type) {
		DropDownMenuItem item = new DropDownMenuItem(name, type);
		item.addChangeListener(itemChangeListener);
		// getState(false) does not mark the state dirty. Once the client has the menu, the RPC
		// below carries the new item; before that, the first response sends the whole list.
		getState(false).menuItems.add(item);
		if (clientHasMenu) {
			getRpcProxy(DropDownMenuClientRpc.class).addMenuItem(item);
		}
		return item;
	}

	public void removeAllMenuItems() {
		List<DropDownMenuItem> items = getState(false).menuItems;
		for (DropDownMenuItem item : items) {
			// Dropping the listener keeps a removed item from pushing later updates to the client.
			item.removeChangeListener(itemChangeListener);
			if (clientHasMenu) {
				getRpcProxy(DropDownMenuClientRpc.class).removeMenuItem(item);
			}
		}
		// Cleared only after the loop, because clearing inside it would break the iteration.
		items.clear();
	}

	public void addMenuItemClickListener(MenuItemClickListener listener) {
		clickListeners.add(listener);
	}

	public void addObjectDropListener(ObjectDropListener listener) {
		dropListeners.add(listener);
	}

	public void setAcceptedDropClasses(Class<?>[] acceptedDropClasses) {
		// Kept as given and read on every drop and criterion request, so a new array takes effect
		// at once.
		this.acceptedDropClasses = acceptedDropClasses;
	}

	@Override
	public DropHandler getDropHandler() {
		return dropHandler;
	}

	@Override
	public TargetDetails translateDropTargetDetails(Map<String, Object> clientVariables) {
		// Wraps the client variables unchanged, so the drop handler can read DROP_ITEM_ID from
		// them.
		return new TargetDetailsImpl(clientVariables, this);
	}

	private DropDownMenuItem findItem(double id) {
		for (DropDownMenuItem item : getState(false).menuItems) {
			// Uses exact double equality; the first match wins, and null comes back when no item
			// matches.
			if (item.getId() == id) {
				return item;
			}
		}
		return null;
	}
}
