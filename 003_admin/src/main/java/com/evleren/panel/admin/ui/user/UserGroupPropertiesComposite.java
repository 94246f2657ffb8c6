/*
 * An edit view for one user group, built on AdministrationEditComposite. The constructor sets up a
 * list beside the form, backed by the config model's user-group collection, and it formats the
 * list header with the same i18n key scheme that the group table uses. The form fields come from
 * the component factory named here. When a new group is needed, newObject supplies a blank one.
 */
package com.evleren.panel.admin.ui.user;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.Table;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.admin.ui.AdministrationEditComposite;
import com.evleren.panel.lib.admin.model.UserGroupConfiguration;

public class UserGroupPropertiesComposite extends AdministrationEditComposite<UserGroupConfiguration>
{
	private static final long serialVersionUID = 2054508029970004849L;

	public UserGroupPropertiesComposite(AdministrationRootUI rootUI, UserGroupConfiguration primaryObject)
	{
		super(rootUI);
		setShowList(true);
		// The object may be null, as it is when the group table's add action opens this view.
		setObject(primaryObject);
		setListContainer(new BeanItemContainer<>(UserGroupConfiguration.class));
		setParentAndCollection(rootUI.getCoreSession().getConfigModel(), "userGroup", rootUI.getCoreSession().getConfigModel().getUserGroups());
		setListHeaderColumnName("displayName", new Table.ColumnGenerator() {
			private static final long serialVersionUID = -8442485005075791673L;

			@Override
			public Object generateCell(Table source, Object itemId, Object columnId) 
			{
				final UserGroupConfiguration userGroup = (UserGroupConfiguration)itemId;
                // The key is built from the display name with spaces turned into underscores, and
                // the raw name is the fallback. This is the same scheme as the list table's
                // formatter.
                return rootUI.__("com.evleren.panel.admin.user.group.displayName." + userGroup.getDisplayName().replace(" ", "_"), userGroup.getDisplayName());
			}
		});
		setPrimaryObjectParameterName("userGroup");
		setComponentFactoryName("com.evleren.panel.admin.factory.UserGroupFormSection");
	}

	@Override
	protected UserGroupConfiguration newObject() {
		final UserGroupConfiguration result = new UserGroupConfiguration();
		// The display name starts as an empty string rather than null.
		result.setDisplayName("");
		return result;
	}

}
