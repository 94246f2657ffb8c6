/*
 * Edits a user group's core settings: one display-name field bound to the group's "displayName"
 * property through the inherited field group. A converter maps between the stored name and its
 * translation, and a validator rejects a name that another group already holds. After commit, the
 * section sends either an add request or an edit request to the active core server, depending on
 * whether the config model already indexes the group's id. Errors from that request are logged and
 * shown in an error dialog. The field of the built-in all-users group is disabled, and no edit is
 * sent for that group.
 */
package com.evleren.panel.admin.ui.usergroup.forms;

import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.data.util.converter.Converter;
import com.vaadin.data.validator.AbstractValidator;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.evleren.panel.admin.session.CoreAdministrationSession;
import com.evleren.panel.admin.session.SessionNotAvailableException;
import com.evleren.panel.admin.usergroup.service.UserGroupFormSection;
import com.evleren.panel.lib.admin.model.UserGroupConfiguration;
import com.evleren.panel.lib.admin.request.user.UserGroupConfigurationAddRequest;
import com.evleren.panel.lib.admin.request.user.UserGroupConfigurationEditRequest;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;

import java.util.Locale;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserGroupCoreFormSection extends UserGroupFormSection implements FieldGroup.CommitHandler
{
	private static final long serialVersionUID = -1496256364868201955L;

	/**
	 * Maps the shown translation of the stored name back to that name; other text goes to the
	 * model unchanged. For display it looks up a key built from the name with
	 * spaces turned into underscores, passing the raw name as the second argument. "Sales Team"
	 * gives "...displayName.Sales_Team".
	 */
	private class UserGroupDisplayNameConverter implements Converter<String, String>
	{
		private static final long serialVersionUID = -8084725438105341436L;

		@Override
		public String convertToModel(String value, Class<? extends String> targetType, Locale locale) throws ConversionException
		{
			// With stored name "Sales Team" shown as "Vertrieb", the text "Vertrieb" converts back
			// to "Sales Team", while "Vertrieb Nord" is kept as typed.
			return convertToPresentation(userGroup.getDisplayName(), targetType, locale).equals(value) ? userGroup.getDisplayName() : value;
		}

		@Override
		public String convertToPresentation(String value, Class<? extends String> targetType, Locale locale)
				throws com.vaadin.data.util.converter.Converter.ConversionException
		{
			return rootUI.__("com.evleren.panel.admin.user.group.displayName." + value.replace(" ", "_"), value);
		}

		@Override
		public Class<String> getModelType()
		{
			return String.class;
		}

		@Override
		public Class<String> getPresentationType()
		{
			return String.class;
		}
	}

	private class UserGroupNameFieldValidator extends AbstractValidator<String>
	{

		private static final long serialVersionUID = 1L;

		public UserGroupNameFieldValidator()
		{
			super(rootUI.__("com_evleren_panel_admin_ui_user_UserGroupPropertiesComposite_InvalidValueMessage"));
		}

		@Override
		public void validate(Object value) throws InvalidValueException
		{
			// Any value that is not a String, null included, fails with the generic invalid-value
			// message.
			if (!(value instanceof String))
			{
				throw new InvalidValueException(rootUI.__("com_evleren_panel_admin_ui_user_UserGroupPropertiesComposite_InvalidValueMessage"));
			}

			String displayName = (String) value;

			UserGroupConfiguration userGroupConfiguration = session.getConfigModel().getUserGroups().get("displayName", displayName);

			// A match on the group being edited is allowed, so keeping its current name passes.
			// Only a different group with the same display name is rejected.
			if (userGroupConfiguration != null && !userGroupConfiguration.equals(userGroup))
			{
				throw new InvalidValueException(rootUI.__("com_evleren_panel_admin_ui_user_UserGroupPropertiesComposite_UserGroupNameTakenMessage"));
			}
		}

		@Override
		protected boolean isValidValue(String value)
		{
			try
			{
				// Validity reuses validate, so both paths apply the same rules, and any exception
				// from it counts as invalid.
				validate(value);
			}
			catch (Exception e)
			{
				return false;
			}

			return true;
		}

		@Override
		public Class<String> getType()
		{
			return String.class;
		}
	}

	private static final Logger logger = LoggerFactory.getLogger(UserGroupCoreFormSection.class);
	private static final String I18N_KEY_TITLE = "com_evleren_panel_admin_ui_user_UserGroupPropertiesComposite_CoreSettingsLabel";
	/**
	 * The field is created once per section object and reused across startup calls; only its
	 * binding is redone.
	 */
	private final TextField displayNameField = new TextField();
	private CoreAdministrationSession session;

	@Override
	public void startup(ComponentContext context)
	{
		super.startup(context);

		try
		{
			session = (CoreAdministrationSession) rootUI.getSessionManager().getSession(CoreAdministrationSession.class.getName());
		}
		catch (SessionNotAvailableException e)
		{
			throw new IllegalStateException(e);
		}

		// The binding happens on every startup, and shutdown unbinds the field, so each startup
		// must be paired with a shutdown.
		fieldGroup.bind(displayNameField, "displayName");

		// Components are built only on the first startup. A later startup reuses the existing
		// field with its validator and converter.
		if (components.isEmpty())
		{
			/*
			 * Title
			 */

			Label title = new Label(rootUI.__(I18N_KEY_TITLE));
			title.addStyleName("h2");
			components.add(title);

			/*
			 * Name
			 */

			displayNameField.setCaption(rootUI.__("com_evleren_panel_admin_ui_user_UserGroupPropertiesComposite_NameLabel"));
			displayNameField.setDescription(rootUI.__("com_evleren_panel_admin_ui_user_UserGroupPropertiesComposite_NameDescriptionLabel"));
			displayNameField.setRequired(true);
			// The all-users group's name cannot be changed here, which matches saveUserGroup
			// skipping that group.
			displayNameField.setEnabled(!(userGroup.getId().equals(UserGroupConfiguration.allUserGroupConfigId)));
			displayNameField.setRequiredError(rootUI.__("com_evleren_panel_admin_ui_user_UserGroupPropertiesComposite_NameRequiredMessage"));
			displayNameField.setWidth("12em");
			displayNameField.addValidator(new UserGroupNameFieldValidator());
			displayNameField.setValue(userGroup.getDisplayName());
			displayNameField.setConverter(new UserGroupDisplayNameConverter());
			components.add(displayNameField);
		}
	}

	@Override
	public void shutdown(ComponentContext context)
	{
		super.shutdown(context);
		fieldGroup.unbind(displayNameField);
	}

	@Override
	public int getSortOrder()
	{
		return 0;
	}

	@Override
	public void preCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException
	{

	}

	@Override
	public void postCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException
	{
		// A group id that is not yet in the model's id index means the group is new, so an add
		// request is sent; otherwise an edit request is sent.
		if (!session.getConfigModel().getUserGroups().containsIndex("id", userGroup.getId()))
		{
			createUserGroup();
		}
		else
		{
			saveUserGroup();
		}
	}

	private void saveUserGroup()
	{
		// The all-users group is never edited
		if (userGroup.getId().equals(UserGroupConfiguration.allUserGroupConfigId))
		{
			return;
		}

		// The request carries the result of copy() rather than the form's own userGroup object.
		UserGroupConfigurationEditRequest request = new UserGroupConfigurationEditRequest((UserGroupConfiguration) userGroup.copy());
		CommunicationModule communicationModule = rootUI.getModule(CommunicationModule.class);

		// The destination is the fixed prefix plus the active core server's id, so a server with
		// id "core1" receives it on "...config.request-core1".
		communicationModule.send(
				"com.evleren.panel.server.core.config.request-" + session.getRootUI().getActiveCoreServer().getId(), request,
				new RequestClient.Callback()
				{
					@Override
					public void onSuccess(Reply reply)
					{
						// No-op
					}

					@Override
					public void onException(final Exception exception)
					{
						// The callback may run outside a UI request, so the log entry and the
						// error dialog are issued inside rootUI.access.
						rootUI.access(new Runnable()
						{
							@Override
							public void run()
							{
								logger.error("Exception saving user group: ", exception);
								rootUI.openErrorDialog("There was a problem saving a user group: " + exception.getMessage(), exception);
							}
						});
					}
				});
	}

	private void createUserGroup()
	{
		// Unlike saveUserGroup, creation has no check for the all-users group id.
		UserGroupConfigurationAddRequest request = new UserGroupConfigurationAddRequest(
				(UserGroupConfiguration) userGroup.copy());
		CommunicationModule communicationModule = rootUI.getModule(CommunicationModule.class);

		communicationModule.send(
				"com.evleren.panel.server.core.config.request-" + session.getRootUI().getActiveCoreServer().getId(), request,
				new RequestClient.Callback()
				{
					@Override
					public void onSuccess(Reply reply)
					{
						// No-op
					}

					@Override
					public void onException(final Exception exception)
					{
						rootUI.access(new Runnable()
						{
							@Override
							public void run()
							{
								logger.error("Exception creating user group: ", exception);
								rootUI.openErrorDialog("There was a problem creating the user group: " + exception.getMessage(), exception);
							}
						});
					}
				});
	}
}
