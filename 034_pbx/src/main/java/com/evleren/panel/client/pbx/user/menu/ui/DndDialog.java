/*
 * Shows a modal Vaadin window listing the current user's extensions, each with a button that
 * toggles Do Not Disturb on all of that extension's devices, plus an All button that acts on every
 * device of every extension. A click only sends asynchronous DeviceDNDRequest messages through
 * CoreServerRequestClientModule. Captions and icons change later, when a device fires a
 * doNotDisturb property change that reaches ExtensionRow.propertyChange. Each row subscribes to
 * its devices and to the extensionSetDnd permission on attach and unsubscribes on detach, so its
 * listeners exist only while the row is attached. Whenever any row refreshes, updateAllButton
 * recomputes the All button from the live device flags.
 */
package com.evleren.panel.client.pbx.user.menu.ui;

import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.core.model.LivePermissionTarget;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.service.permissions.PermissionService;
import com.evleren.panel.lib.pbx.model.Device;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.request.device.DeviceDNDRequest;
import com.evleren.panel.lib.vaadin.request.UIRequest;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog for setting Do Not Disturb status on all devices.
 *
 */
public class DndDialog extends Window implements Button.ClickListener {

	private static final long serialVersionUID = 4189140391671999832L;

	private static final Logger logger = LoggerFactory.getLogger(DndDialog.class);

	/**
	 * Translation keys resolved through rootUI.__; the on and off captions are shared by the All
	 * button and every row button.
	 */
	private static final String I18N_KEY_TITLE = "com.evleren.panel.client.pbx.user_menu.dnd_settings";
	private static final String I18N_KEY_EXTENSIONS = "com.evleren.panel.client.pbx.dialog.dnd.extensions_label";
	private static final String I18N_KEY_ALL = "com.evleren.panel.client.pbx.dialog.dnd.all_label";
	private static final String I18N_KEY_ON_CAPTION = "com.evleren.panel.client.pbx.dialog.dnd.on_caption";
	private static final String I18N_KEY_OFF_CAPTION = "com.evleren.panel.client.pbx.dialog.dnd.off_caption";

	private final ClientRootUI rootUI;
	private final PermissionsClientModule permissions;
	private final Button allButton;
	/**
	 * True when every extension has at least one device in DND, as last computed by
	 * updateAllButton. buttonClick sends the negation, so the All button turns DND off only when
	 * all extensions already show it on.
	 */
	boolean allDndOn = false;
	private final Map<Extension, ExtensionRow> extensionButtons = new HashMap<Extension, ExtensionRow>();
	private final VerticalLayout rootLayout;

	public DndDialog(ClientRootUI rootUI) {
		this.rootUI = rootUI;
		this.permissions = rootUI.getModule(PermissionsClientModule.class);

		center();
		setModal(true);
		setWidth("300px");
		setHeight(null);
		setCaption(rootUI.__(I18N_KEY_TITLE));

		rootLayout = new VerticalLayout();
		rootLayout.setWidth("100%");
		rootLayout.setHeight(null);
		rootLayout.setMargin(true);
		setContent(rootLayout);

		Label extensionsLabel = new Label(rootUI.__(I18N_KEY_EXTENSIONS));
		extensionsLabel.setSizeUndefined();
		rootLayout.addComponent(extensionsLabel);
		rootLayout.setExpandRatio(extensionsLabel, 1.0f);
		rootLayout.setComponentAlignment(extensionsLabel, Alignment.MIDDLE_LEFT);

		HorizontalLayout allLayout = new HorizontalLayout();
		allLayout.setWidth("100%");
		allLayout.setHeight(null);
		allLayout.setSpacing(false);
		rootLayout.addComponent(allLayout);

		Label spacer = new Label(" ");
		spacer.setWidth("10px");
		allLayout.addComponent(spacer);
		allLayout.setComponentAlignment(spacer, Alignment.MIDDLE_LEFT);

		Label allLabel = new Label(rootUI.__(I18N_KEY_ALL));
		allLabel.setSizeUndefined();
		allLayout.addComponent(allLabel);
		allLayout.setComponentAlignment(allLabel, Alignment.MIDDLE_LEFT);
		allLayout.setExpandRatio(allLabel, 1.0f);

		allButton = new Button();
		// Starts in the off state; updateAllButton at the end of the constructor sets the real
		// caption and icon.
		allButton.setCaption(rootUI.__(I18N_KEY_OFF_CAPTION));
		allButton.setIcon(new ThemeResource("images/dnd.png"));
		allButton.addClickListener(this);
		allLayout.addComponent(allButton);
		allLayout.setComponentAlignment(allButton, Alignment.MIDDLE_RIGHT);

		// One row per extension is added below the All row, in the order the collection yields
		// them.
		IndexedCollection<Extension> extensions = ClientPbxUtilities.getUserExtensions(rootUI.getCurrentUser());
		for (Extension e : extensions) {
			addExtension(e);
		}

		updateAllButton();
	}
	
	/**
	 * All is on only if each extension has at least one DND device. For example, extension A with
	 * devices (off, on) and extension B with (off) give A=true and B=false, so allDndOn becomes
	 * false and the off caption is shown. With no extensions the loop never runs and allDndOn
	 * stays true.
	 */
	private void updateAllButton() {
		allDndOn = true;
		IndexedCollection<Extension> extensions = ClientPbxUtilities.getUserExtensions(rootUI.getCurrentUser());
		for (Extension e : extensions) {
			boolean dnd = false;
			for (Device d : e.getDevices()) {
				if (d.isDoNotDisturb())
					dnd = true;
			}
			if (!dnd)
				allDndOn = false;
		}
		if (allDndOn) {
			allButton.setCaption(rootUI.__(I18N_KEY_ON_CAPTION));
			allButton.setIcon(new ThemeResource("images/dnd_on.png"));
		} else {
			allButton.setCaption(rootUI.__(I18N_KEY_OFF_CAPTION));
			allButton.setIcon(new ThemeResource("images/dnd.png"));
		}
	}

	private void addExtension(Extension e) {
		ExtensionRow row = new ExtensionRow(e);
		extensionButtons.put(e, row);
		rootLayout.addComponent(row);
	}

	/**
	 * Sends one request per device of every extension, all with the same target value !allDndOn,
	 * reading the extensions fresh from the current user rather than from the rows. The button
	 * itself is not changed here; it refreshes only when the device property changes arrive.
	 */
	@Override
	public void buttonClick(Button.ClickEvent event) {
		for (Extension ext : ClientPbxUtilities.getUserExtensions(rootUI.getCurrentUser())) {
			for (Device d : ext.getDevices()) {
				logger.debug("Setting dnd on device: [dev={},dnd={}]", d, !allDndOn);
				CoreServerRequestClientModule coreReq = rootUI.
						getModule(CoreServerRequestClientModule.class);
				coreReq.asyncRequest(new DndRequest(rootUI.getCurrentUser(), d, !allDndOn));
			}
		}
	}

	/**
	 * One line of the dialog for a single extension: its name and a toggle button. The button's
	 * visibility follows the extensionSetDnd permission and its state follows the devices'
	 * doNotDisturb flags.
	 */
	private class ExtensionRow extends HorizontalLayout implements Button.ClickListener, PropertyChangeListener,
			PermissionService.PermissionListener {
		
		private static final long serialVersionUID = -6687546087671933435L;

		private final Extension ext;
		private final Label spacer;
		private final Label label;
		private final Button button;
		/**
		 * True when any device of the extension has DND on, as set by updateButton; the click
		 * handler sends its negation to every device.
		 */
		private boolean dnd;

		public ExtensionRow(Extension e) {
			this.ext = e;
			
			setWidth("100%");
			setHeight(null);
			
			spacer = new Label(" ");
			spacer.setWidth("10px");
			addComponent(spacer);
			
			label = new Label(e.getDisplayName());
			label.setSizeUndefined();
			addComponent(label);
			setExpandRatio(label, 1.0f);
			setComponentAlignment(label, Alignment.MIDDLE_LEFT);
			
			// The caption computed here is replaced by updateButton as soon as the row is
			// attached.
			dnd = false;
			for (Device d : ext.getDevices()) {
				dnd &= d.isDoNotDisturb();
			}
			String caption = rootUI.__(dnd ? I18N_KEY_ON_CAPTION : I18N_KEY_OFF_CAPTION);

			button = new Button(caption);
			// Hidden rather than disabled when the user lacks extensionSetDnd on this extension;
			// permissionModified re-evaluates this later.
			button.setVisible(permissions.can("extensionSetDnd", e));
			button.setIcon(new ThemeResource("images/dnd" + (dnd ? "_on" : "") + ".png"));
			button.addClickListener(this);
			addComponent(button);
			setComponentAlignment(button, Alignment.MIDDLE_RIGHT);
		}

		/**
		 * Refreshes both this row and the All button, because device states may have changed since
		 * construction. It then registers the device and permission listeners that keep them
		 * current.
		 */
		@Override
		public void attach() {
			super.attach();
			updateButton();
			updateAllButton();
			for (Device d : ext.getDevices()) {
				d.addPropertyChangeListener("doNotDisturb", this);
			}
			permissions.addPermissionListener(rootUI.getCurrentUser(), "extensionSetDnd", this, ext);
		}

		/**
		 * Removes the same listeners that attach added, so a detached row stops receiving device
		 * and permission events.
		 */
		@Override
		public void detach() {
			super.detach();
			permissions.removePermissionListener(rootUI.getCurrentUser(), "extensionSetDnd", this, ext);
			for (Device d : ext.getDevices()) {
				d.removePropertyChangeListener("doNotDisturb", this);
			}
		}

		/**
		 * Any single DND device makes the row show on: devices (off, on) give dnd=true, and an
		 * extension without devices gives false.
		 */
		private void updateButton() {
			dnd = false;
			for (Device d : ext.getDevices()) {
				logger.debug("Checking DND on device: [dev={}]", d);
				dnd |= d.isDoNotDisturb();
			}
			logger.debug("DND is now {}", dnd);
			
			button.setCaption(rootUI.__(dnd ? I18N_KEY_ON_CAPTION : I18N_KEY_OFF_CAPTION));
			button.setIcon(new ThemeResource("images/dnd" + (dnd ? "_on" : "") + ".png"));
		}

		/**
		 * Sends !dnd to each device, so a row showing on turns all its devices off and a row
		 * showing off turns all of them on, including those already set.
		 */
		@Override
		public void buttonClick(Button.ClickEvent event) {
			for (Device d : ext.getDevices()) {
				logger.debug("Setting dnd on device: [dev={},dnd={}]", d, !dnd);
				CoreServerRequestClientModule coreReq = rootUI.
						getModule(CoreServerRequestClientModule.class);
				coreReq.asyncRequest(new DndRequest(rootUI.getCurrentUser(), d, !dnd));
			}
		}

		/**
		 * Device events may come from outside a UI request, so the refresh runs inside
		 * rootUI.access, which holds the session lock while components change. Both the row and
		 * the All button are updated because a device change can affect either.
		 */
		@Override
		public void propertyChange(final PropertyChangeEvent event) {
			logger.debug("PropertyChangeEvent: {}", event);
			rootUI.access(new Runnable() {
				@Override
				public void run() {
					updateButton();
					updateAllButton();
				}
			});
		}

		/**
		 * Ignores the event's values, asks the permission module again and updates the visibility
		 * under rootUI.access.
		 */
		@Override
		public void permissionModified(User user, String key, boolean allowed, LivePermissionTarget target) {
			rootUI.access(new Runnable() {
				@Override
				public void run() {
					button.setVisible(permissions.can("extensionSetDnd", ext));
				}				
			});
		}
	}

	/**
	 * Wraps one device DND change for the asynchronous request module; being an inner class, it
	 * reads rootUI for the request id.
	 */
	private class DndRequest implements UIRequest {

		private final User user;
		private final Device device;
		private final boolean dnd;

		public DndRequest(User user, Device d, boolean dnd) {
			this.user = user;
			this.device = d;
			this.dnd = dnd;
		}

		/**
		 * Targets the core server currently selected in the UI; for example, a server id of 7
		 * gives com.evleren.panel.server.core.pbx.action-7.
		 */
		@Override
		public String getRequestId() {
			return new StringBuilder("com.evleren.panel.server.core.pbx.action-").
					append(rootUI.getCurrentCoreServer().getId()).toString();
		}

		@Override
		public Request getRequest() {
			return new DeviceDNDRequest(user, device, dnd);
		}

		/**
		 * Success is silent, so getSuccessMessage returns null; getErrorMessage supplies the fixed
		 * text for failures.
		 */
		@Override
		public boolean notifyOnSuccess() {
			return false;
		}

		@Override
		public String getSuccessMessage() {
			return null;
		}

		@Override
		public String getErrorMessage() {
			return "There was an error setting DND on the extension.";
		}
	}
}
