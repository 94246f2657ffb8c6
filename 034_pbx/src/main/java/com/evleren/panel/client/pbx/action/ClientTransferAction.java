/*
 * Adds a transfer entry, bound to the T key, to the client action module and shows it only while
 * the transfer presenter reports at least one active call. startup creates the presenter over
 * rootUI, subscribes to its call-count changes, builds the shortcut, registers the action and sets
 * the first visibility from the presenter's count. Later visibility comes from the count passed to
 * activeCallCountChanged. shutdown unregisters the action, calls super.shutdown and then destroys
 * the presenter.
 */
package com.evleren.panel.client.pbx.action;

import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.ui.Component;
import com.evleren.panel.client.action.ClientActionClientModule;
import com.evleren.panel.client.action.LicensedClientPopupAction;
import com.evleren.panel.client.pbx.action.ui.TransferPresenter;
import com.evleren.panel.client.pbx.action.ui.UserCallSelectionPresenter;

import org.osgi.service.component.ComponentContext;

public class ClientTransferAction extends LicensedClientPopupAction implements UserCallSelectionPresenter.CallChangeListener {
	private final static String FACTORY_NAME = "com.evleren.panel.client.factory.client_module.client_action.transfer";
	private final static String I18N_KEY_TRANSFER_LABEL = "com_evleren_panel_client_pbx_action_ClientTransferAction_TransferLabel";
	private final static String I18N_KEY_TRANSFER_DESCIPTION_LABEL = "com_evleren_panel_client_pbx_action_ClientTransferAction_TransferDescriptionLabel";
	private Action action;
	private TransferPresenter transferPresenter;

	public void startup(ComponentContext context) {
		super.startup(context);

		transferPresenter = new TransferPresenter();
		transferPresenter.init(rootUI);
		transferPresenter.addCallChangeListener(this);

		action = new ShortcutAction("T", null, KeyCode.T, null);
		ClientActionClientModule module = rootUI
				.getModule(ClientActionClientModule.class);
		if (module != null) {
			module.addClientAction(this);
		}

		// Starting visibility comes from the presenter's current count, so with 0 calls the action
		// begins hidden instead of waiting for a callback.
		setVisible(transferPresenter.getActiveCallCount() > 0);
	}

	public void shutdown(ComponentContext context) {
		ClientActionClientModule module = rootUI
				.getModule(ClientActionClientModule.class);
		if (module != null) {
			module.removeClientAction(this);
		}
		super.shutdown(context);
		transferPresenter.destroy();
	}

	/**
	 * Sort value 50 among the sibling actions, which use 10 to 70.
	 */
	public int getSortOrder() {
		return 50;
	}

	public Action getActionHotKey() {
		return action;
	}

	@Override
	public String getDisplayName() {
		return rootUI.__(I18N_KEY_TRANSFER_LABEL);
	}

	@Override
	public String getDescription() {
		// Reads the shortcut's caption, so startup must run first; with caption T the text ends in
		// " (T)".
		return rootUI.__(I18N_KEY_TRANSFER_DESCIPTION_LABEL)+" ("+action.getCaption()+")";
	}

	@Override
	protected Component getLicensedComponent() {
		return transferPresenter.getView();
	}

	@Override
	public String getFactoryName() {
		return FACTORY_NAME;
	}

	@Override
	public Class<?> getClassReference() {
		return getClass();
	}

	@Override
	public void activeCallCountChanged(int newActiveCallCount) {
		setVisible(newActiveCallCount > 0);
	}

}
