/*
 * Stand-in for the Vaadin 7 desktop notifications add-on, which no registry serves. Own code
 * written from this program's callers: an extension of a UI whose small browser script beside
 * this class (desktopnotifier_connector.js) reports whether the browser can show notifications and
 * whether the user allowed them, asks the user for permission, and shows and hides the
 * notifications that the server sends.
 */
package org.vaadin.desktopnotifications;

import com.vaadin.server.AbstractJavaScriptExtension;
import com.vaadin.server.Resource;
import com.vaadin.shared.JavaScriptExtensionState;
import com.vaadin.ui.JavaScriptFunction;

import elemental.json.JsonArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.vaadin.desktopnotifications.shared.SharedNotification;

@com.vaadin.annotations.JavaScript("desktopnotifier_connector.js")
public class DesktopNotifier extends AbstractJavaScriptExtension {
	private static final long serialVersionUID = 1L;

	private final List<SettingsListener> listeners = new ArrayList<SettingsListener>();
	private int lastId;
	/** Null until the browser has reported. */
	private Boolean supportedByBrowser;
	private boolean allowedByUser;
	private boolean disallowedByUser;

	public DesktopNotifier() {
		addFunction("settingsChanged", new JavaScriptFunction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void call(JsonArray arguments) {
				settingsChanged(arguments.getBoolean(0), arguments.getBoolean(1), arguments.getBoolean(2));
			}
		});
	}

	private void settingsChanged(boolean supported, boolean allowed, boolean disallowed) {
		supportedByBrowser = supported;
		allowedByUser = allowed;
		disallowedByUser = disallowed;
		// While the user has not decided, both answers are null.
		Boolean isAllowed = allowed || disallowed ? Boolean.valueOf(allowed) : null;
		Boolean isDisallowed = allowed || disallowed ? Boolean.valueOf(disallowed) : null;
		for (SettingsListener listener : new ArrayList<SettingsListener>(listeners)) {
			listener.notificationSettingsChanged(supportedByBrowser, isAllowed, isDisallowed);
		}
	}

	/** The text that tells the user what allowing notifications is for. */
	public void setFeatureDescriptionText(String text) {
		getState().text = text;
	}

	public void addListener(SettingsListener listener) {
		listeners.add(listener);
	}

	public boolean notificationsAreSupportedByBrowser() {
		checkReported();
		return supportedByBrowser;
	}

	public boolean notificationsAreAllowedByUser() {
		checkReported();
		return allowedByUser;
	}

	public boolean notificationsAreDisallowedByUser() {
		checkReported();
		return disallowedByUser;
	}

	private void checkReported() {
		if (supportedByBrowser == null) {
			throw new MethodWasCalledBeforeClientRoundtripException();
		}
	}

	/** Asks the user to allow notifications; the answer comes to the settings listeners. */
	public void requestPermission() {
		callFunction("requestPermission");
	}

	/** Shows a notification; the handle returned hides it again. */
	public SharedNotification showNotification(Resource icon, String title, String body) {
		int id = ++lastId;
		String iconKey = icon == null ? null : "icon-" + id;
		if (iconKey != null) {
			setResource(iconKey, icon);
		}
		SharedNotification notification = new SharedNotification(id, iconKey, title, body);
		callFunction("show", id, iconKey, title, body);
		return notification;
	}

	public void hideNotification(SharedNotification notification) {
		if (notification != null) {
			if (notification.icon != null) {
				setResource(notification.icon, null);
			}
			callFunction("hide", notification.id);
		}
	}

	@Override
	protected DesktopNotifierJsState getState() {
		return (DesktopNotifierJsState) super.getState();
	}

	/** What the browser script reads. */
	public static class DesktopNotifierJsState extends JavaScriptExtensionState {
		private static final long serialVersionUID = 1L;
		public String text = "";
	}

	public interface SettingsListener extends Serializable {
		void notificationSettingsChanged(Boolean isSupportedByBrowser, Boolean isAllowed, Boolean isDisallowed);
	}
}
