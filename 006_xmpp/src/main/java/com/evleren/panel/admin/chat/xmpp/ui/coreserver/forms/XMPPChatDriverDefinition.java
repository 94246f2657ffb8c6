/*
 * Builds the settings form for the XMPP chat driver and saves its values to the core server.
 * startup finds the XMPP session and copies its current configuration model. It binds that copy
 * through a FieldGroup to fields for host, port, domain, resource and the untrusted-certificates
 * flag. preCommit writes the field values into the copy, and postCommit then sends the copy to the
 * server as an asynchronous edit request. The session must already hold an XMPP model when startup
 * runs. preCommit has to come before postCommit, or the request carries the values as they were
 * first loaded.
 */
package com.evleren.panel.admin.chat.xmpp.ui.coreserver.forms;

import com.vaadin.data.Validator;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.data.util.BeanItem;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.TextField;
import com.evleren.panel.admin.chat.ui.service.BaseChatDriverDefinition;
import com.evleren.panel.admin.chat.xmpp.session.XMPPAdministrationSession;
import com.evleren.panel.branding.Branding;
import com.evleren.panel.lib.admin.chat.xmpp.model.XMPPConfigurationModel;
import com.evleren.panel.lib.admin.chat.xmpp.request.XMPPConfigurationEditRequest;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.vaadin.ValidatingForm;
import com.evleren.panel.lib.vaadin.request.UIRequest;

import org.osgi.service.component.ComponentContext;

public class XMPPChatDriverDefinition extends BaseChatDriverDefinition {

	private static final String I18N_KEY_RESOURCE_DESCRIPTION = "com.evleren.panel.admin.chat.xmpp.ui.XMPPCoreSettingsChatDriverFormProvider.ResourceDescription";
	private static final String I18N_KEY_RESOURCE_LABEL = "com.evleren.panel.admin.chat.xmpp.ui.XMPPCoreSettingsChatDriverFormProvider.ResourceLabel";
	private static final String I18N_KEY_DOMAIN_DESCRIPTION = "com.evleren.panel.admin.chat.xmpp.ui.XMPPCoreSettingsChatDriverFormProvider.DomainDescription";
	private static final String I18N_KEY_DOMAIN_LABEL = "com.evleren.panel.admin.chat.xmpp.ui.XMPPCoreSettingsChatDriverFormProvider.DomainLabel";
	private static final String I18N_KEY_SERVER_PORT_DESCRIPTION = "com.evleren.panel.admin.chat.xmpp.ui.XMPPCoreSettingsChatDriverFormProvider.ServerPortDescription";
	private static final String I18N_KEY_SERVER_PORT_REQUIERED_LABEL = "com.evleren.panel.admin.chat.xmpp.ui.XMPPCoreSettingsChatDriverFormProvider.ServerPortRequieredLabel";
	private static final String I18N_KEY_SERVER_PORT_LABEL = "com.evleren.panel.admin.chat.xmpp.ui.XMPPCoreSettingsChatDriverFormProvider.ServerPortLabel";
	private static final String I18N_KEY_SERVER_HOST_DESCRIPTION = "com.evleren.panel.admin.chat.xmpp.ui.XMPPCoreSettingsChatDriverFormProvider.ServerHostDescription";
	private static final String I18N_KEY_SERVER_HOST_REQUIERED_LABEL = "com.evleren.panel.admin.chat.xmpp.ui.XMPPCoreSettingsChatDriverFormProvider.ServerHostRequieredLabel";
	private static final String I18N_KEY_SERVER_HOST_LABEL = "com.evleren.panel.admin.chat.xmpp.ui.XMPPCoreSettingsChatDriverFormProvider.ServerHostLabel";
	private static final String I18N_KEY_XMPP_CHAT_DRIVER_DESCRIPTION = "com.evleren.panel.admin.chat.xmpp.ui.XMPPCoreSettingsChatDriverFormProvider.XMPPChatDriverDescription";
	private static final String I18N_KEY_XMPP_CHAT_DRIVER_LABEL = "com.evleren.panel.admin.chat.xmpp.ui.XMPPCoreSettingsChatDriverFormProvider.XMPPChatDriverLabel";
	private static final String I18N_KEY_SERVER_PORT_OUT_OF_RANGE_LABEL = "com.evleren.panel.admin.chat.xmpp.ui.XMPPCoreSettingsChatDriverFormProvider.ServerPortOutOfRangeLabel";
	private static final String I18N_KEY_ALLOW_UNTRUSTED_CERTS_DESCRIPTION = "com.evleren.panel.admin.chat.xmpp.ui.XMPPCoreSettingsChatDriverFormProvider.AllowUntrustedCertsDescription";
	private static final String I18N_KEY_ALLOW_UNTRUSTED_CERTS_LABEL = "com.evleren.panel.admin.chat.xmpp.ui.XMPPCoreSettingsChatDriverFormProvider.AllowUntrustedCertsLabel";
	private static final String I18N_KEY_ADDITIONAL_SETTINGS_LABEL = "com.evleren.panel.admin.chat.xmpp.ui.XMPPCoreSettingsChatDriverFormProvider.AdditionalSettingsLabel";

	private XMPPAdministrationSession session;
	/**
	 * After startup this holds the detached copy, not the session's model; the form fields and the
	 * save request both work on this copy.
	 */
	private XMPPConfigurationModel xmppConfigurationModel;
	private ValidatingForm formLayout;
	private FieldGroup fieldGroup;

	/**
	 * Accepts ports from 1 to 65535 inclusive. For example, 443 passes, while 0 or 65536 throws
	 * with the out-of-range message.
	 */
	private class PortValidator implements Validator {

		private static final long serialVersionUID = -1610051450820189816L;

		@Override
		public void validate(Object value) throws InvalidValueException {
			int val = (Integer) value;
			if (val < 1 || val > 65535)
				throw new InvalidValueException(rootUI
						.__(I18N_KEY_SERVER_PORT_OUT_OF_RANGE_LABEL));
		}
	};

	@Override
	public void startup(ComponentContext context) {
		super.startup(context);

		// The session registered under SESSION_NAME is cast straight to XMPPAdministrationSession,
		// so any other type there fails here with a ClassCastException.
		session = (XMPPAdministrationSession) rootUI.getSessionManager()
				.getSession(XMPPAdministrationSession.SESSION_NAME);

		xmppConfigurationModel = session.getXMPPConfigurationModel();
		// The session only receives this model through its listener callbacks, so opening the form
		// before the model has arrived stops here.
		if (xmppConfigurationModel == null)
			throw new IllegalStateException(
					"XMPPConfigurationModel is not available");

		// create in memory copy so source configuration is not affected until
		// changes are committed
		xmppConfigurationModel = xmppConfigurationModel.copy();

		// BeanItem exposes the copy's bean properties by name, so each string passed to
		// fieldGroup.bind below must match a property of XMPPConfigurationModel.
		final BeanItem<XMPPConfigurationModel> modelItem = new BeanItem<XMPPConfigurationModel>(
				xmppConfigurationModel);

		fieldGroup = new FieldGroup(modelItem);

		formLayout = new ValidatingForm();
		formLayout.setSizeUndefined();
		formLayout.setMargin(false);

		formLayout.setFieldGroup(fieldGroup);

		final TextField tfServerHost = new TextField(rootUI
				.__(I18N_KEY_SERVER_HOST_LABEL));
		tfServerHost.setRequired(true);
		tfServerHost.setRequiredError(rootUI
				.__(I18N_KEY_SERVER_HOST_REQUIERED_LABEL));
		tfServerHost.setDescription(rootUI
				.__(I18N_KEY_SERVER_HOST_DESCRIPTION));
		fieldGroup.bind(tfServerHost, "serverHost");
		formLayout.addComponent(tfServerHost);

		final TextField tfServerPort = new TextField(rootUI
				.__(I18N_KEY_SERVER_PORT_LABEL));
		tfServerPort.setRequired(true);
		// Vaadin would otherwise show a null port as the text "null"; this setting shows an empty
		// field, which the required check then flags.
		tfServerPort.setNullRepresentation("");
		tfServerPort.setRequiredError(rootUI
				.__(I18N_KEY_SERVER_PORT_REQUIERED_LABEL));
		tfServerPort.setDescription(rootUI
				.__(I18N_KEY_SERVER_PORT_DESCRIPTION));
		tfServerPort.addValidator(new PortValidator());
		fieldGroup.bind(tfServerPort, "serverPort");
		formLayout.addComponent(tfServerPort);

		// Because && binds tighter than ||, this is true when the domain is non-empty, or the
		// resource is non-empty, or untrusted certificates are accepted. For example, a null
		// domain, an empty resource and false give false, and the extra section starts collapsed.
		boolean additionalOpt = xmppConfigurationModel.getDomain() != null
				&& !xmppConfigurationModel.getDomain().isEmpty()
				|| xmppConfigurationModel.getResource() != null
				&& !xmppConfigurationModel.getResource().isEmpty()
				|| xmppConfigurationModel.isAcceptUntrustedCerts();

		final Button additionalOptions = new Button(
				rootUI.__(I18N_KEY_ADDITIONAL_SETTINGS_LABEL));
		additionalOptions.addStyleName("link");
		// The icon shows the starting state of the extra section and is flipped together with the
		// fields in the click listener.
		additionalOptions.setIcon(new ThemeResource((additionalOpt) ? "images/xmpp_expanded.png" : "images/xmpp_collapsed.png"));

		formLayout.addComponent(additionalOptions);

		final TextField tfDomain = new TextField(rootUI
				.__(I18N_KEY_DOMAIN_LABEL));
		// Hiding a field does not unbind it, so its value stays bound to the field group whether
		// the section is shown or not.
		tfDomain.setVisible(additionalOpt);
		tfDomain.setRequired(false);
		tfDomain.setNullRepresentation("");
		tfDomain.setDescription(rootUI.__(I18N_KEY_DOMAIN_DESCRIPTION));

		fieldGroup.bind(tfDomain, "domain");
		formLayout.addComponent(tfDomain);

		final TextField tfResource = new TextField(rootUI
				.__(I18N_KEY_RESOURCE_LABEL));
		tfResource.setVisible(additionalOpt);
		tfResource.setRequired(false);
		tfResource.setNullRepresentation("");
		// The "[%brand%]" placeholder in the description text is replaced with Branding.getName().
		tfResource.setDescription(rootUI.__(I18N_KEY_RESOURCE_DESCRIPTION)
				.replace("[%brand%]", Branding.getName()));
		fieldGroup.bind(tfResource, "resource");
		formLayout.addComponent(tfResource);

		final CheckBox cbAllowUntrustedCertificates = new CheckBox(rootUI
				.__(I18N_KEY_ALLOW_UNTRUSTED_CERTS_LABEL));
		cbAllowUntrustedCertificates.setVisible(additionalOpt);
		cbAllowUntrustedCertificates.setDescription(rootUI
				.__(I18N_KEY_ALLOW_UNTRUSTED_CERTS_DESCRIPTION));
		fieldGroup.bind(cbAllowUntrustedCertificates,
				"acceptUntrustedCerts");
		formLayout.addComponent(cbAllowUntrustedCertificates);

		// tfDomain's visibility decides the new state for all three optional fields. They start
		// out equal and always change together, so they stay in step.
		additionalOptions.addClickListener(new Button.ClickListener() {

			private static final long serialVersionUID = 1L;

			@Override
			public void buttonClick(Button.ClickEvent event) {
				boolean makeVisible = !tfDomain.isVisible();
				tfDomain.setVisible(makeVisible);
				tfResource.setVisible(makeVisible);
				cbAllowUntrustedCertificates.setVisible(makeVisible);
				additionalOptions.setIcon(new ThemeResource((makeVisible) ? "images/xmpp_expanded.png" : "images/xmpp_collapsed.png"));
			}
		});
	}

	@Override
	public String getChatDriverId() {
		// Returns a fixed driver identifier, independent of the active server or any translation.
		return "com.evleren.panel.server.core.chat.xmpp.driver.XMPPChatDriver";
	}

	@Override
	public String getChatDriverName() {
		return rootUI.__(I18N_KEY_XMPP_CHAT_DRIVER_LABEL);
	}

	@Override
	public String getChatDriverDescription() {
		return rootUI.__(I18N_KEY_XMPP_CHAT_DRIVER_DESCRIPTION);
	}

	@Override
	public Component getCoreSettingDriverFormComponent() {
		return formLayout;
	}

	/**
	 * Writes the edited field values into the copy. A failed check, such as port 70000 or an empty
	 * host, throws CommitException before postCommit runs.
	 */
	@Override
	public void preCommit() throws FieldGroup.CommitException {
		fieldGroup.commit();
	}

	@Override
	public void postCommit() throws FieldGroup.CommitException {
		// save settings to server
		rootUI.getRequestManager().asyncRequest(new UIRequest() {

			@Override
			public Request getRequest() {
				return new XMPPConfigurationEditRequest(xmppConfigurationModel);
			}

			@Override
			public String getSuccessMessage() {
				// notifyOnSuccess returns false
				return null;
			}

			@Override
			public String getRequestId() {
				// The request id carries the active core server's id, so for a server with id "7"
				// it ends in "-7".
				return "com.evleren.panel.chat.xmpp.config.request-"
						+ rootUI.getActiveCoreServer().getId();
			}

			@Override
			public boolean notifyOnSuccess() {
				return false;
			}

			@Override
			public String getErrorMessage() {
				return "Failed to save XMPP configuration";
			}
		});
	}
}
