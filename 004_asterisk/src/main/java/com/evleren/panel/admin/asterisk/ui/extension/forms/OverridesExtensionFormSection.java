/*
 * Builds the overrides part of the Asterisk extension editor: a heading and three text fields for
 * the originating context, the redirecting context and the originate timeout. Each field is bound
 * through the inherited fieldGroup to a property of the edited extension and appended to the
 * inherited components list. startup creates and binds the widgets, and shutdown unbinds the same
 * three fields; those fields are assigned only in startup, so shutdown relies on startup having
 * run first. Only the timeout field is required, and it alone carries a validator,
 * OriginateTimeoutValidator, which rejects negative numbers with a localized message.
 */
package com.evleren.panel.admin.asterisk.ui.extension.forms;

import com.vaadin.data.validator.AbstractValidator;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.evleren.panel.admin.asterisk.extension.service.AsteriskExtensionFormSection;

import org.osgi.service.component.ComponentContext;

/**
 * <em>Overrides</em> Asterisk extension editor form section.
 */
public class OverridesExtensionFormSection extends AsteriskExtensionFormSection {

	/**
	 * Validator for the originate timeout field; it accepts a value only when it is zero or
	 * greater.
	 */
	private class OriginateTimeoutValidator
			extends
			AbstractValidator<Integer> {

		public OriginateTimeoutValidator ( ) {
			// The error text is looked up once, at construction, through the enclosing section's
			// rootUI, so an instance can only be built once rootUI is available; startup creates
			// it after super.startup.
			super(OverridesExtensionFormSection.this.rootUI
					.__( I18N_KEY_ORIG_TIMEOUT_INVALID_ERROR ));
		} // public OriginateTimeoutValidator

		/** Suid */
		private static final long serialVersionUID = 1L;

		/**
		 * @see com.vaadin.data.validator.AbstractValidator#getType()
		 */
		@Override
		public Class<Integer> getType ( ) {
			// Declares Integer as the value type this validator checks, matching the parameter of
			// isValidValue.
			return Integer.class;
		} // public Class<Integer> getType

		/**
		 * @see com.vaadin.data.validator.AbstractValidator#isValidValue(java.
		 *      lang.Object)
		 */
		@Override
		public boolean isValidValue ( final Integer value ) {
			// Zero counts as valid: 0 and 30 pass, while -1 fails and yields the localized
			// invalid-timeout message given to the constructor.
			if ( value.intValue( ) >= 0 ) {
				return true;
			} else {
				return false;
			}
		} // public boolean isValidValue

	} // private class OriginateTimeoutValidator

	/** origContextField */
	private TextField origContextField;

	/** redirContextField */
	private TextField redirContextField;

	/** origTimeoutField */
	private TextField origTimeoutField;

	/**
	 * Sort order of this section among the extension form sections.
	 */
	public int getSortOrder ( ) {
		// This section returns 20, between the PBX section's 10 and the voicemail section's 30.
		return 20;
	} // public int getSortOrder

	/**
	 * @see com.evleren.panel.admin.asterisk.extension.service.AsteriskExtensionFormSection#shutdown(org.osgi.service.component.ComponentContext)
	 */
	@Override
	public void shutdown ( final ComponentContext context ) {
		super.shutdown(context);

		// Unbinds exactly the three fields that startup bound.
		this.fieldGroup.unbind(this.origContextField);
		this.fieldGroup.unbind(this.redirContextField);
		this.fieldGroup.unbind(this.origTimeoutField);
	} // public void shutdown

	/**
	 * @see com.evleren.panel.admin.asterisk.extension.service.AsteriskExtensionFormSection#startup(org.osgi.service.component.ComponentContext)
	 */
	@Override
	public void startup ( final ComponentContext context ) {
		super.startup(context);

		// The localized heading, styled "h2", is added to components before any field, so it leads
		// this section's widgets.
		final Label overridesTitle =
				new Label(this.rootUI
						.__( I18N_KEY_TITLE ));
		overridesTitle.addStyleName("h2");
		this.components.add(overridesTitle);

		(this.origContextField = new TextField( )).setCaption(this.rootUI
				.__( I18N_KEY_ORIG_CONTEXT_CAPTION ));
		this.origContextField
				.setDescription(this.rootUI
						.__( I18N_KEY_ORIG_CONTEXT_DESC ));
		// The context override is optional free text with no validator, so an empty value is
		// accepted; immediate mode sends each change to the server without waiting for another
		// request.
		this.origContextField.setRequired(false);
		this.origContextField.setImmediate(true);
		this.origContextField.setEnabled(true);
		this.origContextField.setWidth("12em");
		// The property name string is the only link between this widget and the extension model,
		// and it must name a property of the bound item.
		this.fieldGroup
				.bind(this.origContextField, "originatingContextOverride");
		this.components.add(this.origContextField);

		(this.redirContextField = new TextField( )).setCaption(this.rootUI
				.__( I18N_KEY_REDIR_CONTEXT_CAPTION ));
		this.redirContextField
				.setDescription(this.rootUI
						.__( I18N_KEY_REDIR_CONTEXT_DESC ));
		this.redirContextField.setRequired(false);
		this.redirContextField.setImmediate(true);
		this.redirContextField.setEnabled(true);
		this.redirContextField.setWidth("12em");
		this.fieldGroup
				.bind(this.redirContextField, "redirectingContextOverride");
		this.components.add(this.redirContextField);

		(this.origTimeoutField = new TextField( )).setCaption(this.rootUI
				.__( I18N_KEY_ORIG_TIMEOUT_CAPTION ));
		this.origTimeoutField
				.setDescription(this.rootUI
						.__( I18N_KEY_ORIG_TIMEOUT_DESC ));
		// Required, with its own localized required-error text; Vaadin checks for an empty value
		// before running validators, so an empty timeout gets this message rather than the range
		// check.
		this.origTimeoutField.setRequired(true);
		this.origTimeoutField.setImmediate(true);
		this.origTimeoutField.setEnabled(true);
		this.origTimeoutField.setRequiredError(this.rootUI
				.__( I18N_KEY_ORIG_TIMEOUT_REQUIRED_ERROR ));
		// Created here, after super.startup, because the validator's constructor reads rootUI.
		this.origTimeoutField.addValidator(new OriginateTimeoutValidator( ));
		this.origTimeoutField.setWidth("12em");
		this.fieldGroup
				.bind(this.origTimeoutField, "originateTimeoutOverride");
		this.components.add(this.origTimeoutField);

	} // public void startup

	/** I18N message constants */
	private static final String I18N_KEY_TITLE =
			"com_evleren_panel_admin_asterisk_ExtensionPropertiesComposite_OverridesLabel";

	private static final String I18N_KEY_ORIG_CONTEXT_CAPTION =
			"com_evleren_panel_admin_asterisk_ExtensionPropertiesComposite_OriginatingContextLabel";

	private static final String I18N_KEY_ORIG_CONTEXT_DESC =
			"com_evleren_panel_admin_asterisk_ExtensionPropertiesComposite_OriginatingContextDescriptionLabel";

	private static final String I18N_KEY_REDIR_CONTEXT_CAPTION =
			"com_evleren_panel_admin_asterisk_ExtensionPropertiesComposite_RedirectingContextLabel";

	private static final String I18N_KEY_REDIR_CONTEXT_DESC =
			"com_evleren_panel_admin_asterisk_ExtensionPropertiesComposite_RedirectingContextDescriptionLabel";

	private static final String I18N_KEY_ORIG_TIMEOUT_CAPTION =
			"com_evleren_panel_admin_asterisk_ExtensionPropertiesComposite_OriginateTimeoutLabel";

	private static final String I18N_KEY_ORIG_TIMEOUT_DESC =
			"com_evleren_panel_admin_asterisk_ExtensionPropertiesComposite_OriginateTimeoutDescriptionLabel";

	private static final String I18N_KEY_ORIG_TIMEOUT_REQUIRED_ERROR =
			"com_evleren_panel_admin_asterisk_ExtensionPropertiesComposite_OriginateTimeoutRequiredMessage";

	private static final String I18N_KEY_ORIG_TIMEOUT_INVALID_ERROR =
			"com_evleren_panel_admin_asterisk_ExtensionPropertiesComposite_InvalidOriginateTimeoutMessage";

} // public class OverridesExtensionFormSection
