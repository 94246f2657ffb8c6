package com.evleren.panel.client.chat.account.user.action;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.chat.util.RosterItemTracker;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.client.user.action.XAbstractUserActionProvider;
import com.evleren.panel.lib.chat.model.UserChatProfile;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.core.model.LivePermissionTarget;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserParameter;
import com.evleren.panel.lib.core.service.permissions.PermissionService;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Basic chat action provider for users. Also handles enabling and disabling the
 * chat action as applicable.
 */
public class XUserChatActionProvider extends XAbstractUserActionProvider
        implements PermissionService.PermissionListener, CollectionChangeListener,
        PropertyChangeListener, RosterItemTracker.RosterItemListener {

    private User currentUser;
    private XUserChatAction chatAction;
    private RosterItemTracker rosterItemTracker;
    private UserChatProfile userChatProfile;
    private UserChatProfile currentUserChatProfile;

    /**
     * Order matters here. Each profile is attached before the permission listener and the final
     * visibility check, so that check sees both profiles. A change to the live user's profile
     * starts its roster tracker.
     */
    @Override
    public void init(ClientRootUI app, User nextUser) {
        super.init(app, nextUser);
        this.currentUser = rootUI.getCurrentUser();

        // Track the live user's chat profile and listen for changes
        UserParameter userParameter = nextUser.getParameters().get("key",
                "com.evleren.panel.chat.user.param.chatprofile");
        if (userParameter != null) {
            // This also starts a roster tracker for the live user's chat ID and runs a visibility
            // check while the client profile is still unset, so the action stays hidden at this
            // point.
            setUserChatProfile((UserChatProfile) userParameter.getValue());
        }
        // Catches later additions and removals of the chat profile parameter; collectionChange
        // routes them by source user.
        nextUser.addCollectionChangeListener("parameter", this);

        // Track the client user's chat profile and listen for changes
        userParameter = currentUser.getParameters().get("key",
                "com.evleren.panel.chat.user.param.chatprofile");
        if (userParameter != null) {
            setCurrentUserChatProfile((UserChatProfile) userParameter.getValue());
        }
        currentUser.addCollectionChangeListener("parameter", this);

        // Listen for chat permission changes
        rootUI.getModule(PermissionsClientModule.class).addPermissionListener(
                currentUser, "chat", this, nextUser);

        // Required because setCurrentUserChatProfile only refreshes the action status and never
        // the button visibility.
        updateButtonVisibility();
    }

    /**
     * Mirrors init. Clearing both profiles detaches every property listener. Clearing the live
     * user's profile also shuts down the roster tracker and removes the action, since a missing
     * profile fails the visibility check.
     */
    public void destroy() {
        user.removeCollectionChangeListener("parameter", this);
        currentUser.removeCollectionChangeListener("parameter", this);
        rootUI.getModule(PermissionsClientModule.class)
                .removePermissionListener(currentUser,
                        "chat", this, user);
        setUserChatProfile(null);
        setCurrentUserChatProfile(null);
    }

    /**
     * Returns the active roster item tracker
     * 
     * @return the roster tracker, may be {@code null}
     */
    RosterItemTracker getRosterItemTracker() {
        return rosterItemTracker;
    }

    /**
     * Returns the user's chat profile
     * 
     * @return the chat profile, may be {@code null}
     */
    UserChatProfile getUserChatProfile() {
        return userChatProfile;
    }

    /**
     * Returns the client user's chat profile
     * 
     * @return the chat profile, may be {@code null}
     */
    UserChatProfile getCurrentUserChatProfile() {
        return currentUserChatProfile;
    }

    /**
     * Signals that the chat action should recompute its state
     */
    private void updateActionStatus() {
        // The action exists only while the button is visible. Status updates before it is created
        // or after it is removed are dropped.
        if (chatAction != null) {
            chatAction.updateStatus();
        }
    }

    /**
     * Configures the client user's chat profile element
     * 
     * @param nextProfile
     *            the next chat profile (may be {@code null})
     */
    private void setCurrentUserChatProfile(UserChatProfile nextProfile) {
        // The old profile is detached before it is replaced, so events from a replaced profile no
        // longer reach this provider.
        if (currentUserChatProfile != null) {
            currentUserChatProfile
                    .removePropertyChangeListener("connected",
                            this);
            currentUserChatProfile
                    .removePropertyChangeListener(
                            "chatUserId", this);
            currentUserChatProfile
                    .removePropertyChangeListener(
                            "connectionErrorMessage",
                            this);
        }
        currentUserChatProfile = nextProfile;
        if (nextProfile != null) {
            nextProfile.addPropertyChangeListener(
                    "connected", this);
            nextProfile.addPropertyChangeListener(
                    "chatUserId", this);
            nextProfile.addPropertyChangeListener(
                    "connectionErrorMessage", this);
        }
        updateActionStatus();
    }

    /**
     * Configures the user's chat profile element
     * 
     * @param nextProfile
     *            the next chat profile (may be {@code null})
     */
    private void setUserChatProfile(UserChatProfile nextProfile) {
        // Only the chat user ID is followed for the live user. Connection state is taken from the
        // client user's profile.
        if (userChatProfile != null) {
            userChatProfile.removePropertyChangeListener(
                    "chatUserId", this);
        }
        userChatProfile = nextProfile;
        if (nextProfile != null) {
            // The roster tracker always follows the live user's current chat ID and is torn down
            // when the profile goes away.
            setChatUserId(nextProfile.getChatUserId());
            nextProfile.addPropertyChangeListener(
                    "chatUserId", this);
        } else {
            setChatUserId(null);
        }
    }

    /**
     * Configures the roster tracker for the chat user ID, if applicable.
     * 
     * @param userId
     *            the chat user ID (may be {@code null})
     */
    private void setChatUserId(String userId) {
        // At most one tracker exists. The previous one is unhooked and shut down before a new one
        // is built, including when the ID is unchanged.
        if (rosterItemTracker != null) {
            rosterItemTracker.removeRosterItemListener(this);
            rosterItemTracker.shutdown();
            rosterItemTracker = null;
        }
        if (userId != null) {
            // The tracker observes the live user's chat ID from the client user's side.
            rosterItemTracker = new RosterItemTracker(currentUser, userId);
            rosterItemTracker.addRosterItemListener(this);
            rosterItemTracker.startup();
        }
        updateActionStatus();
        updateButtonVisibility();
    }

    /**
     * Ensures that the chat action button is available if and only if the
     * client user has chat permissions and both users have a chat user ID.
     */
    private void updateButtonVisibility() {
        // An empty chat ID counts as missing. Both profiles, both IDs and the chat permission are
        // required.
        boolean canUse = rootUI.getModule(PermissionsClientModule.class).can(
                currentUser, "chat", user)
                && currentUserChatProfile != null
                && currentUserChatProfile.getChatUserId() != null
                && !currentUserChatProfile.getChatUserId().isEmpty()
                && userChatProfile != null
                && userChatProfile.getChatUserId() != null
                && !userChatProfile.getChatUserId().isEmpty();

        if (canUse) {
            // The action is added only once. Repeated checks that still pass do not add
            // duplicates.
            if (chatAction == null) {
                chatAction = new XUserChatAction(this);
                addUserAction(chatAction);
            }
        } else if (chatAction != null) {
            removeUserAction(chatAction);
            chatAction = null;
        }
    }

    /**
     * Event arguments are ignored. Any permission change triggers a full recheck.
     */
    @Override
    public void permissionModified(User permissionUser, String permissionId,
            boolean allow, LivePermissionTarget permissionTarget) {
        updateButtonVisibility();
    }

    @Override
    public void onRosterItemEvent(RosterItemTracker.RosterItemEvent event) {
        // Only presence updates change the action status. Other roster events are ignored.
        if (event instanceof RosterItemTracker.PresenceUpdateEvent) {
            updateActionStatus();
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        if (event.getPropertyName().equals(
                "chatUserId")) {
            UserChatProfile profile = (UserChatProfile) event.getSource();
            // Profiles are told apart by configuration ID. The live user's profile rebuilds the
            // tracker with the new ID. Any other profile is treated as the client user's and only
            // rechecks visibility.
            if (profile.getUserConfigurationId().equals(
                    user.getConfigurationId())) {
                setChatUserId((String) event.getNewValue());
            } else {
                updateButtonVisibility();
            }
        } else if (event.getPropertyName().equals(
                "connected")
                || event.getPropertyName().equals(
                        "connectionErrorMessage")) {
            updateActionStatus();
        }
    }

    @Override
    public void collectionChange(CollectionChangeEvent event) {
        UserParameter parameter = (UserParameter) event.getValue();
        User source = (User) event.getSource();
        // Other parameters are ignored. Every event type other than ADD is treated as a removal of
        // the profile.
        if (parameter.getKey().equals(
                "com.evleren.panel.chat.user.param.chatprofile")) {
            UserChatProfile profile = (UserChatProfile) parameter.getValue();
            // If the live user equals the client user, only this first branch runs.
            if (source.equals(user)) {
                if (event.getType() == CollectionChangeEvent.Type.ADD) {
                    setUserChatProfile(profile);
                } else {
                    setUserChatProfile(null);
                }
            } else if (source.equals(currentUser)) {
                if (event.getType() == CollectionChangeEvent.Type.ADD) {
                    setCurrentUserChatProfile(profile);
                } else {
                    setCurrentUserChatProfile(null);
                }
                updateButtonVisibility();
            }
        }
    }
}
