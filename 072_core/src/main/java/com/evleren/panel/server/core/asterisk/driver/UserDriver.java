/*
 * Mirrors each admin-side user configuration onto its live user, and keeps the two in step as the
 * configuration changes. UserDriver watches the core configuration's "user" collection and keeps
 * one SingleUserTracker per UserConfiguration. It creates a tracker when a user is added and shuts
 * it down when the user is removed. Each tracker finds the live User by configuration id and
 * copies extension membership, shared-recording extension membership and three keyed parameters
 * onto it. It then follows parameter, collection and element events so later edits reach the live
 * model. The static helpers look up, or lazily create, the live user's keyed extension collections
 * that both the tracker and outside callers share.
 */
package com.evleren.panel.server.core.asterisk.driver;

import com.evleren.panel.lib.admin.asterisk.AsteriskAdminUtils;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskUserCallSettingsConfig;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserConfigurationParameter;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;
import com.evleren.panel.lib.communication.mtl.api.ModelObjectWrapper;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserParameter;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.PBXModel;
import com.evleren.panel.lib.pbx.model.UserCallSettings;
import com.evleren.panel.server.core.model.service.UserService;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Top-level listener on the configuration model's user list, which starts and stops per-user
 * trackers.
 */
public class UserDriver implements CollectionChangeListener {
    private static final Logger logger = LoggerFactory.getLogger(UserDriver.class);
    private final AsteriskDriver asteriskDriver;
    private final CoreServerConfigurationModel coreConfigurationModel;
    /**
     * One tracker per configuration user, keyed by the configuration object itself; removeUser
     * takes the entry out and shuts it down.
     */
    private final Map<UserConfiguration, SingleUserTracker> extensionCollectionTrackers;

    /**
     * Takes its configuration model from the driver's manager. Builds trackers for users already
     * present before subscribing, so the listener only has to handle later additions and removals.
     */
    public UserDriver(AsteriskDriver driver) {
        asteriskDriver = driver;
        coreConfigurationModel = driver.getAsteriskManager().getCoreServerConfigurationModel();
        extensionCollectionTrackers = new ConcurrentHashMap<>();

        //Create initial set.
        for (UserConfiguration user : coreConfigurationModel.getUsers()) {
            // Each existing user gets the same setup path as a user added later through
            // collectionChange.
            addUser(user);
        }

        //Watch for changes at top level.
        coreConfigurationModel.addCollectionChangeListener("user", this);
    }

    private UserService getUserService() {
        return asteriskDriver.getAsteriskManager().getUserService();
    }

    private PBXModel getPbxModel() {
        return asteriskDriver.getAsteriskManager().getPbxModelService().getCoreServerPbxModel();
    }

    /**
     * Registers this driver on the user's "parameter" collection, then builds the tracker. If the
     * tracker constructor throws, the error is logged and nothing is stored for that user, but the
     * listener registration above stays in place.
     */
    private void addUser(UserConfiguration user) {
        user.addCollectionChangeListener("parameter", this);
        try {
            extensionCollectionTrackers.put(user, new SingleUserTracker(user));
        } catch (Exception e) {
            logger.error("Exception attempting to start ExtensionCollectionTracker: ", e);
        }
    }

    /**
     * Reverses addUser. The map lookup yields null when tracker construction failed or the user
     * was never added, in which case there is nothing to shut down.
     */
    private void removeUser(UserConfiguration user) {
        user.removeCollectionChangeListener("parameter", this);
        SingleUserTracker tracker = extensionCollectionTrackers.remove(user);
        if (tracker != null) {
            tracker.shutdown();
        }
    }

    @Override
    public void collectionChange(CollectionChangeEvent event) {
        // Only events carrying a UserConfiguration are handled; every non-ADD type is treated as a
        // removal.
        if (event.getValue() instanceof UserConfiguration) {
            if (event.getType() == CollectionChangeEvent.Type.ADD) {
                addUser((UserConfiguration) event.getValue());
            } else { //Remove
                removeUser((UserConfiguration) event.getValue());
            }
        }
    }

    /**
     * Binds one configuration user to its live User. It listens on the config's parameter and
     * collection lists, on both extension collections' elements, and on the value property of
     * three tracked parameters. It writes the results into the live user's keyed parameters and
     * collections.
     */
    private class SingleUserTracker implements CollectionChangeListener, PropertyChangeListener {
        private final UserConfiguration config;
        /**
         * Resolved once by configuration id when the tracker is built and never looked up again,
         * so every later update goes to this same live object.
         */
        private final User live;
        /**
         * The three configuration parameters currently tracked. Each is null until a parameter
         * with the matching key exists; the collection events below swap them in and out.
         */
        private UserConfigurationParameter configParamCallSettings;
        private UserConfigurationParameter configParamDefaultExt;
        private UserConfigurationParameter configParamSetDefaultExt;
        /**
         * Last extension configuration applied to the live default-extension parameter, kept so
         * updateLiveDefaultExt can skip work when the referenced object is unchanged.
         */
        private AsteriskExtensionConfiguration configDefaultExt;

        public SingleUserTracker(UserConfiguration config) {
            UserDriver.logger.debug("SingleUserTracker: Watching {} for changes.", config);
            this.config = config;
            // The live user must already exist for this configuration id, since the calls below
            // dereference it directly.
            live = getUserService().getByConfigurationId(config.getId());
            // "parameter" events track the three keyed parameters. "collection" events report
            // whole extension collections being attached to or detached from the user.
            config.addCollectionChangeListener("parameter", this);
            config.addCollectionChangeListener("collection", this);

            // The extension collection may not exist yet during startup. In that case nothing is
            // copied here, and the "collection" ADD branch in collectionChange performs the same
            // copy once it appears.
            UserConfiguration.UserConfigurationCollection<AsteriskExtensionConfiguration> extensions = AsteriskAdminUtils.loadUserExtensionCollection(config);
            if (extensions != null) {
                // Creates the live extension collection even when the config collection is empty,
                // so it exists before any element is added.
                UserDriver.loadOrCreateUserExtensionCollection(live);
                for (AsteriskExtensionConfiguration ext : extensions.getElements()) {
                    addExtensionToUser(ext, config);
                }
                UserDriver.logger.debug("SingleUserDriver: Adding listener to collection to watch for additions/removals on the {} user.", config);
                // Element-level additions and removals then arrive in collectionChange through the
                // last branch, which checks the event source.
                extensions.addCollectionChangeListener("element", this);
            } else {
                UserDriver.logger.info("SingleUserTracker: No extension collection found on the config user {}. This should happen later in the startup cycle.", config);
            }

            // Same pattern as the extension collection, for extensions whose recordings are shared
            // with this user.
            UserConfiguration.UserConfigurationCollection<AsteriskExtensionConfiguration> sharedRecExtensions = AsteriskAdminUtils.loadUserSharedRecordingExtensionCollection(config);
            if (sharedRecExtensions != null) {
                UserDriver.loadOrCreateUserSharedRecordingExtensionCollection(live);
                for (AsteriskExtensionConfiguration ext : sharedRecExtensions.getElements()) {
                    addSharedRecordingExtensionToUser(ext, config);
                }
                UserDriver.logger.debug("SingleUserDriver: Adding listener to collection to watch for additions/removals on the {} user.", config);
                sharedRecExtensions.addCollectionChangeListener("element", this);
            } else {
                UserDriver.logger.info("SingleUserTracker: No shared extension collection found on the config user {}. This should happen later in the startup cycle.", config);
            }

            //Initialize default extension param.
            UserConfigurationParameter configParam = config.getParameters().get("key", "com.evleren.panel.pbx.user.param.default_ext");
            // When the parameter is absent, no property listener is attached. A later ADD event on
            // the "parameter" collection attaches it.
            if (configParam != null) {
                configParamDefaultExt = configParam;
                configParamDefaultExt.addPropertyChangeListener("value", this);
            } else {
                UserDriver.logger.info("SingleUserTracker: No default extension found on the config user {}. This should happen later in the startup cycle.", config);
            }
            // Called even when the parameter is missing, so the live parameter is still created
            // and set to null rather than left absent.
            updateLiveDefaultExt();

            //Initialize set default extension param.
            configParam = config.getParameters().get("key", "com.evleren.panel.pbx.user.param.set_default_ext");
            if (configParam != null) {
                configParamSetDefaultExt = configParam;
                configParamSetDefaultExt.addPropertyChangeListener("value", this);
            } else {
                UserDriver.logger.info("SingleUserTracker: No set default extension parameter found on the config user {}. This should happen later in the startup cycle.", config);
            }
            // As above, this ensures a live set-default-extension parameter exists whatever the
            // config holds.
            updateLiveSetDefaultExt();

            //Initialize call settings param.
            configParam = config.getParameters().get("key", "com.evleren.panel.pbx.user.param.call_settings");
            if (configParam != null) {
                configParamCallSettings = configParam;
                configParamCallSettings.addPropertyChangeListener("value", this);
            } else {
                UserDriver.logger.info("SingleUserTracker: No call settings parameter found on the config user {}. This should happen later in the startup cycle.", config);
            }
            // The last of the three parameter syncs. The three initialisation blocks are
            // independent, so their order does not matter.
            updateLiveCallSettings();
        }

        @Override
        public void collectionChange(CollectionChangeEvent event) {
            UserDriver.logger.debug("SingleUserTracker@{}: CollectionChange: {}", System.identityHashCode(this), event);
            // Three kinds of event reach this method: parameter list changes, whole-collection
            // attach or detach on the user, and element changes inside an extension collection,
            // which are recognised by their source type.
            if (event.getCollectionName().equals("parameter")) {
                UserConfigurationParameter param = (UserConfigurationParameter) event.getValue();
                if (param.getKey().equals("com.evleren.panel.pbx.user.param.default_ext")) {                 //Default extension parameter.
                    if (event.getType() == CollectionChangeEvent.Type.ADD) {   //Added
                        configParamDefaultExt = param;
                        configParamDefaultExt.addPropertyChangeListener("value", this);
                    } else {                                                    //Removed
                        // A removal only detaches the listener when the removed parameter is the
                        // exact instance being tracked. Removing some other parameter with the
                        // same key leaves the current one in place, though the live value is still
                        // recomputed below.
                        if (configParamDefaultExt == param) {
                            configParamDefaultExt.removePropertyChangeListener("value", this);
                            configParamDefaultExt = null;
                        }
                    }
                    //Update value.
                    updateLiveDefaultExt();
                } else if (param.getKey().equals("com.evleren.panel.pbx.user.param.set_default_ext")) { //Set default extension permission parameter.
                    if (event.getType() == CollectionChangeEvent.Type.ADD) {                  //Added
                        configParamSetDefaultExt = param;
                        configParamSetDefaultExt.addPropertyChangeListener("value", this);
                    } else {                                                                 //Removed
                        // Same identity check as for the default extension parameter.
                        if (configParamSetDefaultExt == param) {
                            configParamSetDefaultExt.removePropertyChangeListener("value", this);
                            configParamSetDefaultExt = null;
                        }
                    }
                    //Update value.
                    updateLiveSetDefaultExt();
                } else if (param.getKey().equals("com.evleren.panel.pbx.user.param.call_settings")) {     //Call settings parameter, update value.
                    if (event.getType() == CollectionChangeEvent.Type.ADD) {                   //Added
                        configParamCallSettings = param;
                        configParamCallSettings.addPropertyChangeListener("value", this);
                    } else {                                                                  //Removed
                        // Same identity check for the call settings parameter.
                        if (configParamCallSettings == param) {
                            configParamCallSettings.removePropertyChangeListener("value", this);
                            configParamCallSettings = null;
                        }
                    }
                    //Update value.
                    updateLiveCallSettings();
                }
            } else if (event.getCollectionName().equals("collection")) {
                // Unchecked cast. The collection key checked next decides whether its elements are
                // treated as plain or shared-recording extensions.
                UserConfiguration.UserConfigurationCollection<AsteriskExtensionConfiguration> collection = (UserConfiguration.UserConfigurationCollection<AsteriskExtensionConfiguration>) event.getValue();
                if (collection.getKey().equals("com.evleren.panel.asterisk.user.config.param.ext_collection")) { //Extension collection added to or removed from user.
                    // An attached collection may already hold elements, so they are copied to the
                    // live user before element events are subscribed.
                    if (event.getType() == CollectionChangeEvent.Type.ADD) {
                        UserDriver.logger.debug("SingleUserTracker: Extension collection added to {}", config);
                        for (AsteriskExtensionConfiguration ext : collection.getElements()) {
                            addExtensionToUser(ext, config);
                        }
                        //Watch for element additions/removals.
                        collection.addCollectionChangeListener("element", this);
                    } else {
                        UserDriver.logger.debug("SingleUserTracker: Extension collection removed from {}", config);
                        // On detach, the elements still in the collection are undone one by one,
                        // then the element listener is dropped.
                        for (AsteriskExtensionConfiguration ext : collection.getElements()) {
                            removeExtensionFromUser(ext, config);
                        }
                        //Stop watching for element changes.
                        collection.removeCollectionChangeListener("element", this);
                    }
                } else if (collection.getKey().equals("com.evleren.panel.asterisk.user.config.param.shared_rec_ext_collection")) { //Shared recording extension collection added to or removed from user.
                    if (event.getType() == CollectionChangeEvent.Type.ADD) {
                        UserDriver.logger.debug("SingleUserTracker: Shared Extension collection added to {}", config);
                        // Shared-recording path, the same as above but without ownership
                        // registration or back-references.
                        for (AsteriskExtensionConfiguration ext : collection.getElements()) {
                            addSharedRecordingExtensionToUser(ext, config);
                        }
                        //Watch for element additions/removals.
                        collection.addCollectionChangeListener("element", this);
                    } else {
                        UserDriver.logger.debug("SingleUserTracker: Shared Extension collection removed from {}", config);
                        for (AsteriskExtensionConfiguration ext : collection.getElements()) {
                            removeSharedRecordingExtensionFromUser(ext, config);
                        }
                        //Stop watching for element changes.
                        collection.removeCollectionChangeListener("element", this);
                    }
                }
            } else if (event.getSource() instanceof UserConfiguration.UserConfigurationCollection) { //Extension added or removed to a user's collection.
                // The collection comes from the event source here, because the event value is the
                // element that changed.
                UserConfiguration.UserConfigurationCollection<AsteriskExtensionConfiguration> collection = (UserConfiguration.UserConfigurationCollection<AsteriskExtensionConfiguration>) event.getSource();
                AsteriskExtensionConfiguration ext = (AsteriskExtensionConfiguration) event.getValue();
                if (collection.getKey().equals("com.evleren.panel.asterisk.user.config.param.ext_collection")) { //Extension
                    if (event.getType() == CollectionChangeEvent.Type.ADD) {              //Added
                        UserDriver.logger.debug("SingleUserTracker: Extension added to user: {}", config);
                        addExtensionToUser(ext, config);
                    } else {                                                             //Removed
                        UserDriver.logger.debug("SingleUserTracker: Extension removed from user: {}", config);
                        removeExtensionFromUser(ext, config);
                    }
                } else if (collection.getKey().equals("com.evleren.panel.asterisk.user.config.param.shared_rec_ext_collection")) { //Shared Extension
                    if (event.getType() == CollectionChangeEvent.Type.ADD) {                                 //Added
                        UserDriver.logger.debug("SingleUserTracker: Shared Recording Extension added to user: {}", config);
                        addSharedRecordingExtensionToUser(ext, config);
                    } else {                                                                                              //Removed
                        UserDriver.logger.debug("SingleUserTracker: Shared Recording Extension removed from user: {}", config);
                        removeSharedRecordingExtensionFromUser(ext, config);
                    }
                }
            }
        }

        @Override
        public void propertyChange(PropertyChangeEvent event) {
            UserDriver.logger.debug("SingleUserTracker: PropertyChangeEvent: {}", event);
            if (event.getSource() instanceof UserConfigurationParameter) {
                UserConfigurationParameter param = (UserConfigurationParameter) event.getSource();
                if (param.getKey().equals("com.evleren.panel.pbx.user.param.default_ext")) {
                    updateLiveDefaultExt();
                } else if (param.getKey().equals("com.evleren.panel.pbx.user.param.set_default_ext")) {
                    updateLiveSetDefaultExt();
                } else if (param.getKey().equals("com.evleren.panel.pbx.user.param.call_settings")) {
                    updateLiveCallSettings();
                }
            }
        }

        /**
         * Matches configuration to live extensions by the live extension's configurationId. When
         * no live extension matches, the change is logged and skipped, so the live side stays
         * without it. Otherwise three links are made: collection membership, the extension's
         * back-reference to the user, and ownership in the permission engine.
         */
        private void addExtensionToUser(AsteriskExtensionConfiguration ext, UserConfiguration user) {
            Extension liveExt = getPbxModel().getExtensions().get("configurationId", ext.getId());
            if (liveExt == null) {
                UserDriver.logger.error("Attempted to update live model default extension for user: {}. Live extension not found: {}", user.getUsername(), ext.getExtension());
                return;
            }
            UserDriver.logger.debug("Adding live extension to live user: [user={},ext={}]", live, liveExt);
            UserDriver.loadOrCreateUserExtensionCollection(live).addElement(liveExt);
            liveExt.addUser(live);
            //Register ownership with permission engine.
            asteriskDriver.getAsteriskManager().getPermissionEngineService().registerOwnership(liveExt, live);
        }

        /**
         * Undoes addExtensionToUser. Ownership is unregistered before the extension's
         * back-reference to the user is dropped.
         */
        private void removeExtensionFromUser(AsteriskExtensionConfiguration ext, UserConfiguration user) {
            Extension liveExt = getPbxModel().getExtensions().get("configurationId", ext.getId());
            if (liveExt == null) {
                UserDriver.logger.error("Attempted to update live model default extension for user: {}. Live extension not found: {}", user.getUsername(), ext.getExtension());
                return;
            }
            UserDriver.logger.debug("Removing live extension from live user: [user={},ext={}]", live, liveExt);
            UserDriver.loadOrCreateUserExtensionCollection(live).removeElement(liveExt);
            //Unregister ownership with permission engine.
            asteriskDriver.getAsteriskManager().getPermissionEngineService().unregisterOwnership(liveExt, live);
            liveExt.removeUser(live);
        }

        /**
         * Shared recording only adds the live extension to the user's shared collection. No
         * back-reference or ownership is recorded, so removal only has to undo membership.
         */
        private void addSharedRecordingExtensionToUser(AsteriskExtensionConfiguration ext, UserConfiguration user) {
            Extension liveExt = getPbxModel().getExtensions().get("configurationId", ext.getId());
            if (liveExt == null) {
                UserDriver.logger.error("Attempted to update live model shared recording extension for user: {}. Live extension not found: {}", user.getUsername(), ext.getExtension());
                return;
            }
            UserDriver.logger.debug("Adding live extension to live user: [user={},ext={}]", live, liveExt);
            UserDriver.loadOrCreateUserSharedRecordingExtensionCollection(live).addElement(liveExt);
        }

        /**
         * Mirror of addSharedRecordingExtensionToUser. A missing live extension is logged and
         * ignored in the same way.
         */
        private void removeSharedRecordingExtensionFromUser(AsteriskExtensionConfiguration ext, UserConfiguration user) {
            Extension liveExt = getPbxModel().getExtensions().get("configurationId", ext.getId());
            if (liveExt == null) {
                UserDriver.logger.error("Attempted to update live model shared recording extension for user: {}. Live extension not found: {}", user.getUsername(), ext.getExtension());
                return;
            }
            UserDriver.logger.debug("Removing live shared recording extension from live user: [user={},ext={}]", live, liveExt);
            UserDriver.loadOrCreateUserSharedRecordingExtensionCollection(live).removeElement(liveExt);
        }

        /**
         * Keeps the live default-extension parameter pointing at the live Extension whose
         * configurationId matches the configured extension. The live parameter is always created
         * first, so a missing config parameter still yields a live parameter holding null.
         */
        private void updateLiveDefaultExt() {
            //Create if necessary.
            UserParameter liveParam = live.getParameters().get("key", "com.evleren.panel.pbx.user.param.default_ext");
            if (liveParam == null) {
                liveParam = new UserParameter(live);
                liveParam.setKey("com.evleren.panel.pbx.user.param.default_ext");
                live.addParameter(liveParam);
            }

            //Special case, config parameter missing.
            if (configParamDefaultExt == null) {
                // Clearing the remembered config means that, once the parameter reappears with its
                // old value, the identity check below sees a change and reapplies it.
                configDefaultExt = null;
                liveParam.setValue(null);
                return;
            }

            //Determine if a change occurred.
            AsteriskExtensionConfiguration newDefaultExtConfig = (AsteriskExtensionConfiguration) configParamDefaultExt.getValue();
            // Compares by reference. If the parameter still refers to the same configuration
            // object, the live value is left alone, even when that configuration's contents have
            // changed.
            if (newDefaultExtConfig == configDefaultExt) {
                return;
            }

            configDefaultExt = (AsteriskExtensionConfiguration) configParamDefaultExt.getValue();
            if (configDefaultExt == null) {
                UserDriver.logger.debug("SingleUserTracker: Default extension parameter has null value, setting null on live default extension.");
                liveParam.setValue(null);
            } else {
                // The live lookup can return null when no live extension has this configurationId,
                // in which case the live default becomes null.
                liveParam.setValue((ModelObject) getPbxModel().getExtensions().get("configurationId", configDefaultExt.getId()));
                UserDriver.logger.debug("SingleUserTracker: Updating live default extension to {}", liveParam.getValue());
            }
        }

        /**
         * Copies the permission flag for setting a default extension. Only a ModelObjectWrapper
         * holding a Boolean is passed through. A null value, or a wrapper holding anything else,
         * such as a String, sets the live value to null.
         */
        private void updateLiveSetDefaultExt() {
            //Create if necessary.
            UserParameter liveParam = live.getParameters().get("key", "com.evleren.panel.pbx.user.param.set_default_ext");
            if (liveParam == null) {
                liveParam = new UserParameter(live);
                liveParam.setKey("com.evleren.panel.pbx.user.param.set_default_ext");
                live.addParameter(liveParam);
            }

            //Special case, config parameter missing.
            if (configParamSetDefaultExt == null) {
                UserDriver.logger.debug("SingleUserTracker: Set default extension parameter has null value, setting null on live default extension.");
                liveParam.setValue(null);
                return;
            }
            ModelObjectWrapper wrapper = (ModelObjectWrapper) configParamSetDefaultExt.getValue();
            if (wrapper != null && wrapper.getObject() instanceof Boolean) {
                // A fresh wrapper is built for the live side instead of reusing the config's
                // wrapper object.
                boolean setAllowed = (Boolean) wrapper.getObject();
                //Wrap it in a ModelObjectWrapper type.
                liveParam.setValue(new ModelObjectWrapper(setAllowed));
            } else {
                liveParam.setValue(null);
            }
        }

        /**
         * Translates the configuration call settings into a live UserCallSettings. Both a missing
         * parameter and a null value set the live parameter to null.
         */
        private void updateLiveCallSettings() {
            //Create if necessary.
            UserParameter liveParam = live.getParameters().get("key", "com.evleren.panel.pbx.user.param.call_settings");
            if (liveParam == null) {
                liveParam = new UserParameter(live);
                liveParam.setKey("com.evleren.panel.pbx.user.param.call_settings");
                live.addParameter(liveParam);
            }

            //Special case, config parameter missing.
            if (configParamCallSettings == null) {
                UserDriver.logger.debug("SingleUserTracker: Call settings parameter does not exist, setting null on live default extension.");
                liveParam.setValue(null);
                return;
            }

            AsteriskUserCallSettingsConfig callSettingsConfig = (AsteriskUserCallSettingsConfig) configParamCallSettings.getValue();
            if (callSettingsConfig == null) {
                UserDriver.logger.debug("SingleUserTracker: Call settings parameter has null value, setting null on live default extension.");
                liveParam.setValue(null);
                return;
            }

            //Convert the enum from config to the live enum value
            UserCallSettings.TransferType transferType = UserCallSettings.TransferType.valueOf(callSettingsConfig.getTransferType().toString());

            //If the old call settings object exists, then change the variable, otherwise, create.
            if (liveParam.getValue() instanceof UserCallSettings) {
                UserCallSettings settings = (UserCallSettings) liveParam.getValue();
                settings.setTransferType(transferType);
            } else {
                liveParam.setValue(new UserCallSettings(transferType));
            }
        }

        /**
         * Called by UserDriver.removeUser. It first detaches every listener this tracker
         * registered, so no further events reach it, then strips the mirrored state from the live
         * user.
         */
        private void shutdown() {
            UserDriver.logger.debug("SingleUserTracker: Shutting down on user {}.", config);
            //Remove our attached listeners
            config.removeCollectionChangeListener("parameter", this);
            config.removeCollectionChangeListener("collection", this);
            // The collections are looked up again rather than remembered, so only those still
            // attached to the config at shutdown are unsubscribed.
            UserConfiguration.UserConfigurationCollection<AsteriskExtensionConfiguration> configExtensions = AsteriskAdminUtils.loadUserExtensionCollection(config);
            if (configExtensions != null) {
                configExtensions.removeCollectionChangeListener("element", this);
            }
            UserConfiguration.UserConfigurationCollection<AsteriskExtensionConfiguration> configSharedRecExtensions = AsteriskAdminUtils.loadUserSharedRecordingExtensionCollection(config);
            if (configSharedRecExtensions != null) {
                configSharedRecExtensions.removeCollectionChangeListener("element", this);
            }

            //Clean up live account.
            //Get the live extension collection and remove all "ownership" from permission engine service, then remove from user.
            User.UserCollection<Extension> liveExtensions = UserDriver.loadUserExtensionCollection(live);
            if (liveExtensions != null) {
                for (Extension liveExtension : liveExtensions.getElements()) {
                    asteriskDriver.getAsteriskManager().getPermissionEngineService().unregisterOwnership(liveExtension, live);
                    liveExtension.removeUser(live);
                }
            }

            // Each tracked parameter may be null if it never existed or was removed, hence the
            // separate checks.
            if (configParamDefaultExt != null) {
                configParamDefaultExt.removePropertyChangeListener("value", this);
            }
            if (configParamSetDefaultExt != null) {
                configParamSetDefaultExt.removePropertyChangeListener("value", this);
            }
            if (configParamCallSettings != null) {
                configParamCallSettings.removePropertyChangeListener("value", this);
            }

            // Removes each of the three live parameters created by the update methods, if present,
            // so the live user holds none of the mirrored parameters afterwards.
            if (live.getParameters().get("key", "com.evleren.panel.pbx.user.param.default_ext") != null) {
                live.removeParameter(live.getParameters().get("key", "com.evleren.panel.pbx.user.param.default_ext"));
            }
            if (live.getParameters().get("key", "com.evleren.panel.pbx.user.param.set_default_ext") != null) {
                live.removeParameter(live.getParameters().get("key", "com.evleren.panel.pbx.user.param.set_default_ext"));
            }
            if (live.getParameters().get("key", "com.evleren.panel.pbx.user.param.call_settings") != null) {
                live.removeParameter(live.getParameters().get("key", "com.evleren.panel.pbx.user.param.call_settings"));
            }

            // The live extension collection is emptied and then detached from the user. This uses
            // the same key as loadOrCreateUserExtensionCollection.
            User.UserCollection<Extension> collection = live.getCollections().get("key", "com.evleren.panel.pbx.user.param.ext_collection");
            if (collection != null) {
                for (Extension ext : collection.getElements()) {
                    collection.removeElement(ext);
                }
                live.removeCollection(collection);
                collection.removeCollectionChangeListener("element", this);
            }
        }
    }

    /**
     * Returns the user's live extension collection, creating it under its fixed key and attaching
     * it to the user on first use. Repeated calls return the same attached collection.
     */
    static public User.UserCollection<Extension> loadOrCreateUserExtensionCollection(User user) {
        User.UserCollection<Extension> extensions = user.getCollections().get("key", "com.evleren.panel.pbx.user.param.ext_collection");
        if (extensions == null) {
            extensions = new User.UserCollection<>(user, "com.evleren.panel.pbx.user.param.ext_collection", Extension.class);
            user.addCollection(extensions);
        }
        return extensions;
    }

    /**
     * Same lazy lookup-or-create as above, for the shared-recording extension collection.
     */
    static public User.UserCollection<Extension> loadOrCreateUserSharedRecordingExtensionCollection(User user) {
        User.UserCollection<Extension> extensions = user.getCollections().get("key", "com.evleren.panel.pbx.user.param.shared_rec_ext_collection");
        if (extensions == null) {
            extensions = new User.UserCollection<>(user, "com.evleren.panel.pbx.user.param.shared_rec_ext_collection", Extension.class);
            user.addCollection(extensions);
        }
        return extensions;
    }

    /**
     * Lookup only. Returns null when the collection was never created, which shutdown checks
     * before iterating.
     */
    static public User.UserCollection<Extension> loadUserExtensionCollection(User user) {
        return user.getCollections().get("key", "com.evleren.panel.pbx.user.param.ext_collection");
    }

    /**
     * Lookup only for the shared-recording collection; null when absent.
     */
    static public User.UserCollection<Extension> loadUserSharedRecordingExtensionCollection(User user) {
        return user.getCollections().get("key", "com.evleren.panel.pbx.user.param.shared_rec_ext_collection");
    }
}
