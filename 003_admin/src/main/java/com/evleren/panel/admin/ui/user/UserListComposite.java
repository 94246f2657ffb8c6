/*
 * Shows the configuration model's users in a table with a username column, an enabled checkbox, a
 * full/lite checkbox and edit and delete links. Each click sends a request to the active core
 * server's config request channel instead of editing the user objects. The checkboxes and tooltips
 * redraw from the user objects when those objects fire property changes. A license watcher is
 * started on attach and stopped on detach. It recomputes whether one more enabled user may be made
 * full and pushes the result to every attached full checkbox.
 */
package com.evleren.panel.admin.ui.user;

import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.admin.session.CoreAdministrationSession;
import com.evleren.panel.lib.admin.model.LicenseInfo;
import com.evleren.panel.lib.admin.model.ModuleLicenseInfo;
import com.evleren.panel.lib.admin.model.ModuleLicensePropertyInfo;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.request.user.DisableUserRequest;
import com.evleren.panel.lib.admin.request.user.EnableUserRequest;
import com.evleren.panel.lib.admin.request.user.SetUserFullRequest;
import com.evleren.panel.lib.admin.request.user.SetUserLiteRequest;
import com.evleren.panel.lib.admin.request.user.UserConfigurationDeleteRequest;
import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.vaadin.ConfirmationDialog;
import com.evleren.panel.lib.vaadin.GeneratedTableProperty;
import com.evleren.panel.lib.vaadin.ModelCollectionTable;
import com.evleren.panel.lib.vaadin.ModelCollectionTableProperty;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserListComposite extends ModelCollectionTable<UserConfiguration> {
	private static final long serialVersionUID = 4332620216636237351L;
	private final AdministrationRootUI rootUI;
	private final CoreAdministrationSession session;
	private final UserLicenseAvialableWatcher userLicenseAvialableWatcher = new UserLicenseAvialableWatcher();
	private static final Logger logger = LoggerFactory.getLogger(UserListComposite.class);
	public UserListComposite(final AdministrationRootUI rootUI) {
		// The container starts from the users currently in the config model, and the same users
		// collection is handed to the base table under the name "user".
		super(rootUI, rootUI.getMainComposite(), new BeanItemContainer<UserConfiguration>(UserConfiguration.class, rootUI.getCoreSession().getConfigModel().getUsers().values()), rootUI.getCoreSession().getConfigModel(), "user", rootUI.getCoreSession().getConfigModel().getUsers(), null);
		this.rootUI = rootUI;
		this.session = this.rootUI.getCoreSession();
		// Tooltips are produced only for the "full" column and null is returned for every other
		// column. A disabled user gets the disabled text first. An enabled user gets the full text
		// if already full or if a license is free, otherwise the no-licenses text. For example, an
		// enabled lite user with every license taken sees the no-licenses text.
		table.setItemDescriptionGenerator(new AbstractSelect.ItemDescriptionGenerator() {
			private static final long serialVersionUID = 3374193185884590109L;
			public String generateDescription(final Component source, final Object itemId, final Object propertyId) {
				if ("full".equals(propertyId)) {
					final UserConfiguration userConfiguration = (UserConfiguration)itemId;
					if (!userConfiguration.isEnabled()) {
						return rootUI.__("com_evleren_panel_admin_ui_user_UserPropertiesComposite_UserDisabledDescriptionLabel");
					} else if (userConfiguration.isFull() || userLicenseAvialableWatcher.hasAvailableUserLicenses()) {
						return rootUI.__("com_evleren_panel_admin_ui_user_UserPropertiesComposite_FullDescriptionLabel");
					} else {
						return rootUI.__("com_evleren_panel_admin_ui_user_UserPropertiesComposite_NoLicensesLabel");
					}
				} else {
					return null;
				}
			}
		});
	}
	/**
	 * Columns appear in this order: username, which is filterable as a string, then enabled, full
	 * and actions.
	 */
	@Override protected ModelCollectionTableProperty[] generateVisibleProperies() {
		final AdministrationRootUI app = (AdministrationRootUI)application;
		final List<ModelCollectionTableProperty> visibleProperties = new ArrayList<ModelCollectionTableProperty>();
		visibleProperties.add(new ModelCollectionTableProperty("username", app.__("com_evleren_panel_admin_ui_user_UserListComposite_UserNameLabel"), true, ModelCollectionTableProperty.FilterType.STRING));
		visibleProperties.add(new EnabledColumnGenerator());
		visibleProperties.add(new FullColumnGenerator());
		visibleProperties.add(new ActionsColunmGenerator());
		return visibleProperties.toArray(new ModelCollectionTableProperty[visibleProperties.size()]);
	}
	/**
	 * The watcher registers listeners only while this table is attached, and detach removes them
	 * again so the user objects and server stop calling into a detached table.
	 */
	@Override public void attach() {
		super.attach();
		userLicenseAvialableWatcher.startup();
	}
	@Override public void detach() {
		super.detach();
		userLicenseAvialableWatcher.shutdown();
	}
	@Override protected boolean allowAdd() {
		return true;
	}
	@Override protected boolean allowEdit() {
		return true;
	}
	@Override protected boolean allowDelete() {
		return true;
	}
	/**
	 * A null user asks the properties composite for a new user; edit passes the chosen one.
	 */
	@Override protected void performAdd() {
		rootUI.getMainComposite().openContentComposite(new UserPropertiesComposite(rootUI, null));
	}
	@Override protected void performEdit(final UserConfiguration user) {
		rootUI.getMainComposite().openContentComposite(new UserPropertiesComposite(rootUI, user));
	}
	/**
	 * The selected set is sent as given, whereas the delete link sends a copy. Success does
	 * nothing here. A failure is logged and shown inside rootUI.access, so the dialog opens under
	 * the UI session lock.
	 */
	@Override protected void performDelete(final Set<UserConfiguration> selectedObjects) {
		final UserConfigurationDeleteRequest request = new UserConfigurationDeleteRequest(selectedObjects);
		// The destination is the fixed config request prefix followed by the active core server's
		// id.
		rootUI.getModule(CommunicationModule.class).send("com.evleren.panel.server.core.config.request-" + rootUI.getActiveCoreServer().getId(), request, new RequestClient.Callback() {
			@Override public void onSuccess(final Reply reply) {
			}
			@Override public void onException(final Exception exception) {
				rootUI.access(new Runnable() {
					@Override public void run() {
						logger.error("Exception deleting user: ", exception);
						rootUI.openErrorDialog("There was a problem deleting the users: " + exception.getMessage(), exception);
					}
				});
			}
		});
	}
	/**
	 * Checkbox in the enabled column that mirrors one user's "enabled" property and turns a click
	 * into an enable or disable request.
	 */
	private class EnabledCheckBox extends CheckBox implements PropertyChangeListener {
		private static final long serialVersionUID = 1L;
		private final UserConfiguration userConfiguration;
		private final ChangedListener changedListener = new ChangedListener();
		public EnabledCheckBox(final UserConfiguration userConfiguration) {
			this.userConfiguration = userConfiguration;
			setDescription(((AdministrationRootUI)application).__("com_evleren_panel_admin_ui_user_UserPropertiesComposite_EnabledDescriptionLabel"));
		}
		/**
		 * The value is loaded from the user before the click listener is attached, and updateValue
		 * itself detaches the listener while it sets the value. Without that, showing the row
		 * would send a request.
		 */
		@Override public void attach() {
			super.attach();
			updateValue();
			addValueChangeListener(changedListener);
			userConfiguration.addPropertyChangeListener("enabled", this);
		}
		@Override public void detach() {
			super.detach();
			userConfiguration.removePropertyChangeListener("enabled", this);
			removeValueChangeListener(changedListener);
		}
		/**
		 * The click listener is removed around setValue so that a value pushed from the model is
		 * not mistaken for a user click and sent back as a request.
		 */
		private void updateValue() {
			removeValueChangeListener(changedListener);
			setValue(userConfiguration.isEnabled());
			addValueChangeListener(changedListener);
		}
		/**
		 * The model can fire this from a thread outside the UI, so the update runs through access.
		 * The refresh redraws the rendered cells, so dependent cells such as the full tooltip
		 * change too.
		 */
		@Override public void propertyChange(final PropertyChangeEvent evt) {
			((AdministrationRootUI)application).access(new Runnable() {
				@Override public void run() {
					updateValue();
					table.refreshRenderedCells();
				}
			});
		}
		private class ChangedListener implements Property.ValueChangeListener {
			private static final long serialVersionUID = 1L;
			/**
			 * The request is chosen from the model's current value, not from the new checkbox
			 * value. For example, if the user is enabled, a click sends DisableUserRequest with a
			 * copy of the user. The checkbox keeps the clicked value until the model fires
			 * "enabled".
			 */
			@Override public void valueChange(final Property.ValueChangeEvent event) {
				final Request request;
				if (userConfiguration.isEnabled()) {
					request = new DisableUserRequest((UserConfiguration)userConfiguration.copy());
				} else {
					request = new EnableUserRequest((UserConfiguration)userConfiguration.copy());
				}
				rootUI.getModule(CommunicationModule.class).send("com.evleren.panel.server.core.config.request-" + rootUI.getActiveCoreServer().getId(), request, new RequestClient.Callback() {
					@Override public void onSuccess(final Reply reply) {
						// A reply that carries a message is shown as a warning notification; a
						// reply without one is silent.
						if (reply.getMessage() != null) {
							rootUI.access(new Runnable() {
								@Override public void run() {
									Notification.show(reply.getMessage(), Notification.Type.WARNING_MESSAGE);
								}
							});
						}
					}
					@Override public void onException(final Exception exception) {
						rootUI.access(new Runnable() {
							@Override public void run() {
								logger.error("Exception enabling or disabling user: ", exception);
								rootUI.openErrorDialog("There was a problem enabling or disabling the user: " + exception.getMessage(), exception);
							}
						});
					}
				});
			}
		}
	}
	/**
	 * Builds a new EnabledCheckBox for each row item.
	 */
	private class EnabledColumnGenerator extends GeneratedTableProperty {
		public EnabledColumnGenerator() {
			super("enabled", ((AdministrationRootUI)application).__("com_evleren_panel_admin_ui_user_UserListComposite_EnabledLabel"), true, ModelCollectionTableProperty.FilterType.BOOLEAN);
		}
		@Override public Object build(final Object itemId) {
			return new EnabledCheckBox((UserConfiguration)itemId);
		}
	}
	/**
	 * Edit and delete links for one row. Edit opens the properties composite, and delete asks for
	 * confirmation before sending anything.
	 */
	private class UserActionButtonComposite extends HorizontalLayout {
		private static final long serialVersionUID = 1L;
		public UserActionButtonComposite(final UserConfiguration userConfiguration) {
			final AdministrationRootUI app = (AdministrationRootUI)application;
			setSpacing(true);
			final Button editButton = new Button(app.__("com_evleren_panel_admin_ui_user_UserListComposite_EditLabel"));
			editButton.addClickListener(new Button.ClickListener() {
				private static final long serialVersionUID = -7026446473642261712L;
				@Override public void buttonClick(final Button.ClickEvent event) {
					rootUI.getMainComposite().openContentComposite(new UserPropertiesComposite(rootUI, userConfiguration));
				}
			});
			editButton.addStyleName("link");
			addComponent(editButton);
			final Button deleteButton = new Button(app.__("com_evleren_panel_admin_ui_user_UserListComposite_DeleteLabel"));
			deleteButton.addClickListener(new Button.ClickListener() {
				private static final long serialVersionUID = -7026446473642261712L;
				@Override public void buttonClick(final Button.ClickEvent event) {
					// The prompt is the localized delete text followed directly by the username
					// and "?".
					final ConfirmationDialog dialog = new ConfirmationDialog(app, app.__("com_evleren_panel_admin_ui_user_UserListComposite_DeleteUserLabel") + userConfiguration.getUsername() + "?");
					dialog.setConfirmationListener(new ConfirmationDialog.ConfirmationListener() {
						@Override public void accepted() {
							final Set<UserConfiguration> selectedObjects = new HashSet<UserConfiguration>();
							// A copy of the row's user is sent in a single-element set.
							selectedObjects.add((UserConfiguration)userConfiguration.copy());
							final UserConfigurationDeleteRequest request = new UserConfigurationDeleteRequest(selectedObjects);
							rootUI.getModule(CommunicationModule.class).send("com.evleren.panel.server.core.config.request-" + rootUI.getActiveCoreServer().getId(), request, new RequestClient.Callback() {
								@Override public void onSuccess(final Reply reply) {
								}
								@Override public void onException(final Exception exception) {
									rootUI.access(new Runnable() {
										@Override public void run() {
											logger.error("Exception deleting users: ", exception);
											rootUI.openErrorDialog("There was a problem deleting the users: " + exception.getMessage(), exception);
										}
									});
								}
							});
						}
					});
					// Adding the dialog as a window only shows it; the delete request is sent only
					// from accepted.
					rootUI.addWindow(dialog);
				}
			});
			deleteButton.addStyleName("link");
			addComponent(deleteButton);
		}
	}
	/**
	 * The actions column passes false and no filter type, unlike the other generated columns.
	 */
	private class ActionsColunmGenerator extends GeneratedTableProperty {
		public ActionsColunmGenerator() {
			super("__actions", ((AdministrationRootUI)application).__("com_evleren_panel_admin_ui_user_UserListComposite_ActionsLabel"), false, null);
		}
		@Override public Object build(final Object itemId) {
			return new UserActionButtonComposite((UserConfiguration)itemId);
		}
	}
	/**
	 * Only UserConfiguration objects are their own top-level object; any other model object maps
	 * to null.
	 */
	@Override protected UserConfiguration getTopLevelObject(final ModelObject object) {
		if (object instanceof UserConfiguration) {
			return (UserConfiguration)object;
		} else {
			return null;
		}
	}
	/**
	 * Checkbox in the full column. It listens both to its user's "full" property and to the shared
	 * license watcher, so it can switch between enabled and disabled as licenses are used up or
	 * freed.
	 */
	private class FullCheckBox extends CheckBox implements PropertyChangeListener {
		private static final long serialVersionUID = 1L;
		private final UserConfiguration userConfiguration;
		private final ChangeListener changeListener = new ChangeListener();
		public FullCheckBox(final UserConfiguration userConfiguration) {
			this.userConfiguration = userConfiguration;
			setSizeUndefined();
		}
		@Override public void attach() {
			super.attach();
			updateValue();
			userConfiguration.addPropertyChangeListener("full", this);
			userLicenseAvialableWatcher.addListener(this);
			addValueChangeListener(changeListener);
		}
		@Override public void detach() {
			super.detach();
			userConfiguration.removePropertyChangeListener("full", this);
			userLicenseAvialableWatcher.removeListener(this);
			removeValueChangeListener(changeListener);
		}
		/**
		 * The box is editable only for an enabled user that is already full or when a license is
		 * free. For example, with 5 licenses and 5 enabled full users, a lite user's box is
		 * disabled, while the full users can still be unchecked back to lite.
		 */
		private void updateValue() {
			if (userConfiguration.isEnabled() && (userConfiguration.isFull() || userLicenseAvialableWatcher.hasAvailableUserLicenses())) {
				setEnabled(true);
			} else {
				setEnabled(false);
			}
			removeValueChangeListener(changeListener);
			setValue(userConfiguration.isFull());
			addValueChangeListener(changeListener);
		}
		/**
		 * Events from the user and from the watcher both arrive here. Both kinds just re-read the
		 * state, so the event contents are not used.
		 */
		@Override public void propertyChange(final PropertyChangeEvent evt) {
			((AdministrationRootUI)application).access(new Runnable() {
				@Override public void run() {
					updateValue();
					table.refreshRenderedCells();
				}
			});
		}
		private class ChangeListener implements Property.ValueChangeListener {
			private static final long serialVersionUID = 1L;
			@Override public void valueChange(final Property.ValueChangeEvent event) {
				final Request request;
				// As with enabled, the model value decides: a full user gets SetUserLiteRequest
				// and a lite user gets SetUserFullRequest, each with a copy.
				if (userConfiguration.isFull()) {
					request = new SetUserLiteRequest((UserConfiguration)userConfiguration.copy());
				} else {
					request = new SetUserFullRequest((UserConfiguration)userConfiguration.copy());
				}
				rootUI.getModule(CommunicationModule.class).send("com.evleren.panel.server.core.config.request-" + rootUI.getActiveCoreServer().getId(), request, new RequestClient.Callback() {
					@Override public void onSuccess(final Reply reply) {
					}
					@Override public void onException(final Exception exception) {
						rootUI.access(new Runnable() {
							@Override public void run() {
								logger.error("Exception toggling full status on user: ", exception);
								rootUI.openErrorDialog("There was a problem toggling the full/lite status on the user: " + exception.getMessage(), exception);
							}
						});
					}
				});
			}
		}
	}
	private class FullColumnGenerator extends GeneratedTableProperty {
		public FullColumnGenerator() {
			super("full", ((AdministrationRootUI)application).__("com_evleren_panel_admin_ui_user_UserPropertiesComposite_FullLabel"), true, ModelCollectionTableProperty.FilterType.BOOLEAN);
		}
		@Override public Object build(final Object itemId) {
			return new FullCheckBox((UserConfiguration)itemId);
		}
	}
	/**
	 * Watches every user's "enabled" and "full" properties, the server's "licenseInfo" and the
	 * "user" collection. On any of these it recomputes license availability and notifies the
	 * registered checkboxes. The listener set is copy-on-write, so checkboxes may attach or detach
	 * while listeners are being fired.
	 */
	private class UserLicenseAvialableWatcher implements PropertyChangeListener, CollectionChangeListener {
		private final Set<PropertyChangeListener> listeners = new CopyOnWriteArraySet<PropertyChangeListener>();
		public void startup() {
			// Listeners are added to the users present at startup; the collection listener then
			// handles later changes to the user list.
			for (final UserConfiguration userConfiguration : session.getConfigModel().getUsers()) {
				addUser(userConfiguration);
			}
			session.getRootUI().getActiveCoreServer().addPropertyChangeListener("licenseInfo", this);
			session.getConfigModel().addCollectionChangeListener("user", this);
		}
		/**
		 * Listeners are removed from the users present at shutdown.
		 */
		public void shutdown() {
			session.getRootUI().getActiveCoreServer().removePropertyChangeListener("licenseInfo", this);
			session.getConfigModel().removeCollectionChangeListener("user", this);
			for (final UserConfiguration userConfiguration : session.getConfigModel().getUsers()) {
				removeUser(userConfiguration);
			}
		}
		private void addUser(final UserConfiguration userConfiguration) {
			userConfiguration.addPropertyChangeListener("enabled", this);
			userConfiguration.addPropertyChangeListener("full", this);
		}
		private void removeUser(final UserConfiguration userConfiguration) {
			userConfiguration.removePropertyChangeListener("enabled", this);
			userConfiguration.removePropertyChangeListener("full", this);
		}
		public void addListener(final PropertyChangeListener listener) {
			listeners.add(listener);
		}
		public void removeListener(final PropertyChangeListener listener) {
			listeners.remove(listener);
		}
		/**
		 * Every event carries false as its old value. Receivers ignore the values and call
		 * hasAvailableUserLicenses again.
		 */
		private void fireListeners(final boolean hasUserLicenseAvialable) {
			for (final PropertyChangeListener listener : listeners) {
				listener.propertyChange(new PropertyChangeEvent(this, "hasUserLicenseAvialable", false, hasUserLicenseAvialable));
			}
		}
		/**
		 * Reads the "licensed_users" property of the "core" module license. If the license info,
		 * module or property is missing, the count stays 0, so no license is free. A value that is
		 * not a number makes parseInt throw NumberFormatException.
		 */
		public boolean hasAvailableUserLicenses() {
			int userLicenses = 0;
			final LicenseInfo licenseInfo = session.getRootUI().getActiveCoreServer().getLicenseInfo();
			if (licenseInfo != null) {
				final ModuleLicenseInfo coreModuleLicense = licenseInfo.getModuleLicenses().get("moduleId", "core");
				if (coreModuleLicense != null) {
					final ModuleLicensePropertyInfo licenseUsersProperty = coreModuleLicense.getProperties().get("key", "licensed_users");
					if (licenseUsersProperty != null) {
						userLicenses = Integer.parseInt(licenseUsersProperty.getValue());
					}
				}
			}
			// A temporary indexed collection of the enabled users lets the full ones be queried.
			// For example, with licensed_users "3", two enabled full users give 2 < 3, which is
			// true, and three give false. Disabled full users are not counted.
			final BaseIndexedCollection<UserConfiguration> enabledUsers = new BaseIndexedCollection<UserConfiguration>(UserConfiguration.class);
			enabledUsers.addAll(session.getConfigModel().getUsers().getAll("enabled", Boolean.TRUE));
			try {
				// a licence count of -1 allows any number of full users
				return userLicenses == -1 || (enabledUsers.getAll("full", Boolean.TRUE).size() < userLicenses);
			} finally {
				// The temporary collection is shut down in finally, so it is released on every
				// return.
				enabledUsers.shutdown();
			}
		}
		/**
		 * Adding or removing a user changes the count, so availability is recomputed.
		 */
		@Override public void collectionChange(final CollectionChangeEvent event) {
			fireListeners(hasAvailableUserLicenses());
		}
		@Override public void propertyChange(final PropertyChangeEvent evt) {
			fireListeners(hasAvailableUserLicenses());
		}
	}
}
