/*
 * Edits a core server's display name and slug as one section of a larger form. On startup it binds
 * two text fields to the inherited field group's "name" and "slug" properties, and on shutdown it
 * unbinds them. After the field group commits, postCommit sends an add request for a new server or
 * an edit request for an existing one to the core manager. Errors thrown while sending fail the
 * commit, while errors reported later through the callback open an error dialog. The slug must
 * match a character pattern and must not belong to any other instance, and it can only be changed
 * while the server is new.
 */
package com.evleren.panel.admin.ui.server.forms;

import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.data.validator.AbstractValidator;
import com.vaadin.data.validator.RegexpValidator;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.evleren.panel.admin.coreserver.service.CoreServerFormSection;
import com.evleren.panel.admin.ui.server.CoreServerListComposite;
import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.admin.request.coreserver.CoreServerAddRequest;
import com.evleren.panel.lib.admin.request.coreserver.CoreServerEditRequest;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class acts as the commit handler for its fields: preCommit does nothing, and postCommit
 * turns the committed values in coreServer into a server request.
 */
public class CoreServerCoreFormSection extends CoreServerFormSection implements FieldGroup.CommitHandler
{
	private static final long serialVersionUID = -687448862922166484L;

	private static final Logger logger = LoggerFactory.getLogger(CoreServerCoreFormSection.class);

	private static final String I18N_KEY_TITLE = "com_evleren_panel_admin_ui_server_CoreServerPropertiesComposite_CoreSettingsLabel";
	private static final String I18N_KEY_NAME_LABEL = "com_evleren_panel_admin_ui_server_CoreServerPropertiesComposite_ServerNameLabel";
	private static final String I18N_KEY_NAME_DESC = "com_evleren_panel_admin_ui_server_CoreServerPropertiesComposite_ServerNameDescriptionLabel";
	private static final String I18N_KEY_NAME_REQUIRED_ERROR = "com_evleren_panel_admin_ui_server_CoreServerPropertiesComposite_ServerNameRequiredMessage";
	private static final String I18N_KEY_SLUG_LABEL = "com_evleren_panel_admin_ui_server_CoreServerPropertiesComposite_UniqueKeyLabel";
	private static final String I18N_KEY_SLUG_DESC = "com_evleren_panel_admin_ui_server_CoreServerPropertiesComposite_UniqueKeyDescriptionLabel";
	private static final String I18N_KEY_SLUG_REQUIRED_ERROR = "com_evleren_panel_admin_ui_server_CoreServerPropertiesComposite_UniqueKeyRequiredMessage";
	private static final String I18N_KEY_SLUG_TAKEN = "com_evleren_panel_admin_ui_server_CoreServerPropertiesComposite_UniqueNameTakenMessage";
	private static final String I18N_KEY_INVALID_SLUG = "com_evleren_panel_admin_ui_server_CoreServerPropertiesComposite_UniqueNameInvalidMessage";


	private final TextField serverNameField;
	private final TextField slugField;

	public CoreServerCoreFormSection()
	{
		serverNameField = new TextField();
		slugField       = new TextField();
	}


	@Override
	public void startup(ComponentContext componentContext)
	{
		super.startup(componentContext);

		// Binding runs on every startup, even when the components already exist, so the same
		// fields are attached again after each shutdown unbinds them.
		fieldGroup.bind(serverNameField, "name");
		fieldGroup.bind(slugField, "slug");

		// Components are built only on the first startup. A later startup reuses them, so the
		// captions and the initial values read from coreServer are not refreshed.
		if(components.isEmpty())
		{
			Label title = new Label();
			title.setValue(rootUI.__(I18N_KEY_TITLE));
			title.addStyleName("h2");
			components.add(title);

			serverNameField.setCaption(rootUI.__(I18N_KEY_NAME_LABEL));
			serverNameField.setDescription(rootUI.__(I18N_KEY_NAME_DESC));
			serverNameField.setRequired(true);
			serverNameField.setRequiredError(rootUI.__(I18N_KEY_NAME_REQUIRED_ERROR));
			serverNameField.setWidth("12em");
			serverNameField.setValue(coreServer.getName());
			components.add(serverNameField);

			slugField.setCaption(rootUI.__(I18N_KEY_SLUG_LABEL));
			slugField.setDescription(rootUI.__(I18N_KEY_SLUG_DESC));
			slugField.setRequired(true);
			slugField.setRequiredError(rootUI.__(I18N_KEY_SLUG_REQUIRED_ERROR));
			slugField.setWidth("12em");
			// Accepts one or more ASCII letters, digits, hyphens or underscores. For example,
			// "core-01_a" passes, but "core 01" fails because of the space.
			slugField.addValidator(new RegexpValidator("[0-9a-zA-Z\\-_]+", rootUI.__(I18N_KEY_INVALID_SLUG)));
			slugField.addValidator(new SlugValidator());
			// Existing servers keep their slug, and only a new server can enter one.
			slugField.setEnabled(isNew);
			slugField.setValue(coreServer.getSlug());
			components.add(slugField);
		}
	}

	@Override
	public void shutdown(ComponentContext componentContext)
	{
		super.shutdown(componentContext);

		fieldGroup.unbind(serverNameField);
		fieldGroup.unbind(slugField);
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
		try
		{
			// isNew chooses between an add request and an edit request, and both send the same
			// coreServer object.
			if(isNew)
			{
				addCoreServerInstance();
			}
			else
			{
				saveCoreServerInstance();
			}
		}
		catch (Exception e)
		{
			// Only exceptions thrown while the request is being sent reach this point. A failure
			// reported later through onException does not fail the commit.
			throw new FieldGroup.CommitException("Couldn't save core server core settings:",e);
		}
	}

	private void addCoreServerInstance() throws Exception
	{
		rootUI.getCommunicationService().getRequestConnection().send(
			"com.evleren.panel.server.core.manager",
			new CoreServerAddRequest(coreServer),
			new RequestClient.Callback()
			{
				public void onSuccess(Reply reply)
				{
					// The callback runs outside the UI request thread, so UI changes go through
					// rootUI.access, which takes the session lock before running them.
					rootUI.access(new Runnable()
					{
						public void run()
						{
							// After a successful add, the new instance is activated and the view
							// returns to the server list.
							rootUI.getMainComposite().activateCoreServerInstance(coreServer, false);
							rootUI.getMainComposite().openContentComposite(new CoreServerListComposite(rootUI));
						}
					});
				}

				public void onException(final Exception exception)
				{
					logger.error("Exception creating core server: ", exception);
					rootUI.access(new Runnable()
					{
						public void run()
						{
							rootUI.openErrorDialog("There was a problem creating the core server: " + exception.getMessage(), exception);
						}
					});
				}
			}
		);
	}

	private void saveCoreServerInstance()
	{
		rootUI.getCommunicationService().getRequestConnection().send(
			"com.evleren.panel.server.core.manager",
			new CoreServerEditRequest(coreServer),
			new RequestClient.Callback()
			{
				// A successful edit gives no feedback, and the view stays where it is.
				public void onSuccess(Reply reply)
				{
				}

				public void onException(final Exception exception)
				{
					logger.error("Exception saving core server settings: ", exception);
					rootUI.access(new Runnable()
					{
						public void run()
						{
							rootUI.openErrorDialog("There was a problem saving the core server settings: " + exception.getMessage(), exception);
						}
					});
				}
			}
		);
	}


	/**
	 * Rejects a slug that some other core server instance in the configuration model already uses,
	 * and shows the "taken" message.
	 */
	private class SlugValidator extends AbstractValidator<String>
	{
		private static final long serialVersionUID = 1L;

		public SlugValidator()
		{
			super(rootUI.__(I18N_KEY_SLUG_TAKEN));
		}

		@Override
		public boolean isValidValue(String value)
		{
			CoreServerInstance checkServer = rootUI.getConfigurationModel().getCoreServerInstances().get("slug", value);
			// The equality check lets a server keep its own slug. If server A uses "main", editing
			// A finds A itself and passes, but a new server that enters "main" finds A and fails.
			if (checkServer != null && !checkServer.equals(coreServer))
			{
				return false;
			}

			return true;
		}

		public Class<String> getType()
		{
			return String.class;
		}
	}

}
