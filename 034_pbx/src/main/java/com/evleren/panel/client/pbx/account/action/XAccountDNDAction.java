/*
 * Toggles do-not-disturb for every device of an extension and shows the combined state. The
 * extension counts as in DND when any of its devices is. init registers a "doNotDisturb" property
 * listener on each current device and a collection listener for devices added or removed later.
 * Any change to either recomputes the icon and the tooltip. A left click sends one asynchronous
 * request per device, setting all of them to the opposite of the combined state. destroy
 * unregisters the collection listener first and then detaches from each device.
 */
package com.evleren.panel.client.pbx.account.action;

import com.vaadin.event.MouseEvents;
import com.vaadin.server.Resource;
import com.vaadin.server.ThemeResource;
import com.vaadin.shared.MouseEventDetails;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.XAbstractUserAccountAction;
import com.evleren.panel.client.account.XUserAccount;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.Device;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.request.device.DeviceDNDRequest;
import com.evleren.panel.lib.vaadin.request.UIRequest;
import com.evleren.panel.vaadin.ui.UserComponent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XAccountDNDAction extends XAbstractUserAccountAction implements
	CollectionChangeListener, PropertyChangeListener {
    private static final Logger logger = LoggerFactory
	    .getLogger(XAccountDNDAction.class);

    /**
     * The "off" label is used while in DND, so the tooltip describes what a click will do rather
     * than the current state.
     */
    private static final String TOGGLE_DND_OFF_LABEL = "com_evleren_panel_client_pbx_account_action_AccountDNDAction_ToggleDNDOffLabel";

    private static final String TOGGLE_DND_ON_LABEL = "com_evleren_panel_client_pbx_account_action_AccountDNDAction_ToggleDNDOnLabel";

    private Extension extension;

    private ThemeResource dndOffIcon = new ThemeResource("images/dnd.png");

    private ThemeResource dndOnIcon = new ThemeResource("images/dnd_on.png");

    private ThemeResource currentIcon = this.dndOffIcon;

    /**
     * Empty until the first updateState, so the first tooltip event goes from "" to a translated
     * label. An extension with no devices never calls updateState in init and keeps the empty
     * tooltip and the off icon.
     */
    private String currentToolTip = "";

    public XAccountDNDAction(final XUserAccount userAccount,
	    final Extension extension) {
	super(userAccount);
	this.extension = extension;
    }

    @Override
    public void init(final ClientRootUI app, final User user) {
	super.init(app, user);

	// Each device triggers its own updateState, so a three-device extension recomputes the state
	// three times during init.
	for (Device device : this.extension.getDevices()) {
	    this.addDevice(device);
	}
	this.extension.addCollectionChangeListener("device", this);
    }

    @Override
    public void destroy() {
	this.extension.removeCollectionChangeListener("device", this);

	// Each removal calls updateState again, so icon and tooltip events still fire while the action
	// is being destroyed.
	for (Device device : this.extension.getDevices()) {
	    this.removeDevice(device);
	}
    }

    /**
     * @return true if any device of the extension is in do-not-disturb
     */
    private boolean isInDND() {
	// Stops at the first device in DND. With no devices the result is false.
	boolean dnd = false;
	for (Device device : this.extension.getDevices()) {
	    if (device.isDoNotDisturb()) {
		dnd = true;
		break;
	    }
	}

	return dnd;
    }

    private void updateState() {
	XAccountDNDAction.logger.debug("Updating state");

	// Arguments are evaluated left to right, so the old icon is read before the assignment
	// replaces it with the new one.
	this.fireIconUpdateEvent(
		this.currentIcon,
		this.currentIcon = this.isInDND() ? this.dndOnIcon
			: this.dndOffIcon);

	// isInDND is evaluated a second time here. Because both evaluations read the same devices, the
	// icon and the tooltip stay in step.
	String newToolTip = this.rootUI
		.__(this.isInDND() ? XAccountDNDAction.TOGGLE_DND_OFF_LABEL
			: XAccountDNDAction.TOGGLE_DND_ON_LABEL);
	// The old tooltip is copied into a local before the field is overwritten, so the event can
	// carry both the old and the new value.
	String currentToolTip = this.currentToolTip;
	this.currentToolTip = newToolTip;
	this.fireToolTipUpdateEvent(currentToolTip, newToolTip);
    }

    private void addDevice(final Device device) {
	XAccountDNDAction.logger.debug("Adding device {}", device);

	// Only the "doNotDisturb" property is observed. Other device property changes do not refresh
	// the state.
	device.addPropertyChangeListener("doNotDisturb", this);

	this.updateState();
    }

    private void removeDevice(final Device device) {
	XAccountDNDAction.logger.debug("Removing device {}", device);

	device.removePropertyChangeListener("doNotDisturb", this);

	this.updateState();
    }

    @Override
    public Resource getIcon() {
	return this.currentIcon;
    }

    @Override
    public String getToolTip() {
	return this.currentToolTip;
    }

    @Override
    public int getSortOrder() {
	return 40;
    }

    @Override
    public void onClick(final MouseEvents.ClickEvent event) {
	XAccountDNDAction.logger.debug("Handling click event");
	// Only left clicks toggle. Any other button is ignored.
	if (event.getButton() != MouseEventDetails.MouseButton.LEFT) {
	    return;
	}

	// The target is computed once, before the loop. With two devices where only one is in DND,
	// isInDND is true, dndToggle is false, and both devices get a request to turn DND off.
	final boolean dndToggle = !this.isInDND();
	// An extension with no devices sends nothing.
	for (Device device : this.extension.getDevices()) {
	    final DeviceDNDRequest request = new DeviceDNDRequest(
		    this.rootUI.getCurrentUser(), device, dndToggle);
	    // Every request built here uses the same request id for a given core server, the same id
	    // the voicemail action builds. Success is silent, and only failures show the error text.
	    this.rootUI.getModule(CoreServerRequestClientModule.class)
		    .asyncRequest(new UIRequest() {

			@Override
			public boolean notifyOnSuccess() {
			    return false;
			}

			@Override
			public String getSuccessMessage() {
			    return null;
			}

			@Override
			public String getRequestId() {
			    return "com.evleren.panel.server.core.pbx.action-"
				    + XAccountDNDAction.this.rootUI
					    .getCurrentCoreServer().getId();
			}

			@Override
			public Request getRequest() {
			    return request;
			}

			@Override
			public String getErrorMessage() {
			    return "There was a problem toggling your DND status";
			}

		    });
	}
    }

    @Override
    public void onDrop(final UserComponent.ObjectDropEvent event) {
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
	// Any device's change recomputes the state from all devices, not only the one that fired.
	this.updateState();
    }

    @Override
    public void collectionChange(CollectionChangeEvent event) {
	// Every event type other than ADD is treated as a removal, and the value is cast to Device, so
	// a non-Device value throws.
	if (event.getType() == CollectionChangeEvent.Type.ADD) {
	    this.addDevice((Device) event.getValue());
	}
	else {
	    this.removeDevice((Device) event.getValue());
	}
    }
}
