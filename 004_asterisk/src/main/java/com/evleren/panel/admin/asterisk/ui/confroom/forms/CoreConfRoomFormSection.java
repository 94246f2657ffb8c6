/*
 * Form section for the core setting of a conference room: a required name field bound to the
 * "name" property of the shared field group. It implements the field group commit handler
 * interface. After a commit it checks the room's id to decide whether the room is new, then sends
 * either a create or an edit request to the active core server. Reply messages appear as warnings
 * and failures open an error dialog. getSortOrder returns 0, below the 10 returned by the PBX
 * section.
 */
package com.evleren.panel.admin.asterisk.ui.confroom.forms;

import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.evleren.panel.admin.asterisk.confroom.service.AsteriskConfRoomFormSection;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskConfRoomConfigurationCreateRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskConfRoomConfigurationEditRequest;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoreConfRoomFormSection extends AsteriskConfRoomFormSection implements FieldGroup.CommitHandler {
	private static final long serialVersionUID = -1156333212386165210L;
	private static final Logger logger = LoggerFactory.getLogger(CoreConfRoomFormSection.class);

	private TextField nameField;

	/**
	 * Components are appended in order, so the title comes before the name field.
	 */
	public void startup(ComponentContext context) {
		super.startup(context);
		
		Label title = new Label(rootUI.__("com_evleren_panel_admin_asterisk_ConfRoomPropertiesComposite_CoreSettingsLabel"));
		title.addStyleName("h2");
		components.add(title);
		
		nameField = new TextField();
		nameField.setCaption(rootUI.__("com_evleren_panel_admin_asterisk_ConfRoomPropertiesComposite_NameLabel"));
		nameField.setDescription(rootUI.__("com_evleren_panel_admin_asterisk_ConfRoomPropertiesComposite_NameDescriptionLabel"));
		// Vaadin shows the required-error text below when the field is left empty.
		nameField.setRequired(true);
		nameField.setEnabled(true);
		nameField.setRequiredError(rootUI.__("com_evleren_panel_admin_asterisk_ConfRoomPropertiesComposite_NameRequiredLabel"));
		nameField.setWidth("12em");
		// Binding ties the field to the "name" property of the field group's object, so the typed
		// value reaches the room when the group commits.
		fieldGroup.bind(nameField, "name");
		components.add(nameField);
	}

	public void shutdown(ComponentContext context) {
		super.shutdown(context);
		// Unbinding after the parent shutdown detaches the field from the field group so it no
		// longer takes part in commits.
		fieldGroup.unbind(nameField);
	}

	/**
	 * Nothing is checked here before the commit. The name field's required setting is its only
	 * check.
	 */
	@Override
	public void preCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {
	}

	@Override
	public void postCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {
		// The room counts as new when the model's conf rooms have no entry indexed under "id" with
		// this room's id. A room from newObject that is not yet in the model takes the create
		// path; a room opened from the list takes the edit path.
		if(!session.getConfigurationModel().getConfRooms().containsIndex("id", confRoom.getId()))
			createAsteriskConfRoomConfiguration();
		else saveAsteriskConfRoomConfiguration();
	}
	
	private void createAsteriskConfRoomConfiguration() {
		AsteriskConfRoomConfigurationCreateRequest request = new AsteriskConfRoomConfigurationCreateRequest(confRoom);
		CommunicationModule communicationModule = rootUI.getModule(CommunicationModule.class);
		// The request goes to the active core server's config channel. A reply message, if
		// present, is shown as a warning inside rootUI.access.
		communicationModule.send("com.evleren.panel.server.core.asterisk.config.request-"+rootUI.getActiveCoreServer().getId(), request, new RequestClient.Callback() {
			@Override public void onSuccess(Reply reply) {
				if(reply.getMessage() != null) {
					rootUI.access(new Runnable() {
						@Override public void run() {
							Notification.show(reply.getMessage(), Notification.Type.WARNING_MESSAGE);
						}
					});
				}
			}
			// The failure is logged and shown in an error dialog, both inside rootUI.access.
			@Override public void onException(Exception exception) {
				rootUI.access(new Runnable() {
					@Override public void run() {
						logger.error("Exception creating asterisk conference room: ", exception);
						rootUI.openErrorDialog("There was a problem creating the conference room: "+exception.getMessage(), exception);
					}
				});
			}
		});
	}

	private void saveAsteriskConfRoomConfiguration() {
		AsteriskConfRoomConfigurationEditRequest request = new AsteriskConfRoomConfigurationEditRequest(confRoom);
		CommunicationModule communicationModule = rootUI.getModule(CommunicationModule.class);
		// Same flow as creating, but it sends an edit request and uses its own error text.
		communicationModule.send("com.evleren.panel.server.core.asterisk.config.request-"+rootUI.getActiveCoreServer().getId(), request, new RequestClient.Callback() {
			@Override public void onSuccess(Reply reply) {
				if(reply.getMessage() != null) {
					rootUI.access(new Runnable() {
						@Override public void run() {
							Notification.show(reply.getMessage(), Notification.Type.WARNING_MESSAGE);
						}
					});
				}
			}
			
			@Override public void onException(Exception exception) {
				rootUI.access(new Runnable() {
					@Override public void run() {
						logger.error("Exception saving asterisk conference room: ", exception);
						rootUI.openErrorDialog("There was a problem saving the conference room settings: "+exception.getMessage(), exception);
					}
				});
			}
		});
	}

	/**
	 * Returns 0, lower than the 10 of the PBX section.
	 */
	@Override
	public int getSortOrder() {
		return 0;
	}
}
