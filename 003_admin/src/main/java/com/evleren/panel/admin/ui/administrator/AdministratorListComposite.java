/*
 * Shows the configuration model's administrators in a ModelCollectionTable, with filterable
 * user-name and super-user columns. Add and edit open an AdministratorPropertiesWindow on the root
 * UI. Delete sends an AdminDeleteRequest to the server, and is refused when the selection includes
 * the logged-in user.
 */
package com.evleren.panel.admin.ui.administrator;

import com.vaadin.data.util.BeanItemContainer;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.admin.ui.MainComposite;
import com.evleren.panel.lib.admin.model.Administrator;
import com.evleren.panel.lib.admin.request.admin.AdminDeleteRequest;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.vaadin.ModelCollectionTable;
import com.evleren.panel.lib.vaadin.ModelCollectionTableProperty;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a filterable list of administrators
 *
 */
public class AdministratorListComposite extends ModelCollectionTable<Administrator> {
	private final AdministrationRootUI app;
	private static final long serialVersionUID = 1L;
	private static Logger logger = LoggerFactory.getLogger(AdministratorListComposite.class);
	
	public AdministratorListComposite(MainComposite mainComposite) {
		// The container is seeded from the values of the administrators map, and the map itself is
		// passed to the superclass too.
		super(mainComposite.getRootUI(), 
				mainComposite, 
				new BeanItemContainer<Administrator>(Administrator.class, 
						mainComposite.getRootUI().getConfigurationModel().getAdministrators().values()), 
				mainComposite.getRootUI().getConfigurationModel(), 
				"administrator",
				mainComposite.getRootUI().getConfigurationModel().getAdministrators(),
				null);
		this.app = mainComposite.getRootUI();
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
	protected ModelCollectionTableProperty[] generateVisibleProperies() {
		AdministrationRootUI app = ((AdministrationRootUI)this.application);
		
		// Each column names a bean property and a caption; the name filters as text and the
		// super-user flag as a boolean.
		return new ModelCollectionTableProperty[] {
				new ModelCollectionTableProperty("userName", app.__("com_evleren_panel_admin_ui_administrator_AdministratorListComposite_UserNameLabel"), true, ModelCollectionTableProperty.FilterType.STRING),
				new ModelCollectionTableProperty("superUser", app.__("com_evleren_panel_admin_ui_administrator_AdministratorListComposite_SuperAdminLabel"), true, ModelCollectionTableProperty.FilterType.BOOLEAN)};
	}
	
	@Override
	protected void performAdd() {
		// Passes null where editing passes the chosen administrator.
		app.addWindow(new AdministratorPropertiesWindow(null, (MainComposite)mainComposite));
	}
	
	@Override
	protected void performEdit(Administrator administrator) {
		app.addWindow(new AdministratorPropertiesWindow(administrator, (MainComposite)mainComposite));
	}
	
	@Override
	protected void performDelete(Set<Administrator> selectedObjects) {
		// Set.contains matches the current user by equals and hashCode. On a match nothing is
		// deleted, including the other selected administrators.
		if (selectedObjects.contains(((AdministrationRootUI)application).getCurrentUser())) {
			logger.error("Failed to delete administrators: Cannot remove user you are logged into");
			application.openNotification(app.__("com_evleren_panel_admin_ui_administrator_AdministratorListComposite_RemovedCurrentUserNotification"));
		} else {
			app.getCommunicationService().getRequestConnection().send("com.evleren.panel.server", 
					new AdminDeleteRequest(selectedObjects), new RequestClient.Callback() {
						@Override
						public void onSuccess(Reply reply) {
						}

						@Override
						public void onException(Exception e) {
							// A failure is logged and shown in an error dialog; the table itself
							// is not touched here.
							logger.error("Exception deleting admins", e);
							application.openErrorDialog("There was a problem deleting the administrators.", e);
						}
			});
		}
	}
	
}
