/*
 * Stand-in for the Vaadin 7 PopupButton add-on, which no registry serves. Own server-side code
 * written from this program's callers: a button that holds a content component as its child,
 * opens and closes the popup on click or on demand, and tells its visibility listeners of each
 * change. It has no browser widget of its own.
 */
package org.vaadin.popupbutton;

import com.vaadin.ui.AbstractSingleComponentContainer;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

public class PopupButton extends Button implements HasComponents {
	private static final long serialVersionUID = 1L;

	private final List<PopupVisibilityListener> visibilityListeners = new ArrayList<PopupVisibilityListener>();
	private Component content;
	private boolean popupVisible;

	public PopupButton() {
		addClickListener(new ClickListener() {
			private static final long serialVersionUID = 1L;

			@Override
			public void buttonClick(ClickEvent event) {
				setPopupVisible(!isPopupVisible());
			}
		});
	}

	/** The component shown in the popup; it becomes this button's child. */
	public void setContent(Component content) {
		if (this.content == content) {
			return;
		}
		if (this.content != null && this.content.getParent() == this) {
			this.content.setParent(null);
		}
		this.content = content;
		if (content != null) {
			AbstractSingleComponentContainer.removeFromParent(content);
			content.setParent(this);
		}
		markAsDirty();
	}

	public Component getContent() {
		return content;
	}

	@Override
	public Iterator<Component> iterator() {
		return content == null ? Collections.<Component> emptyIterator()
				: Collections.singletonList(content).iterator();
	}

	public boolean isPopupVisible() {
		return popupVisible;
	}

	/** Opens or closes the popup; the listeners hear of a change only. */
	public void setPopupVisible(boolean popupVisible) {
		if (this.popupVisible == popupVisible) {
			return;
		}
		this.popupVisible = popupVisible;
		markAsDirty();
		PopupVisibilityEvent event = new PopupVisibilityEvent(this);
		for (PopupVisibilityListener listener : new ArrayList<PopupVisibilityListener>(visibilityListeners)) {
			listener.popupVisibilityChange(event);
		}
	}

	public void addPopupVisibilityListener(PopupVisibilityListener listener) {
		visibilityListeners.add(listener);
	}

	public static class PopupVisibilityEvent extends EventObject {
		private static final long serialVersionUID = 1L;

		public PopupVisibilityEvent(PopupButton source) {
			super(source);
		}

		public PopupButton getPopupButton() {
			return (PopupButton) getSource();
		}

		public boolean isPopupVisible() {
			return getPopupButton().isPopupVisible();
		}
	}

	public interface PopupVisibilityListener extends Serializable {
		void popupVisibilityChange(PopupVisibilityEvent event);
	}
}
