/*
 * Supplies the General section of the desktop configuration form. In startup it adds a heading
 * label and a required global hot key text field to the inherited components list, and binds the
 * field to the "globalHotkey" property of the inherited fieldGroup. When postCommit is invoked
 * after a commit, desktopConfig already holds the committed hot key, which it sends to the active
 * core server in a GlobalHotKeyEditRequest. A successful reply is ignored, while a failure is
 * logged and shown in an error dialog.
 */
package com.evleren.panel.admin.desktop.ui.forms;

import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.evleren.panel.admin.desktop.ui.service.DesktopFormSection;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.desktop.request.GlobalHotKeyEditRequest;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeneralDesktopFormSection
		extends DesktopFormSection
		implements FieldGroup.CommitHandler {
	private static final long serialVersionUID = 8278739100572197596L;

	private static final Logger logger =
			LoggerFactory.getLogger(GeneralDesktopFormSection.class);

	private static final String
		I18N_KEY_GLOBAL_HOT_KEY_REQUIRED =
			"com.evleren.panel.admin.desktop.global_hot_key.required";
	
	private static final String
		I18N_KEY_GLOBAL_HOT_KEY_DESCRIPTION =
			"com.evleren.panel.admin.desktop.global_hot_key.description";
	
	private static final String
		I18N_KEY_GLOBAL_HOT_KEY =
			"com.evleren.panel.admin.desktop.global_hot_key";

	private static final String
		I18N_KEY_GENERAL =
			"com.evleren.panel.admin.desktop.general";


	@Override
	public void startup(ComponentContext context) {
		// Runs the base startup before this section adds anything to components or binds to
		// fieldGroup.
		super.startup(context);

		Label generalLable = new Label(rootUI.__(I18N_KEY_GENERAL));
		generalLable.addStyleName("h2");
		components.add(generalLable);

		TextField globalHotKeyField =
				new TextField(rootUI.__(I18N_KEY_GLOBAL_HOT_KEY));
		globalHotKeyField.setRequired(true);
		globalHotKeyField.setRequiredError(rootUI.__(I18N_KEY_GLOBAL_HOT_KEY_REQUIRED));
		globalHotKeyField.setDescription(rootUI.__(I18N_KEY_GLOBAL_HOT_KEY_DESCRIPTION));
		globalHotKeyField.setSizeUndefined();
		components.add(globalHotKeyField);
		// Binding fails if the bound bean lacks a "globalHotkey" property.
		fieldGroup.bind(globalHotKeyField, "globalHotkey");
	}


	public void shutdown(ComponentContext context) {}


	/**
	 * Nothing is checked before commit; throwing CommitException here would stop the commit.
	 */
	@Override
	public void preCommit(FieldGroup.CommitEvent commitEvent)
			throws FieldGroup.CommitException {}


	@Override
	public void postCommit(FieldGroup.CommitEvent commitEvent)
			throws FieldGroup.CommitException {
		// The hot key is read from desktopConfig after the commit has written the field value into
		// it.
		final GlobalHotKeyEditRequest request = new GlobalHotKeyEditRequest(
				desktopConfig.getGlobalHotkey());
		rootUI.getModule(CommunicationModule.class).send(
				"com.evleren.panel.desktop.config.request-"
						+ rootUI.getActiveCoreServer().getId(),
				request, new RequestClient.Callback() {
					// A successful save gives no feedback to the user.
					@Override
					public void onSuccess(Reply reply) {}


					@Override
					public void onException(final Exception e) {
						// The failure callback arrives outside the UI request, so the log call and
						// error dialog run inside rootUI.access.
						rootUI.access(new Runnable() {
							@Override
							public void run()
							{
								logger.error("Exception saving desktop client configuration", e);
								rootUI.openErrorDialog("There was a problem saving the desktop client configuration", e);
							}
						});
					}
				});
	}


	@Override
	public int getSortOrder() {
		return 0;
	}
}
