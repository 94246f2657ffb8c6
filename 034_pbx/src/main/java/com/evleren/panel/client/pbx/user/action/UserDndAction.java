/*
 * Builds the Do Not Disturb button for a user. On click, it sends one asynchronous DND request per
 * device, setting each device to the opposite of a chosen current state. That state comes from the
 * last device of each extension. The extensions come from the listener's active extension account
 * or, when there is no such account, from all of the user's extensions. setExtDnd does the sending
 * and is shared by both branches.
 */
package com.evleren.panel.client.pbx.user.action;

import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.client.pbx.account.ExtensionAccount;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.client.user.action.UserActionComponent;
import com.evleren.panel.client.user.action.UserActionListener;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.Device;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.request.device.DeviceDNDRequest;
import com.evleren.panel.lib.vaadin.request.UIRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserDndAction extends UserActionComponent {
	private static final Logger logger = LoggerFactory.getLogger(UserDndAction.class);

	private final ClientRootUI rootUI;
	private final UserActionListener listener;
	private final User user;

	/**
	 * The user is fixed here; the active account is read again on each click.
	 */
	public UserDndAction(final ClientRootUI rootUI, UserActionListener listener) {
		this.rootUI = rootUI;
		this.listener = listener;
		this.user = listener.getUser();
	}

	@Override
	public Component buildComponent() {
		final Button button = new Button();
		button.setWidth("16px");
		button.setHeight("16px");
		button.addStyleName("action");
		button.setDescription("Toggle Do Not Disturb on/off");
		button.setIcon(new ThemeResource("images/dnd.png"));
		button.addClickListener(new Button.ClickListener() {
			private static final long serialVersionUID = 4652888850960270529L;

			@Override
			public void buttonClick(final Button.ClickEvent event) {
				// Stays false when there are no devices. In that case
				// every device is set to DND on.
				boolean dnd = false;
				// Any active account that is not an ExtensionAccount, including none at all, takes
				// the all-extensions branch.
				if(listener.getActiveAccount() instanceof ExtensionAccount) {
					final ExtensionAccount extAcc = (ExtensionAccount)listener.getActiveAccount(); 
					Extension ext = extAcc.getExtension(); 
					for(final Device d : ext.getDevices()) {
						dnd = d.isDoNotDisturb();
					}
					setExtDnd(dnd, ext);
				} else {
					// Each extension of the user is toggled from the state of its own last device.
					for(Extension ext : ClientPbxUtilities.getUserExtensions(user)) {
						// dnd is not reset between extensions, but an extension without devices
						// sends nothing, so a carried-over value never produces a request for it.
						for(final Device d : ext.getDevices()) {
							dnd = d.isDoNotDisturb();
						}
						setExtDnd(dnd, ext);					
					}
				}
			}
			
			// dnd is the current state; each device is set to the opposite
			private void setExtDnd (boolean dnd, Extension ext) {
				// Example: if an extension's last device has DND on, false is sent to all of its
				// devices, including any that are already off.
				for(final Device d : ext.getDevices()) {
					final DeviceDNDRequest request = new DeviceDNDRequest(rootUI.getCurrentUser(),
							d, !dnd);

					// rootUI's hash code tags the log line with the UI instance that sent the
					// request.
					logger.debug("{}: Setting DND status: [dev={},dnd={}]",
							rootUI.hashCode(), d, !dnd);

					rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(
							new UIRequest() {
								@Override
								public String getRequestId() {
									return new StringBuilder("com.evleren.panel.server.core.pbx.action-")
											.append(rootUI.getCurrentCoreServer().getId()).toString();
								}

								@Override
								public Request getRequest() {
									return request;
								}

								@Override
								public String getErrorMessage() {
									return "There was a problem updating your DND status.";
								}

								@Override
								public String getSuccessMessage() {
									return null;
								}

								@Override
								public boolean notifyOnSuccess() {
									return false;
								}
							});
				}				
			}
		});
		return button;
	}

	@Override
	public int getSortOrder() {
		// Sorts after the agent action (40) and the email action (50).
		return 60;
	}
}
