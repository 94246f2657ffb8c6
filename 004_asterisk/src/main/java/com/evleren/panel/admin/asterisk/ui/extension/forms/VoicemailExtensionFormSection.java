/*
 * Builds the voicemail part of the Asterisk extension editor: a heading plus two optional text
 * fields for the voicemail context and the mailbox. Both fields are bound through the inherited
 * fieldGroup to voiceMailContext and voiceMailBox, and are appended to the inherited components
 * list. startup creates and binds them after the base startup runs, and shutdown unbinds the same
 * two after the base shutdown; shutdown relies on startup having assigned the fields.
 */
package com.evleren.panel.admin.asterisk.ui.extension.forms;

import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.evleren.panel.admin.asterisk.extension.service.AsteriskExtensionFormSection;

import org.osgi.service.component.ComponentContext;

/**
 * <em>Voicemail</em> Asterisk extension editor form section.
 */
public class VoicemailExtensionFormSection extends AsteriskExtensionFormSection {

	/**
	 * Sort order of this section among the extension form sections.
	 */
	public int getSortOrder ( ) {
		// This section returns 30, the highest of the three section values, after 10 for PBX and
		// 20 for overrides.
		return 30;
	} // public int getSortOrder

	/** The context field */
	private TextField contextField;

	/** The mailbox field */
	private TextField mailboxField;

	/**
	 * @see com.evleren.panel.admin.asterisk.extension.service.AsteriskExtensionFormSection#shutdown(org.osgi.service.component.ComponentContext)
	 */
	@Override
	public void shutdown ( final ComponentContext context ) {
		super.shutdown(context);

		// Unbinds only the two fields that startup bound.
		this.fieldGroup.unbind(this.contextField);
		this.fieldGroup.unbind(this.mailboxField);
	} // public void shutdown

	/**
	 * @see com.evleren.panel.admin.asterisk.extension.service.AsteriskExtensionFormSection#startup(org.osgi.service.component.ComponentContext)
	 */
	@Override
	public void startup ( final ComponentContext context ) {
		super.startup(context);

		final Label voicemailTitle =
				new Label(this.rootUI
						.__( I18N_KEY_TITLE ));
		voicemailTitle.addStyleName("h2");
		this.components.add(voicemailTitle);

		(this.contextField = new TextField( )).setCaption(this.rootUI
				.__( I18N_KEY_CONTEXT_CAPTION ));
		this.contextField.setDescription(this.rootUI
				.__( I18N_KEY_CONTEXT_DESC ));
		// The context is optional and has no validator, so an empty value or any text is accepted;
		// the 12em width matches the fields in the other sections.
		this.contextField.setRequired(false);
		this.contextField.setImmediate(true);
		this.contextField.setEnabled(true);
		this.contextField.setWidth("12em");
		// The property name must match the bound item's voicemail context property.
		this.fieldGroup.bind(this.contextField, "voiceMailContext");
		this.components.add(this.contextField);

		(this.mailboxField = new TextField( )).setCaption(this.rootUI
				.__( I18N_KEY_MAILBOX_CAPTION ));
		this.mailboxField.setDescription(this.rootUI
				.__( I18N_KEY_MAILBOX_DESC ));
		// The mailbox follows the same rules as the context field: optional, immediate and without
		// a validator.
		this.mailboxField.setRequired(false);
		this.mailboxField.setImmediate(true);
		this.mailboxField.setEnabled(true);
		this.mailboxField.setWidth("12em");
		this.fieldGroup.bind(this.mailboxField, "voiceMailBox");
		this.components.add(this.mailboxField);

	} // public void startup

	/** I18N message constants */
	private static final String I18N_KEY_TITLE =
			"com_evleren_panel_admin_asterisk_ExtensionPropertiesComposite_VoiceMailLabel";

	private static final String I18N_KEY_CONTEXT_CAPTION =
			"com_evleren_panel_admin_asterisk_ExtensionPropertiesComposite_ContextLabel";

	private static final String I18N_KEY_CONTEXT_DESC =
			"com_evleren_panel_admin_asterisk_ExtensionPropertiesComposite_ContextDescriptionLabel";

	private static final String I18N_KEY_MAILBOX_CAPTION =
			"com_evleren_panel_admin_asterisk_ExtensionPropertiesComposite_MailBoxLabel";

	private static final String I18N_KEY_MAILBOX_DESC =
			"com_evleren_panel_admin_asterisk_ExtensionPropertiesComposite_MailBoxDescriptionLabel";

} // public class VoicemailExtensionFormSection
