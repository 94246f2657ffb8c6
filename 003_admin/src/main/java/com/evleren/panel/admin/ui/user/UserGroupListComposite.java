/*
 * Shows the configured user groups as a table with add, edit and delete actions. The rows and the
 * backing collection come from the core session's config model. Add and edit open a
 * UserGroupPropertiesComposite in the main composite. Delete refuses any selection that contains
 * the all-users group; otherwise it sends one UserGroupConfigurationDeleteRequest for the whole
 * selection to the active core server. Group names in the table are shown through an i18n lookup
 * that falls back to the raw name.
 */
package com.evleren.panel.admin.ui.user;

import com.vaadin.data.util.BeanItemContainer;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.lib.admin.model.UserGroupConfiguration;
import com.evleren.panel.lib.admin.request.user.UserGroupConfigurationDeleteRequest;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.vaadin.ITablePropertyFormatter;
import com.evleren.panel.lib.vaadin.ModelCollectionTable;
import com.evleren.panel.lib.vaadin.ModelCollectionTableProperty;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserGroupListComposite extends ModelCollectionTable<UserGroupConfiguration>
{
    private static final long serialVersionUID = 4332620216636237351L;
    private final AdministrationRootUI rootUI;
	
    private static final Logger logger = LoggerFactory.getLogger(UserGroupListComposite.class);

	public UserGroupListComposite(AdministrationRootUI rootUI)
	{
		// The container is seeded with the current user-group values. The same map is passed as
		// the collection, under the name "userGroup", with the config model as its parent.
		super(rootUI, 
			  rootUI.getMainComposite(), 
			  new BeanItemContainer<UserGroupConfiguration>(UserGroupConfiguration.class, rootUI.getCoreSession().getConfigModel().getUserGroups().values()),
			  rootUI.getCoreSession().getConfigModel(),
			  "userGroup",
			  rootUI.getCoreSession().getConfigModel().getUserGroups(),
			  null);
		this.rootUI = rootUI;
	}
	
	@Override
	protected ModelCollectionTableProperty[] generateVisibleProperies()
	{
        // The inherited application field is cast to reach the i18n lookup.
        final AdministrationRootUI app = (AdministrationRootUI) this.application;
		List<ModelCollectionTableProperty> visibleProperties = new ArrayList<>();
		// Only one column is visible, the display name, and it uses a string filter.
		visibleProperties.add(new ModelCollectionTableProperty("displayName", app.__("com_evleren_panel_admin_ui_user_UserGroupListComposite_NameLabel"), true, ModelCollectionTableProperty.FilterType.STRING));
		return visibleProperties.toArray(new ModelCollectionTableProperty[visibleProperties.size()]);
	}

	/**
     * Translates group display names via i18n keys, falling back to the raw name.
     */
    protected Map<String, ITablePropertyFormatter> getPropertyFromatters()
    {
        // Double-brace initialisation gives an anonymous HashMap holding a single entry. Only the
        // displayName column gets a formatter.
        final Map<String, ITablePropertyFormatter> formatters = new HashMap<String, ITablePropertyFormatter>(){
 			private static final long serialVersionUID = 2969914907588403006L;

		{
        	put("displayName",  new ITablePropertyFormatter()
            {
                
                @Override
                public String format(Object obj)
                {
                    // The cast assumes the displayName property is a String. A null name would
                    // throw NullPointerException at the replace call.
                    final String name = (String) obj;
                    // Spaces in the group name become underscores to form the i18n key. For
                    // example, "Sales Team" looks up
                    // "com.evleren.panel.admin.user.group.displayName.Sales_Team". The raw
                    // name is the fallback.
                    return rootUI.__("com.evleren.panel.admin.user.group.displayName." + name.replace(" ", "_"),
                                     name);
                }
            });
        }};
        return formatters;
    }

	@Override
	protected boolean allowAdd()
	{
		return true;
	}

	@Override
	protected boolean allowEdit()
	{
		return true;
	}

	@Override
	protected boolean allowDelete()
	{
		return true;
	}

	@Override
	protected void performAdd()
	{
		// Passes null as the edited object, unlike performEdit, which passes the selected group.
		rootUI.getMainComposite().openContentComposite(new UserGroupPropertiesComposite(rootUI, null));
	}

	@Override
	protected void performEdit(UserGroupConfiguration userGroup)
	{
		rootUI.getMainComposite().openContentComposite(new UserGroupPropertiesComposite(rootUI, userGroup));
		
	}

	@Override
	protected void performDelete(Set<UserGroupConfiguration> selectedObjects)
	{
        // Every selected group is checked before anything is sent. If the all-users group is in
        // the selection, the whole deletion is cancelled with one notification. For example,
        // selecting {All users, Sales} deletes nothing.
        for (UserGroupConfiguration groupConfiguration: selectedObjects)
        {
        	final AdministrationRootUI app = (AdministrationRootUI)application;
            if (groupConfiguration.getId().equals(UserGroupConfiguration.allUserGroupConfigId))
            {
                rootUI.openNotification(app.__("com_evleren_panel_admin_ui_user_UserGroupListComposite_CannotDeleteAllUserGroupNotification"));
                return;
            }
        }

        // All the remaining selected groups go into a single request.
        final UserGroupConfigurationDeleteRequest request = new UserGroupConfigurationDeleteRequest(selectedObjects);
        final CommunicationModule communicationModule = rootUI.getModule(CommunicationModule.class);

        // The destination is the fixed prefix plus the active core server's id. For example,
        // server id "7" gives "com.evleren.panel.server.core.config.request-7".
        communicationModule.send("com.evleren.panel.server.core.config.request-" + rootUI.getActiveCoreServer().getId(), request, new RequestClient.Callback()
        {
            // Nothing is done on success. The table is not changed here.
            @Override
            public void onSuccess(Reply reply)
            {
            }

            @Override
            public void onException(final Exception exception)
            {
            	// The callback may run outside the UI's request thread. UI.access runs the block
            	// while holding the UI session lock, so the error dialog can safely touch
            	// components.
            	UserGroupListComposite.this.rootUI.access(new Runnable()
            	{
					
					@Override
					public void run()
					{
						logger.error("Exception deleting user group: ", exception);
						// The message uses fixed English text plus the exception message, and no
						// i18n key.
						rootUI.openErrorDialog("There was a problem deleting the user group: " + exception.getMessage(), exception);
						
					}
				});
            }
        });
	}
}
