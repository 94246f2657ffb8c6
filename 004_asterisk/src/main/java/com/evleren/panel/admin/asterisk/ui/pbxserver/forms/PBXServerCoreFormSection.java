/*
 * Builds the core connection part of a PBX server form and acts as commit handler for the shared
 * field group. startup fetches the Asterisk administration session and creates the display name,
 * host, port, user name, password and enabled controls, binding each to a server property. Before
 * a commit, preCommit hashes the connection data to reject a second server with the same host,
 * port and credentials. After a commit, postCommit sends an asynchronous add or edit request,
 * depending on whether the server's id is already in the configuration model. startup must run
 * first, because the session and fields it sets are read by the validators and both commit
 * callbacks.
 */
package com.evleren.panel.admin.asterisk.ui.pbxserver.forms;

import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.data.validator.AbstractValidator;
import com.vaadin.server.UserError;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;
import com.evleren.panel.admin.asterisk.pbxserver.service.PBXServerFormSection;
import com.evleren.panel.admin.asterisk.session.AsteriskAdministrationSession;
import com.evleren.panel.admin.session.SessionNotAvailableException;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskPbxServerConfiguration;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskPBXServerAddRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskPBXServerEditRequest;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.util.Utilities;
import com.evleren.panel.lib.vaadin.request.UIRequest;

import java.util.Set;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PBXServerCoreFormSection extends PBXServerFormSection 
implements FieldGroup.CommitHandler {
	
	private static final long serialVersionUID = -7634886676379856253L;

	/**
	 * Rejects a display name already used by any other configured PBX server. The server being
	 * edited is skipped, so keeping its own name is allowed.
	 */
	private class PBXNameValidator extends AbstractValidator<String> {
		
		private static final long serialVersionUID = 1L;

		public PBXNameValidator() {
			super(rootUI.__(I18N_DISPLAYNAME_IN_USE_MESSAGE));
		}

		@Override
		public boolean isValidValue(String value) {
			// Example: with servers named "Main" and "Branch", editing "Branch" and typing "Main"
			// fails, while retyping "Branch" passes because that entry equals pbxServer.
			for(AsteriskPbxServerConfiguration pbx:session.getConfigurationModel().getPbxServers()){
				if(!pbx.equals(pbxServer)){
					if(pbx.getDisplayName().equals(value)){
						return false;
					}
				}	
			}
			return true;
		}

		@Override
		public Class<String> getType() {
			return String.class;
		}

	}

	/**
	 * Accepts ports 1 through 65534. Unlike the CDR port check, it has no null branch, because
	 * this port is a required field.
	 */
	private class PortValidator extends AbstractValidator<Integer> {
		
		private static final long serialVersionUID = 5850352660095021961L;

		public PortValidator(){
			super(rootUI.__(I18N_INVALID_PORT_MESSAGE));
		}
		
		@Override
		public boolean isValidValue(Integer value) {
			// Example: 5038 passes, while 0 and 65535 fail with the invalid-port message.
			if(value>0&&value<65535){
				return true;
			}else{
				return false;
			}
		}

		public Class<Integer> getType(){
			return Integer.class;
		}
		
	}	
	
	private static final String I18N_INVALID_PORT_MESSAGE = 
		"com_evleren_panel_admin_asterisk_PBXServerPropertiesWindow_InvalidPortMessage";
	private static final String I18N_ENABLED_DESCRIPTION_LABEL = 
		"com_evleren_panel_admin_asterisk_PBXServerPropertiesWindow_EnabledDescriptionLabel";
	private static final String I18N_ENABLED_LABEL = 
		"com_evleren_panel_admin_asterisk_PBXServerPropertiesWindow_EnabledLabel";
	private static final String I18N_PASSWORD_REQUIRED_LABEL = 
		"com_evleren_panel_admin_asterisk_PBXServerPropertiesWindow_PasswordRequiredLabel";
	private static final String I18N_PASSWORD_DESCRIPTION_LABEL = 
		"com_evleren_panel_admin_asterisk_PBXServerPropertiesWindow_PasswordDescriptionLabel";
	private static final String I18N_PASSWORD_LABEL = 
		"com_evleren_panel_admin_asterisk_PBXServerPropertiesWindow_PasswordLabel";
	private static final String I18N_USER_NAME_DESCRIPTION_LABEL = 
		"com_evleren_panel_admin_asterisk_PBXServerPropertiesWindow_UserNameDescriptionLabel";
	private static final String I18N_USER_NAME_REQUIRED_MESSAGE = 
		"com_evleren_panel_admin_asterisk_PBXServerPropertiesWindow_UserNameRequiredMessage";
	private static final String I18N_USER_NAME_LABEL = 
		"com_evleren_panel_admin_asterisk_PBXServerPropertiesWindow_UserNameLabel";
	private static final String I18N_PORT_DESCRIPTION = 
		"com_evleren_panel_admin_asterisk_PBXServerPropertiesWindow_PortDescription";
	private static final String I18N_PORT_REQUIRED_MESSAGE = 
		"com_evleren_panel_admin_asterisk_PBXServerPropertiesWindow_PortRequiredMessage";
	private static final String I18N_PORT_LABEL = 
		"com_evleren_panel_admin_asterisk_PBXServerPropertiesWindow_PortLabel";
	private static final String I18N_HOST_DESCRIPTION_LABEL = 
		"com_evleren_panel_admin_asterisk_PBXServerPropertiesWindow_HostDescriptionLabel";
	private static final String I18N_HOST_REQUIRED_MESSAGE = 
		"com_evleren_panel_admin_asterisk_PBXServerPropertiesWindow_HostRequiredMessage";
	private static final String I18N_HOST_LABEL = 
		"com_evleren_panel_admin_asterisk_PBXServerPropertiesWindow_HostLabel";
	private static final String I18N_DISPLAYNAME_REQUIRED_MESSAGE = 
		"com_evleren_panel_admin_asterisk_PBXServerPropertiesWindow_DisplayNameRequiredMessage";
	private static final String I18N_DISPLAYNAME_IN_USE_MESSAGE = 
		"com_evleren_panel_admin_asterisk_PBXServerPropertiesWindow_DisplayNameInUseMessage";
	private static final Logger logger = 
		LoggerFactory.getLogger(PBXServerCoreFormSection.class);
	
	private static final String I18N_CORESETTINGS_LABEL = 
		"com_evleren_panel_admin_asterisk_PBXServerPropertiesWindow_CoreSettingsLabel";
	private static final String I18N_DISPLAYNAME_DESCRIPTION_LABEL = 
		"com_evleren_panel_admin_asterisk_PBXServerPropertiesWindow_DisplayNameDescriptionLabel";
	private static final String I18N_DISPLAYNAME_LABEL = 
		"com_evleren_panel_admin_asterisk_PBXServerPropertiesWindow_DisplayNameLabel";
	private static final String I18N_PBXSERVER_INUSE_MESSAGE = 
		"com_evleren_panel_admin_asterisk_PBXServerPropertiesWindow_PBXServerInUseMessage";

	/**
	 * One width shared by every control in this section, so they line up.
	 */
	private static final String FIELD_WIDTH = "12em";
	
	/**
	 * Set in startup and read by the name validator, preCommit, postCommit and the request id.
	 */
	private AsteriskAdministrationSession session;
	/**
	 * Kept as a field because preCommit attaches or clears the duplicate-server error on this
	 * heading.
	 */
	private Label title;
	private TextField nameField;
	private TextField hostField;
	private TextField portField;
	private TextField usernameField;
	private PasswordField passwordField;
	private CheckBox enabledField;
	
	@Override
	public int getSortOrder() {
		// Returns 0, which places this section ahead of the CDR (10) and recording-agent (20)
		// sections.
		return 0;
	}

	@Override
	public void startup(ComponentContext context) {
		super.startup(context);
		
		// Without the session the validators and commit handlers cannot work, so a missing session
		// is logged and turned into an IllegalStateException that aborts startup.
		try{
			session = (AsteriskAdministrationSession) rootUI.getSessionManager()
					.getSession(AsteriskAdministrationSession.class.getName());
		}catch(SessionNotAvailableException e){
			logger.error("Couldn't load the core administration session: ",e);
			throw new IllegalStateException("Couldn't load the core administration session",e);
		}
		
		
		title = new Label(rootUI.__(I18N_CORESETTINGS_LABEL));
		title.addStyleName("h2");
		components.add(title);
		
		nameField = new TextField();
		nameField.setCaption(rootUI.__(I18N_DISPLAYNAME_LABEL));
		nameField.setDescription(rootUI.__(I18N_DISPLAYNAME_DESCRIPTION_LABEL));
		// Required, so an empty value fails with the localized display-name message before the
		// uniqueness validator decides.
		nameField.setRequired(true);
		nameField.setRequiredError(rootUI.__(I18N_DISPLAYNAME_REQUIRED_MESSAGE));
		nameField.setWidth(FIELD_WIDTH);
		nameField.addValidator(new PBXNameValidator());
		fieldGroup.bind(nameField, "displayName");
		components.add(nameField);
		
		hostField = new TextField();
		hostField.setCaption(rootUI.__(I18N_HOST_LABEL));
		hostField.setDescription(rootUI.__(I18N_HOST_DESCRIPTION_LABEL));
		hostField.setRequired(true);
		hostField.setRequiredError(rootUI.__(I18N_HOST_REQUIRED_MESSAGE));
		hostField.setWidth(FIELD_WIDTH);
		fieldGroup.bind(hostField, "host");
		components.add(hostField);
		
		portField = new TextField();
		portField.setCaption(rootUI.__(I18N_PORT_LABEL));
		portField.setDescription(rootUI.__(I18N_PORT_DESCRIPTION));
		portField.setRequired(true);
		portField.setRequiredError(rootUI.__(I18N_PORT_REQUIRED_MESSAGE));
		portField.setWidth(FIELD_WIDTH);
		// Same range check as the CDR port, applied to the required core port bound to "port".
		portField.addValidator(new PortValidator());
		fieldGroup.bind(portField, "port");
		components.add(portField);
		
		usernameField = new TextField();
		usernameField.setCaption(rootUI.__(I18N_USER_NAME_LABEL));
		usernameField.setDescription(rootUI.__(I18N_USER_NAME_DESCRIPTION_LABEL));
		usernameField.setRequired(true);
		usernameField.setRequiredError(rootUI.__(I18N_USER_NAME_REQUIRED_MESSAGE));
		usernameField.setWidth(FIELD_WIDTH);
		fieldGroup.bind(usernameField, "username");
		components.add(usernameField);
		
		passwordField = new PasswordField();
		passwordField.setCaption(rootUI.__(I18N_PASSWORD_LABEL));
		passwordField.setDescription(rootUI.__(I18N_PASSWORD_DESCRIPTION_LABEL));
		passwordField.setRequired(true);
		passwordField.setRequiredError(rootUI.__(I18N_PASSWORD_REQUIRED_LABEL));
		passwordField.setWidth(FIELD_WIDTH);
		fieldGroup.bind(passwordField, "password");
		components.add(passwordField);
		
		// The enabled checkbox is not marked required, since an unchecked box is a valid value.
		enabledField = new CheckBox();
		enabledField.setCaption(rootUI.__(I18N_ENABLED_LABEL));
		enabledField.setDescription(rootUI.__(I18N_ENABLED_DESCRIPTION_LABEL));
		enabledField.setWidth(FIELD_WIDTH);
		fieldGroup.bind(enabledField, "enabled");
		components.add(enabledField);
		
	}
	
	@Override
	public void shutdown(ComponentContext context) {
		// Unbinds all six controls after the inherited shutdown so the shared field group drops
		// them.
		super.shutdown(context);
		fieldGroup.unbind(nameField);
		fieldGroup.unbind(hostField);
		fieldGroup.unbind(portField);
		fieldGroup.unbind(usernameField);
		fieldGroup.unbind(passwordField);
		fieldGroup.unbind(enabledField);
		
	}

	/**
	 * Builds one string by joining the host text, the converted port, the user name and the
	 * password with no separators, MD5-hashes it, and looks up servers whose hashId equals the
	 * result. Example: host "pbx1", port 5038, user "admin" and password "x" give "pbx15038adminx"
	 * before hashing. A null host becomes "null" through String.valueOf.
	 */
	@Override
	public void preCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {
		
		// Check to ensure there is not a duplicate PBX server connection based on server connection data
		Set<AsteriskPbxServerConfiguration> checkPbxServers = session.getConfigurationModel().getPbxServers().
				getAll("hashId",Utilities.md5HashString(new StringBuilder(String.valueOf(hostField.getValue())).append(portField.getConvertedValue()).
												append(usernameField.getValue()).append(passwordField.getValue()).toString()));
		// An empty set means no server has this connection data, so the commit proceeds.
		if(!checkPbxServers.isEmpty()){
			// Only the first match is compared. If it is the server being edited, saving unchanged
			// connection data is allowed; otherwise the error is shown on the heading and the
			// CommitException stops the commit.
			if(!checkPbxServers.iterator().next().getId().equals(pbxServer.getId())){
				logger.error("Failed to submit form: hash id is already taken");
				title.setComponentError(new UserError(rootUI.__(I18N_PBXSERVER_INUSE_MESSAGE)));
				throw new FieldGroup.CommitException(rootUI.__(I18N_PBXSERVER_INUSE_MESSAGE));
			}
		}
		// Reached only when no conflict was found, so an error left on the heading from an earlier
		// failed attempt is removed.
		title.setComponentError(null);
	}

	@Override
	public void postCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {
		// An id already present in the model's "id" index means an existing server, which gets an
		// edit request; any other id gets an add request.
		if(session.getConfigurationModel().getPbxServers().containsIndex("id", pbxServer.getId())){
			saveAsteriskPBXServer();
		}else{
			addAsteriskPBXServer();
		}
	}	
	
	/**
	 * The request is queued asynchronously, so this method returns before the server side has
	 * stored the new PBX server.
	 */
	private void addAsteriskPBXServer(){
		rootUI.getRequestManager().asyncRequest(
				new PBXServerUIRequest(new AsteriskPBXServerAddRequest(pbxServer)));
	}
	
	/**
	 * Sends the committed pbxServer as an edit request through the same asynchronous path used for
	 * adds.
	 */
	private void saveAsteriskPBXServer(){
		rootUI.getRequestManager().asyncRequest(
				new PBXServerUIRequest(new AsteriskPBXServerEditRequest(pbxServer)));
	}

	
	/**
	 * Wraps an add or edit request for the request manager and supplies its id, its messages and
	 * whether to notify on success.
	 */
	private class PBXServerUIRequest implements UIRequest{
		
		private final Request request;
		
		public PBXServerUIRequest(Request request){
			this.request=request;
		}
		
		@Override
		public String getRequestId() {
			// The id is a fixed prefix followed by the core server's id, for example a core server
			// id of 7 gives the prefix ending in "request-7".
			return new StringBuilder("com.evleren.panel.server.core.asterisk.config.request-").
					append(session.getCoreServer().getId()).toString();
		}

		@Override
		public Request getRequest() {
			return request;
		}

		@Override
		public String getSuccessMessage() {
			// These texts are fixed English strings, unlike the translated labels used elsewhere
			// in the section.
			return "Success";
		}

		@Override
		public String getErrorMessage() {
			return "Exception attempting to save PBX server connection";
		}

		@Override
		public boolean notifyOnSuccess() {
			// Always true, so the success message is requested for every completed add or edit.
			return true;
		}
		
	}
}
