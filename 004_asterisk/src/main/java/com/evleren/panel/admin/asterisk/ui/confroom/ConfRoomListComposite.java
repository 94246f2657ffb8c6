/*
 * Table of the conference rooms held in the session's configuration model, with filterable columns
 * for name, identifier, destination extension and destination context. Adding and editing open a
 * ConfRoomPropertiesComposite in the main composite, and a double click edits the clicked row.
 * Deleting sends one delete request for the whole selection to the core server named by the
 * session. Replies and failures come back through callbacks and reach the UI through
 * rootUI.access.
 */
package com.evleren.panel.admin.asterisk.ui.confroom;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.ui.Notification;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.admin.asterisk.session.AsteriskAdministrationSession;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfRoomConfiguration;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskConfRoomConfigurationDeleteRequest;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.vaadin.ModelCollectionTable;
import com.evleren.panel.lib.vaadin.ModelCollectionTableProperty;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfRoomListComposite extends ModelCollectionTable<AsteriskConfRoomConfiguration> {
	private static final long serialVersionUID = -3601313447347950947L;
	private static final Logger logger = LoggerFactory.getLogger(ConfRoomListComposite.class);

	private final AdministrationRootUI rootUI;
	private final AsteriskAdministrationSession session;
	
	public ConfRoomListComposite(AsteriskAdministrationSession session) {
		// The container is filled from the conf rooms present in the configuration model when the
		// table is built. The model, the "confRoom" name and the same collection are also passed
		// to the base class.
		super(session.getRootUI(), session.getRootUI().getMainComposite(), 
				new BeanItemContainer<AsteriskConfRoomConfiguration>(AsteriskConfRoomConfiguration.class, session.getConfigurationModel().getConfRooms().values()), 
				session.getConfigurationModel(), "confRoom", session.getConfigurationModel().getConfRooms(), null);
		rootUI = session.getRootUI();
		this.session = session;
	}

	@Override
	protected ModelCollectionTableProperty[] generateVisibleProperies() {
		// application is an inherited field. It is cast to AdministrationRootUI so that its __
		// method can supply the header label of each column.
		AdministrationRootUI app = (AdministrationRootUI) application;
		return new ModelCollectionTableProperty[] {
				new ModelCollectionTableProperty("name", app.__("com_evleren_panel_admin_asterisk_ConfRoomListComposite_NameLabel"), true, ModelCollectionTableProperty.FilterType.STRING),
				new ModelCollectionTableProperty("identifier", app.__("com_evleren_panel_admin_asterisk_ConfRoomListComposite_PBXIdentifierLabel"), true, ModelCollectionTableProperty.FilterType.STRING), 
				new ModelCollectionTableProperty("destinationExtension", app.__("com_evleren_panel_admin_asterisk_ConfRoomListComposite_DestinationExtensionLabel"), true, ModelCollectionTableProperty.FilterType.STRING), 
				new ModelCollectionTableProperty("destinationContext", app.__("com_evleren_panel_admin_asterisk_ConfRoomListComposite_DestinationContextLabel"), true, ModelCollectionTableProperty.FilterType.STRING)};
	}

	@Override
	protected void onClick(ItemClickEvent event) {
		// Single clicks do nothing here. A double click looks up the bean behind the clicked item
		// id and opens it for editing.
		if (event.isDoubleClick())  performEdit(getDataSource().getItem(event.getItemId()).getBean());
	}	

	@Override
	protected boolean allowAdd() {
		return true;
	}

	@Override
	protected boolean allowEdit() {
		return true;
	}

	@Override
	protected boolean allowDelete() {
		return true;
	}

	@Override
	protected void performAdd() {
		// Passing null instead of a room marks this as an add, so the properties composite
		// receives no existing object.
		rootUI.getMainComposite().openContentComposite(new ConfRoomPropertiesComposite(rootUI, null));		
	}

	@Override
	protected void performEdit(AsteriskConfRoomConfiguration confRoom) {
		rootUI.getMainComposite().openContentComposite(new ConfRoomPropertiesComposite(rootUI, confRoom));
	}
	
	@Override
	protected void performDelete(Set<AsteriskConfRoomConfiguration> selectedObjects) {
		AsteriskConfRoomConfigurationDeleteRequest request = new AsteriskConfRoomConfigurationDeleteRequest(selectedObjects);
		CommunicationModule communicationModule = rootUI.getModule(CommunicationModule.class);
		// The channel suffix is the id of the session's core server, so the request goes to that
		// server's asterisk config channel. A reply that carries a message is shown as a warning;
		// a reply without one shows nothing.
		communicationModule.send("com.evleren.panel.server.core.asterisk.config.request-"+session.getCoreServer().getId(), request, new RequestClient.Callback() {
			@Override public void onSuccess(Reply reply) {
				if(reply.getMessage() != null) {
					// access locks the UI session before the notification is shown, which Vaadin
					// requires when the callback runs on a thread other than the UI request.
					rootUI.access(new Runnable() {
						@Override public void run() {
							Notification.show(reply.getMessage(), Notification.Type.WARNING_MESSAGE);
						}
					});
				}
			}
			@Override public void onException(Exception exception) {
				// Both the log entry and the error dialog run inside access. The dialog shows a
				// fixed text followed by the exception message.
				rootUI.access(new Runnable() {
					@Override public void run() {
						logger.error("Exception deleting asterisk conference room: ", exception);
						rootUI.openErrorDialog("There was a problem deleting the conference room: "+exception.getMessage(), exception);
					}
				});
			}
		});
	}
}
