/*
 * Adds a conference entry, bound to the R key, to the client action module and shows it only while
 * the conference presenter says a room may be created. startup builds the presenter over rootUI,
 * subscribes to it, creates the shortcut and registers the action. shutdown unregisters the
 * action, unsubscribes, destroys the presenter and then calls super.shutdown. The presenter's view
 * is the component returned as the licensed content, and its canCreateRoom callback is the only
 * place this class changes its own visibility.
 */
package com.evleren.panel.client.pbx.action;

import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.ui.Component;
import com.evleren.panel.client.action.ClientActionClientModule;
import com.evleren.panel.client.action.LicensedClientPopupAction;
import com.evleren.panel.client.pbx.action.ui.ConferencePresenter;

import org.osgi.service.component.ComponentContext;

public class ClientConferenceAction extends LicensedClientPopupAction implements ConferencePresenter.ConferenceListener {
	
	private final static String I18N_KEY_CONFERENCE_DESCRIPTION_LABEL = "com_evleren_panel_client_pbx_action_ClientConferenceAction_ConferenceDescriptionLabel";
	private final static String I18N_KEY_CONFERENCE_LABEL = "com_evleren_panel_client_pbx_action_ClientConferenceAction_ConferenceLabel";
	private final static String FACTORY_NAME = "com.evleren.panel.client.factory.client_module.client_action.conference";
	private Action action;
	private ConferencePresenter conferencePresenter;

	/**
	 * super.startup runs before anything here reads rootUI. The presenter is initialised before
	 * this action subscribes to it, and the shortcut is built before registration so
	 * getActionHotKey and getDescription have a value to read.
	 */
	public void startup(ComponentContext context) {
		super.startup(context);
		
		conferencePresenter = new ConferencePresenter();
		conferencePresenter.init(rootUI);
		conferencePresenter.addConferenceListener(this);
		
		action = new ShortcutAction("R",null, KeyCode.R, null);
		ClientActionClientModule module = rootUI.getModule(ClientActionClientModule.class);
		// With no action module present, the action is simply not registered, but the presenter
		// stays live until shutdown.
		if(module!=null) {
			module.addClientAction(this);
		}
	}
	
	public void shutdown(ComponentContext context) {
		ClientActionClientModule module = rootUI.getModule(ClientActionClientModule.class);
		if(module!=null) {
			module.removeClientAction(this);
		}
		conferencePresenter.removeConferenceListener(this);
		conferencePresenter.destroy();

		super.shutdown(context);
	}

	/**
	 * The sibling actions use sort values from 10 to 70 in steps of ten; this one takes 20.
	 */
	public int getSortOrder() {
		return 20;
	}

	public Action getActionHotKey() {
		return action;
	}

	public String getFactoryName() {
		return FACTORY_NAME;
	}

	public Class<?> getClassReference() {
		return getClass();
	}

	@Override
	public String getDisplayName() {
		return rootUI.__(I18N_KEY_CONFERENCE_LABEL);
	}


	/**
	 * Reads the shortcut's caption, so startup must run first; with caption R the result is the
	 * translated description followed by " (R)".
	 */
	public String getDescription() {
		return rootUI.__(I18N_KEY_CONFERENCE_DESCRIPTION_LABEL)+" ("+action.getCaption()+")";
	}

	@Override
	protected Component getLicensedComponent() {
		return conferencePresenter.getView();
	}

	@Override
	public void canCreateRoom(boolean canCreateRoom) {
		setVisible(canCreateRoom);
	}
}
