/*
 * Supplies the users and security entry of the administration menu with sort order 10. Its
 * label-only top item has four sub-items: user list, user groups, permissions and contact options.
 * Three of them open newly built views, while permissions asks the main composite to open a
 * presenter by an identifier string.
 */
package com.evleren.panel.admin.ui.menu.items;

import com.vaadin.ui.MenuBar;
import com.evleren.panel.admin.menu.service.AbstractAdministrationMenuItem;
import com.evleren.panel.admin.ui.contact.ContactOptionsPresenter;
import com.evleren.panel.admin.ui.user.UserGroupListComposite;
import com.evleren.panel.admin.ui.user.UserListComposite;

public class UsersMenuItem extends AbstractAdministrationMenuItem {

	private static final String I18N_KEY_PERMISSIONS = "com.evleren.panel.admin.menu.users_and_security.permissions.label";
	private static final String I18N_KEY_CONTACT = "com.evleren.panel.admin.menu.users_and_security.contact.label";
	
	@Override
	public int getSortOrder() {
		return 10;
	}

	@Override
	public void buildItem(MenuBar.MenuItem item) {
		item.setText(rootUI.__("com.evleren.panel.admin.menu.users_and_security.label"));
		item.addItem(rootUI.__("com.evleren.panel.admin.menu.users_and_security.users.label"), new MenuBar.Command() {

			private static final long serialVersionUID = -1000137385572549927L;

			@Override
			public void menuSelected(MenuBar.MenuItem selectedItem) {
				rootUI.getMainComposite().openContentComposite(new UserListComposite(rootUI));
			}
		});
		item.addItem(rootUI.__("com.evleren.panel.admin.menu.users_and_security.user_groups.label"), new MenuBar.Command() {

			private static final long serialVersionUID = -5528556608227077384L;

			@Override
			public void menuSelected(MenuBar.MenuItem selectedItem) {
				rootUI.getMainComposite().openContentComposite(new UserGroupListComposite(rootUI));
			}
		});
		item.addItem(rootUI.__(I18N_KEY_PERMISSIONS), new MenuBar.Command() {

			private static final long serialVersionUID = 6740032585866491226L;

			@Override
			public void menuSelected(MenuBar.MenuItem selectedItem) {
				// Only the string is passed to openPresenter, and no permissions view class is
				// referenced here.
				rootUI.getMainComposite().openPresenter("com.evleren.panel.admin.factory.presenter.permissions");
			}
		});
		item.addItem(rootUI.__(I18N_KEY_CONTACT), new MenuBar.Command() {
			
			private static final long serialVersionUID = -3661868272652421478L;
			
			@Override
			public void menuSelected(MenuBar.MenuItem selectedItem) {			
				// A new ContactOptionsPresenter is built on each selection and only its view is
				// handed to the main composite. No field here keeps the presenter.
				rootUI.getMainComposite().openContentComposite(new ContactOptionsPresenter(rootUI).getView());
			}
		});
	}

}
