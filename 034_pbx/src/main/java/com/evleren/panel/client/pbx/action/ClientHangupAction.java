/*
 * Adds a hang-up entry, bound to the X key, to the client action module and shows it only while
 * the hang-up presenter counts at least one active call. startup creates the presenter over
 * rootUI, subscribes to its call-count changes, builds the shortcut, registers the action and sets
 * the first visibility. The presenter's view is the licensed component, and the presenter then
 * drives visibility through activeCallCountChanged. shutdown unregisters the action and calls
 * super.shutdown before destroying the presenter.
 */
package com.evleren.panel.client.pbx.action;

import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.ui.Component;
import com.evleren.panel.client.action.ClientActionClientModule;
import com.evleren.panel.client.action.LicensedClientPopupAction;
import com.evleren.panel.client.pbx.action.ui.HangupPresenter;
import com.evleren.panel.client.pbx.action.ui.UserCallSelectionPresenter;

import org.osgi.service.component.ComponentContext;

public class ClientHangupAction extends LicensedClientPopupAction implements UserCallSelectionPresenter.CallChangeListener {
	private final static String FACTORY_NAME = "com.evleren.panel.client.factory.client_module.client_action.hangup";
	private final static String I18N_KEY_HANGUP_LABEL = "com_evleren_panel_client_pbx_action_ClientHangupAction_HangupLabel";
	private final static String I18N_KEY_HANGUP_DESCRIPTION_LABEL = "com_evleren_panel_client_pbx_action_ClientHangupAction_HangupDescriptionLabel";
	private Action action;
	private HangupPresenter hangupPresenter;

	/**
	 * The presenter is initialised and subscribed before the first visibility check, so the action
	 * starts out matching the current call count.
	 */
	public void startup(ComponentContext context) {
		super.startup(context);
		
		hangupPresenter = new HangupPresenter();
		hangupPresenter.init(rootUI);
		hangupPresenter.addCallChangeListener(this);
		
		action = new ShortcutAction("X",null, KeyCode.X, null);
		ClientActionClientModule module = rootUI.getModule(ClientActionClientModule.class);
		if (module != null) {
			module.addClientAction(this);
		}
        // Visibility is set here rather than waiting for a callback. For example, with 0 active
        // calls the action starts hidden, and with 2 it starts shown.
        setVisible(hangupPresenter.getActiveCallCount()>0);
	}

	/**
	 * The call-count listener is never removed here; only destroy is called on the presenter,
	 * after super.shutdown.
	 */
	public void shutdown(ComponentContext context) {
		ClientActionClientModule module = rootUI.getModule(ClientActionClientModule.class);
		if (module != null) {
			module.removeClientAction(this);
		}
		super.shutdown(context);
		hangupPresenter.destroy();
	}
	
	@Override
	public int getSortOrder() {
		return 40;
	}

	@Override
	public Action getActionHotKey() {
		return action;
	}

	@Override
	public String getDisplayName() {
		return rootUI.__(I18N_KEY_HANGUP_LABEL);
	}

	@Override
	public String getDescription() {
		// Reads the shortcut's caption, so startup must run first; with caption X this appends "
		// (X)" to the translated description.
		return rootUI.__(I18N_KEY_HANGUP_DESCRIPTION_LABEL)+" ("+action.getCaption()+")";
	}

	@Override
	protected Component getLicensedComponent() {
		return hangupPresenter.getView();
	}

	@Override
	public String getFactoryName() {
		return FACTORY_NAME;
	}

	@Override
	public Class<?> getClassReference() {
		return getClass();
	}

    /**
     * The argument is ignored and the count is read again from the presenter, so the result always
     * matches the presenter's current state rather than the value that was passed in.
     */
    public void activeCallCountChanged(int newActiveCallCount) {
    	setVisible(hangupPresenter.getActiveCallCount()>0);
    }


}
