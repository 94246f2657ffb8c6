/*
 * Keeps the status section of the user menu in step with the server's list of user statuses and
 * with the current user's "setStatus" and "setCustomStatus" permissions. startup builds the
 * initial items and then registers three listeners: collection changes add or remove status items,
 * property changes on a shown status refresh its item, and permission changes recompute which
 * items are shown. The statuses map is the shared state, pairing each shown status with its item
 * and its attached property listener. shutdown detaches the same listeners and removes every item
 * it added.
 */
package com.evleren.panel.client.module.user.menu;

import com.vaadin.server.Resource;
import com.vaadin.server.ThemeResource;
import com.evleren.panel.client.module.dashboard.ui.UserStatusNoteDialog;
import com.evleren.panel.client.user.menu.BaseUserMenuItem;
import com.evleren.panel.client.user.menu.BaseUserMenuItemProvider;
import com.evleren.panel.client.user.menu.UserMenuItem;
import com.evleren.panel.client.user.menu.UserMenuSection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.request.api.Request;
import com.evleren.panel.lib.core.model.IPermissionChangeListener;
import com.evleren.panel.lib.core.model.Permissible;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserStatus;
import com.evleren.panel.lib.core.request.SetUserStatusRequest;
import com.evleren.panel.lib.vaadin.request.UIRequest;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import org.osgi.service.component.ComponentContext;

public class StatusUserMenuItemProvider extends BaseUserMenuItemProvider {
	
	/**
	 * Both item kinds return this one section, so the custom-status entry and the preset statuses
	 * are grouped together under the name "status".
	 */
	public static final UserMenuSection STATUS_SECTION = new UserMenuSection()
	{
		public String getName() {
			return "status";
		}
		
		public int getSortOrder() {
			return 0;
		}
	};

	/**
	 * An entry exists only while its item is on the display and the property listener is attached
	 * to that status; addStatus and removeStatus keep all three in step.
	 */
	private Map<UserStatus,StatusUserItem> statuses = new HashMap<UserStatus,StatusUserItem>();
	/**
	 * A single instance is reused, so each add or remove of the custom entry refers to the same
	 * item.
	 */
	private CustomStatusMenuItem customItem = new CustomStatusMenuItem();
	
	private StatusItemPermissionListener statusItemPermissionListener = new StatusItemPermissionListener();
	private UserStatusCollectionListener userStatusCollectionListener = new UserStatusCollectionListener();
	private UserStatusPropertyChangeListener userStatusPropertyChangeListener = new UserStatusPropertyChangeListener();
	
	@Override
	public void startup(ComponentContext context) {
		super.startup(context);
		// Initial items come from the current status list and permissions; later changes arrive
		// only through the listeners registered below.
		updateStatusItemVisibility();
		rootUI.getCoreServerModel().addCollectionChangeListener("userStatus", userStatusCollectionListener);
		// Both permissions share one listener that recomputes everything, whichever permission
		// changed.
		rootUI.getCurrentUser().addPermissionListener("setStatus", rootUI.getCurrentUser(), statusItemPermissionListener);
		rootUI.getCurrentUser().addPermissionListener("setCustomStatus", rootUI.getCurrentUser(), statusItemPermissionListener);
	}

	public void shutdown(ComponentContext context) {
		rootUI.getCurrentUser().removePermissionListener("setStatus", rootUI.getCurrentUser(), statusItemPermissionListener);
		rootUI.getCurrentUser().removePermissionListener("setCustomStatus", rootUI.getCurrentUser(), statusItemPermissionListener);
		rootUI.getCoreServerModel().removeCollectionChangeListener("userStatus", userStatusCollectionListener);
		// Statuses without an entry in the map are skipped by removeStatus, so user-created
		// statuses need no special case here.
		for (UserStatus status : rootUI.getCoreServerModel().getUserStatuses()) {
			removeStatus(status);
		}
		display.removeItem(customItem);
	}
	
	/**
	 * With "setStatus" every status is offered to addStatus, which skips duplicates and
	 * user-created ones; without it every tracked item is removed. The custom entry follows
	 * "setCustomStatus" on its own.
	 */
	private void updateStatusItemVisibility() {
		User user = rootUI.getCurrentUser(); 
		if (user.hasPermission(user, "setStatus")) {
			for (UserStatus status : rootUI.getCoreServerModel().getUserStatuses()) {
				addStatus(status);
			}
		} else {
			for (UserStatus status : rootUI.getCoreServerModel().getUserStatuses()) {
				removeStatus(status);
			}
		}
		
		if (user.hasPermission(user, "setCustomStatus")) {
			display.addItem(customItem);
		} else {
			display.removeItem(customItem);
		}
	}
	
	private void addStatus(UserStatus status) {
		// User-created statuses never get a preset menu item.
		if (status.isUserCreated()) return;
		
		User user = rootUI.getCurrentUser();
		// The permission is checked again here because the collection listener calls addStatus
		// directly, without going through updateStatusItemVisibility.
		if (!user.hasPermission(user, "setStatus")) return;
		
		// This guard stops a recomputed visibility from adding a second item or attaching the
		// property listener twice.
		if (statuses.containsKey(status)) return;
		
		StatusUserItem item = new StatusUserItem(status);
		statuses.put(status,item);
		display.addItem(item);
		status.addPropertyChangeListener(userStatusPropertyChangeListener);
	}
	
	private void removeStatus(UserStatus status) {
		StatusUserItem item = statuses.get(status);
		if (item != null) {
			// The property listener is detached before the item is dropped, so later changes to
			// this status no longer reach updateStatus.
			status.removePropertyChangeListener(userStatusPropertyChangeListener);
			display.removeItem(item);
			statuses.remove(status);
		}
	}
	
	private void updateStatus(UserStatus status) {
		StatusUserItem item = statuses.get(status);
		if (item != null) {
			display.updateItem(item);
		}
	}
	
	private class UserStatusCollectionListener implements CollectionChangeListener
	{
		public void collectionChange(CollectionChangeEvent event) {
			// Any event type other than ADD is handled as a removal.
			UserStatus status = (UserStatus)event.getValue();
			if (event.getType() == CollectionChangeEvent.Type.ADD) {
				addStatus(status);
			} else {
				removeStatus(status);
			}
		}
	}
	
	private class UserStatusPropertyChangeListener implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent event) {
			// The event source is the changed status; if it has no item, updateStatus does
			// nothing.
			UserStatus status = (UserStatus)event.getSource();
			updateStatus(status);
		}
	}
	
	private class StatusItemPermissionListener implements IPermissionChangeListener {
		public void permissionChanged(Permissible source,String permissionIdentifier,User user,boolean newValue) {
			updateStatusItemVisibility();
		}
	}
	
	private class CustomStatusMenuItem extends BaseUserMenuItem
	{
		private static final String I18N_KEY_CUSTOM_STATUS = "com.evleren.panel.client.framework.custom_status";

		public int getSortOrder() {
			return 0;
		}
		
		public UserMenuSection getMenuSection() {
			return STATUS_SECTION;
		}
		
		public String getText() {
			return rootUI.getLanguage().get(I18N_KEY_CUSTOM_STATUS);
		}
		
		/**
		 * The permission is checked again at click time, because it may have been revoked since
		 * the item was shown.
		 */
		public void onClick() {
			User user = rootUI.getCurrentUser();
			if (user.hasPermission(user,"setCustomStatus")) {
				rootUI.addWindow(new UserStatusNoteDialog(rootUI,user));
			}
		}
		
		/**
		 * The custom entry sorts after every preset status item.
		 */
		public int compareTo(UserMenuItem o) {
			if (o instanceof StatusUserItem) {
				return 1;
			}
			return super.compareTo(o);
		}
	}
	
	private class StatusUserItem extends BaseUserMenuItem
	{
		private final UserStatus status;
		
		public StatusUserItem(UserStatus status) {
			this.status = status;
		}

		public int getSortOrder() {
			return 0;
		}
		
		public UserMenuSection getMenuSection() {
			return STATUS_SECTION;
		}
		
		public String getText() {
			return status.getName();
		}
		
		public Resource getIcon() {
			// The note icon is used unless the note is empty and the return time is -1. For
			// example, note "" and return time -1 give images/user_status_<type>.png, while any
			// note text gives images/user_status_<type>_note.png.
			boolean showNote = !(status.getNote().equals("") && status.getReturnTime() == -1);
			return new ThemeResource("images/user_status_" + status.getType() + (showNote ? "_note" : "") + ".png");
		}
		
		public void onClick() {
			final User user = rootUI.getCurrentUser();
			// Clicking the status that is already active sends nothing.
			if (user.getUserStatus().equals(status)) return;
			if (!user.hasPermission(user,"setStatus")) return;
			
			rootUI.getUiRequestManager().asyncRequest(new UIRequest() {
				public String getSuccessMessage() {
					return "Success";
				}
				public String getRequestId() {
					// The request id includes the current core server's id, so the change goes to
					// the server the user is working on.
					return "com.evleren.panel.server.core.action-" + rootUI.getCurrentCoreServer().getId();
				}
				public Request getRequest() {
					return new SetUserStatusRequest(user, user, status);
				}
				public String getErrorMessage() {
					return "Fail!";
				}
				public boolean notifyOnSuccess() {
					return false;
				}
			});
		}
		
		/**
		 * Preset items come before the custom entry and sort by name among themselves; the other
		 * item's getText is its status name. For example, "Away" against "Busy" gives a negative
		 * value, so "Away" is listed first.
		 */
		public int compareTo(UserMenuItem o) {
			if (o instanceof CustomStatusMenuItem) {
				return -1;
			} else if (o instanceof StatusUserItem) {
				return status.getName().compareTo(o.getText());
			}
			return super.compareTo(o);
		}
	}
}
