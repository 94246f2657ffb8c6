/*
 * Adds a call entry, bound to the C key, to the client action module and shows it only while the
 * originate presenter holds at least one extension. startup creates the presenter over rootUI,
 * subscribes to its extension changes, builds the shortcut, registers the action and sets the
 * first visibility. After that, each extensionChanged callback checks the count again. shutdown
 * unregisters the action, calls super.shutdown and then destroys the presenter.
 */
package com.evleren.panel.client.pbx.action;

import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.ui.Component;
import com.evleren.panel.client.action.ClientActionClientModule;
import com.evleren.panel.client.action.LicensedClientPopupAction;
import com.evleren.panel.client.pbx.action.ui.OriginatePanel;
import com.evleren.panel.client.pbx.action.ui.OriginatePresenter;
import com.evleren.panel.lib.pbx.model.Extension;

import org.osgi.service.component.ComponentContext;

public class ClientOriginateAction  extends LicensedClientPopupAction implements OriginatePanel.OriginateListener {

	private final static String I18N_KEY_CALL_DESCRIPTION_LABEL = "com_evleren_panel_client_pbx_action_ClientOriginateAction_CallDescriptionLabel";
	private final static String I18N_KEY_CALL_LABEL = "com_evleren_panel_client_pbx_action_ClientOriginateAction_CallLabel";
	private final static String FACTORY_NAME = "com.evleren.panel.client.factory.client_module.client_action.originate";
	private Action action;
	private OriginatePresenter originatePresenter;

	/**
	 * The subscription and the shortcut both exist before registration, and the first visibility
	 * check runs last so that it sees the presenter's current extensions.
	 */
	public void startup(ComponentContext context) {
		super.startup(context);

		originatePresenter = new OriginatePresenter();
		originatePresenter.init(rootUI);
		originatePresenter.addOriginateListener(this);

		action = new ShortcutAction("C", null, KeyCode.C, null);
		ClientActionClientModule module = rootUI
				.getModule(ClientActionClientModule.class);
		if (module != null) {
			module.addClientAction(this);
		}
		// With an extension count of 0 the action starts hidden; with a count of 1 or more it
		// starts shown.
		setVisible(originatePresenter.extensionCount() > 0);
	}

	public void shutdown(ComponentContext context) {
		ClientActionClientModule module = rootUI
				.getModule(ClientActionClientModule.class);
		if (module != null) {
			module.removeClientAction(this);
		}
		super.shutdown(context);
		originatePresenter.destroy();
	}

	public int getSortOrder() {
		return 30;
	}

	public Action getActionHotKey() {
		return action;
	}

	@Override
	public String getDisplayName() {
		return rootUI.__(I18N_KEY_CALL_LABEL);
	}

	@Override
	public String getDescription() {
		// Depends on the shortcut set in startup; with caption C the description ends in " (C)".
		return rootUI.__(I18N_KEY_CALL_DESCRIPTION_LABEL)+" ("+action.getCaption()+")";
	}

	@Override
	protected Component getLicensedComponent() {
		return originatePresenter.getView();
	}

	@Override
	public String getFactoryName() {
		return FACTORY_NAME;
	}

	@Override
	public Class<?> getClassReference() {
		return ClientOriginateAction.class;
	}

	@Override
	public void extensionChanged(Extension e) {
		setVisible(originatePresenter.extensionCount() > 0);
	}

}
