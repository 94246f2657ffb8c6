/*
 * Stand-in for the notification variant of the Vaadin 7 PopupButton add-on, which no registry
 * serves. Own server-side code written from this program's callers: a PopupButton that also
 * carries a count badge (its text, whether it shows, and where it sits on the button).
 */
package org.vaadin.popupbutton;

import com.vaadin.ui.Alignment;

public class NotificationPopupButton extends PopupButton {
	private static final long serialVersionUID = 1L;

	private String notificationCount;
	private boolean notificationCountVisible;
	private Alignment align = Alignment.TOP_RIGHT;
	private Alignment overlayAlign = Alignment.MIDDLE_CENTER;

	public String getNotificationCount() {
		return notificationCount;
	}

	public void setNotificationCount(String notificationCount) {
		this.notificationCount = notificationCount;
		markAsDirty();
	}

	public boolean isNotificationCountVisible() {
		return notificationCountVisible;
	}

	public void setNotificationCountVisible(boolean notificationCountVisible) {
		this.notificationCountVisible = notificationCountVisible;
		markAsDirty();
	}

	/** The corner of the button that the badge is pinned to. */
	public void setAlign(Alignment align) {
		this.align = align;
		markAsDirty();
	}

	public Alignment getAlign() {
		return align;
	}

	/** The point of the badge that is pinned to that corner. */
	public void setOverlayAlign(Alignment overlayAlign) {
		this.overlayAlign = overlayAlign;
		markAsDirty();
	}

	public Alignment getOverlayAlign() {
		return overlayAlign;
	}
}
