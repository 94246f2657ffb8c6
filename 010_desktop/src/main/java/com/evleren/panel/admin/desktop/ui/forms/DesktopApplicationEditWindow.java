/*
 * Shows a modal dialog that creates or edits one binary launch configuration (name, path and
 * argument format string), with the fields bound through a FieldGroup to the bean passed in. OK,
 * Enter or the commit shortcut all go through commitForm, which first writes the field values into
 * the bean and only then sends an add or edit request, chosen by isNew. Cancel and Escape close
 * the window without committing. The reply callback either closes the window and shows a saved
 * notice or opens an error dialog. NameValidator checks the shared DesktopConfigModel so that a
 * name held by another configuration is refused.
 */
package com.evleren.panel.admin.desktop.ui.forms;

import com.vaadin.data.Validator;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.data.util.BeanItem;
import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.desktop.model.BinaryLaunchConfig;
import com.evleren.panel.lib.desktop.model.DesktopConfigModel;
import com.evleren.panel.lib.desktop.request.BinaryLaunchConfigAddRequest;
import com.evleren.panel.lib.desktop.request.BinaryLaunchConfigEditRequest;
import com.evleren.panel.lib.vaadin.ValidatingForm;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as its own Action.Handler so the Enter shortcut can be offered and handled here, registered
 * by addActionHandler(this) in the constructor.
 */
public class DesktopApplicationEditWindow
		extends Window implements Action.Handler {
	private static final long serialVersionUID = -8076221149294797827L;
	
	private static final Logger logger =
			LoggerFactory.getLogger(DesktopApplicationEditWindow.class);
	
	private static final String
		I18N_KEY_SAVED =
			"com.evleren.panel.admin.desktop.saved";
	
	private static final String
		I18N_KEY_OK =
			"com.evleren.panel.admin.desktop.ok";
	
	private static final String
		I18N_KEY_CANCEL =
			"com.evleren.panel.admin.desktop.cancel";


	private static final String
		I18N_KEY_APPLICATION_ARGUMENTS_DESCRIPTION =
			"com.evleren.panel.admin"
			+ ".desktop.application.arguments.description";

	private static final String
		I18N_KEY_APPLICATION_ARGUMENTS =
			"com.evleren.panel.admin"
			+ ".desktop.application.arguments";

	private static final String
		I18N_KEY_APPLICATION_PATH_REQUIRED =
			"com.evleren.panel.admin"
			+ ".desktop.application.path.required";

	private static final String
		I18N_KEY_APPLICATION_PATH_DESCRIPTION =
			"com.evleren.panel.admin"
			+ ".desktop.application.path.description";
	
	private static final String
		I18N_KEY_APPLICATION_PATH =
			"com.evleren.panel.admin"
			+ ".desktop.application.path";
	
	private static final String
		I18N_KEY_APPLICATION_NAME_REQUIRED =
			"com.evleren.panel.admin"
			+ ".desktop.application.name.required";

	private static final String
		I18N_KEY_APPLICATION_NAME_DESCRIPTION =
			"com.evleren.panel.admin"
			+ ".desktop.application.name.description";

	private static final String
		I18N_KEY_APPLICATION_NAME =
			"com.evleren.panel.admin"
			+ ".desktop.application.name";

	private static final String
		I18N_KEY_APPLICATION =
			"com.evleren.panel.admin"
			+ ".desktop.application";

	private static final String
		I18N_KEY_APPLICATION_NAME_DUPLICATE =
			"com.evleren.panel.admin"
			+ ".desktop.application.name.duplicate";

	
	private final AdministrationRootUI rootUI;

	/**
	 * The same bean instance that the FieldGroup writes into on commit, so the request later sends
	 * the edited values in this object.
	 */
	private final BinaryLaunchConfig config;

	private final ValidatingForm form = new ValidatingForm();
	
	private final FieldGroup fieldGroup = new FieldGroup();

	/**
	 * Read only by NameValidator, to find an existing configuration with the same name.
	 */
	private final DesktopConfigModel model;
	
	/**
	 * Chooses between the add and edit requests, and in NameValidator makes any name match count
	 * as a duplicate.
	 */
	private final boolean isNew;
	
	/**
	 * Kept as one instance so that handleAction can recognise it by reference.
	 */
	private final ShortcutAction commitAction =
			new ShortcutAction(null, ShortcutAction.KeyCode.ENTER, null);

	
	public DesktopApplicationEditWindow(final AdministrationRootUI rootUI,
	                                    final DesktopConfigModel model,
	                                    final BinaryLaunchConfig application,
	                                    final boolean isNew) {
		this.rootUI = rootUI;
		this.model = model;
		this.config = application;
		this.isNew = isNew;

		setCaption(rootUI.__(I18N_KEY_APPLICATION));
		setModal(true);
		setResizable(false);
		setCloseShortcut(ShortcutAction.KeyCode.ESCAPE, null);
		addActionHandler(this);
		center();

		// FieldGroup buffers field edits and pushes them into the bean only when commit succeeds,
		// so closing without committing leaves the bean as it was.
		fieldGroup.setItemDataSource(new BeanItem(application));
		form.setFieldGroup(fieldGroup);

		VerticalLayout mainLayout = new VerticalLayout();
		mainLayout.setSizeUndefined();
		mainLayout.setMargin(true);
		setContent(mainLayout);
		mainLayout.addComponent(form);

		final TextField nameField =
				new TextField(rootUI.__(I18N_KEY_APPLICATION_NAME));
		nameField.setDescription(rootUI.__(I18N_KEY_APPLICATION_NAME_DESCRIPTION));
		nameField.setWidth("100px");
		nameField.setRequired(true);
		// Runs when the form commits. An empty value is caught by the required check and shows the
		// required error set next.
		nameField.addValidator(new NameValidator());
		nameField.setRequiredError(rootUI.__(I18N_KEY_APPLICATION_NAME_REQUIRED));
		form.addComponent(nameField);
		// The property ids "name", "path" and "argumentFormatString" must match properties of the
		// bean wrapped by the BeanItem, or binding fails.
		fieldGroup.bind(nameField, "name");
		nameField.focus();
		
		final TextField pathField =
				new TextField(rootUI.__(I18N_KEY_APPLICATION_PATH));
		pathField.setDescription(rootUI.__(I18N_KEY_APPLICATION_PATH_DESCRIPTION));
		pathField.setWidth("350px");
		pathField.setRequired(true);
		pathField.setRequiredError(rootUI.__(I18N_KEY_APPLICATION_PATH_REQUIRED));
		form.addComponent(pathField);
		fieldGroup.bind(pathField, "path");
		
		final TextField argumentsField =
				new TextField(rootUI.__(I18N_KEY_APPLICATION_ARGUMENTS));
		// Not marked required, so a blank argument string is committed as entered.
		argumentsField.setDescription(rootUI.__(I18N_KEY_APPLICATION_ARGUMENTS_DESCRIPTION));
		argumentsField.setWidth("350px");
		form.addComponent(argumentsField);
		fieldGroup.bind(argumentsField, "argumentFormatString");

		HorizontalLayout actionLayout = new HorizontalLayout();
		actionLayout.setSizeUndefined();
		actionLayout.setMargin(false);
		actionLayout.setSpacing(true);
		mainLayout.addComponent(actionLayout);
		mainLayout.setComponentAlignment(actionLayout,
				Alignment.BOTTOM_RIGHT);

		Button cancelButton = new Button(rootUI.__(I18N_KEY_CANCEL));
		cancelButton.setSizeUndefined();
		actionLayout.addComponent(cancelButton);
		cancelButton.addClickListener(new Button.ClickListener() {
			private static final long serialVersionUID =
					556575622007296417L;
			
			@Override
			public void buttonClick(Button.ClickEvent event) {
				// Closing here skips commit, so edits typed into the fields never reach the bean.
				close();
			}
		});

		Button okButton = new Button(rootUI.__(I18N_KEY_OK));
		okButton.setSizeUndefined();
		actionLayout.addComponent(okButton);
		okButton.addClickListener(new Button.ClickListener() {
			private static final long serialVersionUID =
					-8244088537779726745L;
			
			@Override
			public void buttonClick(Button.ClickEvent event) {
				commitForm();
			}
		});
	}


	/**
	 * Returns the commit action whatever the target, so Enter commits from anywhere in the window.
	 */
	@Override
	public Action[] getActions(Object target, Object sender) {
		return new Action[]{commitAction};
	}

	
	@Override
	public void handleAction(Action action, Object sender, Object target) {
		if(action == commitAction) {
			commitForm();
		}
	}


	/**
	 * If validation fails, commit throws CommitException. The failure is only logged as a warning,
	 * the window stays open with the field errors shown, and no request is sent. Commit must come
	 * before the send, because the request carries the bean the commit fills.
	 */
	private void commitForm() {
		try {
			fieldGroup.commit();
			sendBinaryLaunchConfigRequest();
		} catch (FieldGroup.CommitException e) {
			logger.warn("Failed to commit binary launch configuration edit form", e);
		}
	}


	/**
	 * The request goes to a channel named after the active core server, e.g. id 7 gives
	 * "com.evleren.panel.desktop.config.request-7". Callback work that touches the UI is
	 * wrapped in rootUI.access so it holds the session lock.
	 */
	private void sendBinaryLaunchConfigRequest() {
		final Request request;
		if(isNew) {
			request = new BinaryLaunchConfigAddRequest(config);
		} else {
			request = new BinaryLaunchConfigEditRequest(config);
		}
		rootUI.getModule(CommunicationModule.class).send(
				"com.evleren.panel.desktop.config.request-"
						+ rootUI.getActiveCoreServer().getId(),
				request, new RequestClient.Callback() {
					@Override
					public void onSuccess(Reply reply) {
						rootUI.access(new Runnable() {
							@Override
							public void run() {
								// Runs only after the server replies with success, so the dialog
								// stays open while the request is pending.
								close();
								Notification.show(
										rootUI.__(I18N_KEY_SAVED));
							}
						});
					}


					@Override
					public void onException(final Exception e) {
						rootUI.access(new Runnable() {
							@Override
							public void run() {
								// For example, with isNew false the log reads "Exception editing
								// application" and the dialog says "There was a problem editing
								// the application".
								final String type = (isNew)?
										"adding" : "editing";
								logger.error("Exception {} application", type, e);
								rootUI.openErrorDialog("There was a problem "
										+ type + " the application", e);
							}
						});
					}
				});
	}
	
	
	/**
	 * Validates the name against model.getBinarys() looked up by "name". No match means the name
	 * is accepted. When a match exists, a new entry is always rejected, and an edit is rejected
	 * unless the match has the same id. For example, editing id 3 named "Editor" and keeping
	 * "Editor" finds id 3 and passes, while typing the name used by id 5 fails.
	 */
	private class NameValidator
			implements Validator {
		private static final long serialVersionUID =
				-412148456037788090L;

		@Override
		public void validate(Object value)
				throws InvalidValueException {
			final String name = (String)value;
			final BinaryLaunchConfig application =
					model.getBinarys().get("name", name);
			if(application == null) {
				return;
			}
			if(isNew || !application.getId().equals(config.getId())) {
				throw new InvalidValueException(rootUI.__(
						I18N_KEY_APPLICATION_NAME_DUPLICATE));
			}
		}
		
	}
}
