/*
 * Edits a single user status config next to a list of statuses from the core session's config
 * model. A null object means a new status, and newObject supplies its defaults. The constructor
 * sets up the list container, the parent collection, the form-section factory name and a list
 * column with translated names. It also applies the same filter as the list table, which hides
 * user-created statuses.
 */
package com.evleren.panel.admin.ui.status;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.Table;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.admin.ui.AdministrationEditComposite;
import com.evleren.panel.lib.admin.model.UserStatusConfig;

public class UserStatusPropertiesComposite extends AdministrationEditComposite<UserStatusConfig>
{
	private static final long serialVersionUID = 2054508029970004849L;

	public UserStatusPropertiesComposite(AdministrationRootUI app, UserStatusConfig object)
	{
		super(app);
		setShowList(true);
		// The object is null when this screen is opened from UserStatusListComposite.performAdd.
		setObject(object);
		setListContainer(new BeanItemContainer<UserStatusConfig>(UserStatusConfig.class));
		setParentAndCollection(app.getCoreSession().getConfigModel(), "userStatus", app.getCoreSession().getConfigModel().getUserStatuses());

		setListHeaderColumnName("name", new Table.ColumnGenerator()
		{
			
			private static final long serialVersionUID = -8442485005075791673L;
			
			public Object generateCell(Table source, Object itemId, Object columnId)
			{
				UserStatusConfig status = (UserStatusConfig)itemId;
				// This uses the same key scheme as the list table's name formatter, with spaces in
				// the name replaced by underscores.
				return app.__("com.evleren.panel.admin.user.status.displayName." + status.getName().replace(" ", "_"), status.getName());
			}
		});
		
		setPrimaryObjectParameterName("userStatus");
		setComponentFactoryName("com.evleren.panel.admin.factory.UserStatusFormSection");
		this.addListFilter(new StatusFilter());
	}

	@Override
	protected UserStatusConfig newObject()
	{
		// A new status starts with an empty name and note and the type "available".
		UserStatusConfig newObject =  new UserStatusConfig();
		newObject.setName("");
		newObject.setNote("");
		newObject.setType("available");
		return newObject;
	}
	
	private class StatusFilter implements Container.Filter {
		private static final long serialVersionUID = -7709060909126689770L;

		@Override
		public boolean passesFilter(Object itemId, Item item) throws UnsupportedOperationException {
			UserStatusConfig status = (UserStatusConfig)itemId;
			return (!status.isUserCreated());
		}

		@Override
		public boolean appliesToProperty(Object propertyId) {
			return true;
		}
	}
}
