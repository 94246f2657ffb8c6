/*
 * Adds the PBX-side settings of a parking lot to a shared form: a unique identifier, a destination
 * extension and a destination context. Startup adds a heading and three required text fields to
 * the inherited components list and binds each field to a property of the inherited field group.
 * Shutdown unbinds all three fields. The identifier field carries a validator that checks the
 * session's configuration model, so that two parking lots can't share an identifier.
 */
package com.evleren.panel.admin.asterisk.ui.parkinglot.forms;

import com.vaadin.data.validator.AbstractValidator;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.evleren.panel.admin.asterisk.parkinglot.service.AsteriskParkingLotFormSection;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskParkingLotConfiguration;

import org.osgi.service.component.ComponentContext;

public class PbxParkingLotFormSection extends AsteriskParkingLotFormSection {

	private TextField identifierField, extensionField, contextField;
	
	/**
	 * Inner class, so it reads the enclosing section's session and parkingLot when each value is
	 * checked, not when the validator is built. The error text passed to super is a translated
	 * message key.
	 */
	private class ParkingLotIdentifierFieldValidator extends AbstractValidator<String> {
		private static final long serialVersionUID = 4418596532608986316L;

		public ParkingLotIdentifierFieldValidator() {
			super(rootUI.__("com_evleren_panel_admin_asterisk_ParkingLotPropertiesComposite_IdentifierInUserMessage"));
		}

		@Override
		public boolean isValidValue(String identifier) {
			// Looks up a configured parking lot whose identifier equals the entered value. A null
			// result means the identifier is free.
			AsteriskParkingLotConfiguration parkingLotFoundByIdentifier = session.getConfigurationModel().getParkingLots().get("identifier", identifier);
			// Rejects only a match with a different lot. When an existing lot is edited and its
			// identifier is left unchanged, the lookup returns that same lot, equals holds and the
			// value passes.
			if (parkingLotFoundByIdentifier != null && !parkingLotFoundByIdentifier.equals(parkingLot)) {
				return false;
			}
			return true;
		}

		@Override
		public Class<String> getType() {
			return String.class;
		}
	}
	
	@Override
	public void startup(ComponentContext componentContext) {
		// Runs first so that rootUI, components and fieldGroup exist before the fields are built.
		super.startup(componentContext);
		
		Label pbxSettingsLabel = new Label(rootUI.__("com_evleren_panel_admin_asterisk_ParkingLotPropertiesComposite_PBXSettingsLabel"));
		pbxSettingsLabel.addStyleName("h2");
		components.add(pbxSettingsLabel);
		
		identifierField = new TextField();
		identifierField.setCaption(rootUI.__("com_evleren_panel_admin_asterisk_ParkingLotPropertiesComposite_ParkingLotIdentifierLabel"));
		identifierField.setDescription(rootUI.__("com_evleren_panel_admin_asterisk_ParkingLotPropertiesComposite_ParkingLotIdentifierDescriptionLabel"));
		identifierField.setRequired(true);
		identifierField.setEnabled(true);
		identifierField.setRequiredError(rootUI.__("com_evleren_panel_admin_asterisk_ParkingLotPropertiesComposite_ParkingLotIdentifierRequiredMessage"));
		identifierField.setWidth("12em");
		// The validator runs along with the required check, so an empty identifier fails with the
		// required error, while a duplicate fails with the validator's message.
		identifierField.addValidator(new ParkingLotIdentifierFieldValidator());
		fieldGroup.bind(identifierField, "identifier");
		components.add(identifierField);
		
		extensionField = new TextField();
		extensionField.setCaption(rootUI.__("com_evleren_panel_admin_asterisk_ParkingLotPropertiesComposite_ExtensionLabel"));
		extensionField.setDescription(rootUI.__("com_evleren_panel_admin_asterisk_ParkingLotPropertiesComposite_ExtensionDescriptionLabel"));
		extensionField.setRequired(true);
		extensionField.setEnabled(true);
		extensionField.setRequiredError(rootUI.__("com_evleren_panel_admin_asterisk_ParkingLotPropertiesComposite_ExtensionRequiredLabel"));
		extensionField.setWidth("12em");
		// The field is bound to the "destinationExtension" property, whose name differs from the
		// field's own name.
		fieldGroup.bind(extensionField, "destinationExtension");
		components.add(extensionField);
		
		contextField = new TextField();
		contextField.setCaption(rootUI.__("com_evleren_panel_admin_asterisk_ParkingLotPropertiesComposite_ContextLabel"));
		contextField.setDescription(rootUI.__("com_evleren_panel_admin_asterisk_ParkingLotPropertiesComposite_ContextDescriptionLabel"));
		contextField.setRequired(true);
		contextField.setEnabled(true);
		contextField.setRequiredError(rootUI.__("com_evleren_panel_admin_asterisk_ParkingLotPropertiesComposite_ContextRequiredMessage"));
		contextField.setWidth("12em");
		fieldGroup.bind(contextField, "destinationContext");
		components.add(contextField);
	}
	
	@Override
	public void shutdown(ComponentContext componentContext) {
		super.shutdown(componentContext);
		// Each bound field is unbound so that the shared field group keeps no reference to fields
		// from a section that has shut down.
		fieldGroup.unbind(identifierField);
		fieldGroup.unbind(extensionField);
		fieldGroup.unbind(contextField);
	}
	
	@Override
	public int getSortOrder() {
		// Returns 10, above the 0 returned by the core section.
		return 10;
	}
}
