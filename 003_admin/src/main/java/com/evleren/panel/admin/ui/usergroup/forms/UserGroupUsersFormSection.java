/*
 * Shows a user group's members as a token field in an admin form section and keeps it in step with
 * the configuration model. startup gets the core administration session and, only on the first
 * run, builds a title label and a token field whose choices are every user in the model, seeded
 * with the group's current users. Picking a user from the field adds it to the group, and clicking
 * a token removes it. Listeners on the model's "user" collection and on each user's "username"
 * property update the choice container inside UI access, and shutdown removes them, so startup and
 * shutdown must be paired.
 */
package com.evleren.panel.admin.ui.usergroup.forms;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Label;
import com.evleren.panel.admin.session.CoreAdministrationSession;
import com.evleren.panel.admin.session.SessionNotAvailableException;
import com.evleren.panel.admin.usergroup.service.UserGroupFormSection;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserGroupConfiguration;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.osgi.service.component.ComponentContext;
import org.vaadin.tokenfield.TokenField;

public class UserGroupUsersFormSection extends UserGroupFormSection implements PropertyChangeListener, CollectionChangeListener {
	private static final String I18N_KEY_TITLE = 
			"com_evleren_panel_admin_ui_user_UserGroupPropertiesComposite_UsersLabel";
	private static final String I18N_KEY_USER_TOKEN_DESCRIPTION = 
			"com.evleren.panel.admin.ui.user.UserGroupPropertiesComposite.user.token.description";
	private static final String I18N_KEY_ENTER_USER_NAME_PROMPT = 
			"com_evleren_panel_admin_ui_user_UserGroupPropertiesComposite_EnterUserNamePrompt";
	private CoreAdministrationSession session;
	private BeanItemContainer<UserConfiguration> users;
	private final TokenField userTokenField = new UsersTokenField();

	public UserGroupUsersFormSection() {
	}

	@Override
	public void startup(ComponentContext context) {
		super.startup(context);
		try {
			// A missing session is turned into an IllegalStateException, so startup stops before
			// any component is built.
			session = (CoreAdministrationSession) rootUI.getSessionManager().getSession("com.evleren.panel.admin.session.CoreAdministrationSession");
		} catch (SessionNotAvailableException e) {
			throw new IllegalStateException(e);
		}
		// Components and tokens are only set up when the list is still empty, so a repeated startup
		// reuses them. The model listeners below are registered on every startup, since shutdown
		// removes them.
		if (components.isEmpty()) {
			Label title = new Label(rootUI.__(I18N_KEY_TITLE));
			title.addStyleName("h2");
			components.add(title);
			
			// The container holds all users in the model, not only group members; it is the list
			// the field filters and picks from.
			users = new BeanItemContainer<UserConfiguration>(UserConfiguration.class, session.getConfigModel().getUsers().values());

			// userGroup is set by super.startup, which must run first; the all-users group gets a
			// disabled field, so its membership cannot be edited here.
			userTokenField.setEnabled(!userGroup.getId().equals(UserGroupConfiguration.allUserGroupConfigId));
			userTokenField.setStyleName("tokenfield");
			userTokenField.setWidth("100%");
			userTokenField.setInputWidth("300px");
			userTokenField.setFilteringMode(FilteringMode.CONTAINS);
			userTokenField.setTokenCaptionPropertyId("username");
			userTokenField.setInputPrompt(rootUI.__(I18N_KEY_ENTER_USER_NAME_PROMPT));
			// Only users already in the container can become tokens; typed text never creates a
			// new one.
			userTokenField.setNewTokensAllowed(false);
			userTokenField.setContainerDataSource(users);
			userTokenField.setTokenInsertPosition(TokenField.InsertPosition.AFTER);

			components.add(userTokenField);
			
			for (UserConfiguration userConfiguration : userGroup.getUsers().values()) {
				userTokenField.addToken(userConfiguration);
			}
		}
		
		session.getConfigModel().addCollectionChangeListener("user", this);
		// Users added later get their listener in collectionChange, so this loop only covers users
		// present now.
		for (UserConfiguration userConfiguration : session.getConfigModel().getUsers().values()) {
			userConfiguration.addPropertyChangeListener("username", this);
		}
	}

	@Override
	public void shutdown(ComponentContext context) {
		super.shutdown(context);
		session.getConfigModel().removeCollectionChangeListener("user", this);
		// Users removed in the meantime already lost their listener in collectionChange, so
		// iterating the current users is enough.
		for (UserConfiguration userConfiguration : session.getConfigModel().getUsers().values()) {
			userConfiguration.removePropertyChangeListener("username", this);
		}
	}

	@Override
	public int getSortOrder() {
		return 10;
	}
	
	@Override
	public void collectionChange(final CollectionChangeEvent event) {
		final UserConfiguration userConfiguration = (UserConfiguration) event.getValue();
		// Model events may arrive outside a UI request, so the container and field are changed
		// only inside access, which holds the UI's session lock.
		session.getRootUI().access(new Runnable() {
			
			@Override
			public void run() {
				// Any type other than ADD is handled as a removal: the rename listener is dropped,
				// the token removed and then the container item removed.
				if (event.getType().equals(CollectionChangeEvent.Type.ADD)) {
					userConfiguration.addPropertyChangeListener("username", UserGroupUsersFormSection.this);
					users.addItem(userConfiguration);
				} else {
					userConfiguration.removePropertyChangeListener("username", UserGroupUsersFormSection.this);
					userTokenField.removeToken(userConfiguration);
					users.removeItem(userConfiguration);
				}
			}
		});
	}
	
	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		session.getRootUI().access(new Runnable() {
			
			@Override
			public void run() {
				// The event source is the UserConfiguration itself, used as the container's item
				// id, so the renamed user's caption and filter text follow the new name.
				users.getItem(evt.getSource()).getItemProperty("username").setValue(evt.getNewValue());
			}
		});
	}
	
	/**
	 * Inner class, so token handlers can change the enclosing section's userGroup and read its
	 * rootUI.
	 */
	private final class UsersTokenField extends TokenField {
		private static final long serialVersionUID = 1L;

		private UsersTokenField() {
			super(new CssLayout());
		}
		
		@Override
		protected void onTokenInput(Object tokenId) {
			super.onTokenInput(tokenId);
			// The base handling adds the token first, then the chosen user joins the group model.
			userGroup.addUser((UserConfiguration) tokenId);
		}
		
		@Override
		protected void onTokenClick(Object tokenId) {
			super.onTokenClick(tokenId);
			// After the base click handling, the clicked user is taken out of the group model.
			userGroup.removeUser((UserConfiguration) tokenId);
		}
		
		@Override
		protected void configureTokenButton(Object tokenId, Button button) {
			super.configureTokenButton(tokenId, button);
			// Every token button gets the same hover description, looked up through rootUI.__ with
			// its key.
			button.setDescription(rootUI.__(I18N_KEY_USER_TOKEN_DESCRIPTION));
		}
	}
}
