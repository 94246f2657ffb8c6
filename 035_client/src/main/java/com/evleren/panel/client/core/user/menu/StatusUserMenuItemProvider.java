/*
 * Shows the predefined user statuses and a custom-status entry in the "status" menu section, lets
 * the current user pick one, and keeps the entries in step with permissions, the status collection
 * and each status's own properties. The statuses map holds one menu item per shown status and
 * decides whether a status is on display and has a property listener attached. Three listeners
 * feed it: collection events add or remove single statuses, property changes ask the display to
 * update that status's item, and permission events for "setStatus" or "setCustomStatus" recompute
 * everything. Clicking a predefined status sends an asynchronous SetUserStatusRequest to the
 * current core server.
 */
package com.evleren.panel.client.core.user.menu;

import com.vaadin.server.Resource;
import com.vaadin.server.ThemeResource;
import com.evleren.panel.client.ClientUtils;
import com.evleren.panel.client.core.dashboard.ui.UserStatusNoteDialog;
import com.evleren.panel.client.model.BaseModelClientModule;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.client.user.menu.BaseUserMenuItem;
import com.evleren.panel.client.user.menu.BaseUserMenuItemProvider;
import com.evleren.panel.client.user.menu.UserMenuItem;
import com.evleren.panel.client.user.menu.UserMenuSection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.core.model.LivePermissionTarget;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserStatus;
import com.evleren.panel.lib.core.request.SetUserStatusRequest;
import com.evleren.panel.lib.core.service.permissions.PermissionService;
import com.evleren.panel.lib.vaadin.request.UIRequest;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import org.osgi.service.component.ComponentContext;

public class StatusUserMenuItemProvider extends BaseUserMenuItemProvider {

    public static final UserMenuSection STATUS_SECTION = new UserMenuSection() {
        public String getName() {
            return "status";
        }

        public int getSortOrder() {
            return 0;
        }
    };

    /**
     * Keyed by status; an entry exists while its item is on display and the status carries
     * userStatusPropertyChangeListener, so addStatus and removeStatus change all three together.
     */
    private final Map<UserStatus, StatusUserItem> statuses = new HashMap<UserStatus, StatusUserMenuItemProvider.StatusUserItem>();
    private final CustomStatusMenuItem customItem = new CustomStatusMenuItem();
    private final StatusItemPermissionListener statusItemPermissionListener = new StatusItemPermissionListener();
    private final UserStatusCollectionListener userStatusCollectionListener = new UserStatusCollectionListener();
    private final UserStatusPropertyChangeListener userStatusPropertyChangeListener = new UserStatusPropertyChangeListener();
    /**
     * Stored at startup so shutdown removes the permission listeners with the same user they were
     * added for.
     */
    private User currentUser;

    @Override
    public void startup(ComponentContext context) {
        super.startup(context);

        this.currentUser = rootUI.getCurrentUser();

        // Builds the initial items before subscribing, so statuses already in the model are shown
        // without waiting for an event.
        updateStatusItemVisibility();

        rootUI.getModule(BaseModelClientModule.class).getCoreModel().addCollectionChangeListener("userStatus", userStatusCollectionListener);
        // Both permissions share one listener, and a change to either reruns the whole visibility
        // check.
        rootUI.getModule(PermissionsClientModule.class).addPermissionListener(currentUser, "setStatus", statusItemPermissionListener);
        rootUI.getModule(PermissionsClientModule.class).addPermissionListener(currentUser, "setCustomStatus", statusItemPermissionListener);
    }

    public void shutdown(ComponentContext context) {
        // Listeners are removed before the items so that no event re-adds a status while the loop
        // below clears them.
        rootUI.getModule(PermissionsClientModule.class).removePermissionListener(currentUser, "setStatus", statusItemPermissionListener);
        rootUI.getModule(PermissionsClientModule.class).removePermissionListener(currentUser, "setCustomStatus", statusItemPermissionListener);
        rootUI.getModule(BaseModelClientModule.class).getCoreModel().removeCollectionChangeListener("userStatus", userStatusCollectionListener);

        // removeStatus does nothing for statuses without an item, so looping over the whole model
        // is fine for user-created or never-shown ones.
        for (UserStatus status : rootUI.getModule(BaseModelClientModule.class).getCoreModel().getUserStatuses()) {
            removeStatus(status);
        }
        display.removeItem(customItem);
    }

    private void updateStatusItemVisibility() {
        // Granting shows every eligible status and revoking removes them all; through the map,
        // repeated permission events do not create duplicate items.
        if (rootUI.getModule(PermissionsClientModule.class).can(currentUser, "setStatus")) {
            for (UserStatus status : rootUI.getModule(BaseModelClientModule.class).getCoreModel().getUserStatuses()) {
                addStatus(status);
            }

        } else {
            for (UserStatus status : rootUI.getModule(BaseModelClientModule.class).getCoreModel().getUserStatuses()) {
                removeStatus(status);
            }
        }

        if (rootUI.getModule(PermissionsClientModule.class).can(currentUser, "setCustomStatus")) {
            display.addItem(customItem);
        } else {
            display.removeItem(customItem);
        }
    }

    private void addStatus(UserStatus status) {
        // User-created statuses never get a predefined-status menu item.
        if (status.isUserCreated()) {
            return;
        }
        // Checked here as well because collection events call addStatus directly, without going
        // through updateStatusItemVisibility.
        if (!rootUI.getModule(PermissionsClientModule.class).can("setStatus")) {
            return;
        }

        // A status added twice, for example at startup and again from a collection event, keeps
        // its first item and gets one property listener.
        if (!statuses.containsKey(status)) {
            StatusUserItem item = new StatusUserItem(status);
            statuses.put(status, item);

            display.addItem(item);

            status.addPropertyChangeListener(userStatusPropertyChangeListener);
        }
    }

    private void removeStatus(UserStatus status) {
        StatusUserItem item = statuses.get(status);
        if (item != null) {
            // Detaching here pairs with the attach in addStatus, so a removed status no longer
            // triggers updates.
            status.removePropertyChangeListener(userStatusPropertyChangeListener);
            display.removeItem(item);
            statuses.remove(status);
        }
    }

    /**
     * Called from property changes; statuses without an item are ignored.
     */
    private void updateStatus(UserStatus status) {
        StatusUserItem item = statuses.get(status);
        if (item != null) {
            display.updateItem(item);
        }
    }

    private class CustomStatusMenuItem extends BaseUserMenuItem {

        private final static String I18N_KEY_CUSTOM_STATUS = "com.evleren.panel.client.framework.custom_status";

        @Override
        public int getSortOrder() {
            return 0;
        }

        @Override
        public UserMenuSection getMenuSection() {
            return STATUS_SECTION;
        }

        @Override
        public String getText() {
            return rootUI.__(I18N_KEY_CUSTOM_STATUS);
        }

        @Override
        public void onClick() {
            // Permission is checked again at click time, not only when deciding visibility.
            if (rootUI.getModule(PermissionsClientModule.class).can(currentUser, "setCustomStatus")) {
                rootUI.addWindow(new UserStatusNoteDialog(rootUI, currentUser));
            }
        }

        // The custom status entry always sorts after the predefined statuses
        public int compareTo(UserMenuItem o) {
            if (o instanceof StatusUserItem) {
                return 1;
            }

            return super.compareTo(o);
        }
    }

    private class StatusUserItem extends BaseUserMenuItem {

        private final UserStatus status;

        public StatusUserItem(UserStatus status) {
            this.status = status;
        }

        @Override
        public int getSortOrder() {
            return 0;
        }

        @Override
        public UserMenuSection getMenuSection() {
            return STATUS_SECTION;
        }

        @Override
        public String getText() {
            return ClientUtils.getTranslatedUserStatusName(rootUI, status);
        }

        @Override
        public Resource getIcon() {
            // For a type of away with a note set, the icon is "images/user_status_away_note.png";
            // only a note of "" together with a return time of -1 drops the "_note" suffix.
            boolean showNote = !status.getNote().equals("") || status.getReturnTime() != -1;
            return new ThemeResource("images/user_status_" + status.getType() + (showNote ? "_note" : "") + ".png");
        }

        @Override
        public void onClick() {
            // Choosing the status already active sends nothing.
            if (currentUser.getUserStatus().equals(status))
                return;

            if (!rootUI.getModule(PermissionsClientModule.class).can(currentUser, "setStatus")) {
                return;
            }

            // notifyOnSuccess is false and this class does no result handling, so the menu itself
            // does not change on click.
            rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(new UIRequest() {

                public String getSuccessMessage() {
                    return "Success";
                }

                public String getRequestId() {
                    // With a core server id of 7 this yields
                    // "com.evleren.panel.server.core.action-7".
                    return "com.evleren.panel.server.core.action-" + rootUI.getCurrentCoreServer().getId();
                }

                public Request getRequest() {
                    // currentUser is given for both user arguments.
                    return new SetUserStatusRequest(currentUser, currentUser, status);
                }

                public String getErrorMessage() {
                    return "Fail!";
                }

                public boolean notifyOnSuccess() {
                    return false;
                }
            });
        }

        // Predefined statuses sort by translated name, ahead of the custom status entry
        public int compareTo(UserMenuItem o) {
            if (o instanceof CustomStatusMenuItem) {
                return -1;
            }

            if (o instanceof StatusUserItem) {
                // Two predefined statuses compare by translated name with String.compareTo, so the
                // order follows the current language and is case-sensitive: "Away" sorts before
                // "Busy", and "Zebra" before "apple".
                return ClientUtils.getTranslatedUserStatusName(rootUI, status).compareTo(ClientUtils.getTranslatedUserStatusName(rootUI, ((StatusUserItem) o).status));
            }

            return super.compareTo(o);
        }

    }

    private class UserStatusPropertyChangeListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent evt) {
            // The cast holds because this listener is attached only to UserStatus objects, in
            // addStatus.
            UserStatus status = (UserStatus) evt.getSource();
            updateStatus(status);
        }

    }

    private class UserStatusCollectionListener implements CollectionChangeListener {

        public void collectionChange(CollectionChangeEvent event) {
            // Any event type other than ADD is treated as a removal.
            UserStatus status = (UserStatus) event.getValue();

            if (event.getType() == CollectionChangeEvent.Type.ADD) {
                // addStatus still applies its user-created and permission checks, so a newly added
                // status may stay hidden.
                addStatus(status);
            } else {
                removeStatus(status);
            }
        }
    }

    private class StatusItemPermissionListener implements PermissionService.PermissionListener {

        public void permissionModified(User user, String permission, boolean allowed, LivePermissionTarget target) {
            updateStatusItemVisibility();
        }
    }
}
