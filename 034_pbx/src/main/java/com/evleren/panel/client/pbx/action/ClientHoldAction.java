/*
 * Adds a hold entry, bound to the H key, to the client action module and shows it only while there
 * is at least one active call. startup creates the hold presenter over rootUI, subscribes to its
 * call-count changes, builds the shortcut, registers the action and sets the first visibility from
 * the presenter's count. Later changes arrive through activeCallCountChanged. shutdown unregisters
 * the action and destroys the presenter before calling super.shutdown.
 */
package com.evleren.panel.client.pbx.action;

import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.ui.Component;
import com.evleren.panel.client.action.ClientActionClientModule;
import com.evleren.panel.client.action.LicensedClientPopupAction;
import com.evleren.panel.client.pbx.action.ui.HoldPresenter;
import com.evleren.panel.client.pbx.action.ui.UserCallSelectionPresenter;

import org.osgi.service.component.ComponentContext;

public class ClientHoldAction extends LicensedClientPopupAction implements
		UserCallSelectionPresenter.CallChangeListener {

	private final static String I18N_KEY_HOLD_DESCRIPTION_LABEL = "com_evleren_panel_client_pbx_action_ClientHoldAction_HoldDescriptionLabel";
	private final static String I18N_KEY_HOLD_LABEL = "com_evleren_panel_client_pbx_action_ClientHoldAction_HoldLabel";
                
	private final static String FACTORY_NAME = "com.evleren.panel.client.factory.client_module.client_action.hold";
	private Action action;
	private HoldPresenter holdPresenter;

	/**
	 * The first visibility comes from the presenter's count at startup. Without it, the action
	 * would keep its default visibility until the first call-count change.
	 */
	public void startup(ComponentContext context) {
		super.startup(context);

		holdPresenter = new HoldPresenter();
		holdPresenter.init(rootUI);
		holdPresenter.addCallChangeListener(this);

		action = new ShortcutAction("H", null, KeyCode.H, null);
		ClientActionClientModule module = rootUI
				.getModule(ClientActionClientModule.class);
		if (module != null) {
			module.addClientAction(this);
		}

		setVisible(holdPresenter.getActiveCallCount() > 0);
	}

	public void shutdown(ComponentContext context) {
		ClientActionClientModule module = rootUI
				.getModule(ClientActionClientModule.class);
		if (module != null) {
			module.removeClientAction(this);
		}
		// The presenter is destroyed before super.shutdown, the reverse of the order used in
		// startup.
		holdPresenter.destroy();
		super.shutdown(context);
	}

	public String getFactoryName() {
		return FACTORY_NAME;
	}

	public Class<?> getClassReference() {
		return getClass();
	}

	/**
	 * Sort value 60 among the sibling actions, which use 10 to 70.
	 */
	public int getSortOrder() {
		return 60;
	}

	public Action getActionHotKey() {
		return action;
	}

	@Override
	public String getDisplayName() {
		return rootUI.__(I18N_KEY_HOLD_LABEL);
	}

	@Override
	public String getDescription() {
		// Reads the shortcut's caption, so startup must run first; with caption H the text ends in
		// " (H)".
		return rootUI.__(I18N_KEY_HOLD_DESCRIPTION_LABEL)+" ("+action.getCaption()+")";
	}

	@Override
	protected Component getLicensedComponent() {
		return holdPresenter.getView();
	}

	@Override
	public void activeCallCountChanged(int newActiveCallCount) {
		setVisible(newActiveCallCount > 0);
	}
}
