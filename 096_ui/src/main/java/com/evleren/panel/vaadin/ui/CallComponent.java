/*
 * Shows one call as a single row: an extension label, a caller id label, an elapsed-time timer and
 * a layout of icon buttons, all inside a drag-and-drop wrapper. Each addCallButtonItem creates a
 * CallButtonItem key and a Button and keeps them paired in the buttons map, so the icon, tooltip
 * and removal calls find the button through its item. A button click becomes a
 * CallButtonItemClickEvent carrying that item and goes to every registered listener. In DRAG mode,
 * a drag of the whole wrapper yields a CallComponentTransferable holding whatever
 * setCallDragObject last stored, which DragAndDropComponent.getDropObject reads on the drop side.
 */
package com.evleren.panel.vaadin.ui;

import com.evleren.panel.vaadin.shared.ui.CallButtonItem;
import com.vaadin.event.MouseEvents;
import com.vaadin.event.TransferableImpl;
import com.vaadin.server.Resource;
import com.vaadin.shared.MouseEventDetails;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.DragAndDropWrapper;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One call: the extension or number it is on, the caller id, a timer since the start time, and a
 * row of action buttons whose clicks reach the call button item click listeners. When draggable it
 * carries the call drag object.
 */
public class CallComponent extends DragAndDropWrapper {
	private static final long serialVersionUID = 1L;

	public enum DragMode {
		NONE, DRAG
	}

	/** Gets a {@link CallButtonItemClickEvent}. */
	public interface CallButtonItemClickListener extends MouseEvents.ClickListener {
	}

	/**
	 * Shares one listener list across all buttons, so the item is the only way a listener tells
	 * which button was clicked.
	 */
	public static class CallButtonItemClickEvent extends MouseEvents.ClickEvent {
		private static final long serialVersionUID = 1L;

		private final CallButtonItem item;

		public CallButtonItemClickEvent(Component source, MouseEventDetails details, CallButtonItem item) {
			super(source, details);
			this.item = item;
		}

		public CallButtonItem getItem() {
			return item;
		}
	}

	/**
	 * What a drag of a call component carries.
	 */
	public static class CallComponentTransferable extends TransferableImpl {
		private static final long serialVersionUID = 1L;

		private final Object object;

		public CallComponentTransferable(Component source, Map<String, Object> rawVariables, Object object) {
			super(source, rawVariables);
			this.object = object;
		}

		public Object getObject() {
			return object;
		}
	}

	private final Label extensionLabel = new Label();
	private final Label callerIdLabel = new Label();
	private final TimerLabel timer = new TimerLabel();
	private final CssLayout buttonLayout = new CssLayout();
	/**
	 * Links each item handed out by addCallButtonItem back to its button. An item not in this map
	 * is ignored by the icon and tooltip setters and by removal.
	 */
	private final Map<CallButtonItem, Button> buttons = new HashMap<CallButtonItem, Button>();
	private final List<CallButtonItemClickListener> listeners = new ArrayList<CallButtonItemClickListener>();
	/**
	 * Stays null until set. A drag then carries null, and DragAndDropComponent.isAccepted rejects
	 * it, because isInstance(null) is false for every class.
	 */
	private Object callDragObject;

	public CallComponent() {
		HorizontalLayout root = new HorizontalLayout(extensionLabel, callerIdLabel, timer, buttonLayout);
		root.setWidth("100%");
		root.setSpacing(true);
		// Ratio 1 on the caller id alone gives it all leftover width, while the other parts keep
		// their natural size.
		root.setExpandRatio(callerIdLabel, 1.0f);
		extensionLabel.addStyleName("call-extension");
		callerIdLabel.addStyleName("call-callerid");
		timer.addStyleName("call-timer");
		buttonLayout.addStyleName("call-buttons");
		addStyleName("call-component");
		setCompositionRoot(root);
		// A new call row is not draggable until setDragMode(DragMode.DRAG) is called.
		setDragMode(DragMode.NONE);
	}

	public void setDragMode(DragMode dragMode) {
		// WRAPPER makes the whole row the drag handle. NONE turns dragging off.
		setDragStartMode(dragMode == DragMode.DRAG ? DragStartMode.WRAPPER : DragStartMode.NONE);
	}

	public void setCallDragObject(Object callDragObject) {
		this.callDragObject = callDragObject;
	}

	public void setExtension(String extension) {
		extensionLabel.setValue(extension);
	}

	public void setCallerId(String callerId) {
		callerIdLabel.setValue(callerId);
	}

	/**
	 * @param startTime the call start in epoch milliseconds, negative for none
	 */
	public void setStartTime(long startTime) {
		// A negative value shows empty text, because TimerLabel.refresh writes "" for it.
		timer.setStartTime(startTime);
	}

	public void addCallButtonItemClickListener(CallButtonItemClickListener listener) {
		listeners.add(listener);
	}

	public CallButtonItem addCallButtonItem(Resource icon) {
		final CallButtonItem item = new CallButtonItem();
		Button button = new Button(icon);
		button.addStyleName("link");
		button.addStyleName("call-button");
		button.addClickListener(new Button.ClickListener() {
			private static final long serialVersionUID = 1L;

			@Override
			public void buttonClick(Button.ClickEvent event) {
				// Rebuilds mouse details from the button click. The mouse button is always
				// reported as LEFT, and only the coordinates are copied.
				MouseEventDetails details = new MouseEventDetails();
				details.setButton(MouseEventDetails.MouseButton.LEFT);
				details.setClientX(event.getClientX());
				details.setClientY(event.getClientY());
				details.setRelativeX(event.getRelativeX());
				details.setRelativeY(event.getRelativeY());
				CallButtonItemClickEvent itemEvent = new CallButtonItemClickEvent(CallComponent.this, details, item);
				// Iterates over a copy, so a listener that adds a listener during dispatch does
				// not break the loop with a ConcurrentModificationException.
				for (CallButtonItemClickListener listener : new ArrayList<CallButtonItemClickListener>(listeners)) {
					listener.click(itemEvent);
				}
			}
		});
		buttons.put(item, button);
		buttonLayout.addComponent(button);
		return item;
	}

	public void removeCallButtonItem(CallButtonItem item) {
		// Returns null for an unknown or already removed item, so removing the same item twice
		// does nothing.
		Button button = buttons.remove(item);
		if (button != null) {
			buttonLayout.removeComponent(button);
		}
	}

	public void setButtonItemIcon(CallButtonItem item, Resource icon) {
		Button button = buttons.get(item);
		if (button != null) {
			button.setIcon(icon);
		}
	}

	public void setButtonItemToolTip(CallButtonItem item, String toolTip) {
		Button button = buttons.get(item);
		if (button != null) {
			button.setDescription(toolTip);
		}
	}

	@Override
	public CallComponentTransferable getTransferable(Map<String, Object> rawVariables) {
		// Called by the wrapper when a drag starts, so the drag carries the drag object current at
		// that moment.
		return new CallComponentTransferable(this, rawVariables, callDragObject);
	}
}
