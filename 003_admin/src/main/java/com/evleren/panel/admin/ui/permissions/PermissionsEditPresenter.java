/*
 * Backs the permissions editor screen by keeping a Vaadin view in step with the core server's
 * users, groups and permission types, tracking the edits made for one selected subject and sending
 * them to the server. getView builds the view lazily and registers this presenter for its attach
 * and detach events. attach subscribes to the configuration model and the permission service,
 * fills the subject list and permission types, selects the all-users group and reads the enabled
 * flag from the license. Every edit goes through getCurrentDefinition and is parked in
 * toBeSavedPermissions until save sends it, and view updates are wrapped in rootUI.access.
 */
package com.evleren.panel.admin.ui.permissions;

import com.vaadin.server.ClientConnector;
import com.vaadin.shared.Position;
import com.vaadin.ui.Component;
import com.vaadin.ui.Notification;
import com.evleren.panel.admin.permissions.PermissionsAdminModule;
import com.evleren.panel.admin.service.permissions.PermissionConfigurationService;
import com.evleren.panel.admin.service.ui.BaseAdministrationPresenter;
import com.evleren.panel.admin.ui.permissions.PermissionsEditView.PermissionSubject;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.LicenseInfo;
import com.evleren.panel.lib.admin.model.PermissionConfig;
import com.evleren.panel.lib.admin.model.PermissionType;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserGroupConfiguration;
import com.evleren.panel.lib.admin.request.permission.PermissionEnableRequest;
import com.evleren.panel.lib.admin.request.permission.PermissionSaveRequest;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.vaadin.ConfirmationDialog;
import com.evleren.panel.lib.vaadin.request.CallbackUiRequest;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens to user and group collection changes, display-name property changes, view attach and
 * detach, and permission type additions, and routes each of them to the matching add, remove or
 * update helper.
 */
public class PermissionsEditPresenter extends BaseAdministrationPresenter implements CollectionChangeListener, PropertyChangeListener,
        ClientConnector.AttachListener, ClientConnector.DetachListener, PermissionConfigurationService.Listener {
    private static final long serialVersionUID = -317122551396309325L;
    private static final Logger logger = LoggerFactory.getLogger(PermissionsEditPresenter.class);

    public static final String FACTORY_NAME = "com.evleren.panel.admin.factory.presenter.permissions";
    private static final String I18N_KEY_PERMISSIONS_TITLE = "com.evleren.panel.admin.permissions.title";
    private static final String I18N_KEY_PERMISSIONS_SAVED_SUCCESS = "com.evleren.panel.admin.permissions.saved_success";
    private static final String I18N_KEY_PERMISSIONS_SAVED_ENABLED_SUCCESS = "com.evleren.panel.admin.permissions.saved_enabled_success";
    private static final String I18N_KEY_PERMISSIONS_SAVED_DISABLED_SUCCESS = "com.evleren.panel.admin.permissions.saved_disabled_success";
    private static final String I18N_KEY_PERMISSIONS_SAVED_ERROR = "com.evleren.panel.admin.permissions.saved_error";
    /**
     * Text for the confirmation shown by selectSubject when pending edits would be discarded.
     */
    private static final String I18N_KEY_UNSAVED_CHANGES = "com.evleren.panel.admin.permissions.unsaved_changes";
    /**
     * Text for the tray notification setAllTo shows when some types were skipped for the "owned"
     * choice.
     */
    private static final String I18N_KEY_OWNERS_NOT_MODIFIED ="com.evleren.panel.admin.permissions.owned_not_modified";

    /** Handle to the view */
    private PermissionsEditView view;

    /** Service to interact with permissions */
    private PermissionConfigurationService permissionService;
    /** The permission administration module */
    private PermissionsAdminModule permissions;

    /** Currently selected subject */
    private PermissionSubject subject;
    /** All users {@link PermissionSubject} */
    private PermissionSubject allUsersSubject;

    /** A map which contains the currently edited permissions by the user */
    private final Map<String,PermissionsAdminModule.PermissionDefinition> toBeSavedPermissions = new HashMap<String, PermissionsAdminModule.PermissionDefinition>();

    /** Whether the permissions were enabled on the initial definition */
    private boolean enabledOrig;
    /** Whether the permissions are enabled */
    private boolean enabled;

    /**
     * Must be set before the view is attached, because attach, detach, doSelectSubject, setAllTo
     * and save all read the permission service.
     */
    public void setPermissionConfigurationService(PermissionConfigurationService service) {
        this.permissionService = service;
    }

    @Override
    public void startup(ComponentContext context) {
        super.startup(context);
        // The module is used by getCurrentDefinition, getTargetCaption and updatePermissionType,
        // so startup has to run before any subject is selected.
        permissions = rootUI.getAdminModule(PermissionsAdminModule.class);
    }

    @Override
    public void shutdown(ComponentContext context) {
        logger.debug("Shutting down");
        super.shutdown(context);

        // The view exists only if getView was called, so listener removal is skipped otherwise.
        // Opening another screen disposes the presenter before its view is removed, so what attach
        // registered is released here.
        if(view != null) {
            // detach ignores its event argument, so passing null runs the same unregistration a
            // real detach would.
            if(view.isAttached())
                detach(null);
            view.removeAttachListener(this);
            view.removeDetachListener(this);
        }
    }

    @Override
    public void attach(ClientConnector.AttachEvent event) {
        logger.debug("Attaching to the UI");

        // Fill the subject list
        CoreServerConfigurationModel model = rootUI.getCoreSession().getConfigModel();

        // The listener is registered for both collections; collectionChange tells users from
        // groups by the class of the changed value.
        model.addCollectionChangeListener("user", this);
        model.addCollectionChangeListener("userGroup", this);

        // Groups are added before the subject is chosen because addUserGroup is what records
        // allUsersSubject when a group carries the all-users id.
        for(UserGroupConfiguration group: model.getUserGroups())
            addUserGroup(group);

        for(UserConfiguration user: model.getUsers())
            addUser(user);

        // Registering first lets permissionTypeAdded forward types that appear later to the same
        // addPermissionType used for the initial fill below.
        permissionService.addListener(this);

        for(PermissionType type: permissionService.getAllPermissionTypes())
            addPermissionType(type);

        // If no group matches the all-users id nothing is selected, subject stays null and edit
        // calls have no subject to load definitions for.
        if(allUsersSubject != null)
            doSelectSubject(allUsersSubject);

        // Get the enabled property
        LicenseInfo license = rootUI.getActiveCoreServer().getLicenseInfo();
        // Boolean.valueOf yields true only for the text "true" in any case, so a null or other
        // license value takes the unlicensed branch and enabling is blocked.
        if(license != null && Boolean.valueOf(license.getModuleLicenseProperty("core", "permissions"))) {
            enabled = model.isPermissionsEnabled();
            view.setEnabled(enabled);
        }
        else {
            enabled = false;
            view.setEnabled(false);
            view.setCanEnable(false);
        }
        // Storing the baseline here makes updateCanSave see no change right after attach, so
        // saving starts disabled.
        enabledOrig = enabled;
    }

    @Override
    public void detach(ClientConnector.DetachEvent event) {
        logger.debug("Detaching from the UI");
        // Undoes what attach, addUser and addUserGroup registered, for the users and groups
        // present in the model at this moment.
        rootUI.getCoreSession().getConfigModel().removeCollectionChangeListener("user", this);
        rootUI.getCoreSession().getConfigModel().removeCollectionChangeListener("userGroup", this);
        for(UserGroupConfiguration group: rootUI.getCoreSession().getConfigModel().getUserGroups())
            group.removePropertyChangeListener("displayName", this);
        for(UserConfiguration user: rootUI.getCoreSession().getConfigModel().getUsers())
            user.removePropertyChangeListener("displayName", this);
        permissionService.removeListener(this);
    }

    @Override
    public Component getView() {
        // The view is created once and reused; shutdown relies on view staying null when it was
        // never requested.
        if(view == null)
            initializeView();
        return view;
    }

    /**
     * Initializes the View if necessary
     */
    private void initializeView() {
        view = new PermissionsEditView(rootUI, this);
        view.addAttachListener(this);
        view.addDetachListener(this);
    }


    /**
     * Toggle the enabled property of the permissions
     */
    void toggleEnabled() {
        // Toggling twice returns to enabledOrig, and updateCanSave then enables saving only if
        // permission edits are pending.
        enabled = !enabled;
        view.setEnabled(enabled);

        updateCanSave();
    }

    /**
     * Change the subject which is edited, asking for confirmation if there are unsaved changes
     */
    void selectSubject(final PermissionSubject subject) {
        // Pending edits exist whenever the map is non-empty; accepting the dialog discards them,
        // since doSelectSubject clears the map, while declining leaves the current subject and its
        // edits in place.
        if(!toBeSavedPermissions.isEmpty()) {
            final ConfirmationDialog dialog = new ConfirmationDialog(rootUI, rootUI.__(I18N_KEY_UNSAVED_CHANGES));
            dialog.setConfirmationListener(new ConfirmationDialog.ConfirmationListener() {
                @Override
                public void accepted() {
                    doSelectSubject(subject);
                }
            });
            rootUI.addWindow(dialog);
        }
        else {
            doSelectSubject(subject);
        }
    }

    /**
     * Select the given subject
     */
    private void doSelectSubject(final PermissionSubject subject) {
        // The field must be set before the map is cleared and the types refreshed, because
        // getCurrentDefinition reads it to choose between the user and group lookup.
        this.subject = subject;

        // Calculate the title
        final String title = rootUI.__(PermissionsEditPresenter.I18N_KEY_PERMISSIONS_TITLE).replace("%%subject%%", subject.getDisplayName());

        // Clear the cache of updated permissions
        toBeSavedPermissions.clear();

        rootUI.access(new Runnable() {
            @Override
            public void run() {
                view.setTitle(title);
                view.subjectList.select(subject.getId());
                // Identity comparison: only the all-users group object cannot inherit, since there
                // is nothing above it to inherit from.
                view.setInheritAllowed(subject != allUsersSubject);
                view.setSubjectId(subject.getId());

                updateCanSave();
            }
        });

        // Update the permissions of all types
        for(PermissionType type: permissionService.getAllPermissionTypes()) {
            updatePermissionType(type);
        }
    }

    /**
     * Add an exception to the current definition
     * @param type The type of the permission
     * @param id The id of the exception to be added
     */
    void addException(PermissionType type, String id) {
        // Returns the cached definition if this type was already edited, so repeated exceptions
        // accumulate on the same object.
        PermissionsAdminModule.PermissionDefinition definition = getCurrentDefinition(type);

        // A duplicate id is ignored and creates no map entry, so the save state does not change.
        if(definition.getExceptions().contains(id))
            return;

        // Add the exception to be updated
        toBeSavedPermissions.put(type.getKey(), definition);
        definition.getExceptions().add(id);

        accessUpdateCanSave();
    }

    /**
     * Remove an exception from the current definition
     * @param type The type of the permission
     * @param id The id of the exception to be removed
     */
    void removeException(PermissionType type, String id) {
        logger.debug("Removing {}", id);
        PermissionsAdminModule.PermissionDefinition definition = getCurrentDefinition(type);

        // An id that is not present leaves the map and the save state untouched.
        if(definition == null || !definition.getExceptions().contains(id))
            return;

        // Add the changes
        toBeSavedPermissions.put(type.getKey(), definition);
        definition.getExceptions().remove(id);
        logger.debug("Remove exception");
        accessUpdateCanSave();
    }

    /**
     * Set a new value for the default permission. In case the default is "inherit" the old exceptions are cleared
     * before the given exceptions are set
     * @param type The {@link PermissionType} of the permission to be updated
     * @param policy The new policy: "inherit", "allow", any other value denies
     * @param exceptions The list of all exceptions
     */
    void policyUpdated(PermissionType type, String policy, List<String> exceptions) {
        logger.debug("Policy updated: {},{},{}",new Object[]{type,policy,exceptions});
        PermissionsAdminModule.PermissionDefinition definition = getCurrentDefinition(type);

        logger.debug("Old definition: {}", definition);
        // The policy is applied first and the exceptions are then replaced by the given list, so
        // the list clearing done for "inherit" does not decide the final exceptions.
        setDefaultPolicy(definition, policy);

        definition.setExceptions(exceptions);

        logger.debug("New definition: {}", definition);
        // Add the permission
        toBeSavedPermissions.put(type.getKey(), definition);

        accessUpdateCanSave();
    }

    /**
     * A non-null inheritedFrom means "inherit" and the empty string is used as the marker;
     * otherwise the allowed flag decides. Example: a definition with inheritedFrom null and
     * allowed true given "deny" ends with allowed false and inheritedFrom still null. A null
     * policy, or one the definition already has, returns without changes, so the existing
     * exceptions are kept.
     */
    private void setDefaultPolicy(PermissionsAdminModule.PermissionDefinition def, String defaultPolicy) {
        if(defaultPolicy == null)
            return;

        if(defaultPolicy.equals("inherit")) {
            if(def.getInheritedFrom() != null)
                return;

            def.setInheritedFrom("");
            def.getExceptions().clear();
        }
        else if(defaultPolicy.equals("allow")) {
            if(def.getInheritedFrom() == null && def.isAllowed())
                return;

            def.setAllowed(true);
            def.setInheritedFrom(null);
        }
        else {
            if(def.getInheritedFrom() == null && !def.isAllowed())
                return;

            def.setAllowed(false);
            def.setInheritedFrom(null);
        }
    }

    /**
     * Returns the display name of a given target
     */
    String getTargetCaption(String id) {
        // Delegates to the admin module so the view can show captions for exception ids.
        return permissions.getTargetDisplayName(id);
    }

    /**
     * Calls {@link #updateCanSave()} in context
     */
    private void accessUpdateCanSave() {
        // updateCanSave writes to the view, so callers outside the UI context go through
        // rootUI.access.
        rootUI.access(new Runnable() {
            @Override
            public void run() {
                updateCanSave();
            }
        });
    }

    /**
     * Update the setting for saving the data. Saving is possible only if the current settings are different
     * from the original definitions
     */
    private void updateCanSave() {
        // A changed enabled flag always allows saving; with the flag unchanged and disabled,
        // pending edits cannot be saved; otherwise saving needs at least one pending edit.
        // Example: enabledOrig true, enabled false and two pending edits gives canSave true, and
        // save then sends only the enable request.
        boolean canSave = false;

        if(enabled != enabledOrig)
            canSave = true;
        else if(!enabled)
            canSave = false;
        else
            canSave = !toBeSavedPermissions.isEmpty();

        view.setCanSave(canSave);
    }

    /**
     * Triggers the saving of the data
     */
    void save() {
        // Both requests can go out in one call. When permissions are turned on with edits pending,
        // the enable request stays silent and leaves the save state to the second request's
        // callback. Both requests use the same id, built from the core server id.
        if(enabled != enabledOrig) {
            logger.debug("Saving enabled status");

            rootUI.getRequestManager().asyncRequest(new CallbackUiRequest() {
                @Override
                public boolean notifyOnSuccess() {
                    // Runs when the reply arrives and reads the fields as they are then, not as
                    // they were when the request was sent.
                    if(enabled && !toBeSavedPermissions.isEmpty())
                        return false;
                    else
                        return true;
                }

                @Override
                public String getSuccessMessage() {
                    return rootUI.__(enabled?I18N_KEY_PERMISSIONS_SAVED_ENABLED_SUCCESS:I18N_KEY_PERMISSIONS_SAVED_DISABLED_SUCCESS);
                }

                @Override
                public String getRequestId() {
                    return "com.evleren.panel.server.core.config.permission.request-" + rootUI.getCoreSession().getCoreServer().getId();
                }

                @Override
                public Request getRequest() {
                    return new PermissionEnableRequest(enabled);
                }

                @Override
                public String getErrorMessage() {
                    return rootUI.__(I18N_KEY_PERMISSIONS_SAVED_ERROR);
                }

                @Override
                public void onSuccess(Reply reply) {
                    // Once the server accepted the flag it becomes the new baseline for
                    // updateCanSave.
                    enabledOrig = enabled;
                    if(!enabled || toBeSavedPermissions.isEmpty())
                        accessUpdateCanSave();
                }
            });
        }
        // While permissions are disabled, pending edits are not sent and stay in the map.
        if(enabled && !toBeSavedPermissions.isEmpty()) {
            logger.debug("Saving subject: {}", subject);
            final Set<PermissionConfig> permissionConfigs = new HashSet<PermissionConfig>();

            for(Map.Entry<String, PermissionsAdminModule.PermissionDefinition> entry: toBeSavedPermissions.entrySet()) {
                PermissionConfig perm;
                // For permissions which inherit their value the permission should not have allowed
                if(entry.getValue().getInheritedFrom() != null)
                    perm = new PermissionConfig(entry.getKey());
                else
                    perm = new PermissionConfig(entry.getKey(), entry.getValue().isAllowed());

                for(String exception: entry.getValue().getExceptions())
                    perm.addException(exception);

                permissionConfigs.add(perm);
            }

            // The request is bound to the subject selected at the time of saving, together with
            // the exceptions copied into each config.
            final PermissionSaveRequest request = new PermissionSaveRequest(subject.getId(), permissionConfigs);

            rootUI.getRequestManager().asyncRequest(new CallbackUiRequest() {
                @Override
                public boolean notifyOnSuccess() {
                    return true;
                }

                @Override
                public String getSuccessMessage() {
                    return rootUI.__(I18N_KEY_PERMISSIONS_SAVED_SUCCESS);
                }

                @Override
                public String getRequestId() {
                    return "com.evleren.panel.server.core.config.permission.request-" + rootUI.getCoreSession().getCoreServer().getId();
                }

                @Override
                public Request getRequest() {
                    return request;
                }

                @Override
                public String getErrorMessage() {
                    return rootUI.__(I18N_KEY_PERMISSIONS_SAVED_ERROR);
                }

                @Override
                public void onSuccess(Reply reply) {
                    // Clearing the cache makes getCurrentDefinition reload from the model on its
                    // next call and disables saving.
                    toBeSavedPermissions.clear();
                    accessUpdateCanSave();
                }
            });
        }
    }

    /**
     * Set all given permissions to be allowed/disallowed, remove all custom rules
     * @param identifiers The keys of the permission types to be changed
     * @param to Can be "allow", "deny", "inherit", "owned"
     */
    void setAllTo(Set<String> identifiers, final Object to) {
        // The target is compared with equals against strings; any value other than "allow",
        // "inherit" or "owned" denies. Types whose key is not in identifiers are left alone, and
        // keys with no matching type are ignored.
        logger.debug("Setting all to: {}", to);
        boolean someNotSet = false;
        final Map<PermissionType,PermissionsAdminModule.PermissionDefinition> types = new HashMap<PermissionType, PermissionsAdminModule.PermissionDefinition>();

        for(PermissionType type: permissionService.getAllPermissionTypes()) {
            if(!identifiers.contains(type.getKey()))
                continue;

            PermissionsAdminModule.PermissionDefinition definition = getCurrentDefinition(type);

            // For "owned", GENERAL types are skipped and not cached, and the flag makes the UI
            // tell the user that they were left unchanged.
            if(to.equals("owned") && type.getType() == PermissionType.Type.GENERAL) {
                someNotSet = true;
                continue;
            }
            // Exceptions are cleared first, so "allow" and "deny" end with none and "owned" on a
            // non-SELF type ends with the single owner entry.
            definition.getExceptions().clear();
            if(to.equals("inherit")) {
                definition.setInheritedFrom("");
            }
            else {
                definition.setInheritedFrom(null);
                if(to.equals("allow"))
                    definition.setAllowed(true);
                else if(to.equals("owned")) {
                    // SELF types are allowed outright; other non-GENERAL types are denied except
                    // for the fixed owner exception id.
                    if(type.getType() == PermissionType.Type.SELF)
                        definition.setAllowed(true);
                    else if(type.getType() == PermissionType.Type.GENERAL) {
                        someNotSet = true;
                        continue;
                    } else {
                        definition.setAllowed(false);
                        // Exception for the owner
                        definition.getExceptions().add("df41edec-2707-46eb-8b8f-146b01d9b29e");
                    }
                }
                else
                    definition.setAllowed(false);
            }

            // Each changed type goes into the save cache and into the local map, which limits the
            // UI refresh below to the types that were touched.
            toBeSavedPermissions.put(type.getKey(), definition);
            types.put(type, definition);
        }

        // Update all types
        final boolean displayNotification = someNotSet;
        rootUI.access(new Runnable() {
            @Override
            public void run() {
                for(PermissionType type: types.keySet())
                    updatePermissionType(type);

                updateCanSave();

                if(displayNotification) {
                    // The notice is a tray notification at the top center that stays for ten
                    // seconds.
                    Notification not = new Notification("", rootUI.__(I18N_KEY_OWNERS_NOT_MODIFIED),Notification.Type.TRAY_NOTIFICATION);
                    not.setPosition(Position.TOP_CENTER);
                    not.setDelayMsec(10000);
                    not.show(rootUI.getPage());
                }
            }
        });
    }

    /**
     * Get the current {@link PermissionsAdminModule.PermissionDefinition} at the moment for the selected subject
     */
    private PermissionsAdminModule.PermissionDefinition getCurrentDefinition(PermissionType type) {
        // The cache wins over the model; otherwise the subject's id is looked up in the users or
        // the groups, and any subject that is not a UserPermissionSubject is treated as a group.
        PermissionsAdminModule.PermissionDefinition result;
        // Check if the type is in cache, otherwise load from the configuration model
        if(toBeSavedPermissions.containsKey(type.getKey())) {
            result = toBeSavedPermissions.get(type.getKey());
        }
        else {
            if(subject instanceof UserPermissionSubject) {
                UserConfiguration user = rootUI.getCoreSession().getConfigModel().getUsers().get("id", subject.getId());
                result = permissions.getDefinition(user, type.getKey());
            }
            else {
                UserGroupConfiguration group = rootUI.getCoreSession().getConfigModel().getUserGroups().get("id", subject.getId());
                result = permissions.getDefinition(group,type.getKey());
            }
        }
        return result;
    }

    /**
     * Prepares the exceptions as to be displayed by the view
     */
    private List<String> formatExceptions(List<String> exceptions) {
        // Copies into a new list sized to the input, so the view gets a list that is separate from
        // the definition's own exception list.
        List<String> result = new ArrayList<String>(exceptions.size());
        for(String id: exceptions)
            result.add(id);

        return result;
    }

    /**
     * The displayName listener lets propertyChange update this entry's caption later; the subject
     * takes a snapshot of the name and id now.
     */
    private void addUser(UserConfiguration user) {
        logger.debug("Adding user: {}", user);
        user.addPropertyChangeListener("displayName", this);
        final UserPermissionSubject subject = new UserPermissionSubject(user);

        rootUI.access(new Runnable() {
            @Override
            public void run() {
                view.subjectList.add(subject);
            }
        });
    }

    /**
     * Entries are removed from the subject list by id, matching the id the subject was added with.
     */
    private void removeUser(final UserConfiguration user) {
        logger.debug("Removing user: {}", user);
        user.removePropertyChangeListener("displayName", this);
        final String id = user.getId();

        rootUI.access(new Runnable() {
            @Override
            public void run() {
                view.subjectList.remove(id);
            }
        });
    }

    private void addUserGroup(final UserGroupConfiguration group) {
        group.addPropertyChangeListener("displayName", this);

        // Add the group to the root element
        final PermissionSubject subject = new UserGroupPermissionSubject(group);

        rootUI.access(new Runnable() {
            @Override
            public void run() {
                // The all-users group's translated caption is handed to the list before the group
                // itself is added.
                if(UserGroupConfiguration.allUserGroupConfigId.equals(group.getId()))
                    view.subjectList.setAllUsersGroupCaption(subject.getDisplayName());

                view.subjectList.add(subject);
            }
        });

        // Set on the calling thread rather than inside access, so attach can read it right after
        // the loop.
        if(UserGroupConfiguration.allUserGroupConfigId.equals(group.getId()))
            allUsersSubject = subject;
    }

    private void removeUserGroup(final UserGroupConfiguration group) {
        group.removePropertyChangeListener("displayName", this);
        final String id = group.getId();

        rootUI.access(new Runnable() {
            @Override
            public void run() {
                view.subjectList.remove(id);
            }
        });
    }

    private void addPermissionType(final PermissionType type) {
        rootUI.access(new Runnable() {
            @Override
            public void run() {
                view.addPermissionType(type);
            }
        });
    }

    /**
     * All values are derived before entering the UI context. inheritedPolicy is null unless the
     * type inherits, in which case the allowed flag is shown as the inherited value; exceptions
     * are editable only for non-inheriting, non-SELF types. Example: inheritedFrom "", allowed
     * true on a GENERAL type gives default "inherit", inherited "allow" and exceptions disabled.
     */
    private void updatePermissionType(final PermissionType type) {
        PermissionsAdminModule.PermissionDefinition definition = getCurrentDefinition(type);

        final String defaultPolicy = getDefaultPolicy(definition);
        final String inheritedPolicy = definition.getInheritedFrom() == null ? null: definition.isAllowed() ? "allow" : "deny";
        final boolean exceptionsEnabled = definition.getInheritedFrom() == null && type.getType() != PermissionType.Type.SELF;
        final List<String> exceptions = formatExceptions(definition.getExceptions());

        final Map<String,String> exceptionOptions = new HashMap<String, String>();
        // Builds the choices for the exception picker, mapping each target id of this type to its
        // display name.
        for(String target: permissions.getTargets(type)) {
            exceptionOptions.put(target,permissions.getTargetDisplayName(target));
        }

        rootUI.access(new Runnable() {
            @Override
            public void run() {
                view.setPermissionDefaultPolicy(type, defaultPolicy);
                view.setPermissionInheritedPolicy(type, inheritedPolicy);
                view.setPermissionExceptions(type, exceptions);
                view.setPermissionExceptionsEnabled(type, exceptionsEnabled);
                view.setPermissionExceptionOptions(type, exceptionOptions);
            }
        });
    }

    /**
     * Translates the definition to a string which can be displayed by the view
     */
    private String getDefaultPolicy(PermissionsAdminModule.PermissionDefinition definition) {
        // Mirrors setDefaultPolicy: a non-null inheritedFrom reads as "inherit", otherwise the
        // allowed flag picks "allow" or "deny".
        if(definition.getInheritedFrom() != null)
            return "inherit";
        else
            return definition.isAllowed() ? "allow" : "deny";
    }

    /**
     * A {@link CollectionChangeListener}, updates the subject list
     */
    @Override
    public void collectionChange(CollectionChangeEvent event) {
        // Any event type other than ADD is handled as a removal, and values of other classes are
        // ignored.
        if(event.getValue() instanceof UserConfiguration) {
            if(event.getType() == CollectionChangeEvent.Type.ADD)
                addUser((UserConfiguration) event.getValue());
            else
                removeUser((UserConfiguration) event.getValue());
        }
        else if(event.getValue() instanceof UserGroupConfiguration) {
            if(event.getType() == CollectionChangeEvent.Type.ADD)
                addUserGroup((UserGroupConfiguration)event.getValue());
            else
                removeUserGroup((UserGroupConfiguration)event.getValue());
        }
    }

    /**
     * A {@link PropertyChangeListener}, updates the subject list
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Reads the new id and name on the notifying thread and passes only those to the list; the
        // subject objects keep the name they were built with.
        if(event.getSource() instanceof UserConfiguration) {
            UserConfiguration user = (UserConfiguration) event.getSource();
            final String id = user.getId();
            final String displayName = user.getDisplayName();
            rootUI.access(new Runnable() {
                @Override
                public void run() {
                    view.subjectList.update(id, displayName);
                }
            });
        }
        else if(event.getSource() instanceof UserGroupConfiguration) {
            final UserGroupConfiguration group = (UserGroupConfiguration) event.getSource();
            final String id = group.getId();
            final String name = group.getDisplayName();

            rootUI.access(new Runnable() {
                @Override
                public void run() {
                    view.subjectList.update(id, name);
                }
            });
        }
    }

    @Override
    public void permissionTypeAdded(PermissionType type) {
        addPermissionType(type);
    }

    @Override
    public void permissionTypeRemoved(PermissionType type) {
        // Removed types stay in the view
    }

    /**
     * {@link PermissionSubject} implementation for {@link UserConfiguration}
     */
    private static class UserPermissionSubject implements PermissionSubject {
        /**
         * Name and id are copied once in the constructor and never refreshed afterwards.
         */
        private final String displayName;
        private final String id;

        public UserPermissionSubject(UserConfiguration user) {
            this.displayName = user.getDisplayName();
            this.id = user.getId();
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public PermissionSubject.Type getType() {
            return PermissionSubject.Type.USER;
        }

        @Override
        public String getStyleName() {
            return "user";
        }
    }

    /**
     * {@link PermissionSubject} implementation for {@link UserGroupConfiguration}
     */
    private class UserGroupPermissionSubject implements PermissionSubject {
        private final String displayName;
        private final String id;

        /**
         * Keeps the raw group name; translation happens on every getDisplayName call.
         */
        public UserGroupPermissionSubject(UserGroupConfiguration group) {
            this.displayName = group.getDisplayName();
            this.id = group.getId();
        }

        @Override
        public String getDisplayName() {
            // Builds a translation key from the stored name with spaces turned into underscores,
            // for example "Power Users" gives a key ending in "displayName.Power_Users", and
            // passes the raw name as the second argument. The class is non-static so that it can
            // reach rootUI.
            return rootUI.__("com.evleren.panel.admin.user.group.displayName." + displayName.replace(" ", "_"), displayName);
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public PermissionSubject.Type getType() {
            return PermissionSubject.Type.GROUP;
        }

        @Override
        public String getStyleName() {
            return "group";
        }
    }

}
