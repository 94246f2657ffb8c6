/*
 * Adds an XMPP login section to a user edit form, built only when the chat session's selected
 * driver is the XMPP driver. startup loads the user's stored XMPP profile parameter or creates a
 * blank one, then binds it through a FieldGroup to username, password and four server override
 * fields. The override fields stay hidden behind a toggle button unless one of them is already
 * set. When the form commits, preCommit writes the field values into the profile bean and
 * postCommit sends that bean as an asynchronous edit request. The port uses -1 to mean "no
 * override", and a converter and a validator both keep to that rule.
 */
package com.evleren.panel.admin.chat.xmpp.ui.coreserver.forms;

import com.vaadin.data.Validator;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.converter.Converter;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;
import com.evleren.panel.admin.chat.session.ChatAdministrationSession;
import com.evleren.panel.admin.user.service.UserFormSection;
import com.evleren.panel.lib.admin.chat.xmpp.model.XMPPProfileConfiguration;
import com.evleren.panel.lib.admin.chat.xmpp.request.XMPPProfileEditRequest;
import com.evleren.panel.lib.admin.model.UserConfigurationParameter;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.vaadin.request.UIRequest;

import java.util.Locale;

import org.osgi.service.component.ComponentContext;

public class XMPPProfileForm
	extends UserFormSection
	implements FieldGroup.CommitHandler {
	
	/**
	 * Maps the port text field to the integer model property, with -1 standing for a blank field
	 * in both directions, so an empty field and an unset port round-trip to each other.
	 */
	private class PortValueConverter implements Converter<String, Integer> {
		private static final long serialVersionUID = -1952770386400467309L;
		@Override
		public Integer convertToModel(String value, Class<? extends Integer> targetType, Locale locale) throws ConversionException {
			// Blank or whitespace-only text becomes -1, so "" or "   " both give -1 and the port
			// counts as not overridden.
			if (value == null || value.trim().isEmpty()) {
				return -1;
			}
			try {
				// For example "5222" gives 5222, while "abc" fails parsing and is reported as a
				// ConversionException instead of reaching the bean.
				return Integer.parseInt(value);
			}
			catch (NumberFormatException ex) {
				throw new ConversionException("Could not convert value to integer");
			}
		}

		@Override
		public String convertToPresentation(Integer value, Class<? extends String> targetType, Locale locale) throws ConversionException {
			// A null or -1 port is shown as an empty field, so a freshly created profile displays
			// no port at all.
			if (value == null || value == -1) {
				return "";
			}
			return String.valueOf(value);
		}

		@Override
		public Class<Integer> getModelType() {
			return Integer.class;
		}

		@Override
		public Class<String> getPresentationType() {
			return String.class;
		}
	}
	
	private static final long serialVersionUID = 1135103953082144728L;
	private static final String I18N_KEY_PORT_DESCRIPTION	= "com.evleren.panel.admin.chat.xmpp.ui.coreserver.forms.XMPPProfileForm.PortDescription";
	private static final String I18N_KEY_PORT_LABEL 		= "com.evleren.panel.admin.chat.xmpp.ui.coreserver.forms.XMPPProfileForm.PortLabel";
	private static final String I18N_KEY_HOST_DESCRIPTION	= "com.evleren.panel.admin.chat.xmpp.ui.coreserver.forms.XMPPProfileForm.HostDescription";
	private static final String I18N_KEY_HOST_LABEL 		= "com.evleren.panel.admin.chat.xmpp.ui.coreserver.forms.XMPPProfileForm.HostLabel";
	private static final String I18N_KEY_PASSWORD_DESCRIPTION	= "com.evleren.panel.admin.chat.xmpp.ui.coreserver.forms.XMPPProfileForm.PasswordDescription";
	private static final String I18N_KEY_PASSWORD_LABEL 		= "com.evleren.panel.admin.chat.xmpp.ui.coreserver.forms.XMPPProfileForm.PasswordLabel";
	private static final String I18N_KEY_USERNAME_DESCRIPTION	= "com.evleren.panel.admin.chat.xmpp.ui.coreserver.forms.XMPPProfileForm.UsernameDescription";
	private static final String I18N_KEY_USERNAME_LABEL 		= "com.evleren.panel.admin.chat.xmpp.ui.coreserver.forms.XMPPProfileForm.UsernameLabel";
	private static final String I18N_KEY_TITLE				= "com.evleren.panel.admin.chat.xmpp.ui.coreserver.forms.XMPPProfileForm.Title";
	private static final String I18N_KEY_SERVER_PORT_OUT_OF_RANGE_LABEL = "com.evleren.panel.admin.chat.xmpp.ui.XMPPCoreSettingsChatDriverFormProvider.ServerPortOutOfRangeLabel";
	private static final String I18N_KEY_RESOURCE_DESCRIPTION = "com.evleren.panel.admin.chat.xmpp.ui.coreserver.forms.XMPPProfileForm.ResourceDescription";
	private static final String I18N_KEY_RESOURCE_LABEL = "com.evleren.panel.admin.chat.xmpp.ui.coreserver.forms.XMPPProfileForm.ResourceLabel";
	private static final String I18N_KEY_DOMAIN_DESCRIPTION = "com.evleren.panel.admin.chat.xmpp.ui.coreserver.forms.XMPPProfileForm.DomainDescription";
	private static final String I18N_KEY_DOMAIN_LABEL = "com.evleren.panel.admin.chat.xmpp.ui.coreserver.forms.XMPPProfileForm.DomainLabel";
	private static final String I18N_KEY_OVERRIDES_LABEL = "com.evleren.panel.admin.chat.xmpp.ui.coreserver.forms.XMPPProfileForm.OverridesLabel";
	/**
	 * postCommit reads this field with no null check, so it is set in startup before the driver
	 * check, even when the XMPP driver is not selected.
	 */
	private ChatAdministrationSession chatAdministrationSession;
	/**
	 * Stays null when another driver is selected; preCommit checks for that.
	 */
	private FieldGroup fieldGroup;
	/**
	 * Bean behind the field group: committing the fields writes into it, and postCommit sends it.
	 */
	private XMPPProfileConfiguration xmppProfile;
	

	
	@Override
	public void startup(ComponentContext context) {
		super.startup(context);
		chatAdministrationSession = (ChatAdministrationSession) rootUI.getSessionManager().getSession("com.evleren.panel.admin.chat.session.ChatAdministrationSession");		
		// Everything below, including the field group and all components, is created only for the
		// XMPP driver; with any other driver this section adds nothing.
		if (chatAdministrationSession.getChatConfigurationModel().getSelectedChatDriverId().equals("com.evleren.panel.server.core.chat.xmpp.driver.XMPPChatDriver")) {
			UserConfigurationParameter param = user.getParameters().get("key", "com.evleren.panel.chat.xmpp.config.login");
			// When there is an existing profile, copy it. Otherwise create a new one
			if (param != null) {
				xmppProfile = (XMPPProfileConfiguration) param.getValue().copy();
			}
			else {
				// These blank defaults (empty strings and port -1) make overridesExist false
				// below, so a new profile starts with the override fields collapsed.
				xmppProfile = new XMPPProfileConfiguration();
				xmppProfile.setUserConfigurationId(user.getId());
				xmppProfile.setServerHost("");
				xmppProfile.setServerPort(-1);
				xmppProfile.setDomain("");
				xmppProfile.setResource("");
				xmppProfile.setUsername("");
				xmppProfile.setPassword("");
			}
			
			fieldGroup = new FieldGroup();
			// Each bind below ties a field to a bean property by name, so the property strings
			// must match XMPPProfileConfiguration's getters and setters.
			fieldGroup.setItemDataSource(new BeanItem<XMPPProfileConfiguration>(xmppProfile));
			
			// Form
			Label title = new Label(rootUI.__(I18N_KEY_TITLE));
			title.addStyleName("h2");
			components.add(title);
			
			// Username
			TextField textFieldUsername = new TextField(rootUI.__(I18N_KEY_USERNAME_LABEL));
			textFieldUsername.setDescription(rootUI.__(I18N_KEY_USERNAME_DESCRIPTION));
			textFieldUsername.setSizeUndefined();
			components.add(textFieldUsername);
			fieldGroup.bind(textFieldUsername, "username");
			
			// Password
			PasswordField passwordFieldPassword = new PasswordField(rootUI.__(I18N_KEY_PASSWORD_LABEL));
			passwordFieldPassword.setDescription(rootUI.__(I18N_KEY_PASSWORD_DESCRIPTION));
			passwordFieldPassword.setSizeUndefined();
			components.add(passwordFieldPassword);
			fieldGroup.bind(passwordFieldPassword, "password");
			
			// Server overrides
			boolean overridesExist = (xmppProfile.getServerHost() != null && !xmppProfile.getServerHost().isEmpty()) ||
					 				 (xmppProfile.getDomain() != null && !xmppProfile.getDomain().isEmpty()) || 
					 				 (xmppProfile.getResource() != null && !xmppProfile.getResource().isEmpty()) || 
					 				 (xmppProfile.getServerPort() != -1);
			// overridesExist is true when host, domain or resource is non-empty or the port is not
			// -1; for example a profile with only a domain set shows all four override fields
			// expanded with the expanded icon.
			final Button buttonServerOverrides = new Button(rootUI.__(I18N_KEY_OVERRIDES_LABEL));
			buttonServerOverrides.addStyleName("link");
			buttonServerOverrides.setIcon(new ThemeResource(overridesExist ? "images/xmpp_expanded.png" : "images/xmpp_collapsed.png"));
			components.add(buttonServerOverrides);			
			
			// Server host
			final TextField textFieldServerHost = new TextField(rootUI.__(I18N_KEY_HOST_LABEL));
			textFieldServerHost.setVisible(overridesExist);
			textFieldServerHost.setDescription(rootUI.__(I18N_KEY_HOST_DESCRIPTION));
			textFieldServerHost.setSizeUndefined();
			components.add(textFieldServerHost);
			fieldGroup.bind(textFieldServerHost, "serverHost");
			
			// Server port
			final TextField textFieldServerPort = new TextField(rootUI.__(I18N_KEY_PORT_LABEL));
			textFieldServerPort.setVisible(overridesExist);
			textFieldServerPort.setDescription(rootUI.__(I18N_KEY_PORT_DESCRIPTION));
			textFieldServerPort.setSizeUndefined();
			// PortValidator casts its input to Integer, so it depends on the converter set on the
			// next line turning the text into an Integer before validation.
			textFieldServerPort.addValidator(new PortValidator());
			textFieldServerPort.setConverter(new PortValueConverter());
			components.add(textFieldServerPort);
			fieldGroup.bind(textFieldServerPort, "serverPort");
			
			// Domain
			final TextField textFieldDomain = new TextField(rootUI.__(I18N_KEY_DOMAIN_LABEL));
			textFieldDomain.setVisible(overridesExist);
			textFieldDomain.setDescription(rootUI.__(I18N_KEY_DOMAIN_DESCRIPTION));
			textFieldDomain.setSizeUndefined();
			components.add(textFieldDomain);
			fieldGroup.bind(textFieldDomain, "domain");
			
			// Resource
			final TextField textFieldResource = new TextField(rootUI.__(I18N_KEY_RESOURCE_LABEL));
			textFieldResource.setVisible(overridesExist);
			textFieldResource.setDescription(rootUI.__(I18N_KEY_RESOURCE_DESCRIPTION));
			textFieldResource.setSizeUndefined();
			components.add(textFieldResource);
			fieldGroup.bind(textFieldResource, "resource");
			
			// Toggle overrides on button click
			buttonServerOverrides.addClickListener(new Button.ClickListener() {
				private static final long serialVersionUID = 1L;
				public void buttonClick(Button.ClickEvent event) {
					// The host field's visibility stands in for all four fields, since they are
					// only ever shown or hidden together; each click flips them and swaps the icon
					// to match.
					boolean expand = textFieldServerHost.isVisible() == false;
					textFieldServerHost.setVisible(expand);
					textFieldServerPort.setVisible(expand);
					textFieldDomain.setVisible(expand);
					textFieldResource.setVisible(expand);
					buttonServerOverrides.setIcon(new ThemeResource(expand ? "images/xmpp_expanded.png" : "images/xmpp_collapsed.png"));
				}
			});
		}
	}

	@Override
	public void shutdown(ComponentContext context) {
		super.shutdown(context);
	}
	
	@Override
	public void preCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {
		// Committing pushes every bound field's value into xmppProfile; a conversion or validation
		// failure, such as port "0", throws a CommitException that propagates out of preCommit.
		if (fieldGroup != null) {
			fieldGroup.commit();
		}
	}

	@Override
	public void postCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {
		// Same driver check as in startup, so the profile is only sent when startup actually built
		// it.
		if (chatAdministrationSession.getChatConfigurationModel().getSelectedChatDriverId().equals("com.evleren.panel.server.core.chat.xmpp.driver.XMPPChatDriver")) {
			// No success notification is shown; on failure the fixed error message below is used.
			rootUI.getRequestManager().asyncRequest(new UIRequest() {
				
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
					// The id joins a fixed prefix with the active core server's id, so every
					// request issued for the same core server carries the same id.
					return "com.evleren.panel.chat.xmpp.config.request-" + rootUI.getActiveCoreServer().getId();
				}
				
				@Override
				public Request getRequest() {
					// Reads xmppProfile whenever it is called, so it sends the values that
					// preCommit committed into the bean.
					return new XMPPProfileEditRequest(user.getId(), xmppProfile);
				}
				
				@Override
				public String getErrorMessage() {
					return "Failed to save XMPP profile";
				}
			});
		}
	}

	@Override
	public int getSortOrder() {
		return 30;
	}
	
	private class PortValidator
		implements Validator {
		
		private static final long serialVersionUID = -1610051450820189816L;

		@Override
		public void validate(Object value) throws InvalidValueException {
			// A null value passes without any range check.
			if (value != null) {
				int portValue = (Integer) value;
				// -1 must pass because it is the "no override" value the converter produces. 65535
				// also passes; -2, 0 and 65536 are rejected.
				if (portValue < -1 || portValue == 0 || portValue > 65535) {
					throw new InvalidValueException(rootUI.__(I18N_KEY_SERVER_PORT_OUT_OF_RANGE_LABEL));
				}
			}
		}
		
	}
}
