/*
 * Builds the optional call-detail-record connection part of a PBX server form: a heading plus
 * host, port, database name, user name and password inputs, each bound to a cdr property of the
 * shared field group. startup creates the controls, binds them and appends them to the inherited
 * components list. shutdown reverses the bindings. Every input is optional, and only the port
 * carries a check, a range validator that also lets an empty value through.
 */
package com.evleren.panel.admin.asterisk.ui.pbxserver.forms;

import com.vaadin.data.validator.AbstractValidator;
import com.vaadin.ui.Label;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;
import com.evleren.panel.admin.asterisk.pbxserver.service.PBXServerFormSection;

import org.osgi.service.component.ComponentContext;

public class PBXServerCDRFormSection extends PBXServerFormSection{

	private static final String I18N_CDR_PASSWORD_LABEL = "com_evleren_panel_admin_asterisk_PBXServerPropertiesWindow_CDRPasswordLabel";
	private static final String I18N_PASSWORD_LABEL = "com_evleren_panel_admin_asterisk_PBXServerPropertiesWindow_PasswordLabel";
	
	private static final String I18N_CDR_USER_NAME_DESCRIPTION_LABEL = "com_evleren_panel_admin_asterisk_PBXServerPropertiesWindow_CDRUserNameDescriptionLabel";
	private static final String I18N_USER_NAME_LABEL = "com_evleren_panel_admin_asterisk_PBXServerPropertiesWindow_UserNameLabel";
	
	private static final String I18N_CDR_PORT_DESCRIPTION_LABEL = "com_evleren_panel_admin_asterisk_PBXServerPropertiesWindow_CDRPortDescriptionLabel";
	private static final String I18N_PORT_LABEL = "com_evleren_panel_admin_asterisk_PBXServerPropertiesWindow_PortLabel";
	
	private static final String I18N_CDR_HOST_DESCRIPTION_LABEL = "com_evleren_panel_admin_asterisk_PBXServerPropertiesWindow_CDRHostDescriptionLabel";
	private static final String I18N__HOST_LABEL = "com_evleren_panel_admin_asterisk_PBXServerPropertiesWindow_HostLabel";
	
	
	private static final String I18N_KEY_CDR_CONNECTION_LABEL = "com_evleren_panel_admin_asterisk_PBXServerPropertiesWindow_CDRConnectionLabel";	
	private static final String I18N_CDR_DATABASENAME_LABEL = "com_evleren_panel_admin_asterisk_PBXServerPropertiesWindow_CDRDatabaseNameLabel";
	private static final String I18N_CDR_DATABASENAME_DESCRIPTION_LABEL = "com_evleren_panel_admin_asterisk_PBXServerPropertiesWindow_CDRDatabaseNameDescriptionLabel";
	
	

	private TextField nameField;
	private TextField hostField;
	private TextField portField;
	private TextField userNameField;
	private PasswordField passwordField;
	
	/**
	 * Accepts an empty value or ports 1 through 65534. Zero, negative values and 65535 fail with the localized
	 * invalid-port message.
	 */
	private class PortValidator extends AbstractValidator<Integer> {
	
		private static final String I18N_INVALID_PORT_MESSAGE = "com_evleren_panel_admin_asterisk_PBXServerPropertiesWindow_InvalidPortMessage";
		
		private static final long serialVersionUID = -239312058517942988L;
		
		public PortValidator(){
			// The invalid-port text is resolved once, when the validator is built, and the same
			// message is reused for every failed check.
			super(rootUI.__(I18N_INVALID_PORT_MESSAGE));
		}
		
		@Override
		public boolean isValidValue(Integer value) {
			// Example: 5432 passes and 65534 passes, while 0, -1 and 65535 fail. A cleared field
			// gives null and passes, so an empty CDR port never blocks a commit.
			if(value==null||(value>0&&value<65535)){
				return true;
			}else{
				return false;
			}
		}

		public Class<Integer> getType(){
			return Integer.class;
		}
		
	}
	
	@Override
	public void startup(ComponentContext context){
		// The inherited startup runs first, before rootUI, components and fieldGroup are used
		// below.
		super.startup(context);		
		
		// CDR Connection Label
		Label title = new Label (rootUI.__(I18N_KEY_CDR_CONNECTION_LABEL));
		title.addStyleName("h2");
		components.add(title);
		
		// Each input follows the same steps: caption and tooltip from translation keys, marked
		// optional, a 12em width, bound to its cdr property, then appended to components. The
		// order of these blocks is the order in which they are added.
		hostField = new TextField();
		hostField.setCaption(rootUI.__(I18N__HOST_LABEL));
		hostField.setDescription(rootUI.__(I18N_CDR_HOST_DESCRIPTION_LABEL));
		hostField.setRequired(false);
		hostField.setWidth("12em");
		fieldGroup.bind(hostField, "cdrHost");
		components.add(hostField);
		
		portField = new TextField();
		portField.setCaption(rootUI.__(I18N_PORT_LABEL));
		portField.setDescription(rootUI.__(I18N_CDR_PORT_DESCRIPTION_LABEL));
		portField.setRequired(false);
		portField.setWidth("12em");
		// The validator is attached before binding, so it applies to every value the field group
		// commits for cdrPort.
		portField.addValidator(new PortValidator());
		fieldGroup.bind(portField, "cdrPort");
		components.add(portField);
		
		// Despite its name, nameField holds the CDR database name and is bound to cdrName.
		nameField = new TextField();
		nameField.setCaption(rootUI.__(I18N_CDR_DATABASENAME_LABEL));
		nameField.setDescription(rootUI.__(I18N_CDR_DATABASENAME_DESCRIPTION_LABEL));
		nameField.setRequired(false);
		nameField.setWidth("12em");
		fieldGroup.bind(nameField, "cdrName");
		components.add(nameField);
		
		userNameField = new TextField();
		userNameField.setCaption(rootUI.__(I18N_USER_NAME_LABEL));
		userNameField.setDescription(rootUI.__(I18N_CDR_USER_NAME_DESCRIPTION_LABEL));
		userNameField.setRequired(false);
		userNameField.setWidth("12em");
		fieldGroup.bind(userNameField, "cdrUsername");
		components.add(userNameField);
		
		// A PasswordField is used so the typed value is masked. It is bound to cdrPassword like
		// the plain text inputs.
		passwordField = new PasswordField();
		passwordField.setCaption(rootUI.__(I18N_PASSWORD_LABEL));
		passwordField.setDescription(rootUI.__(I18N_CDR_PASSWORD_LABEL));
		passwordField.setRequired(false);
		passwordField.setWidth("12em");
		fieldGroup.bind(passwordField, "cdrPassword");
		components.add(passwordField);
		
	}
	
	@Override
	public void shutdown(ComponentContext context){
		// Each of the five inputs is unbound after the inherited shutdown, so the shared field
		// group keeps no reference to controls of a stopped section.
		super.shutdown(context);
		fieldGroup.unbind(hostField);
		fieldGroup.unbind(portField);
		fieldGroup.unbind(nameField);
		fieldGroup.unbind(userNameField);
		fieldGroup.unbind(passwordField);
		
	}
	@Override
	public int getSortOrder() {
		// Returns 10, between the core section's 0 and the recording-agent section's 20.
		return 10;
	}
}
