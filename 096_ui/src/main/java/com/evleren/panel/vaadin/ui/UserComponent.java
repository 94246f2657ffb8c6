/*
 * Server side of a user tile. Setters write the shared state or the component's resources. The
 * account and button item lists live here and are mirrored to the client through client RPC calls.
 * Client clicks arrive through the server RPC object, which looks items up by id and fires events
 * to the listeners stored under the matching listener interface. A drag out of the tile builds a
 * transferable carrying the user or conversation drag object; a drop goes through the drop
 * handler, which checks the accepted classes, resolves the target item from the drop details and
 * notifies the drop listeners in turn.
 */
package com.evleren.panel.vaadin.ui;

import com.evleren.panel.vaadin.shared.ui.UserAccountPopupItem;
import com.evleren.panel.vaadin.shared.ui.UserButtonItem;
import com.evleren.panel.vaadin.shared.ui.UserComponentClientRpc;
import com.evleren.panel.vaadin.shared.ui.UserComponentItem;
import com.evleren.panel.vaadin.shared.ui.UserComponentServerRpc;
import com.evleren.panel.vaadin.shared.ui.UserComponentState;
import com.vaadin.event.MouseEvents;
import com.vaadin.event.TransferableImpl;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DragSource;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.DropTarget;
import com.vaadin.event.dd.TargetDetails;
import com.vaadin.event.dd.TargetDetailsImpl;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.server.Resource;
import com.vaadin.shared.MouseEventDetails;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tile for one user: name, status with icon, an account popup, action buttons and the current
 * conversation with its switcher. The tile can be dragged, carrying the user drag object, or the
 * conversation drag object when the drag starts on the conversation. Objects of the accepted
 * classes dropped on it, on an account or on a button, reach the object drop listeners.
 */
public class UserComponent extends AbstractComponent implements DragSource, DropTarget {
	private static final long serialVersionUID = 1L;

	/**
	 * Only DRAG sets the draggable state flag; NONE, and also null, leave the tile not draggable.
	 */
	public enum DragMode {
		NONE, DRAG
	}

	/**
	 * Marker interface: it serves as the key under which double click listeners are stored in the
	 * click listener map and fired. The status icon, item and switcher listener interfaces below
	 * work the same way.
	 */
	public interface UserComponentDoubleClickListener extends MouseEvents.ClickListener {
	}

	public interface StatusIconClickListener extends MouseEvents.ClickListener {
	}

	/** Gets a {@link UserComponentItemClickEvent}. */
	public interface UserAccountPopupItemClickListener extends MouseEvents.ClickListener {
	}

	/** Gets a {@link UserButtonItemClickEvent}. */
	public interface UserButtonItemClickListener extends MouseEvents.ClickListener {
	}

	/** Gets a {@link ConvSwitcherClickEvent}. */
	public interface ConvSwitcherClickListener extends MouseEvents.ClickListener {
	}

	/**
	 * Called once per accepted drop, in the order the listeners were added; a listener added twice
	 * is called twice.
	 */
	public interface ObjectDropListener extends Serializable {
		void onDrop(ObjectDropEvent event);
	}

	/**
	 * Also the base of the button click event. The item is the one whose id the client sent, and
	 * it is never null, because the RPC handlers skip clicks on unknown ids.
	 */
	public static class UserComponentItemClickEvent extends MouseEvents.ClickEvent {
		private static final long serialVersionUID = 1L;

		private final UserComponentItem item;

		public UserComponentItemClickEvent(Component source, MouseEventDetails details, UserComponentItem item) {
			super(source, details);
			this.item = item;
		}

		public UserComponentItem getItem() {
			return item;
		}
	}

	public static class UserButtonItemClickEvent extends UserComponentItemClickEvent {
		private static final long serialVersionUID = 1L;

		public UserButtonItemClickEvent(Component source, MouseEventDetails details, UserButtonItem item) {
			super(source, details, item);
		}

		/**
		 * The cast holds because the only constructor of this event takes a UserButtonItem.
		 */
		@Override
		public UserButtonItem getItem() {
			return (UserButtonItem) super.getItem();
		}
	}

	public static class ConvSwitcherClickEvent extends MouseEvents.ClickEvent {
		private static final long serialVersionUID = 1L;

		private final boolean upButton;

		public ConvSwitcherClickEvent(Component source, MouseEventDetails details, boolean upButton) {
			super(source, details);
			this.upButton = upButton;
		}

		public boolean isUpButton() {
			return upButton;
		}
	}

	/**
	 * A dropped object, with the item it was dropped on, or null when it was dropped on the
	 * component itself.
	 */
	public static class ObjectDropEvent extends Component.Event {
		private static final long serialVersionUID = 1L;

		private final DragAndDropEvent event;
		private final Object dropObject;
		private final UserComponentItem dropItem;

		public ObjectDropEvent(DragAndDropEvent event, Component source, Object dropObject, UserComponentItem dropItem) {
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

		public UserComponentItem getDropItem() {
			return dropItem;
		}
	}

	/**
	 * What a drag of a user component carries.
	 */
	public static class UserComponentTransferable extends TransferableImpl {
		private static final long serialVersionUID = 1L;

		/**
		 * The user or the conversation drag object, as chosen in getTransferable; it may be null.
		 */
		private final Object object;

		public UserComponentTransferable(Component source, Map<String, Object> rawVariables, Object object) {
			super(source, rawVariables);
			this.object = object;
		}

		public Object getObject() {
			return object;
		}
	}

	/**
	 * Button icons are stored under keys that start with "button-", so they never collide with
	 * this key.
	 */
	private static final String STATUS_ICON_RESOURCE = "statusIcon";
	/** Raw drag variable the client sets to true when the drag starts on the conversation. */
	static final String DRAG_CONVERSATION = "conversation";
	/** Drop target detail holding the id of the item the drop landed on. */
	static final String DROP_ITEM_ID = "itemId";

	/**
	 * The server's lists of items, in display order. The RPC handlers and the drop handler look
	 * items up here by id, so an item removed from its list no longer gets clicks or drops.
	 */
	private final List<UserAccountPopupItem> accountPopupItems = new ArrayList<UserAccountPopupItem>();
	private final List<UserButtonItem> userButtonItems = new ArrayList<UserButtonItem>();
	/**
	 * Every listener kind shares ClickListener, so the map keys listeners by the interface they
	 * were added as; this keeps a click of one kind from reaching listeners of another kind.
	 */
	private final Map<Class<?>, List<MouseEvents.ClickListener>> clickListeners = new HashMap<Class<?>, List<MouseEvents.ClickListener>>();
	private final List<ObjectDropListener> dropListeners = new ArrayList<ObjectDropListener>();
	/**
	 * The array is read again on every drop and whenever the accept criterion is built, so
	 * replacing it affects the next drag.
	 */
	private Class<?>[] acceptedDropClasses = new Class<?>[0];
	/**
	 * Either drag object may be null; getTransferable picks one according to where the drag
	 * starts.
	 */
	private Object userDragObject;
	private Object convDragObject;

	/**
	 * Sends a changed item to the client. Anything that is not a UserButtonItem is cast to
	 * UserAccountPopupItem; the cast holds because only the two add paths register this listener,
	 * and the remove paths unregister it.
	 */
	private final UserComponentItem.ItemChangeListener itemChangeListener = new UserComponentItem.ItemChangeListener() {
		private static final long serialVersionUID = 1L;

		@Override
		public void itemChanged(UserComponentItem item) {
			if (item instanceof UserButtonItem) {
				getRpc().updateUserButtonItem((UserButtonItem) item);
			} else {
				getRpc().updateAccountPopupItem((UserAccountPopupItem) item);
			}
		}
	};

	private final DropHandler dropHandler = new DropHandler() {
		private static final long serialVersionUID = 1L;

		@Override
		public void drop(DragAndDropEvent event) {
			// If the dropped object is not of an accepted class, the drop ends here and no
			// listener is notified.
			Object object = DragAndDropComponent.getDropObject(event.getTransferable());
			if (!DragAndDropComponent.isAccepted(acceptedDropClasses, object)) {
				return;
			}
			// A drop on an item carries the item's id as a number, which is compared as a double.
			// Account items are searched first and then buttons, so an id present in both lists
			// resolves to the account. A drop without this detail, or with a non-number value,
			// gives a null item.
			Object itemId = event.getTargetDetails().getData(DROP_ITEM_ID);
			UserComponentItem item = null;
			if (itemId instanceof Number) {
				item = findItem(accountPopupItems, ((Number) itemId).doubleValue());
				if (item == null) {
					item = findItem(userButtonItems, ((Number) itemId).doubleValue());
				}
			}
			ObjectDropEvent dropEvent = new ObjectDropEvent(event, UserComponent.this, object, item);
			// Iterates over a copy, so a listener that adds drop listeners during the drop causes
			// no ConcurrentModificationException.
			for (ObjectDropListener listener : new ArrayList<ObjectDropListener>(dropListeners)) {
				listener.onDrop(dropEvent);
			}
		}

		@Override
		public AcceptCriterion getAcceptCriterion() {
			// The criterion is built from the same array that the drop check reads.
			return DragAndDropComponent.acceptedClassesCriterion(acceptedDropClasses);
		}
	};

	/** Takes the clicks from the client. */
	final UserComponentServerRpc rpc = new UserComponentServerRpc() {
		private static final long serialVersionUID = 1L;

		@Override
		public void doubleClicked(MouseEventDetails details) {
			// Each handler wraps the details in an event whose source is this component. The event
			// goes only to the listeners registered under the matching interface.
			fireClick(UserComponentDoubleClickListener.class, new MouseEvents.ClickEvent(UserComponent.this, details));
		}

		@Override
		public void statusIconClicked(MouseEventDetails details) {
			fireClick(StatusIconClickListener.class, new MouseEvents.ClickEvent(UserComponent.this, details));
		}

		@Override
		public void accountPopupItemClicked(double itemId, MouseEventDetails details) {
			// A click whose id is not in the list is ignored, for example a click on an item
			// removed while the client still showed it.
			UserAccountPopupItem item = findItem(accountPopupItems, itemId);
			if (item != null) {
				fireClick(UserAccountPopupItemClickListener.class, new UserComponentItemClickEvent(UserComponent.this, details, item));
			}
		}

		@Override
		public void userButtonItemClicked(double itemId, MouseEventDetails details) {
			UserButtonItem item = findItem(userButtonItems, itemId);
			if (item != null) {
				fireClick(UserButtonItemClickListener.class, new UserButtonItemClickEvent(UserComponent.this, details, item));
			}
		}

		@Override
		public void convSwitcherClicked(boolean upButton, MouseEventDetails details) {
			fireClick(ConvSwitcherClickListener.class, new ConvSwitcherClickEvent(UserComponent.this, details, upButton));
		}
	};

	public UserComponent() {
		// Without this registration, the client's click calls would reach none of the handlers
		// above.
		registerRpc(rpc);
	}

	@Override
	protected UserComponentState getState() {
		return (UserComponentState) super.getState();
	}

	@Override
	protected UserComponentState getState(boolean markAsDirty) {
		return (UserComponentState) super.getState(markAsDirty);
	}

	private UserComponentClientRpc getRpc() {
		return getRpcProxy(UserComponentClientRpc.class);
	}

	/**
	 * A client that sees this component for the first time gets the full item lists and the
	 * server time that conversation times are measured against.
	 */
	@Override
	public void beforeClientResponse(boolean initial) {
		super.beforeClientResponse(initial);
		if (initial) {
			// The later add, insert and remove calls send only changes, or a whole list after an
			// insert, so a new client needs the full lists as its starting point.
			getRpc().setAccountPopupItems(new ArrayList<UserAccountPopupItem>(accountPopupItems));
			getRpc().setUserButtonItems(new ArrayList<UserButtonItem>(userButtonItems));
			getRpc().setConvCurrentTime(System.currentTimeMillis());
		}
	}

	public void setUsername(String username) {
		getState().username = username;
	}

	public void setStatus(String status) {
		getState().status = status;
	}

	public void setStatusIcon(Resource icon) {
		setResource(STATUS_ICON_RESOURCE, icon);
	}

	public void setUserStatusIconToolTip(String toolTip) {
		getState().userStatusIconToolTip = toolTip;
	}

	public void setLicensed(boolean licensed) {
		getState().licensed = licensed;
	}

	public void setUnlicensedText(String text) {
		getState().unlicensedText = text;
	}

	/**
	 * Any value other than DRAG, null included, turns dragging off.
	 */
	public void setDragMode(DragMode dragMode) {
		getState().draggable = dragMode == DragMode.DRAG;
	}

	/**
	 * @param userDragObject what a drag of the tile carries; null when the tile itself is moved
	 */
	public void setUserDragObject(Object userDragObject) {
		this.userDragObject = userDragObject;
	}

	public void setConvDragObject(Object convDragObject) {
		this.convDragObject = convDragObject;
	}

	public void setConvName(String name) {
		getState().convName = name;
	}

	public void setConvCount(String count) {
		getState().convCount = count;
	}

	public void setConvSwitcherVisible(boolean visible) {
		getState().convSwitcherVisible = visible;
	}

	/**
	 * @param startTime start of the conversation in epoch milliseconds, -1 for none
	 */
	public void setConvStartTime(long startTime) {
		// The current server time goes out with every new start time, as it also does on the first
		// response, so the client gets a fresh reference for each new start.
		getState().convStartTime = startTime;
		getRpc().setConvCurrentTime(System.currentTimeMillis());
	}

	public List<String> getConvStyles() {
		// Reads the state without marking it dirty; the caller cannot change the view it gets
		// back.
		return Collections.unmodifiableList(getState(false).convStyles);
	}

	public void addConvStyle(String style) {
		// Checking with a read that does not mark the state dirty first means adding a style
		// already present leaves the state clean. No style is ever added twice: adding "active"
		// twice keeps one entry.
		if (!getState(false).convStyles.contains(style)) {
			getState().convStyles.add(style);
		}
	}

	public void removeConvStyle(String style) {
		// Removing a style that is not present leaves the state clean.
		if (getState(false).convStyles.contains(style)) {
			getState().convStyles.remove(style);
		}
	}

	public void setAcceptedDropClasses(Class<?>[] acceptedDropClasses) {
		// The array is stored as given, so a later change to that array changes which drops are
		// accepted.
		this.acceptedDropClasses = acceptedDropClasses;
	}

	public void addObjectDropListener(ObjectDropListener listener) {
		dropListeners.add(listener);
	}

	public void addUserComponentDoubleClickListener(UserComponentDoubleClickListener listener) {
		addClickListener(UserComponentDoubleClickListener.class, listener);
	}

	public void addStatusIconClickListener(StatusIconClickListener listener) {
		addClickListener(StatusIconClickListener.class, listener);
	}

	public void addUserAccountPopupItemClickListener(UserAccountPopupItemClickListener listener) {
		addClickListener(UserAccountPopupItemClickListener.class, listener);
	}

	public void addUserButtonItemClickListener(UserButtonItemClickListener listener) {
		addClickListener(UserButtonItemClickListener.class, listener);
	}

	public void addConvSwitcherClickListener(ConvSwitcherClickListener listener) {
		addClickListener(ConvSwitcherClickListener.class, listener);
	}

	public UserAccountPopupItem addUserAccountPopupItem(String name, String type) {
		UserAccountPopupItem item = new UserAccountPopupItem(name, type);
		// The item gets the change listener before it is sent, so later edits to it reach the
		// client.
		item.addChangeListener(itemChangeListener);
		accountPopupItems.add(item);
		getRpc().addAccountPopupItem(item);
		return item;
	}

	public void removeUserAccountPopupItem(UserAccountPopupItem item) {
		// An item not in the list is ignored. Only an item actually removed loses its change
		// listener and is removed on the client.
		if (accountPopupItems.remove(item)) {
			item.removeChangeListener(itemChangeListener);
			getRpc().removeAccountPopupItem(item);
		}
	}

	public UserButtonItem addUserButtonItem(Resource icon) {
		// Appending is an insert at the end, so only the new item is sent.
		return insertUserButtonItem(icon, userButtonItems.size());
	}

	/**
	 * Adds a button at the given position; an index past the end adds it last.
	 */
	public UserButtonItem insertUserButtonItem(Resource icon, int index) {
		UserButtonItem item = new UserButtonItem();
		setButtonItemIcon(item, icon);
		item.addChangeListener(itemChangeListener);
		// Appending sends only the new item, while an insert inside the list resends the whole
		// list so the client gets the new order. Example: with two buttons, index 0 puts the new
		// one first and sends all three, while index 5 appends it and sends one. A negative index
		// makes the list insert throw after the icon and the listener are already set.
		if (index >= userButtonItems.size()) {
			userButtonItems.add(item);
			getRpc().addUserButtonItem(item);
		} else {
			userButtonItems.add(index, item);
			getRpc().setUserButtonItems(new ArrayList<UserButtonItem>(userButtonItems));
		}
		return item;
	}

	public void removeUserButtonItem(UserButtonItem item) {
		if (userButtonItems.remove(item)) {
			item.removeChangeListener(itemChangeListener);
			// Clears the resource stored under the item's icon key, so the component no longer
			// holds the icon.
			setResource(item.getIcon(), null);
			getRpc().removeUserButtonItem(item);
		}
	}

	/**
	 * Registers the icon as a resource of this component under a key of the item's own, which
	 * the item carries to the client.
	 */
	public void setButtonItemIcon(UserButtonItem item, Resource icon) {
		// The key depends only on the item id, so a new icon for the same item replaces the old
		// resource under that same key.
		String key = "button-" + item.getId();
		setResource(key, icon);
		item.setIcon(key);
	}

	@Override
	public UserComponentTransferable getTransferable(Map<String, Object> rawVariables) {
		// Only a Boolean true under this key picks the conversation object. A missing key, false,
		// or the string "true" picks the user object.
		boolean conversation = Boolean.TRUE.equals(rawVariables.get(DRAG_CONVERSATION));
		return new UserComponentTransferable(this, rawVariables, conversation ? convDragObject : userDragObject);
	}

	@Override
	public DropHandler getDropHandler() {
		return dropHandler;
	}

	@Override
	public TargetDetails translateDropTargetDetails(Map<String, Object> clientVariables) {
		// The client variables are wrapped unchanged, so the item id that the drop handler reads
		// is whatever number the client put there.
		return new TargetDetailsImpl(clientVariables, this);
	}

	private void addClickListener(Class<?> type, MouseEvents.ClickListener listener) {
		// A type's list is created on the first listener added for that type.
		List<MouseEvents.ClickListener> listeners = clickListeners.get(type);
		if (listeners == null) {
			listeners = new ArrayList<MouseEvents.ClickListener>();
			clickListeners.put(type, listeners);
		}
		listeners.add(listener);
	}

	private void fireClick(Class<?> type, MouseEvents.ClickEvent event) {
		List<MouseEvents.ClickListener> listeners = clickListeners.get(type);
		if (listeners != null) {
			// Iterates over a copy, so a listener that adds listeners during a click does not
			// break the loop.
			for (MouseEvents.ClickListener listener : new ArrayList<MouseEvents.ClickListener>(listeners)) {
				listener.click(event);
			}
		}
	}

	/**
	 * Linear search using exact equality of ids. The first match wins, and null means no item has
	 * that id.
	 */
	private static <T extends UserComponentItem> T findItem(List<T> items, double id) {
		for (T item : items) {
			if (item.getId() == id) {
				return item;
			}
		}
		return null;
	}
}
