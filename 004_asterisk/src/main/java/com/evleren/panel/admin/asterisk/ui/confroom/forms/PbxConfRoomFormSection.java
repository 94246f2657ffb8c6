/*
 * Form section for the PBX settings of a conference room. It has required identifier, destination
 * extension and destination context fields, each bound to the matching property of the shared
 * field group. The identifier field carries a validator that rejects a value already used by
 * another room in the configuration model. Shutdown unbinds all three fields after the parent
 * shutdown.
 */
package com.evleren.panel.admin.asterisk.ui.confroom.forms;

import com.vaadin.data.validator.AbstractValidator;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.evleren.panel.admin.asterisk.confroom.service.AsteriskConfRoomFormSection;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfRoomConfiguration;

import org.osgi.service.component.ComponentContext;

public class PbxConfRoomFormSection extends AsteriskConfRoomFormSection {
	private TextField identifierField;
	private TextField extensionField;
	private TextField contextField;
	
	/**
	 * Inner class, so it can read the enclosing section's session and its edited confRoom at
	 * validation time.
	 */
	private class ConfRoomIdentifierFieldValidator extends AbstractValidator<String> {
		private static final long serialVersionUID = 1L;

		public ConfRoomIdentifierFieldValidator() {
			super(rootUI.__("com_evleren_panel_admin_asterisk_ConfRoomPropertiesComposite_InvalidIdentifierMessage"));
		}

		@Override
		public boolean isValidValue(String value) {
			// Rooms are looked up by the "identifier" index. A value is valid when no room has it
			// or the room found is the one being edited. With rooms A (700) and B (701), editing A
			// and typing 701 finds B and fails, while typing 700 finds A itself and passes.
			AsteriskConfRoomConfiguration check = session.getConfigurationModel().getConfRooms().get("identifier", value);
			if(check == null || check.equals(confRoom))
				return true;
			else return false;
		}

		@Override
		public Class<String> getType() {
			return String.class;
		}
	}

	public void startup(ComponentContext context) {
		super.startup(context);
		
		Label title = new Label(rootUI.__("com_evleren_panel_admin_asterisk_ConfRoomPropertiesComposite_PBXSettingsLabel"));
		title.addStyleName("h2");
		components.add(title);
		
		identifierField = new TextField();
		identifierField.setCaption(rootUI.__("com_evleren_panel_admin_asterisk_ConfRoomPropertiesComposite_ConfRoomIdentifierLabel"));
		identifierField.setDescription(rootUI.__("com_evleren_panel_admin_asterisk_ConfRoomPropertiesComposite_ConfRoomIdentifierDescriptionLabel"));
		identifierField.setRequired(true);
		identifierField.setEnabled(true);
		identifierField.setRequiredError(rootUI.__("com_evleren_panel_admin_asterisk_ConfRoomPropertiesComposite_ConfRoomIdentifierRequiredMessage"));
		identifierField.setWidth("12em");
		// Together with setRequired, this validator means an empty or duplicate identifier fails
		// field group validation, and the commit does not go through.
		identifierField.addValidator(new ConfRoomIdentifierFieldValidator());
		
		fieldGroup.bind(identifierField, "identifier");
		components.add(identifierField);
		
		extensionField = new TextField();
		extensionField.setCaption(rootUI.__("com_evleren_panel_admin_asterisk_ConfRoomPropertiesComposite_ExtensionLabel"));
		extensionField.setDescription(rootUI.__("com_evleren_panel_admin_asterisk_ConfRoomPropertiesComposite_ExtensionDescriptionLabel"));
		extensionField.setRequired(true);
		extensionField.setEnabled(true);
		extensionField.setRequiredError(rootUI.__("com_evleren_panel_admin_asterisk_ConfRoomPropertiesComposite_ExtensionRequiredMessage"));
		extensionField.setWidth("12em");
		fieldGroup.bind(extensionField, "destinationExtension");
		components.add(extensionField);
		
		contextField = new TextField();
		contextField.setCaption(rootUI.__("com_evleren_panel_admin_asterisk_ConfRoomPropertiesComposite_ContextLabel"));
		contextField.setDescription(rootUI.__("com_evleren_panel_admin_asterisk_ConfRoomPropertiesComposite_ContextDescriptionLabel"));
		contextField.setRequired(true);
		contextField.setEnabled(true);
		contextField.setRequiredError(rootUI.__("com_evleren_panel_admin_asterisk_ConfRoomPropertiesComposite_ContextRequiredLabel"));
		contextField.setWidth("12em");
		fieldGroup.bind(contextField, "destinationContext");
		components.add(contextField);
	}

	/**
	 * Unbinding after the parent shutdown detaches each of the three fields from the field group.
	 */
	public void shutdown(ComponentContext context) {
		super.shutdown(context);
		fieldGroup.unbind(identifierField);
		fieldGroup.unbind(extensionField);
		fieldGroup.unbind(contextField);
	}

	@Override
	public int getSortOrder() {
		// Returns 10, above the 0 of the core section.
		return 10;
	}
}
