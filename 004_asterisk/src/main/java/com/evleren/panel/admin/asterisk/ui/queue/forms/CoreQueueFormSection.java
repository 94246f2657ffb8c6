/*
 * Adds the core settings block of the queue form: a heading, a required display-name text field
 * and an enabled checkbox, bound through the shared field group to the queue's displayName and
 * enabled properties. startup builds and binds the fields, and shutdown unbinds them. After the
 * field group commits, postCommit sends either a create or an edit request for the queue to the
 * active core server. Which one depends on whether the session's configuration model already
 * indexes a queue with the same id. Warnings from the reply and failures are reported back in the
 * UI.
 */
package com.evleren.panel.admin.asterisk.ui.queue.forms;

import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.evleren.panel.admin.asterisk.queue.service.AsteriskQueueFormSection;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskQueueConfigurationCreateRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskQueueConfigurationEditRequest;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the field group's commit handler, so the server request is sent only after the bound
 * values have been written to the queue.
 */
public class CoreQueueFormSection extends AsteriskQueueFormSection implements FieldGroup.CommitHandler {
	private static final long		serialVersionUID				= 4770277895598269100L;
	private static final Logger		logger							= LoggerFactory.getLogger(CoreQueueFormSection.class);

	private static final String		I18N_KEY_TITLE					= "com_evleren_panel_admin_asterisk_QueuePropertiesComposite_CoreSettingsLabel";

	private static final String		I18N_KEY_NAME_CAPTION			= "com_evleren_panel_admin_asterisk_QueuePropertiesComposite_NameLabel";
	private static final String		I18N_KEY_NAME_DESCRIPTION		= "com_evleren_panel_admin_asterisk_QueuePropertiesComposite_NameDescriptionLabel";
	private static final String		I18N_KEY_NAME_REQUIRED_ERROR	= "com_evleren_panel_admin_asterisk_QueuePropertiesComposite_NameRequiredMessage";

	private static final String		I18N_KEY_ENABLED_CAPTION		= "com_evleren_panel_admin_asterisk_QueuePropertiesComposite_EnabledLabel";
	private static final String		I18N_KEY_ENABLED_DESCRIPTION	= "com_evleren_panel_admin_asterisk_QueuePropertiesComposite_EnabledDescriptionLabel";

	private static final String		I18N_KEY_QUEUE_ADDED_NOT_ENABLED	= "com_evleren_panel_admin_asterisk_QueuePropertiesComposite_QueueAddedButNoEnabledNotification";

	/**
	 * Kept as fields so shutdown can unbind the same component instances that startup bound.
	 */
	private TextField				displayNameField;
	private CheckBox				enabledCheckbox;

	@Override
	public void startup(ComponentContext context) {
		super.startup(context);

		// display name
		Label title = new Label(rootUI.__(I18N_KEY_TITLE));
		title.addStyleName("h2");
		components.add(title);

		displayNameField = new TextField();
		displayNameField.setCaption(rootUI.__(I18N_KEY_NAME_CAPTION));
		displayNameField.setDescription(rootUI.__(I18N_KEY_NAME_DESCRIPTION));
		// Required with a custom error, so a commit with an empty name fails the field group's
		// validation before its commit handlers run.
		displayNameField.setRequired(true);
		displayNameField.setEnabled(true);
		displayNameField.setRequiredError(rootUI.__(I18N_KEY_NAME_REQUIRED_ERROR));
		displayNameField.setWidth("12em");

		fieldGroup.bind(displayNameField, "displayName");
		components.add(displayNameField);

		// enabled
		enabledCheckbox = new CheckBox(rootUI.__(I18N_KEY_ENABLED_CAPTION));
		enabledCheckbox.setDescription(rootUI.__(I18N_KEY_ENABLED_DESCRIPTION));
		fieldGroup.bind(enabledCheckbox, "enabled");
		components.add(enabledCheckbox);
	}

	@Override
	public void shutdown(ComponentContext context) {
		super.shutdown(context);

		// Detaches this handler so later commits of the shared field group no longer send queue
		// requests from this section.
		fieldGroup.removeCommitHandler(this);

		// display name
		fieldGroup.unbind(displayNameField);
		// enabled
		fieldGroup.unbind(enabledCheckbox);
	}

	@Override
	public int getSortOrder() {
		// Sort value 0, below the 10 returned by the PBX section.
		return 0;
	}

	/**
	 * Nothing is checked before the commit; all work happens once the values are written.
	 */
	@Override
	public void preCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {
	}

	@Override
	public void postCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {

		// A queue whose id is not indexed under "id" in the configuration model is treated as new
		// and created; otherwise the existing entry is edited.
		if (!session.getConfigurationModel().getQueues().containsIndex("id", queue.getId())) {
			createAsteriskQueueConfiguration();
		} else {
			saveAsteriskQueueConfiguration();
		}
	}

	private void createAsteriskQueueConfiguration() {
		// The request wraps the queue bean, which by now holds the values just committed from the
		// form.
		AsteriskQueueConfigurationCreateRequest request = new AsteriskQueueConfigurationCreateRequest(queue);
		CommunicationModule communicationModule = rootUI.getModule(CommunicationModule.class);
		// The address ends with the id of the active core server, so the request goes to that
		// server.
		communicationModule.send("com.evleren.panel.server.core.asterisk.config.request-" + session.getRootUI().getActiveCoreServer().getId(), request, new RequestClient.Callback() {
			@Override
			public void onSuccess(final Reply reply) {
				// A non-null reply message is shown as a warning after a translated prefix; a null
				// message shows nothing.
				if (reply.getMessage() != null) {
					// The callback runs outside a UI request, so rootUI.access locks the UI
					// session before the notification is shown.
					rootUI.access(new Runnable() {
						@Override
						public void run() {
							Notification.show(CoreQueueFormSection.this.rootUI.__(I18N_KEY_QUEUE_ADDED_NOT_ENABLED) + reply.getMessage(), Notification.Type.WARNING_MESSAGE);
						}
					});
				}
			}

			@Override
			public void onException(final Exception exception) {
				// Logs the failure and opens an error dialog with the exception message, also
				// inside rootUI.access.
				rootUI.access(new Runnable() {
					@Override
					public void run() {
						logger.error("Exception creating asterisk queue: ", exception);
						rootUI.openErrorDialog("There was a problem creating the queue: " + exception.getMessage(), exception);
					}
				});
			}
		});
	}

	private void saveAsteriskQueueConfiguration() {
		// Same flow as the create path, with an edit request and save wording in the log and
		// dialog; the warning reuses the same translated prefix.
		AsteriskQueueConfigurationEditRequest request = new AsteriskQueueConfigurationEditRequest(queue);
		CommunicationModule communicationModule = rootUI.getModule(CommunicationModule.class);
		communicationModule.send("com.evleren.panel.server.core.asterisk.config.request-" + session.getRootUI().getActiveCoreServer().getId(), request, new RequestClient.Callback() {
			@Override
			public void onSuccess(final Reply reply) {
				if (reply.getMessage() != null) {
					rootUI.access(new Runnable() {
						@Override
						public void run() {
							Notification.show(CoreQueueFormSection.this.rootUI.__(I18N_KEY_QUEUE_ADDED_NOT_ENABLED) + reply.getMessage(), Notification.Type.WARNING_MESSAGE);
						}
					});
				}
			}

			@Override
			public void onException(final Exception exception) {
				rootUI.access(new Runnable() {
					@Override
					public void run() {
						logger.error("Exception saving asterisk queue: ", exception);
						rootUI.openErrorDialog("There was a problem saving the queue: " + exception.getMessage(), exception);
					}
				});
			}
		});
	}
}
