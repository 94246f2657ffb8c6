/*
 * Shows a modal dialog for adding or editing one additional desktop server connection, made of a
 * name and a URL bound through a FieldGroup to the DesktopServerConfig passed in. The Enter
 * shortcut and the OK button both call commitForm. It writes the fields into the bean and, only if
 * that succeeds, sends a DesktopServerConfigAddRequest or DesktopServerConfigEditRequest depending
 * on isNew. On success the callback closes the window and shows the saved message; on failure it
 * logs and opens an error dialog. NameValidator refuses the reserved name "Default" and any name
 * already taken by another server in the shared model.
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
import com.evleren.panel.lib.desktop.model.DesktopConfigModel;
import com.evleren.panel.lib.desktop.model.DesktopServerConfig;
import com.evleren.panel.lib.desktop.request.DesktopServerConfigAddRequest;
import com.evleren.panel.lib.desktop.request.DesktopServerConfigEditRequest;
import com.evleren.panel.lib.vaadin.ValidatingForm;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers itself as the window's Action.Handler so that Enter triggers a commit.
 */
public class DesktopServerEditWindow
		extends Window implements Action.Handler {
	private static final long serialVersionUID = -8076221149294797827L;
	
	private static final Logger logger =
			LoggerFactory.getLogger(DesktopServerEditWindow.class);
	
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
		I18N_KEY_ADDITIONAL_CONNECTION_URL_REQUIRED =
			"com.evleren.panel.admin"
			+ ".desktop.additional_connection.url.required";

	private static final String
		I18N_KEY_ADDITIONAL_CONNECTION_URL_DESCRIPTION =
			"com.evleren.panel.admin"
			+ ".desktop.additional_connection.url.description";
	
	private static final String
		I18N_KEY_ADDITIONAL_CONNECTION_URL =
			"com.evleren.panel.admin"
			+ ".desktop.additional_connection.url";
	
	private static final String
		I18N_KEY_ADDITIONAL_CONNECTION_NAME_REQUIRED =
			"com.evleren.panel.admin"
			+ ".desktop.additional_connection.name.required";

	private static final String
		I18N_KEY_ADDITIONAL_CONNECTION_NAME_DESCRIPTION =
			"com.evleren.panel.admin"
			+ ".desktop.additional_connection.name.description";

	private static final String
		I18N_KEY_ADDITIONAL_CONNECTION_NAME =
			"com.evleren.panel.admin"
			+ ".desktop.additional_connection.name";

	private static final String
		I18N_KEY_ADDITIONAL_CONNECTION =
			"com.evleren.panel.admin"
			+ ".desktop.additional_connection";

	private static final String
		I18N_KEY_ADDITIONAL_CONNECTION_NAME_DUPLICATE =
			"com.evleren.panel.admin"
			+ ".desktop.additional_connection.name.duplicate";

	private static final String
		I18N_KEY_ADDITIONAL_CONNECTION_NAME_DEFAULT_USED =
			"com.evleren.panel.admin"
			+ ".desktop.additional_connection.name.default_used";

	
	private final AdministrationRootUI rootUI;

	/**
	 * The bean edited in place by the FieldGroup commit; this same object is then wrapped in the
	 * request.
	 */
	private final DesktopServerConfig config;

	private final ValidatingForm form = new ValidatingForm();
	
	private final FieldGroup fieldGroup = new FieldGroup();

	/**
	 * Consulted only by NameValidator, through getServers(), to detect name clashes.
	 */
	private final DesktopConfigModel model;
	
	/**
	 * Decides add versus edit request, and in validation treats every existing name match as
	 * taken.
	 */
	private final boolean isNew;
	
	/**
	 * A single instance, compared by reference in handleAction.
	 */
	private final ShortcutAction commitAction =
			new ShortcutAction(null, ShortcutAction.KeyCode.ENTER, null);

	
	public DesktopServerEditWindow(final AdministrationRootUI rootUI,
	                               final DesktopConfigModel model,
	                               final DesktopServerConfig server,
	                               final boolean isNew) {
		this.rootUI = rootUI;
		this.model = model;
		this.config = server;
		this.isNew = isNew;

		setCaption(rootUI.__(I18N_KEY_ADDITIONAL_CONNECTION));
		setModal(true);
		setResizable(false);
		setCloseShortcut(ShortcutAction.KeyCode.ESCAPE, null);
		addActionHandler(this);
		center();

		// Until commit, typed values live only in the buffered fields, so Cancel or Escape leaves
		// the server bean untouched.
		fieldGroup.setItemDataSource(new BeanItem(server));
		form.setFieldGroup(fieldGroup);

		VerticalLayout mainLayout = new VerticalLayout();
		mainLayout.setSizeUndefined();
		mainLayout.setMargin(true);
		setContent(mainLayout);
		mainLayout.addComponent(form);

		final TextField nameField =
				new TextField(rootUI.__(I18N_KEY_ADDITIONAL_CONNECTION_NAME));
		nameField.setDescription(rootUI.__(I18N_KEY_ADDITIONAL_CONNECTION_NAME_DESCRIPTION));
		nameField.setWidth("100px");
		nameField.setRequired(true);
		// The validator runs during commit. A blank name fails earlier through the required check
		// and shows the required error.
		nameField.addValidator(new NameValidator());
		nameField.setRequiredError(rootUI.__(I18N_KEY_ADDITIONAL_CONNECTION_NAME_REQUIRED));
		form.addComponent(nameField);
		fieldGroup.bind(nameField, "name");
		nameField.focus();
		
		final TextField urlField =
				new TextField(rootUI.__(I18N_KEY_ADDITIONAL_CONNECTION_URL));
		urlField.setDescription(rootUI.__(I18N_KEY_ADDITIONAL_CONNECTION_URL_DESCRIPTION));
		urlField.setWidth("350px");
		urlField.setRequired(true);
		urlField.setRequiredError(rootUI.__(I18N_KEY_ADDITIONAL_CONNECTION_URL_REQUIRED));
		form.addComponent(urlField);
		// The property ids "name" and "url" must exist on DesktopServerConfig for the BeanItem
		// binding to work.
		fieldGroup.bind(urlField, "url");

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


	@Override
	public Action[] getActions(Object target, Object sender) {
		// The same commit action is offered for any target, so Enter commits from any field.
		return new Action[]{commitAction};
	}

	
	@Override
	public void handleAction(Action action, Object sender, Object target) {
		if(action == commitAction) {
			commitForm();
		}
	}


	/**
	 * A failed validation raises CommitException, which is logged at warning level while the
	 * window stays open showing the errors. No request goes out unless commit succeeded, so the
	 * request always carries committed values.
	 */
	private void commitForm() {
		try {
			fieldGroup.commit();
			sendDesktopServerConfigRequest();
		} catch (FieldGroup.CommitException e) {
			logger.warn("Failed to commit desktop server edit form", e);
		}
	}


	/**
	 * The request goes to a channel that ends with the active core server's id, so id 2 gives
	 * "com.evleren.panel.desktop.config.request-2". Callbacks arrive outside the UI request, so
	 * their UI work is wrapped in rootUI.access.
	 */
	private void sendDesktopServerConfigRequest() {
		final Request request;
		if(isNew) {
			request = new DesktopServerConfigAddRequest(config);
		} else {
			request = new DesktopServerConfigEditRequest(config);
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
								// The window closes only once a success reply arrives, so it stays
								// visible while the request is in flight.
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
								// An edit failure, for example, produces the dialog text "There
								// was a problem editing the additional connection".
								final String type = (isNew)?
										"adding" : "editing";
								logger.error("Exception {} desktop client server", type, e);
								rootUI.openErrorDialog("There was a problem "
										+ type + " the additional connection", e);
							}
						});
					}
				});
	}
	
	
	/**
	 * Checks for the reserved name first, then looks up model.getServers() by "name". No match is
	 * accepted. A match rejects a new server outright and rejects an edit unless the match has
	 * this config's id, so a server may keep its own name.
	 */
	private class NameValidator
			implements Validator {
		private static final long serialVersionUID =
				-412148456037788090L;

		@Override
		public void validate(Object value)
				throws InvalidValueException {
			final String name = (String)value;
			// An exact, case-sensitive match: "Default" is refused here, while "default" passes on
			// to the duplicate lookup.
			if("Default".equals(name)) {
				throw new InvalidValueException(rootUI.__(
						I18N_KEY_ADDITIONAL_CONNECTION_NAME_DEFAULT_USED));
			}
			final DesktopServerConfig server =
					model.getServers().get("name", name);
			if(server == null) {
				return;
			}
			if(isNew || !server.getId().equals(config.getId())) {
				throw new InvalidValueException(rootUI.__(
						I18N_KEY_ADDITIONAL_CONNECTION_NAME_DUPLICATE));
			}
		}
		
	}
}
