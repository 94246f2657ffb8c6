/*
 * Adds the parking lot's name field to a shared form and, after each commit, sends the edited
 * parking lot to the active core server. On startup it adds a heading and a required name field to
 * the inherited components list and binds the field to the "name" property of the inherited field
 * group. When the field group finishes a commit, postCommit checks whether the session's
 * configuration model already indexes the parking lot's id and sends either a create request or an
 * edit request. Server replies and failures come back through callbacks that update the UI inside
 * rootUI.access.
 */
package com.evleren.panel.admin.asterisk.ui.parkinglot.forms;

import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.evleren.panel.admin.asterisk.parkinglot.service.AsteriskParkingLotFormSection;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskParkingLotConfigurationCreateRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskParkingLotConfigurationEditRequest;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoreParkingLotFormSection extends AsteriskParkingLotFormSection implements FieldGroup.CommitHandler {
	
	private static final long serialVersionUID = 8067709416877258366L;
	private static final Logger logger = LoggerFactory.getLogger(CoreParkingLotFormSection.class);
	
	/**
	 * Kept as a field so that shutdown can unbind the same instance that startup bound.
	 */
	private TextField nameField;
	
	@Override
	public void startup(ComponentContext componentContext) {
		// The superclass runs first so that rootUI, components and fieldGroup are set before this
		// method uses them.
		super.startup(componentContext);
		
		Label coreSettingsLabel = new Label(rootUI.__("com_evleren_panel_admin_asterisk_ParkingLotPropertiesComposite_CoreSettingsLabel"));
		coreSettingsLabel.addStyleName("h2");
		components.add(coreSettingsLabel);
		
		nameField = new TextField();
		nameField.setCaption(rootUI.__("com_evleren_panel_admin_asterisk_ParkingLotPropertiesComposite_NameLabel"));
		nameField.setDescription(rootUI.__("com_evleren_panel_admin_asterisk_ParkingLotPropertiesComposite_NameDescriptionLabel"));
		nameField.setRequired(true);
		nameField.setEnabled(true);
		nameField.setRequiredError(rootUI.__("com_evleren_panel_admin_asterisk_ParkingLotPropertiesComposite_NameRequiredLabel"));
		nameField.setWidth("12em");
		// Binding to the "name" property means a field group commit writes the typed value into
		// the bound item before postCommit runs.
		fieldGroup.bind(nameField, "name");
		components.add(nameField);
	}
	
	@Override
	public void shutdown(ComponentContext componentContext) {
		super.shutdown(componentContext);
		// Removes this section as a commit handler so that later commits of the shared field group
		// no longer trigger requests from a section that has shut down.
		fieldGroup.removeCommitHandler(this);
		fieldGroup.unbind(nameField);
	}
	
	@Override
	public int getSortOrder() {
		// Returns 0, which is below the 10 returned by the PBX section.
		return 0;
	}

	/**
	 * Nothing is checked before the commit; field validation, such as the required name, is left
	 * to the field group.
	 */
	@Override
	public void preCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {
		
	}

	@Override
	public void postCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {
		// An id missing from the session's parking lot index means the lot is new, so it is
		// created. Any id already indexed is sent as an edit.
		if (!session.getConfigurationModel().getParkingLots().containsIndex("id", parkingLot.getId())) {
			createAsteriskParkingLotConfiguration();
		} else {
			saveAsteriskParkingLotConfiguration();
		}
	}
	
	
	private void createAsteriskParkingLotConfiguration() {
		AsteriskParkingLotConfigurationCreateRequest request = new AsteriskParkingLotConfigurationCreateRequest(parkingLot);
		// The destination is the fixed prefix joined with the active core server's id, so the
		// request goes only to the server currently selected in the UI.
		rootUI.getModule(CommunicationModule.class).send("com.evleren.panel.server.core.asterisk.config.request-" + session.getRootUI().getActiveCoreServer().getId(), request, new RequestClient.Callback() {
			@Override
			public void onSuccess(final Reply reply) {
				// A successful reply with a null message shows nothing. A non-null message is
				// shown as a warning, even though the request succeeded.
				if (reply.getMessage() != null) {
					// The callback may run outside a Vaadin request, so the notification is shown
					// under rootUI.access, which holds the session lock while the UI changes.
					rootUI.access(new Runnable() {
						@Override
						public void run() {
							Notification.show(reply.getMessage(), Notification.Type.WARNING_MESSAGE);
						}
					});
				}
			}
			
			@Override
			public void onException(final Exception exception) {
				rootUI.access(new Runnable(){
					@Override
					public void run() {
						logger.error("Exception creating asterisk parking lot: ", exception);
						// The exception's message is appended to the dialog text, and the full
						// exception is passed along with it.
						rootUI.openErrorDialog("There was a problem creating the parking lot: " + exception.getMessage(), exception);
					}
				});
			}
		});
	}
	
	private void saveAsteriskParkingLotConfiguration() {
		AsteriskParkingLotConfigurationEditRequest request = new AsteriskParkingLotConfigurationEditRequest(parkingLot);
		// Uses the same destination as the create path and differs only in sending an edit
		// request.
		rootUI.getModule(CommunicationModule.class).send("com.evleren.panel.server.core.asterisk.config.request-" + session.getRootUI().getActiveCoreServer().getId(), request, new RequestClient.Callback() {
			@Override
			public void onSuccess(final Reply reply) {
				if (reply.getMessage() != null) {
					rootUI.access(new Runnable() {
						@Override
						public void run() {
							Notification.show(reply.getMessage(), Notification.Type.WARNING_MESSAGE);
						}
					});
				}
			}
			
			@Override
			public void onException(final Exception exception) {
				rootUI.access(new Runnable(){
					@Override
					public void run() {
						logger.error("Exception saving asterisk parking lot: ", exception);
						rootUI.openErrorDialog("There was a problem saving the parking lot: " + exception.getMessage(), exception);
					}
				});
			}
		});
	}

}
