/*
 * Loads one extension's voicemail settings from the core server, shows them in a validating form
 * and sends the edited settings back. setExtension starts an asynchronous
 * GetVoicemailSettingsRequest, and its reply either fills the form through showVoicemailSettings
 * or removes it through hideVoicemailSettings. The form and its fields are built whenever form is
 * null and reused otherwise; only the bean behind them is swapped. commit works only when both
 * currentExtension and form are set. It pushes field values into currentVoicemailSettings through
 * the FieldGroup, sends an EditVoicemailSettingsRequest and closes the window. The enabled
 * checkbox switches the other fields on or off.
 */
package com.evleren.panel.client.pbx.user.menu.ui;

import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Window;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.VoicemailSettings;
import com.evleren.panel.lib.pbx.request.settings.EditVoicemailSettingsRequest;
import com.evleren.panel.lib.pbx.request.settings.GetVoicemailSettingsReply;
import com.evleren.panel.lib.pbx.request.settings.GetVoicemailSettingsRequest;
import com.evleren.panel.lib.util.Utilities;
import com.evleren.panel.lib.vaadin.ValidatingForm;
import com.evleren.panel.lib.vaadin.request.CallbackUiRequest;
import com.evleren.panel.lib.vaadin.request.UIRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VoicemailSettingsDialog extends ExtensionSettingsDialog {

	private static final String ENABLED_DESCRIPTION_LABEL = "com_evleren_panel_client_pbx_preference_ui_VoicemailSettingsDialog_EnabledDescriptionLabel";

	private static final String ENABLED_LABEL = "com_evleren_panel_client_pbx_preference_ui_VoicemailSettingsDialog_EnabledLabel";

	private static final String ADDITIONAL_OPTIONS_DESCRIPTION_LABEL = "com_evleren_panel_client_pbx_preference_ui_VoicemailSettingsDialog_AdditionalOptionsDescriptionLabel";

	private static final String ADDITIONAL_OPTIONS_LABEL = "com_evleren_panel_client_pbx_preference_ui_VoicemailSettingsDialog_AdditionalOptionsLabel";

	private static final String SAY_DATE_TIME_DESCRIPTION_LABEL = "com_evleren_panel_client_pbx_preference_ui_VoicemailSettingsDialog_SayDateTimeDescriptionLabel";

	private static final String SAY_DATE_TIME_LABEL = "com_evleren_panel_client_pbx_preference_ui_VoicemailSettingsDialog_SayDateTimeLabel";

	private static final String SAY_CID_DESCRIPTION_LABEL = "com_evleren_panel_client_pbx_preference_ui_VoicemailSettingsDialog_SayCIDDescriptionLabel";

	private static final String SAY_CID_LABEL = "com_evleren_panel_client_pbx_preference_ui_VoicemailSettingsDialog_SayCIDLabel";

	private static final String DELETE_DESCRIPTION_LABEL = "com_evleren_panel_client_pbx_preference_ui_VoicemailSettingsDialog_DeleteDescriptionLabel";

	private static final String DELETE_LABEL = "com_evleren_panel_client_pbx_preference_ui_VoicemailSettingsDialog_DeleteLabel";

	private static final String ATTACH_DESCRIPTION_LABEL = "com_evleren_panel_client_pbx_preference_ui_VoicemailSettingsDialog_AttachDescriptionLabel";

	private static final String ATTACH_LABEL = "com_evleren_panel_client_pbx_preference_ui_VoicemailSettingsDialog_AttachLabel";

	private static final String PAGER_EMAIL_DESCRIPTION_LABEL = "com_evleren_panel_client_pbx_preference_ui_VoicemailSettingsDialog_PagerEmailDescriptionLabel";

	private static final String PAGER_EMAIL_LABEL = "com_evleren_panel_client_pbx_preference_ui_VoicemailSettingsDialog_PagerEmailLabel";

	private static final String EMAIL_DESCRIPTION_LABEL = "com_evleren_panel_client_pbx_preference_ui_VoicemailSettingsDialog_EmailDescriptionLabel";

	private static final String EMAIL_LABEL = "com_evleren_panel_client_pbx_preference_ui_VoicemailSettingsDialog_EmailLabel";

	private static final String PASSWORD_REQUIERED_MESSAGE = "com_evleren_panel_client_pbx_preference_ui_VoicemailSettingsDialog_PasswordRequieredMessage";

	private static final String PASSWORD_DESCRIPTION_LABEL = "com_evleren_panel_client_pbx_preference_ui_VoicemailSettingsDialog_PasswordDescriptionLabel";

	private static final String PASSWORD_LABEL = "com_evleren_panel_client_pbx_preference_ui_VoicemailSettingsDialog_PasswordLabel";

	private static final String NUMERIC_PASSWORD_MESSAGE = "com_evleren_panel_client_pbx_preference_ui_VoicemailSettingsDialog_NumericPasswordMessage";

	/**
	 * Property names exposed by the BeanItem in showVoicemailSettings. The list has the same nine
	 * names that are passed to formBinder.bind, so every bound field has a matching property; a
	 * newly bound field needs its name added here too.
	 */
	private static final String[] fields = { "enabled", "password", "email",
			"pagerEmail", "attach", "saycid", "envelope", "delete",
			"additionalOptions" };

	private static final long serialVersionUID = 1L;

	private static final String FIELD_WIDTH = "100%";

	private static final Logger logger = LoggerFactory
			.getLogger(VoicemailSettingsDialog.class);

	/**
	 * Set only when a non-null settings reply arrives, and cleared when the extension or the reply
	 * is null. While it is null, commit does nothing.
	 */
	private Extension currentExtension;

	/**
	 * The bean that the FieldGroup writes into on commit, and that is then sent unchanged in the
	 * edit request.
	 */
	private VoicemailSettings currentVoicemailSettings;

	private ValidatingForm form;

	/**
	 * A FieldGroup buffers by default, so edits reach currentVoicemailSettings only when commit()
	 * is called on it.
	 */
	private FieldGroup formBinder;

	private CheckBox enabledField;

	private PasswordField passwordField;

	private TextField emailField;

	private TextField pagerEmailField;

	private CheckBox attachField;

	private CheckBox deleteField;

	private CheckBox saycidField;

	private CheckBox sayDateTimeField;

	private TextField additionalOptionsField;

	/**
	 * Fixes the size of the hosting window before any content is loaded.
	 */
	public VoicemailSettingsDialog(ClientRootUI app, Window window) {
		super(app, window);
		// Pre-define dialog size
		window.setWidth("400px");
		window.setHeight("500px");
	}

	@Override
	protected void commit() {
		// Both checks are needed: form is null until a settings reply has been shown, and
		// currentExtension names the extension the edit request targets.
		if (currentExtension != null && form != null) {
			try {
				// Runs field validation, including the required and numeric password checks,
				// before writing into the bean. If it fails, the error is logged and the dialog
				// stays open with the user's input.
				formBinder.commit();
			} catch (Exception e) {
				logger.error("Failed to commit voicemail settings form", e);
				return;
			}
			// Built only after the commit succeeds, so the request carries the edited values, not
			// the ones that were loaded.
			final Request request = new EditVoicemailSettingsRequest(
					currentExtension, currentVoicemailSettings);
			// Sent asynchronously with no success notice; only a failure reaches the user, through
			// getErrorMessage.
			rootUI
					.getModule(CoreServerRequestClientModule.class)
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
							// The id is made from the current core server's id, so the load
							// request below uses the same id.
							return new StringBuilder(
									"com.evleren.panel.pbx.settings.request-")
									.append(rootUI.getCurrentCoreServer().getId())
									.toString();
						}

						@Override
						public Request getRequest() {
							return request;
						}

						@Override
						public String getErrorMessage() {
							return "There was a problem saving your voicemail settings.";
						}

					});
			// The window closes as soon as the request is sent, without waiting for the reply.
			rootUI.removeWindow(window);
		}
	}

	@Override
	protected void setExtension(Extension extension) {
		loadExtensionVoicemailSettings(extension);
	}

	private void loadExtensionVoicemailSettings(final Extension extension) {
		// A null extension clears the target and removes any form, so a later commit does nothing.
		if (extension == null) {
			currentExtension = null;
			hideVoicemailSettings();
		} else {
			// Send request
			final Request request = new GetVoicemailSettingsRequest(extension);
			rootUI
					.getModule(CoreServerRequestClientModule.class)
					.asyncRequest(new CallbackUiRequest() {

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
							return new StringBuilder(
									"com.evleren.panel.pbx.settings.request-")
									.append(rootUI.getCurrentCoreServer().getId())
									.toString();
						}

						@Override
						public Request getRequest() {
							return request;
						}

						@Override
						public String getErrorMessage() {
							return "There was a problem .";
						}

						@Override
						public void onSuccess(Reply reply) {
							// Assumes the reply to a GetVoicemailSettingsRequest is a
							// GetVoicemailSettingsReply.
							VoicemailSettings voicemailSettings = ((GetVoicemailSettingsReply) reply)
									.getVoicemailSettings();
							// Null settings are handled like a null extension: no form, and no
							// target for commit.
							if (voicemailSettings == null) {
								currentExtension = null;
								hideVoicemailSettings();
							} else {
								// Set here rather than before the request, so commit only targets
								// an extension whose settings are actually shown.
								currentExtension = extension;
								showVoicemailSettings(voicemailSettings);
								// Must come after showVoicemailSettings because setFieldsEnabled
								// uses field widgets that the call may have just created.
								setFieldsEnabled(voicemailSettings.isEnabled());
							}
						}
					});
		}
	}

	private void showVoicemailSettings(VoicemailSettings voicemailSettings) {
		// The whole form is built only when none exists. After hideVoicemailSettings sets form to
		// null, the next call builds a fresh set of widgets and a new FieldGroup.
		if (form == null) {
			form = new ValidatingForm();
			formBinder = new FieldGroup();
			form.setFieldGroup(formBinder);
			form.setSizeFull();
			contentLayout.addComponent(form);
			// Enabled field
			enabledField = new CheckBox();
			// Immediate mode sends each checkbox change to the server at once, so EnabledListener
			// can update the other fields without waiting for another event.
			enabledField.setImmediate(true);
			enabledField.setCaption(rootUI
					.__(ENABLED_LABEL));
			enabledField.setDescription(rootUI
					.__(ENABLED_DESCRIPTION_LABEL));
			enabledField.addValueChangeListener(new EnabledListener());
			form.addComponent(enabledField);
			formBinder.bind(enabledField, "enabled");
			// Password field
			passwordField = new PasswordField();
			passwordField.setCaption(rootUI
					.__(PASSWORD_LABEL));
			passwordField.setDescription(rootUI
					.__(PASSWORD_DESCRIPTION_LABEL));
			// This starting state is overwritten by setFieldsEnabled, which makes the field
			// required only while voicemail is enabled.
			passwordField.setRequired(true);
			passwordField.addValidator(new PasswordValidator());
			passwordField.setRequiredError(rootUI
					.__(PASSWORD_REQUIERED_MESSAGE));
			passwordField.setWidth(FIELD_WIDTH);
			form.addComponent(passwordField);
			formBinder.bind(passwordField, "password");
			// Email field
			emailField = new TextField();
			emailField.setCaption(rootUI
					.__(EMAIL_LABEL));
			emailField.setDescription(rootUI
					.__(EMAIL_DESCRIPTION_LABEL));
			emailField.setRequired(false);
			emailField.setWidth(FIELD_WIDTH);
			form.addComponent(emailField);
			formBinder.bind(emailField, "email");
			// Pager email field
			pagerEmailField = new TextField();
			pagerEmailField.setCaption(rootUI
					.__(PAGER_EMAIL_LABEL));
			pagerEmailField.setDescription(rootUI
					.__(PAGER_EMAIL_DESCRIPTION_LABEL));
			pagerEmailField.setRequired(false);
			pagerEmailField.setWidth(FIELD_WIDTH);
			form.addComponent(pagerEmailField);
			formBinder.bind(pagerEmailField, "pagerEmail");
			// Attach voicemail check
			attachField = new CheckBox();
			attachField.setCaption(rootUI
					.__(ATTACH_LABEL));
			attachField.setDescription(rootUI
					.__(ATTACH_DESCRIPTION_LABEL));
			form.addComponent(attachField);
			formBinder.bind(attachField, "attach");
			// Say caller id check
			saycidField = new CheckBox();
			saycidField.setCaption(rootUI
					.__(SAY_CID_LABEL));
			saycidField.setDescription(rootUI
					.__(SAY_CID_DESCRIPTION_LABEL));
			form.addComponent(saycidField);
			formBinder.bind(saycidField, "saycid");
			// Say date time check
			sayDateTimeField = new CheckBox();
			sayDateTimeField.setCaption(rootUI
					.__(SAY_DATE_TIME_LABEL));
			sayDateTimeField.setDescription(rootUI
					.__(SAY_DATE_TIME_DESCRIPTION_LABEL));
			form.addComponent(sayDateTimeField);
			// The date and time checkbox is bound to the bean's "envelope" property.
			formBinder.bind(sayDateTimeField, "envelope");
			// Delete voicemail check
			deleteField = new CheckBox();
			deleteField.setCaption(rootUI
					.__(DELETE_LABEL));
			deleteField.setDescription(rootUI
					.__(DELETE_DESCRIPTION_LABEL));
			form.addComponent(deleteField);
			formBinder.bind(deleteField, "delete");
			// Additional options field
			additionalOptionsField = new TextField();
			additionalOptionsField.setCaption(rootUI
					.__(ADDITIONAL_OPTIONS_LABEL));
			additionalOptionsField.setDescription(rootUI
					.__(ADDITIONAL_OPTIONS_DESCRIPTION_LABEL));
			additionalOptionsField.setRequired(false);
			additionalOptionsField.setWidth(FIELD_WIDTH);
			form.addComponent(additionalOptionsField);
			formBinder.bind(additionalOptionsField, "additionalOptions");
		}
		currentVoicemailSettings = voicemailSettings;
		// Replacing the data source rebinds every field to the new bean. Limiting the BeanItem to
		// the names in fields keeps any other bean properties out of the form.
		formBinder.setItemDataSource(new BeanItem(voicemailSettings, fields));
	}

	private void hideVoicemailSettings() {
		// Only the form is detached and dropped. The old FieldGroup and fields stay in their
		// variables until a later show replaces them.
		if (form != null) {
			contentLayout.removeComponent(form);
			form = null;
			currentVoicemailSettings = null;
		}
	}

	private void setFieldsEnabled(boolean enabled) {
		passwordField.setEnabled(enabled);
		// Because required follows enabled, the empty-password error applies only while voicemail
		// is on, so a disabled mailbox can be saved without a password.
		passwordField.setRequired(enabled);
		emailField.setEnabled(enabled);
		pagerEmailField.setEnabled(enabled);
		attachField.setEnabled(enabled);
		deleteField.setEnabled(enabled);
		saycidField.setEnabled(enabled);
		sayDateTimeField.setEnabled(enabled);
		additionalOptionsField.setEnabled(enabled);
	}

	/**
	 * Attached to the password field; its message comes from rootUI's translation under
	 * NUMERIC_PASSWORD_MESSAGE.
	 */
	private class PasswordValidator implements Validator {

		private static final long serialVersionUID = 1L;

		@Override
		public void validate(Object value) throws InvalidValueException {
			if (!isValid(value)) {
				throw new InvalidValueException(
						rootUI.__(NUMERIC_PASSWORD_MESSAGE));
			}

		}

		public boolean isValid(Object value) {
			// The cast assumes the password field's value is a String, which holds for a
			// PasswordField. The check itself is left to Utilities.isNumeric.
			String s = (String) value;
			return Utilities.isNumeric(s);
		}

	}

	private class EnabledListener implements Property.ValueChangeListener {

		private static final long serialVersionUID = 1L;

		@Override
		public void valueChange(Property.ValueChangeEvent event) {
			// Re-reads the checkbox after every change, so the enabled state and password
			// requirement of the other fields always match it.
			setFieldsEnabled(enabledField.getValue());
		}

	}

}
