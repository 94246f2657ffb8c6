/*
 * Coordinates placing an outgoing call: it builds a source-extension selector, limited to
 * extensions the current user may originate from, and a destination selector, and puts both into
 * an OriginatePanel. call reads both selections, turns the destination into the matching originate
 * request, sends it asynchronously to the current core server and then closes the panel. It also
 * listens to the extension selector and republishes every extension addition, removal, selection,
 * property change and originate-permission change to its registered OriginateListeners. init must
 * precede every other method, as it creates the listener set, both selectors and the panel.
 */
package com.evleren.panel.client.pbx.action.ui;

import com.vaadin.data.Item;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.ViewPresenter;
import com.evleren.panel.client.action.ui.ActionPanel;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.client.pbx.action.ui.OriginatePanel.OriginateListener;
import com.evleren.panel.client.pbx.action.ui.UserExtensionSelectionPresenter.UserExtensionDiscriminator;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.contact.model.PhoneNumber;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.ConferenceRoom;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.Queue;
import com.evleren.panel.lib.pbx.request.originate.OriginateToConferenceRoomRequest;
import com.evleren.panel.lib.pbx.request.originate.OriginateToExtensionRequest;
import com.evleren.panel.lib.pbx.request.originate.OriginateToNumberRequest;
import com.evleren.panel.lib.pbx.request.originate.OriginateToQueueRequest;
import com.evleren.panel.lib.vaadin.request.UIRequest;

import java.beans.PropertyChangeEvent;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OriginatePresenter implements ViewPresenter<ActionPanel, OriginatePanel, OriginatePresenter>, UserExtensionSelectionPresenter.UserExtensionSelectionListener {
	
	private OriginatePanel originatePanel;

	private ClientRootUI rootUI;
	private UserExtensionSelectionPresenter userExtensionSelectionPresenter;
	private PermissionsClientModule permissions;
	private OriginateExtensionDescriminator originateExtensionDescriminator;

	private static final Logger logger = LoggerFactory.getLogger(OriginatePresenter.class);
	
	private Set<OriginateListener> originateListeners;
	private DestinationSelectionPresenter destinationSelectionPresenter;

	public void init(final ClientRootUI rootUI) {
		this.rootUI = rootUI;
		this.permissions = rootUI.getModule(PermissionsClientModule.class);
		this.originateExtensionDescriminator = new OriginateExtensionDescriminator();
		// The set is created here, so calling addOriginateListener before init would fail; as a
		// HashSet it ignores a listener that is already present.
		this.originateListeners = new HashSet<OriginateListener>();
		
		this.userExtensionSelectionPresenter = new UserExtensionSelectionPresenter();
		userExtensionSelectionPresenter.init(rootUI, originateExtensionDescriminator);
		userExtensionSelectionPresenter.addUserExtensionSelectionListener(this);

		this.destinationSelectionPresenter = new DestinationSelectionPresenter();
		destinationSelectionPresenter.setPermissionSuffix("OriginateTo");
		destinationSelectionPresenter.init(rootUI); 
		
		this.originatePanel = new OriginatePanel(this.rootUI, userExtensionSelectionPresenter.getView(), destinationSelectionPresenter.getView());
		originatePanel.setPresenter(this);
	}
	
	public void destroy() {
		// destroy shuts down both selectors and forgets all listeners; the panel itself is left as
		// it is.
		userExtensionSelectionPresenter.destroy();
		destinationSelectionPresenter.destroy();
		originateListeners.clear();
	}
	
	@Override
	public ActionPanel getView() {
		return originatePanel;
	}
	
	public void receivedFocus() {
		// Select the default extension.
		userExtensionSelectionPresenter.selectDefaultExtension();

		// Focus on destination field.
		destinationSelectionPresenter.setDefaultFocus();
	}

	public void visibilityChanged(boolean visible) {
		// The default extension is reselected on hide as well as on show; only the focus step
		// depends on visibility.
		userExtensionSelectionPresenter.selectDefaultExtension();

		if (visible) {
			destinationSelectionPresenter.setDefaultFocus();
		}
	}

	public void call() {
		Extension sourceExtension = userExtensionSelectionPresenter.getSelectedExtension();
		
		Object destination = destinationSelectionPresenter.getSelectedDestination();
		String filterValue = destinationSelectionPresenter.getFilterValue();
		if (filterValue != null) {
			// Strips everything except digits, * and #, so typed text such as "555-12 34" becomes
			// "5551234" and "+1 (800)" becomes "1800".
			filterValue = filterValue.replaceAll("[^0-9\\*#]", "");
		}
		
		// Make sure we have a source extension to place the call from.
		if (sourceExtension == null) {
			// Without a source the panel stays open and nothing is sent.
			return;
		}
		
		Request r = null;
		// A selected destination takes precedence; the cleaned filter text is used only when
		// nothing is selected.
		if (destination != null) {
			if (destination instanceof Extension) {
				r = new OriginateToExtensionRequest(rootUI.getCurrentUser(), sourceExtension, (Extension) destination);
				
			} else if (destination instanceof Queue) {
				r = new OriginateToQueueRequest(rootUI.getCurrentUser(), sourceExtension, (Queue) destination);
				
			} else if (destination instanceof ConferenceRoom) {
				r = new OriginateToConferenceRoomRequest(rootUI.getCurrentUser(), sourceExtension, (ConferenceRoom) destination);
				
			} else if (destination instanceof PhoneNumber) {
				r = new OriginateToNumberRequest(rootUI.getCurrentUser(), sourceExtension, ((PhoneNumber) destination).getNumber());
				
			} else if (destination instanceof DestinationSelectionPresenter.TemporaryDial) {
				r = new OriginateToNumberRequest(rootUI.getCurrentUser(), sourceExtension, ((DestinationSelectionPresenter.TemporaryDial) destination).getDialString());
				
			} else if (destination instanceof User) {
				User user = (User) destination;

				// A user destination is dialled at that user's default extension, as found by
				// ClientPbxUtilities.
				Extension ext = ClientPbxUtilities.findDefaultExtension(user);
				if (ext == null) {
					// With no default extension the user is told, and the panel stays open.
					rootUI.openNotification(rootUI.__("com_evleren_panel_client_pbx_action_ui_OriginatePanel_NoExtensionsNotificationBody"));
					return;
				}
				
				r = new OriginateToExtensionRequest(rootUI.getCurrentUser(), sourceExtension, ext);

			} else {
				// Any other destination type is logged and dropped, leaving the panel open.
				logger.error("Destination type is unknown");
				return;
			}
		} else if (filterValue != null && !filterValue.isEmpty()) {
			r = new OriginateToNumberRequest(rootUI.getCurrentUser(), sourceExtension, filterValue);
		} else {
			// With no selection and no digits left after cleaning, nothing is sent; for example
			// the text "abc" cleans to an empty string.
			return;
		}
		
		final Request request = r;
		UIRequest uiRequest = new UIRequest() {
			@Override
			public boolean notifyOnSuccess() {
				// Success is silent; only failures show the message below.
				return false;
			}

			@Override
			public String getSuccessMessage() {
				return null;
			}

			@Override
			public String getRequestId() {
				return "com.evleren.panel.server.core.pbx.action-" + rootUI.getCurrentCoreServer().getId();
			}

			@Override
			public Request getRequest() {
				return request;
			}

			@Override
			public String getErrorMessage() {
				return "There was a problem initiating your call";
			}
		};
		rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(uiRequest);
		// Closes the panel right after queuing the request, without waiting for its result; the
		// early returns above skip this step, so the panel stays open in those cases.
		cancel();
	}

	public void cancel() {
		// The close is handed to rootUI.access as a Runnable instead of being called directly.
		rootUI.access(new Runnable() {
			@Override
			public void run() {
				originatePanel.cancel();
			}
		});
	}

	@Override
	public void extensionPropertyChanged(PropertyChangeEvent event) {
		// Only events whose source is an Extension are forwarded; others are dropped.
		if (event.getSource() instanceof Extension) {
			sendExtensionChangeEvent((Extension) event.getSource());
		}
	}

	@Override
	public void extensionPermissionChanged(Extension extension, String permission, boolean newValue) {
		// Of all permission changes, only the originate-from permission decides which extensions
		// the discriminator admits, so only it is forwarded.
		if ("extensionOriginateFrom".equals(permission)) {
			sendExtensionChangeEvent(extension);
		}
	}

	@Override
	public void extensionAdded(Extension extension) {
		sendExtensionChangeEvent(extension);
	}

	@Override
	public void extensionRemoved(Extension extension) {
		sendExtensionChangeEvent(extension);
	}
	
	public void addOriginateListener(OriginateListener originateListener) {
		originateListeners.add(originateListener);
	}

	private void sendExtensionChangeEvent(Extension extension) {
		for (OriginateListener originateListener : originateListeners) {
			// Listeners are called in HashSet iteration order, which is unspecified.
			originateListener.extensionChanged(extension);
		}
	}

	public int extensionCount() {
		// Counts extensions for the single permission that the discriminator reports.
		return userExtensionSelectionPresenter.extensionCount(originateExtensionDescriminator.getPermissions());
	}
	
	@Override
	public void extensionSelected(Extension extension) {
		sendExtensionChangeEvent(extension);
	}

	private class OriginateExtensionDescriminator extends UserExtensionDiscriminator {
		private static final long serialVersionUID = 8782941080601155640L;

		@Override
		public boolean passesFilter(Object itemId, Item item) throws UnsupportedOperationException {
			// Keeps an extension only if the current user holds extensionOriginateFrom on it;
			// itemId must be an Extension, or the cast throws ClassCastException.
			return permissions.can(rootUI.getCurrentUser(), "extensionOriginateFrom", (Extension) itemId);
		}

		@Override
		public Set<String> getPermissions() {
			// Each call returns a fresh one-element set, built by an anonymous HashSet subclass.
			return new HashSet<String>() {{
				add("extensionOriginateFrom");
			}};
		}
	}
}
