/*
 * Adds a park entry, bound to the P key, to the client action module and shows it only when there
 * is both an active call and at least one parking lot. startup creates the park presenter over
 * rootUI and subscribes to two kinds of callbacks from it: call-count changes and parking-lot
 * display changes. Both callbacks, and startup itself, route through updateActionVisibility, so
 * the rule lives in one place. shutdown unregisters the action, calls super.shutdown and destroys
 * the presenter, without removing either listener.
 */
package com.evleren.panel.client.pbx.action;

import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.ui.Component;
import com.evleren.panel.client.action.ClientActionClientModule;
import com.evleren.panel.client.action.LicensedClientPopupAction;
import com.evleren.panel.client.pbx.action.ui.ParkPresenter;
import com.evleren.panel.client.pbx.action.ui.ParkingLotSelectionPresenter;
import com.evleren.panel.client.pbx.action.ui.UserCallSelectionPresenter;

import org.osgi.service.component.ComponentContext;

public class ClientParkAction extends LicensedClientPopupAction implements UserCallSelectionPresenter.CallChangeListener, ParkingLotSelectionPresenter.ParkingLotDisplayChangeListener {
	private final static String FACTORY_NAME = "com.evleren.panel.client.factory.client_module.client_action.park";
	private final static String I18N_KEY_PARK_LABEL = "com_evleren_panel_client_pbx_action_ClientParkAction_ParkLabel";
	private final static String I18N_KEY_PARK_DESCIPTION_LABEL = "com_evleren_panel_client_pbx_action_ClientParkAction_ParkDescriptionLabel";
	private Action action;
	private ParkPresenter parkPresenter;

	/**
	 * Both listeners are added before the first updateActionVisibility call, so a change that
	 * arrives after startup is not missed.
	 */
	public void startup(ComponentContext context) {
		super.startup(context);

		parkPresenter = new ParkPresenter();
		parkPresenter.init(rootUI);
		parkPresenter.addCallChangeListener(this);
		parkPresenter.addParkingLotDisplayChangeListener(this);
		
		action = new ShortcutAction("P",null, KeyCode.P, null);
		ClientActionClientModule module = rootUI.getModule(ClientActionClientModule.class);
		if (module != null) {
			module.addClientAction(this);
		}

		// Sets the starting visibility from the presenter's current counts rather than waiting for
		// a callback.
		updateActionVisibility();
	}

	public void shutdown(ComponentContext context) {
		ClientActionClientModule module = rootUI.getModule(ClientActionClientModule.class);
		if (module != null) {
			module.removeClientAction(this);
		}
		super.shutdown(context);
		parkPresenter.destroy();
	}

	public String getFactoryName() {
		return FACTORY_NAME;
	}

	public Class<?> getClassReference() {
		return getClass();
	}

	public int getSortOrder() {
		return 70;
	}
	
	public Action getActionHotKey() {
		return action;
	}

	@Override
	public String getDisplayName() {
		return rootUI.__(I18N_KEY_PARK_LABEL);	}

	@Override
	public String getDescription() {
		// Reads the shortcut's caption, so startup must run first; with caption P the text ends in
		// " (P)".
		return rootUI.__(I18N_KEY_PARK_DESCIPTION_LABEL)+" ("+action.getCaption()+")";
	}



	@Override
	protected Component getLicensedComponent() {
		return parkPresenter.getView();
	}

	@Override
	public void activeCallCountChanged(int newActiveCallCount) {
		updateActionVisibility();
	}

	@Override
	public void parkingLotDisplayChanged(int parkingLotCount) {
		updateActionVisibility();
	}

	/**
	 * Both counts must be positive. For example, 1 call with 0 lots hides the action, 0 calls with
	 * 3 lots hides it, and 1 call with 3 lots shows it.
	 */
	private void updateActionVisibility() {
		setVisible(parkPresenter.getActiveCallCount() > 0 && parkPresenter.getParkingLotCount() > 0);
	}
}
