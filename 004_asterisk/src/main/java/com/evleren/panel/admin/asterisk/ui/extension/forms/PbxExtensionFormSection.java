/*
 * Builds the PBX settings part of the Asterisk extension editor: a heading, text fields for the
 * extension number, the peer and the alternate origination method, and an auto-answer checkbox.
 * All four inputs are bound through the inherited fieldGroup and appended to the inherited
 * components list. The extension number and the peer are required, and each has a validator that
 * looks the typed value up in the session's configuration model and rejects it when a different
 * extension already holds it. startup builds and binds the widgets, and shutdown unbinds the same
 * four, so it relies on startup having run.
 */
package com.evleren.panel.admin.asterisk.ui.extension.forms;

import com.vaadin.data.validator.AbstractValidator;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.evleren.panel.admin.asterisk.extension.service.AsteriskExtensionFormSection;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionConfiguration;

import org.osgi.service.component.ComponentContext;

/**
 * <em>PBX Settings</em> Asterisk extension editor form section.
 */
public class PbxExtensionFormSection extends AsteriskExtensionFormSection {

	/**
	 * Rejects an extension number that is already used by an extension other than the one being
	 * edited, which is the inherited ext.
	 */
	private class ExtensionNumberFieldValidator
			extends
			AbstractValidator<String> {

		/** Suid */
		private static final long serialVersionUID = 1731595482488858010L;

		public ExtensionNumberFieldValidator ( ) {
			// The in-use message is resolved once, through rootUI, when the validator is
			// constructed inside startup.
			super(PbxExtensionFormSection.this.rootUI
					.__( I18N_KEY_EXT_NUM_IN_USE_ERROR ));
		} // public ExtensionNumberFieldValidator

		/**
		 * @see com.vaadin.data.validator.AbstractValidator#getType()
		 */
		@Override
		public Class<String> getType ( ) {
			return String.class;
		} // public Class<String> getType

		/**
		 * @see com.vaadin.data.validator.AbstractValidator#isValidValue(java.
		 *      lang.Object)
		 */
		@Override
		public boolean isValidValue ( final String value ) {
			// Queries the extensions by the "extension" attribute with the typed value; session
			// and ext are read on every check, so the result reflects the model as it is at
			// validation time.
			final AsteriskExtensionConfiguration checkAsteriskExtensionConfiguration =
					PbxExtensionFormSection.this.session
							.getConfigurationModel( )
							.getExtensions( )
							.get( "extension", value );
			// Example, while editing the extension numbered 101: typing an unused 150 finds
			// nothing and passes, and typing 101 finds an entry equal to ext and passes. Typing
			// 102, held by another extension, fails with the in-use message. A match is decided by
			// AsteriskExtensionConfiguration.equals.
			if ( checkAsteriskExtensionConfiguration != null
					&& !checkAsteriskExtensionConfiguration
							.equals(PbxExtensionFormSection.this.ext) ) {
				return false;
			} else {
				return true;
			}
		} // public boolean isValidValue

	} // private class ExtensionNumberFieldValidator

	/**
	 * Same uniqueness rule as the number validator, but it checks the peer value instead.
	 */
	private class PeerFieldValidator
			extends
			AbstractValidator<String> {

		public PeerFieldValidator ( ) {
			super(PbxExtensionFormSection.this.rootUI
					.__( I18N_KEY_PEER_IN_USE_ERROR ));
		} // public PeerFieldValidator

		/** Suid */
		private static final long serialVersionUID = 1L;

		/**
		 * @see com.vaadin.data.validator.AbstractValidator#getType()
		 */
		@Override
		public Class<String> getType ( ) {
			return String.class;
		} // public Class<String> getType

		/**
		 * @see com.vaadin.data.validator.AbstractValidator#isValidValue(java.
		 *      lang.Object)
		 */
		@Override
		public boolean isValidValue ( final String value ) {
			// Looks the typed peer up under the "peer" attribute in the same extensions
			// collection.
			final AsteriskExtensionConfiguration checkAsteriskExtensionConfiguration =
					PbxExtensionFormSection.this.session
							.getConfigurationModel( )
							.getExtensions( )
							.get( "peer", value );
			// A peer is free when no extension has it or only the edited one does; for instance, a
			// peer already assigned to another extension produces the peer-in-use message.
			if ( checkAsteriskExtensionConfiguration != null
					&& !checkAsteriskExtensionConfiguration
							.equals(PbxExtensionFormSection.this.ext) ) {
				return false;
			} else {
				return true;
			}
		} // public boolean isValidValue

	} // private class PeerFieldValidator

	/** The extension field */
	private TextField extensionNumberField;

	/** The peer field */
	private TextField peerField;

	/** The alt origination field */
	private TextField altOriginationField;

	/** The auto answer checkbox */
	private CheckBox autoAnswerCheckbox;

	/**
	 * Sort order of this section among the extension form sections.
	 */
	public int getSortOrder ( ) {
		// This section returns 10, the lowest of the three section values, where the others use 20
		// and 30.
		return 10;
	} // public int getSortOrder

	/**
	 * @see com.evleren.panel.admin.asterisk.extension.service.AsteriskExtensionFormSection#shutdown(org.osgi.service.component.ComponentContext)
	 */
	@Override
	public void shutdown ( final ComponentContext context ) {
		super.shutdown(context);

		// Unbinds each of the four inputs that startup bound, after the base shutdown has run.
		this.fieldGroup.unbind(this.extensionNumberField);
		this.fieldGroup.unbind(this.peerField);
		this.fieldGroup.unbind(this.altOriginationField);
		this.fieldGroup.unbind(this.autoAnswerCheckbox);
	} // public void shutdown

	/**
	 * @see com.evleren.panel.admin.asterisk.extension.service.AsteriskExtensionFormSection#startup(org.osgi.service.component.ComponentContext)
	 */
	@Override
	public void startup ( final ComponentContext context ) {
		super.startup(context);

		final Label pbxTitle =
				new Label(this.rootUI
						.__( I18N_KEY_TITLE ));
		pbxTitle.addStyleName("h2");
		// The localized "h2" heading goes into components ahead of the fields.
		this.components.add(pbxTitle);

		(this.extensionNumberField = new TextField( )).setCaption(this.rootUI
				.__( I18N_KEY_EXT_NUM_CAPTION ));
		this.extensionNumberField
				.setDescription(this.rootUI
						.__( I18N_KEY_EXT_NUM_DESC ));
		// Because the number is required, an empty value fails with the required-error text before
		// ExtensionNumberFieldValidator runs its lookup.
		this.extensionNumberField.setRequired(true);
		this.extensionNumberField.setImmediate(true);
		this.extensionNumberField.setEnabled(true);
		this.extensionNumberField
				.setRequiredError(this.rootUI
						.__( I18N_KEY_EXT_NUM_REQUIRED_ERROR ));
		this.extensionNumberField.setWidth("12em");
		// The validator is constructed inside startup because its constructor reads rootUI, and it
		// is attached before the field is bound.
		this.extensionNumberField
				.addValidator(new ExtensionNumberFieldValidator( ));
		this.fieldGroup.bind(this.extensionNumberField, "extension");
		this.components.add(this.extensionNumberField);

		(this.peerField = new TextField( )).setCaption(this.rootUI
				.__( I18N_KEY_PEER_CAPTION ));
		this.peerField.setDescription(this.rootUI
				.__( I18N_KEY_PEER_DESC ));
		// The peer is required, with its own required-error text; a non-empty value then goes
		// through PeerFieldValidator.
		this.peerField.setRequired(true);
		this.peerField.setImmediate(true);
		this.peerField.setEnabled(true);
		this.peerField.setRequiredError(this.rootUI
				.__( I18N_KEY_PEER_REQUIRED_ERROR ));
		this.peerField.setWidth("12em");
		this.peerField.addValidator(new PeerFieldValidator( ));
		this.fieldGroup.bind(this.peerField, "peer");
		this.components.add(this.peerField);

		(this.altOriginationField = new TextField( )).setCaption(this.rootUI
				.__( I18N_KEY_ALT_ORIG_CAPTION ));
		this.altOriginationField
				.setDescription(this.rootUI
						.__( I18N_KEY_ALT_ORIG_DESC ));
		// The alternate origination method is optional free text with no validator, so any value,
		// including an empty one, reaches the bound property.
		this.altOriginationField.setRequired(false);
		this.altOriginationField.setImmediate(true);
		this.altOriginationField.setEnabled(true);
		this.altOriginationField.setWidth("12em");
		this.fieldGroup.bind(this.altOriginationField, "altOriginationMethod");
		this.components.add(this.altOriginationField);

		(this.autoAnswerCheckbox =
				new CheckBox(this.rootUI
						.__( I18N_KEY_AUTO_ANSWER_CAPTION )))
				.setDescription(this.rootUI
						.__( I18N_KEY_AUTO_ANSWER_DESC ));
		// The checkbox takes its caption from its constructor and, unlike the text fields, keeps
		// its default required and immediate settings and has no width; it binds to autoAnswer.
		this.fieldGroup.bind(this.autoAnswerCheckbox, "autoAnswer");
		this.components.add(this.autoAnswerCheckbox);

	} // public void startup

	/** I18N message constants */
	private static final String I18N_KEY_TITLE =
			"com_evleren_panel_admin_asterisk_ExtensionPropertiesComposite_PBXSettingsLabel";

	private static final String I18N_KEY_EXT_NUM_DESC =
			"com_evleren_panel_admin_asterisk_ExtensionPropertiesComposite_ExtensionNumberDescriptionLabel";

	private static final String I18N_KEY_EXT_NUM_CAPTION =
			"com_evleren_panel_admin_asterisk_ExtensionPropertiesComposite_ExtensionNumberLabel";

	private static final String I18N_KEY_EXT_NUM_REQUIRED_ERROR =
			"com_evleren_panel_admin_asterisk_ExtensionPropertiesComposite_ExtensionNumberRequiredMessage";

	private static final String I18N_KEY_EXT_NUM_IN_USE_ERROR =
			"com_evleren_panel_admin_asterisk_ExtensionPropertiesComposite_ExtensionNumberInUseMessage";

	private static final String I18N_KEY_PEER_CAPTION =
			"com_evleren_panel_admin_asterisk_ExtensionPropertiesComposite_PeerLabel";

	private static final String I18N_KEY_PEER_DESC =
			"com_evleren_panel_admin_asterisk_ExtensionPropertiesComposite_PeerDescriptionLabel";

	private static final String I18N_KEY_PEER_REQUIRED_ERROR =
			"com_evleren_panel_admin_asterisk_ExtensionPropertiesComposite_PeerRequiredMessage";

	private static final String I18N_KEY_PEER_IN_USE_ERROR =
			"com_evleren_panel_admin_asterisk_ExtensionPropertiesComposite_PeerInUseMessage";

	private static final String I18N_KEY_ALT_ORIG_DESC =
			"com_evleren_panel_admin_asterisk_ExtensionPropertiesComposite_AltOriginationDescriptionLabel";

	private static final String I18N_KEY_ALT_ORIG_CAPTION =
			"com_evleren_panel_admin_asterisk_ExtensionPropertiesComposite_AltOriginationLabel";

	private static final String I18N_KEY_AUTO_ANSWER_CAPTION =
			"com_evleren_panel_admin_asterisk_ExtensionPropertiesComposite_AutoAnswerLabel";

	private static final String I18N_KEY_AUTO_ANSWER_DESC =
			"com_evleren_panel_admin_asterisk_ExtensionPropertiesComposite_AutoAnswerDescriptionLabel";

} // public class PbxExtensionFormSection
