/*
 * Shows user status configurations from the core session's config model in a table, with an icon
 * column for the type and a translated name column. A container filter hides every status marked
 * as user-created. Add and edit open UserStatusPropertiesComposite, with null for a new status.
 * Delete sends one delete request per selected status to the active core server. It first refuses
 * the whole selection if it contains one fixed, protected id.
 */
package com.evleren.panel.admin.ui.status;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Embedded;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.lib.admin.model.UserStatusConfig;
import com.evleren.panel.lib.admin.request.status.UserStatusDeleteRequest;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.vaadin.GeneratedTableProperty;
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

public class UserStatusListComposite extends ModelCollectionTable<UserStatusConfig>
{
	private static final String	USER_STATUS_LIST_COMPOSITE_TYPE_LABEL	= "com_evleren_panel_admin_ui_status_UserStatusListComposite_TypeLabel";

	private static final String	USER_STATUS_LIST_COMPOSITE_NAME_LABEL	= "com_evleren_panel_admin_ui_status_UserStatusListComposite_NameLabel";

	private static final String STATUS_NOT_DELETEABLE_MESSAGE = "com_evleren_panel_admin_ui_status_UserStatusListComposite_StatusNotDeleteableMessage";

	private static final long serialVersionUID = 4332620216636237351L;
	private final AdministrationRootUI rootUI;
	private static final Logger logger = LoggerFactory.getLogger(UserStatusListComposite.class);

	public UserStatusListComposite(AdministrationRootUI app)
	{
		// The container is filled from the values of the config model's userStatuses map. The same
		// map and the collection name "userStatus" are also handed to the base table.
		super(app, app.getMainComposite(), new BeanItemContainer<UserStatusConfig>(UserStatusConfig.class, app.getCoreSession().getConfigModel().getUserStatuses().values()), app
				.getCoreSession().getConfigModel(), "userStatus", app.getCoreSession().getConfigModel().getUserStatuses(), null);

		this.rootUI = app;
		// This filter on the data source keeps only statuses that were not created by users.
		this.getDataSource().addContainerFilter(new StatusFilter());
	}

	@Override
	protected Map<String, ITablePropertyFormatter> getPropertyFromatters()
	{
		// An anonymous HashMap whose initializer registers one formatter, keyed by the "name"
		// property.
		return new HashMap<String, ITablePropertyFormatter>()
		{
			private static final long serialVersionUID = 2969914907588403006L;

			{
				put("name", new ITablePropertyFormatter()
				{

					@Override
					public String format(Object object)
					{
						String name = (String) object;
						// Spaces become underscores in the translation key, and the raw name is
						// passed as the second argument. For example, "Out of office" looks up
						// "com.evleren.panel.admin.user.status.displayName.Out_of_office".
						return rootUI.__("com.evleren.panel.admin.user.status.displayName." + name.replace(" ", "_"), name);
					}
				});
			}
		};
	}

	/**
	 * Returns the list of properties that will be visible to the table.
	 */
	@Override
	protected ModelCollectionTableProperty[] generateVisibleProperies()
	{
		AdministrationRootUI app = (AdministrationRootUI) application;
		List<ModelCollectionTableProperty> visibleProperties = new ArrayList<ModelCollectionTableProperty>();
		
		// The columns are ordered with the type icon first and then the name, which can be
		// filtered as a string.
		visibleProperties.add(new TypeColumnGenerator());
		visibleProperties.add(new ModelCollectionTableProperty("name", app.__(USER_STATUS_LIST_COMPOSITE_NAME_LABEL), true,
				ModelCollectionTableProperty.FilterType.STRING));

		return visibleProperties.toArray(new ModelCollectionTableProperty[visibleProperties.size()]);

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
		rootUI.getMainComposite().openContentComposite(new UserStatusPropertiesComposite(rootUI, null));
	}

	@Override
	protected void performEdit(UserStatusConfig selectedObject)
	{
		rootUI.getMainComposite().openContentComposite(new UserStatusPropertiesComposite(rootUI, selectedObject));
	}

	@Override
	protected void performDelete(Set<UserStatusConfig> selectedObjects)
	{
		for (UserStatusConfig statusObject : selectedObjects)
		{
			// If any selected status has this fixed id, a notification appears and the method
			// returns before sending anything, so the other selected statuses are not deleted
			// either.
			if(statusObject.getId().equals("215734e0-383d-11e2-81c1-0800200c9a66"))
			{
				rootUI.openNotification(((AdministrationRootUI)application).__(STATUS_NOT_DELETEABLE_MESSAGE));
				return;
			}
		}

		// This loop runs only after the check above passes for every selected status. From here on
		// each status is sent as its own request, and each one can fail independently.
		for (UserStatusConfig statusObject : selectedObjects)
		{
			UserStatusDeleteRequest deleteRequest = new UserStatusDeleteRequest(statusObject);
		
			// The destination ends with the active core server's id. For example, id "abc" gives
			// "com.evleren.panel.server.core.config.request-abc". Successful replies are ignored.
			rootUI.getModule(CommunicationModule.class).send("com.evleren.panel.server.core.config.request-" + rootUI.getActiveCoreServer().getId(), deleteRequest,
			new RequestClient.Callback()
			{
		
				public void onSuccess(Reply reply)
				{
				}
		
				public void onException(final Exception exception)
				{
					// show an error
					rootUI.access(
						new Runnable()
						{
				
							public void run()
							{
								logger.error("Exception deleting user status: ", exception);
								rootUI.openErrorDialog("There was a problem deleting the status: " + exception.getMessage(), exception);
							}
						}
					);
				}
			});
		}
	}

	@Override
	protected UserStatusConfig getTopLevelObject(ModelObject object)
	{
		// Only UserStatusConfig objects count as top-level objects here, and anything else returns
		// null.
		if (object instanceof UserStatusConfig)
		{
			return (UserStatusConfig) object;
		}
		return null;
	}

	private class StatusFilter implements Container.Filter
	{
		private static final long serialVersionUID = -7709060909126689770L;

		@Override
		public boolean passesFilter(Object itemId, Item item) throws UnsupportedOperationException {
			UserStatusConfig status = (UserStatusConfig)itemId;
			return (!status.isUserCreated());
		}

		@Override
		public boolean appliesToProperty(Object propertyId) {
			// Returning true makes the filter count as affected by any property.
			return true;
		}
	}

	private class TypeColumnGenerator extends GeneratedTableProperty
	{
		public TypeColumnGenerator()
		{
			super("type", ((AdministrationRootUI) application).__(USER_STATUS_LIST_COMPOSITE_TYPE_LABEL), false, null);
		}

		public Object build(Object bean)
		{
			UserStatusConfig status = (UserStatusConfig) bean;
			// The icon path is built from the status type. For example, type "available" loads
			// "images/user_status_available.png" from the theme, and the raw type is used as the
			// tooltip.
			Embedded em = new Embedded(null, new ThemeResource("images/user_status_" + status.getType() + ".png"));
			em.setDescription(status.getType());
			return em;
		}
	}

}
