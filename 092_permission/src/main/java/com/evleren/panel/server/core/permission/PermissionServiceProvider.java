/*
 * Keeps object permissions consistent across three places: the XML document loaded from
 * permissions.xml, the configuration objects (IPermissibleConfiguration with user and user group
 * permission set configs), and the live core objects (IPermissible with UserPermissionSet and
 * UserGroupPermissionSet). startup needs the three OSGi binders to have run first. It loads or
 * seeds the file, listens for PermissionEditRequest messages, user collection changes and license
 * changes, and registers every existing user. registerObject fills both models from the document,
 * handle applies client edits, and removeUser/removeUserGroup strip a deleted principal. All paths
 * share registeredObjects, keyed by configuration id, and each changing path ends by rewriting the
 * whole file.
 */
package com.evleren.panel.server.core.permission;

import com.evleren.panel.lib.admin.exception.ConfigurationException;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.IPermissibleConfiguration;
import com.evleren.panel.lib.admin.model.LicenseInfo;
import com.evleren.panel.lib.admin.model.ModuleLicenseInfo;
import com.evleren.panel.lib.admin.model.ModuleLicensePropertyInfo;
import com.evleren.panel.lib.admin.model.PermissionConfigDescriptor;
import com.evleren.panel.lib.admin.model.PermissionSetConfiguration;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserGroupConfiguration;
import com.evleren.panel.lib.admin.model.UserGroupPermissionSetConfig;
import com.evleren.panel.lib.admin.model.UserPermissionSetConfig;
import com.evleren.panel.lib.admin.request.permission.PermissionEditReply;
import com.evleren.panel.lib.admin.request.permission.PermissionEditRequest;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;
import com.evleren.panel.lib.communication.request.api.Action;
import com.evleren.panel.lib.communication.request.api.Reply;
import com.evleren.panel.lib.communication.request.api.Request;
import com.evleren.panel.lib.communication.request.manager.IRequestListener;
import com.evleren.panel.lib.communication.service.CommunicationService;
import com.evleren.panel.lib.core.model.CoreServerModel;
import com.evleren.panel.lib.core.model.IPermissible;
import com.evleren.panel.lib.core.model.Permissible;
import com.evleren.panel.lib.core.model.PermissionDescriptor;
import com.evleren.panel.lib.core.model.PermissionSet;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserGroup;
import com.evleren.panel.lib.core.model.UserGroupPermissionSet;
import com.evleren.panel.lib.core.model.UserPermissionSet;
import com.evleren.panel.lib.util.BPConcurrentHashMap;
import com.evleren.panel.lib.util.Utilities;
import com.evleren.panel.lib.util.xml.XMLUtilities;
import com.evleren.panel.server.core.model.CoreServerModelService;
import com.evleren.panel.server.core.model.service.UserService;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.Nodes;
import nu.xom.Text;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OSGi services which provides the PermissionService interface.
 * This class is responsible for loading the model permissions
 * from and persisting to permissions.xml.
 *
 * @see IRequestListener
 * @see PermissionService
 */
public class PermissionServiceProvider implements PermissionService, IRequestListener, CollectionChangeListener {
    /**
     * Joined to configPath both when the file is read in startup and when it is written in
     * saveXmlConfiguration, so reads and writes always target the same file.
     */
    private static final String CONFIG_FILENAME = "permissions.xml";
    private static final Logger logger = LoggerFactory.getLogger(PermissionServiceProvider.class);

    /**
     * Taken from the bundle property in startup, which fails when the property is null or empty;
     * every later save reuses it.
     */
    private String configPath;
    /**
     * Forms the suffix of the request listener name, so shutdown must build the identical string
     * to unregister. Startup rejects null but accepts an empty value.
     */
    private String coreServerId;
    /**
     * The in-memory copy that every XPath query and edit in this class works on. The file on disk
     * changes only when saveXmlConfiguration writes the whole document back.
     */
    private Document xmlConfig;
    private CommunicationService comm;
    private CoreServerModelService coreModelService;
    private UserService userService;

    /**
     * A static field, so every instance of this class shares it. It maps a configuration class to
     * its core model class. addPermissionDescriptor reads it only at the moment a descriptor is
     * added. A mapping added later does not create core descriptors for config descriptors that
     * were added earlier.
     */
    public static Map<Class<?>, Class<?>> permissionClassMappings = new BPConcurrentHashMap<Class<?>, Class<?>>();
    /**
     * Keyed by IPermissibleConfiguration id, and every path that edits permissions looks the pair
     * up here. A second registration of the same id is ignored with a warning. handle, removeUser
     * and removeUserGroup report a ConfigurationException for ids that are not present.
     */
    private Map<String, ObjectRegistration> registeredObjects = new BPConcurrentHashMap<String, ObjectRegistration>();
    /**
     * One instance is kept so that the listener removed from the license model in shutdown is the
     * same object that was added in startup.
     */
    private LicenseListener licenseListener = new LicenseListener();

    /**
     * OSGi binder for communication service dependency.
     *
     * @param comm
     */
    public void bindCommunicationService(CommunicationService comm) {
        // Stored without any check. startup dereferences comm, coreModelService and userService
        // directly, so all three binders must run before it.
        this.comm = comm;
    }

    /**
     * OSGi binder for coreModelService service dependency
     *
     * @param coreModelService
     */
    public void bindCoreServerModelService(CoreServerModelService coreModelService) {
        this.coreModelService = coreModelService;
    }

    /**
     * OSGi binder for userService service dependency
     *
     * @param userService
     */
    public void bindUserService(UserService userService) {
        this.userService = userService;
    }

    /**
     * OSGi service startup method
     *
     * @param context
     * @throws Exception
     */
    public void startup(ComponentContext context) throws Exception {
        // Both required settings come from framework properties, and a missing one aborts startup
        // before any file or listener is touched.
        BundleContext bundleContext = context.getBundleContext();
        coreServerId = bundleContext.getProperty("com.evleren.panel.server.id");
        if (coreServerId == null) {
            throw new IllegalArgumentException("No server id provided.");
        }

        configPath = bundleContext.getProperty("com.evleren.panel.config.path");
        // The check covers the empty string as well as null, because an empty path would turn the
        // file name into a path starting at the file-system root.
        if (configPath == null || configPath.isEmpty()) {
            throw new IllegalArgumentException("No configuration path provided.");
        }
        logger.debug("Starting up: [serverId={}]", coreServerId);

        // check if the config file exist and then create a default one!
        File permissionXML = new File(configPath + File.separator + CONFIG_FILENAME);
        Utilities.checkAndWriteDefaultConfig(PermissionServiceProvider.class, permissionXML, "/" + CONFIG_FILENAME);

        // The document is loaded only here. Edits made to the file on disk while the service runs
        // are never read back, and the next save overwrites them.
        xmlConfig = XMLUtilities.loadXML(permissionXML.getAbsolutePath());

        // The listener name is a fixed prefix plus coreServerId. handleRequest receives whatever
        // the request manager routes to that name.
        comm.getRequestManager().registerRequestListener("com.evleren.panel.server.core.config.permission.request-" + coreServerId,
                this);

        // Publishes the user-related descriptors to the configuration model. They reach the core
        // model too when a class mapping for their subject class already exists.
        addPermissionDescriptors(UserConfiguration.permissionDescriptors);

        // The listener is added before existing users are walked. If a user is added during the
        // loop and is seen twice, doRegisterObject ignores the second registration because its
        // configuration id is already in registeredObjects.
        userService.addCollectionChangeListener(this);

        // register the users
        for (User user : userService.getAll()) {
            // Each live user is paired with its UserConfiguration by configuration id. Each
            // registration reads that user's entry from the document and saves the file, so
            // startup writes the file once per user.
            UserConfiguration config = coreModelService.getCoreServerConfigurationModel().getUsers().get("id",
                    user.getConfigurationId());
            registerObject(config, user);
        }

        // this is how we will find out about license changes
        coreModelService.getCoreServerLicenseModel().addPropertyChangeListener("licenseInfo", licenseListener);
    }

    /**
     * OSGi service shutdown method
     */
    public void shutdown() {
        // Removes things in the reverse of startup's order: the license and collection listeners
        // first, then the descriptors, then the request listener. Entries in registeredObjects and
        // the document are left as they are, and nothing is saved here.
        logger.debug("Shutting down: [serverId={}]", coreServerId);

        coreModelService.getCoreServerLicenseModel().removePropertyChangeListener("licenseInfo", licenseListener);
        userService.removeCollectionChangeListener(this);

        removePermissionDescriptors(UserConfiguration.permissionDescriptors);

        comm.getRequestManager().unregisterRequestListener(
                "com.evleren.panel.server.core.config.permission.request-" + coreServerId);
    }

    /**
     * Get the core model
     *
     * @return
     */
    private CoreServerModel getCoreModel() {
        return coreModelService.getCoreServerModel();
    }

    /**
     * Get the configuration model
     *
     * @return
     */
    private CoreServerConfigurationModel getConfigModel() {
        return coreModelService.getCoreServerConfigurationModel();
    }

    /**
     * Adds a mapping between a {@link com.evleren.panel.lib.admin.model.IPermissibleConfiguration}
     * class and an actual {@link com.evleren.panel.lib.core.model.IPermissible} based class.
     *
     * @param configClass
     * @param objClass
     */
    @Override
    public void addPermissionClassMapping(Class<?> configClass, Class<?> objClass) {
        // put replaces any earlier mapping for the same configuration class. No core descriptors
        // are created here for config descriptors that were already added.
        permissionClassMappings.put(configClass, objClass);
    }

    /**
     * Removes a mapping.
     *
     * @param configClass
     */
    @Override
    public void removePermissionClassMapping(Class<?> configClass) {
        // An unmapped configuration class makes this a no-op, so calling it twice is harmless.
        Class<?> objClass = permissionClassMappings.get(configClass);
        if (objClass == null) {
            return;
        }

        // Only core-model descriptors whose subjectClass equals the mapped core class are removed.
        // The matching descriptors in the configuration model stay registered.
        for (PermissionDescriptor perm : getCoreModel().getPermissionDescriptors().getAll("subjectClass", objClass)) {
            getCoreModel().removePermissionDescriptor(perm);
        }

        permissionClassMappings.remove(configClass);
    }

    /**
     * Bundle start up method.
     *
     * @throws Exception
     */
    public void start() throws Exception {
    }

    /**
     * Bundle tear down method.
     */
    public void stop() {
    }

    /**
     * Adds a group of permission descriptors to the service. This is called by components who
     * want to add permissions that can be assigned to objects using the service.
     *
     * @param permissionDescriptors
     */
    @Override
    public void addPermissionDescriptors(Set<PermissionConfigDescriptor> permissionDescriptors) {
        // Adds each descriptor through addPermissionDescriptor one at a time; an empty set changes
        // nothing.
        for (PermissionConfigDescriptor descriptor : permissionDescriptors) {
            addPermissionDescriptor(descriptor);
        }
    }

    /**
     * Removes group of permission descriptors from the service.
     *
     * @param permissionDescriptors
     */
    @Override
    public void removePermissionDescriptors(Set<PermissionConfigDescriptor> permissionDescriptors) {
        for (PermissionConfigDescriptor descriptor : permissionDescriptors) {
            removePermissionDescriptor(descriptor);
        }
    }

    /**
     * Adds a {@link com.evleren.panel.lib.admin.model.PermissionConfigDescriptor} to the service.
     * Registers permission with core server model.
     *
     * @param permissionDescriptor
     */
    public void addPermissionDescriptor(PermissionConfigDescriptor permissionDescriptor) {
        logger.debug("Adding permission descriptor {}", permissionDescriptor);
        // The configuration model gets the descriptor in every case, even when the class lookup
        // below finds no mapping and the method returns early.
        getConfigModel().addPermissionDescriptor(permissionDescriptor);

        // The lookup key is the descriptor's subject class. For example, with a mapping
        // UserConfiguration to User, a descriptor whose subject is UserConfiguration yields a core
        // descriptor whose subject is User.
        Class<?> objClass = permissionClassMappings.get(permissionDescriptor.getSubjectClass());
        if (objClass == null) {
            return;
        }

        // The config descriptor's id goes in first. removePermissionDescriptor later finds this
        // core copy by matching its configurationId against that same id. The raw Class cast
        // satisfies the constructor's generic parameter.
        PermissionDescriptor objPermissionDescriptor = new PermissionDescriptor(permissionDescriptor.getId(),
                permissionDescriptor.getIdentifier(), permissionDescriptor.getDisplayName(),
                permissionDescriptor.getDescription(), (Class) objClass);
        getCoreModel().addPermissionDescriptor(objPermissionDescriptor);
    }

    /**
     * Removes a permission descriptor from the server model
     * and from the permission service configuration.
     *
     * @param permissionDescriptor
     */
    public void removePermissionDescriptor(PermissionConfigDescriptor permissionDescriptor) {
        logger.debug("Remove permission descriptor {}", permissionDescriptor);
        // Removal from the configuration model happens first and unconditionally. A core copy
        // exists only if a class mapping was present when the descriptor was added, so a missing
        // one is skipped.
        getConfigModel().removePermissionDescriptor(permissionDescriptor);

        PermissionDescriptor objPermissionDescriptor = getCoreModel().getPermissionDescriptors().get("configurationId",
                permissionDescriptor.getId());
        if (objPermissionDescriptor != null) {
            getCoreModel().removePermissionDescriptor(objPermissionDescriptor);
        }
    }

    /**
     * Registers an object with the service and creates all the permission sets assigned to it.
     *
     * @param configuration
     * @param object
     */
    @Override
    public void registerObject(IPermissibleConfiguration configuration, IPermissible object) {
        // Any failure is logged and rethrown unchecked. In startup's user loop this aborts startup
        // at the first user that fails. In collectionChange it propagates to whoever fired the
        // event.
        try {
            doRegisterObject(configuration, object);
        } catch (Exception e) {
            logger.error("Exception during registration of configuration object " + configuration.getId(), e);
            throw new RuntimeException(e);
        }
    }

    private void doRegisterObject(IPermissibleConfiguration configuration, IPermissible object) throws Exception {
        logger.debug("Registering permissible object {} with configuration {}", object, configuration);

        // The duplicate check runs before anything is created or cleared, so a repeat call leaves
        // the existing registration and its sets untouched.
        if (registeredObjects.containsKey(configuration.getId())) {
            logger.warn("Configuration {} has already been registered", configuration.getId());
            return;
        }

        // allow us to keep a strong reference to the objects
        ObjectRegistration objectRegistration = new ObjectRegistration(object, configuration);
        registeredObjects.put(configuration.getId(), objectRegistration);
        // Sets the object's permissions-enabled flag from the license in effect now; later license
        // changes reach it through LicenseListener.
        updatePermissibleLicensedState(object);

        // clean up the existing permission information from the object and the configuration
        clean(objectRegistration);

        // The root's ObjectPermissions element becomes the parent for a new ObjectPermission entry
        // if the query below finds none.
        Element objectPermissionsElement = XMLUtilities.loadXMLElement(xmlConfig.getRootElement(), "ObjectPermissions");

        // check if we already have an object permission entry
        Nodes objPermNode = xmlConfig.query("//ObjectPermissions/ObjectPermission[@id="
                + xpathLiteral(configuration.getId()) + "]");
        Element objPermElement = null;
        // A first-time object gets an entry with restricted="false" and no sets. Because the
        // method always saves at the end, the first registration of an object always writes this
        // entry to the file.
        if (objPermNode.size() == 0) {
            objPermElement = new Element("ObjectPermission");
            objPermElement.addAttribute(new Attribute("id", configuration.getId()));
            objPermElement.addAttribute(new Attribute("restricted", "false"));
            objectPermissionsElement.appendChild(objPermElement);
        } else {
            objPermElement = (Element) objPermNode.get(0);
        }

        // process restricted attribute
        Attribute restrictedAttribute = XMLUtilities.loadXMLAttribute(objPermElement, "restricted", "false", false,
                Boolean.class);
        // Boolean.valueOf yields true only for "true" in any letter case, so any other value makes
        // both the configuration and the object unrestricted.
        configuration.setRestricted(Boolean.valueOf(restrictedAttribute.getValue()));
        object.setRestricted(Boolean.valueOf(restrictedAttribute.getValue()));

        // User permissions sets to load
        Element userPermSetsElement = XMLUtilities.loadXMLElement(objPermElement, "UserPermissionSets");
        // Only direct UserPermissionSet children are read; each one yields one config set and one
        // parallel live set.
        Elements userPermSetElements = userPermSetsElement.getChildElements("UserPermissionSet");
        for (int i = 0; i < userPermSetElements.size(); i++) {
            Element userPermSetElement = (Element) userPermSetElements.get(i);

            // get user information & user configuration
            Attribute userIdAttr = userPermSetElement.getAttribute("user");
            // The user attribute holds a UserConfiguration id. A missing configuration or live
            // user aborts the whole registration before the save at the end, so the file is not
            // rewritten.
            UserConfiguration userConfiguration = getConfigModel().getUsers().get("id", userIdAttr.getValue());
            if (userConfiguration == null) {
                throw new ConfigurationException("Failed to locate user configuration with id "
                        + userIdAttr.getValue());
            }
            logger.debug("Loading permission set for user {}", userConfiguration);

            // get associated user instance
            User user = userService.getByConfigurationId(userConfiguration.getId());
            if (user == null) {
                throw new ConfigurationException("Failed to locate user with configuration id "
                        + userIdAttr.getValue());
            }

            // The config set and the live set are filled from the same Permission elements, so
            // after loading both hold identical permission strings.
            UserPermissionSetConfig userPermissionSetConfig = new UserPermissionSetConfig(userConfiguration);
            configuration.addUserPermissionSet(userPermissionSetConfig);

            UserPermissionSet userPermissionSet = new UserPermissionSet(user);
            object.addUserPermissionSet(userPermissionSet);

            Element permissionsElement = XMLUtilities.loadXMLElement(userPermSetElement, "Permissions");
            Elements permissionElements = permissionsElement.getChildElements("Permission");
            for (int j = 0; j < permissionElements.size(); j++) {
                // getValue is the element's text content; for example, a Permission element
                // containing view gives the string "view".
                String permValue = permissionElements.get(j).getValue();
                logger.debug("Loading permission {}", permValue);
                userPermissionSetConfig.addPermission(permValue);
                userPermissionSet.addPermission(permValue);
            }
        }

        // get the UserGroupPermissionSets and do the same
        Element userGroupPermSetsElement = XMLUtilities.loadXMLElement(objPermElement, "UserGroupPermissionSets");
        // Same shape as the user loop, keyed by the userGroup attribute. The live group is found
        // in the core model by configurationId rather than through userService.
        Elements userGroupPermSetElements = userGroupPermSetsElement.getChildElements("UserGroupPermissionSet");
        for (int i = 0; i < userGroupPermSetElements.size(); i++) {
            Element userGroupPermSetElement = (Element) userGroupPermSetElements.get(i);

            // get user group information & user configuration
            Attribute userGroupIdAttr = userGroupPermSetElement.getAttribute("userGroup");
            UserGroupConfiguration userGroupConfiguration = getConfigModel().getUserGroups().get("id",
                    userGroupIdAttr.getValue());
            if (userGroupConfiguration == null) {
                throw new ConfigurationException("Failed to locate user group configuration with id "
                        + userGroupIdAttr.getValue());
            }
            logger.debug("Loading permission set for user group {}", userGroupConfiguration);

            // get associated user group instance
            UserGroup userGroup = getCoreModel().getUserGroups().get("configurationId", userGroupConfiguration.getId());
            if (userGroup == null) {
                throw new ConfigurationException("Failed to locate user group with configuration id "
                        + userGroupIdAttr.getValue());
            }

            UserGroupPermissionSetConfig userGroupPermissionSetConfig = new UserGroupPermissionSetConfig(
                    userGroupConfiguration);
            configuration.addUserGroupPermissionSet(userGroupPermissionSetConfig);

            UserGroupPermissionSet userGroupPermissionSet = new UserGroupPermissionSet(userGroup);
            object.addUserGroupPermissionSet(userGroupPermissionSet);

            Element permissionsElement = XMLUtilities.loadXMLElement(userGroupPermSetElement, "Permissions");
            Elements permissionElements = permissionsElement.getChildElements("Permission");
            for (int j = 0; j < permissionElements.size(); j++) {
                String permValue = permissionElements.get(j).getValue();
                logger.debug("Loading permission {}", permValue);
                userGroupPermissionSetConfig.addPermission(permValue);
                userGroupPermissionSet.addPermission(permValue);
            }
        }

        // write the configuration to permissions.xml
        saveXmlConfiguration();
    }

    /**
     * Reverses the effects of {@link #registerObject}
     *
     * @param configuration
     */
    @Override
    public void unregisterObject(IPermissibleConfiguration configuration) {
        // Same logging and unchecked rethrow as registerObject.
        try {
            doUnregisterObject(configuration);
        } catch (Exception e) {
            logger.error("Exception during un-registration of configuration object " + configuration.getId(), e);
            throw new RuntimeException(e);
        }
    }

    private void doUnregisterObject(IPermissibleConfiguration configuration) throws Exception {
        logger.debug("UnRegistering permissible configuration {}", configuration.getId());

        // An id that was never registered only logs a warning. Nothing is cleaned, detached or
        // saved in that case.
        ObjectRegistration objectRegistration = registeredObjects.get(configuration.getId());
        if (objectRegistration == null) {
            logger.warn("Configuration {} has not been registered", configuration.getId());
            return;
        }

        // The entry is dropped from the map and both models are cleared before the XML entry is
        // detached. A later registerObject for the same id therefore starts from restricted false
        // with no sets.
        registeredObjects.remove(configuration.getId());
        clean(objectRegistration);

        // check if we already have an object permission entry
        Nodes objPermNode = xmlConfig.query("//ObjectPermissions/ObjectPermission[@id="
                + xpathLiteral(configuration.getId()) + "]");
        if (objPermNode.size() != 0) {
            ((Element) objPermNode.get(0)).detach();
        }

        saveXmlConfiguration();
    }

    /**
     * Only PermissionEditRequest is handled. Any other request type gets a null reply.
     */
    public Reply handleRequest(String clientId, Request request) {
        if (request instanceof PermissionEditRequest) {
            PermissionEditRequest permissionEditRequest = (PermissionEditRequest) request;
            return handle(permissionEditRequest);
        }

        return null;
    }

    /**
     * Actions carry nothing this service uses, so they are ignored.
     */
    public void handleAction(String clientId, Action action) {
        // no action
    }

    /**
     * Takes a {@link com.evleren.panel.lib.admin.request.permission.PermissionEditRequest} and
     * applies its restricted setting and user and user group permission sets to the registered object.
     *
     * @param request
     * @return
     */
    public Reply handle(PermissionEditRequest request) {
        logger.debug("Handling PermissionEditRequest for object {}", request.getConfiguration());

        // Errors are returned inside a PermissionEditReply rather than thrown, so the client
        // receives the exception in the reply.
        ObjectRegistration objectRegistration = registeredObjects.get(request.getConfiguration().getId());
        if (objectRegistration == null) {
            ConfigurationException configurationException = new ConfigurationException(
                    "Failed to locate an object registration for configuration "
                            + request.getConfiguration().getId());
            logger.error("Failed to edit permissions", configurationException);
            return new PermissionEditReply(configurationException);
        }

        // Finds the object's XML entry. If none exists, a new one is appended and the query is
        // repeated so objPermElement always comes from the document.
        Nodes objPermNode = xmlConfig.query("//ObjectPermissions/ObjectPermission[@id="
                + xpathLiteral(request.getConfiguration().getId()) + "]");
        if (objPermNode.size() == 0) {
            Element parentElem = XMLUtilities.loadXmlElement(xmlConfig.getRootElement(), "ObjectPermissions");
            Element newElem = new Element("ObjectPermission");
            newElem.addAttribute(new Attribute("id", request.getConfiguration().getId()));
            parentElem.appendChild(newElem);
            objPermNode = xmlConfig.query("//ObjectPermissions/ObjectPermission[@id="
                    + xpathLiteral(request.getConfiguration().getId()) + "]");
        }
        Element objPermElement = (Element) objPermNode.get(0);

        // process restricted setting
        boolean restricted = request.getConfiguration().isRestricted();
        objPermElement.getAttribute("restricted").setValue(String.valueOf(restricted));
        objectRegistration.getConfiguration().setRestricted(restricted);
        objectRegistration.getObject().setRestricted(restricted);

        // added & removed user & user group permission sets
        final Set<UserPermissionSetConfig> addedUserPermissionSets = new HashSet<UserPermissionSetConfig>(
                request.getConfiguration().getUserPermissionSets().values());
        addedUserPermissionSets
                .removeAll(objectRegistration.getConfiguration().getUserPermissionSets().values());

        final Set<UserPermissionSetConfig> removedUserPermissionSets = new HashSet<UserPermissionSetConfig>(
                objectRegistration.getConfiguration().getUserPermissionSets().values());
        removedUserPermissionSets.removeAll(request.getConfiguration().getUserPermissionSets().values());

        // retainAll keeps the request's own instances of the common sets. editPermissionSet needs
        // those because it compares their permissions with the stored ones.
        final Set<UserPermissionSetConfig> editedUserPermissionSets = new HashSet<UserPermissionSetConfig>(
                request.getConfiguration().getUserPermissionSets().values());
        editedUserPermissionSets.retainAll(objectRegistration.getConfiguration().getUserPermissionSets()
                .values());

        final Set<UserGroupPermissionSetConfig> addedUserGroupPermissionSets = new HashSet<UserGroupPermissionSetConfig>(
                request.getConfiguration().getUserGroupPermissionSets().values());
        addedUserGroupPermissionSets.removeAll(objectRegistration.getConfiguration()
                .getUserGroupPermissionSets().values());

        final Set<UserGroupPermissionSetConfig> removedUserGroupPermissionSets = new HashSet<UserGroupPermissionSetConfig>(
                objectRegistration.getConfiguration().getUserGroupPermissionSets().values());
        removedUserGroupPermissionSets.removeAll(request.getConfiguration().getUserGroupPermissionSets()
                .values());

        final Set<UserGroupPermissionSetConfig> editedUserGroupPermissionSets = new HashSet<UserGroupPermissionSetConfig>(
                request.getConfiguration().getUserGroupPermissionSets().values());
        editedUserGroupPermissionSets.retainAll(objectRegistration.getConfiguration()
                .getUserGroupPermissionSets().values());

        // Order is user removals, additions and edits, then the same for groups. Each step changes
        // the document and both models together. An exception partway returns an error reply with
        // earlier steps already applied in memory but not written to the file.
        try {
            for (UserPermissionSetConfig permisisonSet : removedUserPermissionSets) {
                removePermissionSet(objectRegistration, permisisonSet);
            }
            for (UserPermissionSetConfig permisisonSet : addedUserPermissionSets) {
                addPermissionSet(objectRegistration, permisisonSet);
            }

            for (UserPermissionSetConfig permisisonSet : editedUserPermissionSets) {
                editPermissionSet(objectRegistration, permisisonSet);
            }

            for (UserGroupPermissionSetConfig permisisonSet : removedUserGroupPermissionSets) {
                removePermissionSet(objectRegistration, permisisonSet);
            }
            for (UserGroupPermissionSetConfig permisisonSet : addedUserGroupPermissionSets) {
                addPermissionSet(objectRegistration, permisisonSet);
            }
            for (UserGroupPermissionSetConfig permisisonSet : editedUserGroupPermissionSets) {
                editPermissionSet(objectRegistration, permisisonSet);
            }
        } catch (ConfigurationException e) {
            logger.error("Failed to edit permissions", e);
            return new PermissionEditReply(e);
        }

        // A write failure is returned in the reply, and the in-memory changes remain.
        try {
            saveXmlConfiguration();
        } catch (Exception e) {
            return new PermissionEditReply(e);
        }

        // An empty reply carries no exception, which reports success.
        return new PermissionEditReply();
    }

    /**
     * Add a new configuration permission set for a user or usergroup
     *
     * @param objectRegistration
     * @param permissionSetConfig
     * @throws ConfigurationException
     */
    private void addPermissionSet(ObjectRegistration objectRegistration,
                                  PermissionSetConfiguration permissionSetConfig) throws ConfigurationException {
        // The runtime class decides the branch. setType gives the element name, and with an "s"
        // added the container name. boundObjectIndex serves both as the XML attribute name and as
        // the property key for collection lookups.
        final boolean isGroup = (permissionSetConfig instanceof UserGroupPermissionSetConfig);
        final String setType = (isGroup ? "UserGroup" : "User") + "PermissionSet";
        final String boundObjectIndex = (isGroup ? "userGroup" : "user");

        final ModelObject boundObject;
        {
            ModelObject modelObject = null;

            if (isGroup) {
                // The principal named in the request is resolved by id in the configuration model.
                // An id the server does not know aborts with ConfigurationException before any
                // change is made.
                modelObject = getConfigModel().getUserGroups().get("id",
                        ((UserGroupPermissionSetConfig) permissionSetConfig).getUserGroup().getId());
            } else {
                modelObject = getConfigModel().getUsers().get("id",
                        ((UserPermissionSetConfig) permissionSetConfig).getUser().getId());
            }

            if (modelObject == null) {
                throw new ConfigurationException("Failed to locate the bound model object");
            }

            boundObject = modelObject;
        }

        logger.debug("Adding permission set for {} {}", boundObjectIndex, boundObject);

        final ModelObject coreBoundObject;
        {
            ModelObject modelObject = null;

            // try to get the core object
            if (isGroup) {
                // Groups are found in the core model by configurationId, and users through
                // userService. The live permission set must reference this core object.
                modelObject = getCoreModel().getUserGroups().get("configurationId", boundObject.getId());
            } else {
                modelObject = userService.getByConfigurationId(boundObject.getId());
            }

            if (modelObject == null) {
                throw new ConfigurationException("Failed to locate the bound core model object");
            }

            coreBoundObject = modelObject;
        }

        // re-assign the userconfig or usergroup config with the referenced object
        if (isGroup) {
            ((UserGroupPermissionSetConfig) permissionSetConfig).setUserGroup((UserGroupConfiguration) boundObject);
        } else {
            ((UserPermissionSetConfig) permissionSetConfig).setUser((UserConfiguration) boundObject);
        }

        // get the xml parent element
        Nodes objPermNodes = xmlConfig
                .query("//ObjectPermissions/ObjectPermission[@id="
                        + xpathLiteral(objectRegistration.getConfiguration().getId()) + "]/" + setType + "s");

        if (objPermNodes.size() == 0) {
            throw new ConfigurationException("Failed to locate the xml object for configuration "
                    + objectRegistration.getConfiguration().getId());
        }
        Element objPermElement = (Element) objPermNodes.get(0);

        // create and add a new permission set to the config document
        Element permissionSetElement = new Element(setType);
        // The new set element gets the principal's configuration id as its user or userGroup
        // attribute, and a Permissions child is obtained for it just below.
        objPermElement.appendChild(permissionSetElement);
        permissionSetElement.addAttribute(new Attribute(boundObjectIndex, boundObject.getId()));
        Element permissionsElement = XMLUtilities.loadXMLElement(permissionSetElement, "Permissions");

        // respresents the "live" core model permission set
        final PermissionSet permissionSet;
        {
            PermissionSet set = null;

            if (isGroup) {
                // add a new model user group permission set
                set = new UserGroupPermissionSet((UserGroup) coreBoundObject);

            } else {
                // add a new model user permission set
                set = new UserPermissionSet((User) coreBoundObject);
            }

            permissionSet = set;
        }

        // walk permissions, add to config model and xml model
        for (String permission : permissionSetConfig.getPermissions()) {
            Element permissionElement = new Element("Permission");
            permissionElement.appendChild(new Text(permission));
            permissionsElement.appendChild(permissionElement);
            permissionSet.addPermission(permission);
        }

        // The request's config object is stored in the configuration, and the new live set is
        // attached to the object. Later edits compare against this stored config.
        if (isGroup) {
            objectRegistration.getConfiguration().addUserGroupPermissionSet(
                    (UserGroupPermissionSetConfig) permissionSetConfig);
            objectRegistration.getObject().addUserGroupPermissionSet((UserGroupPermissionSet) permissionSet);
        } else {
            objectRegistration.getConfiguration().addUserPermissionSet(
                    (UserPermissionSetConfig) permissionSetConfig);
            objectRegistration.getObject().addUserPermissionSet((UserPermissionSet) permissionSet);
        }
    }

    /**
     * Remove a configuration permission set for a user or usergroup
     *
     * @param objectRegistration
     * @param permissionSetConfig
     * @throws ConfigurationException
     */
    private void removePermissionSet(ObjectRegistration objectRegistration,
                                     PermissionSetConfiguration permissionSetConfig) throws ConfigurationException {
        // Here the bound object is taken straight from the request config without re-resolving it;
        // only its id is used, both in the XPath and in the lookups.
        final boolean isGroup = (permissionSetConfig instanceof UserGroupPermissionSetConfig);
        final String setType = (isGroup ? "UserGroup" : "User") + "PermissionSet";
        final String boundObjectIndex = (isGroup ? "userGroup" : "user");
        final ModelObject boundObject;
        {
            ModelObject modelObject = null;

            if (isGroup) {
                modelObject = ((UserGroupPermissionSetConfig) permissionSetConfig).getUserGroup();
            } else {
                modelObject = ((UserPermissionSetConfig) permissionSetConfig).getUser();
            }

            boundObject = modelObject;
        }

        logger.debug("Removing permission set from {} {}", boundObjectIndex, boundObject);

        // For object id o1 and user u1 this selects
        // //ObjectPermissions/ObjectPermission[@id='o1']/UserPermissionSets/UserPermissionSet[@user='u1'].
        Nodes permissionSetConfigNodes = xmlConfig
                .query("//ObjectPermissions/ObjectPermission[@id="
                        + xpathLiteral(objectRegistration.getConfiguration().getId()) + "]" + "/" + setType + "s/"
                        + setType + "[@" + boundObjectIndex + "=" + xpathLiteral(boundObject.getId()) + "]");

        if (permissionSetConfigNodes.size() == 0) {
            throw new ConfigurationException("Failed to locate the xml object for permission set for "
                    + setType + " " + boundObject.getId());
        }

        Element permissionSetConfigElement = (Element) permissionSetConfigNodes.get(0);
        // The element is detached before the live set is located. If a lookup below fails, the
        // document has lost the element while both models still hold the set.
        permissionSetConfigElement.detach();

        final PermissionSet permissionSet;
        {
            PermissionSet set = null;

            if (isGroup) {
                UserGroup userGroup = getCoreModel().getUserGroups().get(
                        "configurationId",
                        ((UserGroupPermissionSetConfig) permissionSetConfig).getUserGroup().getId());

                if (userGroup == null) {
                    throw new ConfigurationException(
                            "Failed to locate the user group model object for permission set configuration "
                                    + permissionSetConfig);
                }

                // The live set is matched by its userGroup or user property against the core
                // principal, not against the configuration object.
                set = objectRegistration.getObject().getUserGroupPermissionSets().get(boundObjectIndex, userGroup);
            } else {
                User user = userService.getByConfigurationId(((UserPermissionSetConfig) permissionSetConfig)
                        .getUser().getId());

                if (user == null) {
                    throw new ConfigurationException(
                            "Failed to locate the user model object for permission set configuration "
                                    + permissionSetConfig);
                }

                set = objectRegistration.getObject().getUserPermissionSets().get(boundObjectIndex, user);
            }

            if (set == null) {
                throw new ConfigurationException(
                        "Failed to locate the model object for permission set for " + setType + " "
                                + boundObject.getId());
            }

            permissionSet = set;
        }

        // Both removals happen only after every lookup has succeeded, so the configuration and the
        // object stay in step with each other.
        if (isGroup) {
            objectRegistration.getConfiguration().removeUserGroupPermissionSet(
                    (UserGroupPermissionSetConfig) permissionSetConfig);
            objectRegistration.getObject().removeUserGroupPermissionSet((UserGroupPermissionSet) permissionSet);
        } else {
            objectRegistration.getConfiguration().removeUserPermissionSet(
                    (UserPermissionSetConfig) permissionSetConfig);
            objectRegistration.getObject().removeUserPermissionSet((UserPermissionSet) permissionSet);
        }
    }

    /**
     * Edit a configuration permission set for a user or usergroup
     *
     * @param objectRegistration
     * @param permissionSetConfig
     * @throws ConfigurationException
     */
    private void editPermissionSet(ObjectRegistration objectRegistration,
                                   PermissionSetConfiguration permissionSetConfig) throws ConfigurationException {
        final boolean isGroup = (permissionSetConfig instanceof UserGroupPermissionSetConfig);
        final String setType = (isGroup ? "UserGroup" : "User") + "PermissionSet";
        final String boundObjectIndex = (isGroup ? "userGroup" : "user");
        final ModelObject boundObject;
        {
            ModelObject modelObject = null;

            if (isGroup) {
                modelObject = ((UserGroupPermissionSetConfig) permissionSetConfig).getUserGroup();
            } else {
                modelObject = ((UserPermissionSetConfig) permissionSetConfig).getUser();
            }

            boundObject = modelObject;
        }

        logger.debug("Editing permission set for {} {}", boundObjectIndex, boundObject);

        // Targets the set's Permissions element; permissions added below are appended to it.
        Nodes permissionSetConfigNodes = xmlConfig
                .query("//ObjectPermissions/ObjectPermission[@id="
                        + xpathLiteral(objectRegistration.getConfiguration().getId()) + "]" + "/" + setType + "s/"
                        + setType + "[@" + boundObjectIndex + "=" + xpathLiteral(boundObject.getId())
                        + "]/Permissions");

        if (permissionSetConfigNodes.size() == 0) {
            throw new ConfigurationException("Failed to locate the xml object for permission set for "
                    + setType + " " + boundObject.getId());
        }

        Element permissionsElement = (Element) permissionSetConfigNodes.get(0);
        final ModelObject coreBoundObject;
        {
            ModelObject modelObject = null;

            // try to get the core object
            if (isGroup) {
                // The core principal is resolved by configuration id again, because the live set
                // must be looked up by the core object rather than the request's configuration.
                modelObject = getCoreModel().getUserGroups().get("configurationId", boundObject.getId());
            } else {
                modelObject = userService.getByConfigurationId(boundObject.getId());
            }

            if (modelObject == null) {
                throw new ConfigurationException("Failed to locate the bound core model object");
            }

            coreBoundObject = modelObject;
        }

        // get the permission set, this is the "live" CORE model configuration
        final PermissionSet permissionSet;
        {
            PermissionSet set = null;

            if (isGroup) {
                set = objectRegistration.getObject().getUserGroupPermissionSets().get(boundObjectIndex, coreBoundObject);
            } else {
                set = objectRegistration.getObject().getUserPermissionSets().get(boundObjectIndex, coreBoundObject);
            }

            if (set == null) {
                throw new ConfigurationException("Failed to locate the bound core model permission set object");
            }

            permissionSet = set;
        }

        // get the local permission set
        final PermissionSetConfiguration localPermissionSetConfig;
        {
            PermissionSetConfiguration config = null;

            if (isGroup) {
                // The stored config is the one the diff is taken against and the one changed
                // below. The request's config is only read.
                config = objectRegistration.getConfiguration().getUserGroupPermissionSets().get(boundObjectIndex, boundObject);
            } else {
                config = objectRegistration.getConfiguration().getUserPermissionSets().get(boundObjectIndex, boundObject);
            }

            if (config == null) {
                throw new ConfigurationException("Failed to locate the local permission set configuration");
            }

            localPermissionSetConfig = config;
        }

        // For example, stored {view, edit} and requested {edit, admin} give removed {view} and
        // added {admin}; edit stays untouched.
        Set<String> addedPermissions = new HashSet<String>(permissionSetConfig.getPermissions());
        addedPermissions.removeAll(localPermissionSetConfig.getPermissions());

        Set<String> removedPermissions = new HashSet<String>(localPermissionSetConfig.getPermissions());
        removedPermissions.removeAll(permissionSetConfig.getPermissions());

        // walk removed permissions, remove from config model and xml model
        for (String permission : removedPermissions) {
            logger.debug("Removing permission {}", permission);
            // Each removed permission is matched in the document by its exact text through
            // xpathLiteral, and the first match is detached.
            Nodes permissionNodes = xmlConfig
                    .query("//ObjectPermissions/ObjectPermission[@id="
                            + xpathLiteral(objectRegistration.getConfiguration().getId()) + "]" + "/" + setType + "s/"
                            + setType + "[@" + boundObjectIndex + "=" + xpathLiteral(boundObject.getId())
                            + "]/Permissions/Permission[.=" + xpathLiteral(permission) + "]");

            if (permissionNodes.size() == 0) {
                throw new ConfigurationException("Failed to locate the xml object for permission "
                        + permission);
            }

            Element permissionElement = (Element) permissionNodes.get(0);
            permissionElement.detach();
            // Removals change the stored config and the live set together, so both keep holding
            // the same strings as the document.
            localPermissionSetConfig.removePermission(permission);
            permissionSet.removePermission(permission);
        }

        // walk added permissions, add to config model and xml model
        for (String permission : addedPermissions) {
            logger.debug("Adding permission {}", permission);
            // Additions append a new Permission element and update the stored config and the live
            // set, the same way addPermissionSet fills a new set.
            Element permissionElement = new Element("Permission");
            permissionElement.appendChild(new Text(permission));
            permissionsElement.appendChild(permissionElement);
            localPermissionSetConfig.addPermission(permission);
            permissionSet.addPermission(permission);
        }
    }

    /**
     * Remove permission sets for a user whose been deleted from the system.
     *
     * @param userConfiguration
     */
    @Override
    public void removeUser(UserConfiguration userConfiguration) throws Exception {
        logger.debug("Removing permission sets for user {}", userConfiguration);

        // we need the core model user to look up its permission sets
        User user = userService.getByConfigurationId(userConfiguration.getId());
        if (user == null) {
            throw new ConfigurationException("Failed to locate user object for user configuration "
                    + userConfiguration.getId());
        }

        // we will walk an xpath query UserPermissionSet nodes, using the xml
        // model as the master of the user permission sets

        Nodes permissionNodes = xmlConfig
                .query("//ObjectPermissions/ObjectPermission/UserPermissionSets/UserPermissionSet[@user="
                        + xpathLiteral(userConfiguration.getId()) + "]");

        for (int i = 0; i < permissionNodes.size(); i++) {
            Element userPermissionSetElem = (Element) permissionNodes.get(i);
            // travel our way up the tree to the ObjectPermission
            Element objectPermissionElem = (Element) ((userPermissionSetElem.getParent()).getParent());
            Attribute objectIdAttr = objectPermissionElem.getAttribute("id");

            // An entry for an unregistered object ends the loop with an exception. Elements
            // detached in earlier iterations stay detached in memory, and the file is not saved.
            ObjectRegistration objectRegistration = registeredObjects.get(objectIdAttr.getValue());
            if (objectRegistration == null) {
                throw new ConfigurationException("Failed to locate object permission "
                        + objectIdAttr.getValue());
            }

            // at this point we know what we need to do with the user permission set
            userPermissionSetElem.detach();

            // The stored config is found by its user property and the live set by the live user.
            // Either one may be absent, and an absent one is skipped.
            UserPermissionSetConfig userPermissionSetConfig = objectRegistration.getConfiguration()
                    .getUserPermissionSets().get("user", userConfiguration);
            if (userPermissionSetConfig != null) {
                logger.debug("Removing user permission set configuration for object {}",
                        objectRegistration.getObject());
                objectRegistration.getConfiguration().removeUserPermissionSet(userPermissionSetConfig);
            }

            UserPermissionSet userPermissionSet = objectRegistration.getObject().getUserPermissionSets()
                    .get("user", user);
            if (userPermissionSet != null) {
                logger.debug("Removing user permission set for object {}", objectRegistration.getObject());
                objectRegistration.getObject().removeUserPermissionSet(userPermissionSet);
            }
        }

        // One save after all objects are processed; with no matching elements it still rewrites
        // the file unchanged.
        saveXmlConfiguration();
    }

    /**
     * Remove permission sets for a usergroup whose been deleted from the system.
     *
     * @param userGroupConfiguration
     */
    @Override
    public void removeUserGroup(UserGroupConfiguration userGroupConfiguration) throws Exception {
        logger.debug("Removing permission sets for user group {}", userGroupConfiguration);

        // we need the core model usergroup to look up its permission sets
        UserGroup userGroup = getCoreModel().getUserGroups().get("configurationId",
                userGroupConfiguration.getId());

        if (userGroup == null) {
            throw new ConfigurationException("Failed to locate userGroup object for userGroup configuration "
                    + userGroupConfiguration.getId());
        }

        // we will walk an xpath query UserGroupPermissionSet nodes, using the xml
        // model as the master of the userGroup permission sets

        Nodes permissionNodes = xmlConfig
                .query("//ObjectPermissions/ObjectPermission/UserGroupPermissionSets/UserGroupPermissionSet[@userGroup="
                        + xpathLiteral(userGroupConfiguration.getId()) + "]");

        for (int i = 0; i < permissionNodes.size(); i++) {
            Element userGroupPermissionSetElem = (Element) permissionNodes.get(i);
            // travel our way up the tree to the ObjectPermission
            Element objectPermissionElem = (Element) ((userGroupPermissionSetElem.getParent()).getParent());
            Attribute objectIdAttr = objectPermissionElem.getAttribute("id");

            ObjectRegistration objectRegistration = registeredObjects.get(objectIdAttr.getValue());
            if (objectRegistration == null) {
                throw new ConfigurationException("Failed to locate object permission "
                        + objectIdAttr.getValue());
            }

            // at this point we know what we need to do with the usergroup permission set
            userGroupPermissionSetElem.detach();

            // Lookups use the userGroup property against the configuration and the core group
            // respectively; null results are skipped.
            UserGroupPermissionSetConfig userGroupPermissionSetConfig = objectRegistration.getConfiguration()
                    .getUserGroupPermissionSets().get("userGroup", userGroupConfiguration);
            if (userGroupPermissionSetConfig != null) {
                logger.debug("Removing user group permission set configuration for object {}",
                        objectRegistration.getObject());
                objectRegistration.getConfiguration().removeUserGroupPermissionSet(
                        userGroupPermissionSetConfig);
            }

            UserGroupPermissionSet userGroupPermissionSet = objectRegistration.getObject()
                    .getUserGroupPermissionSets().get("userGroup", userGroup);
            if (userGroupPermissionSet != null) {
                logger.debug("Removing user group permission set for object {}", objectRegistration.getObject());
                objectRegistration.getObject().removeUserGroupPermissionSet(userGroupPermissionSet);
            }
        }

        // Saved once after the loop, so a failure in the loop leaves the file as it was.
        saveXmlConfiguration();
    }

    /**
     * Cleans an object. That is, any user or group permission sets mapped to it
     * or to its configuration are removed. In addition, its restricted attribute is
     * reset to false.
     *
     * @param objectRegistration
     */
    private void clean(ObjectRegistration objectRegistration) {
        // Only the two models are reset; the XML document is not touched. registerObject then
        // rebuilds both models from the document.
        IPermissible object = objectRegistration.getObject();
        IPermissibleConfiguration configuration = objectRegistration.getConfiguration();

        configuration.setRestricted(false);
        object.setRestricted(false);

        for (UserPermissionSetConfig userPermissionSetConfig : configuration.getUserPermissionSets().values()) {
            configuration.removeUserPermissionSet(userPermissionSetConfig);
        }

        for (UserGroupPermissionSetConfig usergroupPermissionSetConfig : configuration.getUserGroupPermissionSets()
                .values()) {
            configuration.removeUserGroupPermissionSet(usergroupPermissionSetConfig);
        }

        for (UserPermissionSet userPermissionSet : object.getUserPermissionSets().values()) {
            object.removeUserPermissionSet(userPermissionSet);
        }

        for (UserGroupPermissionSet usergroupPermissionSet : object.getUserGroupPermissionSets().values()) {
            object.removeUserGroupPermissionSet(usergroupPermissionSet);
        }
    }

    /**
     * Called for every registered object on each license change, so the flag always matches the
     * current license.
     */
    private void updateAllPermissibleLicensedStates() {
        for (ObjectRegistration reg : registeredObjects.values()) {
            updatePermissibleLicensedState(reg.getObject());
        }
    }

    private void updatePermissibleLicensedState(IPermissible permissible) {
        // Objects that are IPermissible but not Permissible have no flag to set and are left
        // alone.
        if (!(permissible instanceof Permissible))
            return;

        Permissible p = (Permissible) permissible;

        // Defaults to false. A missing license, a missing core module entry or a missing
        // permissions property all disable permissions. Boolean.parseBoolean makes "TRUE" enable
        // them and "yes" not.
        boolean premissionsEnabled = false;
        LicenseInfo licenseInfo = coreModelService.getCoreServerLicenseModel().getLicenseInfo();
        if (licenseInfo != null) {
            ModuleLicenseInfo coreModuleLicense = licenseInfo.getModuleLicenses().get("moduleId", "core");
            if (coreModuleLicense != null) {
                ModuleLicensePropertyInfo permissionsProperty = coreModuleLicense.getProperties().get("key",
                        "permissions");
                if (permissionsProperty != null) {
                    premissionsEnabled = Boolean.parseBoolean(permissionsProperty.getValue());
                }
            }
        }

        p.setPermissionsEnabled(premissionsEnabled);
    }

    // ---------------------------------------------------------------
    // Private classes
    // ---------------------------------------------------------------
    private class LicenseListener implements PropertyChangeListener {
        /**
         * Registered only for the licenseInfo property, so any change to it recomputes the flag
         * for every registered object.
         */
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            updateAllPermissibleLicensedStates();
        }
    }

    /**
     * Utility class for keeping strong references to permission sets
     */
    private class ObjectRegistration {
        /**
         * Pairs a registration's configuration with its live object. Neither field changes after
         * construction, so both always refer to the objects passed to registerObject.
         */
        private IPermissible object;
        private IPermissibleConfiguration configuration;

        public ObjectRegistration(IPermissible object, IPermissibleConfiguration configuration) {
            this.object = object;
            this.configuration = configuration;
        }

        public IPermissible getObject() {
            return object;
        }

        public IPermissibleConfiguration getConfiguration() {
            return configuration;
        }
    }

    /**
     * Builds an XPath 1.0 string literal that matches the given value exactly.
     *
     * @param value
     * @return
     */
    private static String xpathLiteral(String value) {
        // String.valueOf turns null into the text "null". Without a single quote the value is
        // wrapped in single quotes; otherwise, without a double quote, in double quotes.
        String text = String.valueOf(value);
        if (text.indexOf('\'') < 0) {
            return "'" + text + "'";
        }
        if (text.indexOf('"') < 0) {
            return "\"" + text + "\"";
        }
        // Holding both quote kinds, the value is split at single quotes, and the pieces are joined
        // with a double-quoted single quote. a'b"c becomes concat('a', "'", 'b"c').
        StringBuilder sb = new StringBuilder("concat(");
        // The limit -1 keeps trailing empty pieces, so a value ending in a quote keeps that quote:
        // x'" becomes concat('x', "'", '"').
        String[] parts = text.split("'", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(", \"'\", ");
            }
            sb.append('\'').append(parts[i]).append('\'');
        }
        return sb.append(')').toString();
    }

    /**
     * Writes the entire document on every call, and synchronized keeps two writes of the file from
     * overlapping.
     */
    private synchronized void saveXmlConfiguration() throws Exception {
        XMLUtilities.writeXML(configPath + File.separator + CONFIG_FILENAME, xmlConfig);
    }

    @Override
    public PermissionEditReply sendRequest(PermissionEditRequest request) {
        // An in-process path to handle; the cast holds because every branch of handle returns a
        // PermissionEditReply.
        return (PermissionEditReply) handle(request);
    }

    @Override
    public void collectionChange(CollectionChangeEvent event) {
        // For User events, ADD registers the user and every other event type unregisters it. The
        // live user is paired with its configuration by configuration id.
        if (event.getValue() instanceof User) {
            User liveUser = (User) event.getValue();

            UserConfiguration configUser = coreModelService.getCoreServerConfigurationModel().getUsers().get("id",
                    liveUser.getConfigurationId());

            if (liveUser != null && configUser != null) {
                if (event.getType() == CollectionChangeEvent.Type.ADD) {
                    registerObject(configUser, liveUser);
                } else {
                    unregisterObject(configUser);
                }
            } else {
                logger.warn("CollectionChangeEvent with null live user or config user: [live={},config={}]",
                        liveUser, configUser);
            }
        } else if (event.getValue() instanceof UserConfiguration) {
            // clean up the permission sets of a removed user configuration
            if (event.getType() == CollectionChangeEvent.Type.REMOVE) {
                try {
                    removeUser((UserConfiguration) event.getValue());
                } catch (Exception e) {
                    logger.error("Exception removing user: ", e);
                }
            }
        }
    }
}
