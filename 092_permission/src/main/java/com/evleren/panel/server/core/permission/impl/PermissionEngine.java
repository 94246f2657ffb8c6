/*
 * Loads the permissions XML file at startup and copies its enabled flag into the configuration
 * model. It then serves permission save, enable and edit requests on a request channel specific to
 * this server. Each change is written into the in-memory XOM document and the configuration model,
 * and then the whole file is rewritten. The user and group drivers read the same document through
 * getXmlConfiguration, so startup must run before they load their permissions. License updates
 * arrive through licenseModified and, together with the configured flag, decide whether the live
 * core model reports permissions as enabled. Ownership of permission targets is tracked per user
 * in a collection created on first use, which is emptied and detached when that user is removed.
 */
package com.evleren.panel.server.core.permission.impl;

import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.IPermissibleConfiguration;
import com.evleren.panel.lib.admin.model.LicenseInfo;
import com.evleren.panel.lib.admin.model.PermissionConfig;
import com.evleren.panel.lib.admin.model.PermissionConfigDescriptor;
import com.evleren.panel.lib.admin.model.PermissionSetConfiguration;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserGroupConfiguration;
import com.evleren.panel.lib.admin.model.UserGroupPermissionSetConfig;
import com.evleren.panel.lib.admin.request.permission.PermissionEditReply;
import com.evleren.panel.lib.admin.request.permission.PermissionEditRequest;
import com.evleren.panel.lib.admin.request.permission.PermissionEnableRequest;
import com.evleren.panel.lib.admin.request.permission.PermissionSaveRequest;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;
import com.evleren.panel.lib.communication.mtl.api.ModelObjectWrapper;
import com.evleren.panel.lib.communication.request.Action;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.core.model.LivePermissionTarget;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.service.permissions.BasePermissionService;
import com.evleren.panel.lib.util.xml.XMLException;
import com.evleren.panel.lib.util.xml.XMLUtilities;
import com.evleren.panel.server.core.api.framework.permission.CoreServerPermissionService;
import com.evleren.panel.server.core.model.CoreServerModelService;
import com.evleren.panel.server.core.model.service.CoreServerLicenseService;
import com.evleren.panel.server.core.model.service.UserService;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.Nodes;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the core server permissions service.
 * 
 */
public class PermissionEngine extends BasePermissionService implements CoreServerPermissionService, PropertyChangeListener,
        RequestServer.RequestListener, CoreServerLicenseService.LicenseListener {

    private static final Logger logger = LoggerFactory.getLogger(PermissionEngine.class);

    /**
     * Joined to configPath with the platform separator, so the load in startup and every write in
     * saveXmlConfiguration address the same file.
     */
    private static final String CONFIG_FILENAME = "permissions.xml";

    private RequestServer requestServer;

    private CoreServerModelService coreModelService;

    private CoreServerLicenseService licenseService;

    /**
     * Set only by licenseModified and null until the first notification; while it is null,
     * licenseAllowsPermissions answers false, so save, edit and enable requests are refused.
     */
    private LicenseInfo license;

    private UserService userService;

    /**
     * Read from the bundle properties at startup and appended to the request channel name, so each
     * server instance registers and unregisters its own channel.
     */
    private String coreServerId;

    private String configPath;

    /**
     * The one in-memory copy of the permissions file: request handlers edit it in place and the
     * drivers query it, so it must be loaded by startup before any of them run.
     */
    private Document xmlConfig;

    public void setRequestServer(RequestServer server) {
        requestServer = server;
    }

    public void bindCoreServerModelService(CoreServerModelService service) {
        coreModelService = service;
    }

    public void setUserService(UserService service) {
        userService = service;
    }

    public void setCoreServerLicenseService(CoreServerLicenseService service) {
        licenseService = service;
    }

    /**
     * Returns the field itself, so callers see every later edit made by the request handlers; it
     * is null until startup has loaded the file.
     */
    public Document getXmlConfiguration() {
        return xmlConfig;
    }

    /**
     * Order matters here: the server id and config path are checked first and either one missing
     * aborts startup. The XML must load before its enabled flag is read, and any load failure is
     * rethrown unchecked. The core model is bound and existing users are loaded before the user
     * collection listener and the request listener are registered.
     */
    public void startup(ComponentContext context) {
        BundleContext bundleContext = context.getBundleContext();

        coreServerId = bundleContext.getProperty("com.evleren.panel.server.id");
        // Only a null id throws here; an empty id is accepted, unlike the config path below, which
        // must also be non-empty.
        if (coreServerId == null)
            throw new IllegalArgumentException("No server id provided.");

        configPath = bundleContext.getProperty("com.evleren.panel.config.path");
        if (configPath == null || configPath.length() == 0)
            throw new IllegalArgumentException("No configuration path provided.");

        logger.debug("Starting PermissionEngine: [serverId={}]", coreServerId);

        File serverXML = new File(configPath + File.separator + CONFIG_FILENAME);
        try {
            this.xmlConfig = XMLUtilities.loadXML(serverXML.getAbsolutePath());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        try {
            // The root's enabled attribute defaults to false when absent. With enabled="true" the
            // configuration model is marked enabled, but the live core model's flag is recomputed
            // only in licenseModified, propertyChange and the enable handler.
            boolean enabled = Boolean.valueOf(XMLUtilities.loadXMLAttribute(xmlConfig.getRootElement(), "enabled", "false", true,
                    Boolean.class).getValue());
            coreModelService.getCoreServerConfigurationModel().setPermissionsEnabled(enabled);
        } catch (XMLException e) {
            // A value that cannot be read leaves the configuration model's flag as it was, and
            // startup continues.
            logger.error("Couldn't load permissions enabled status. Permissions will be disabled.");
        }

        licenseService.addLicenseListener(this);

        // bind the core server model
        setCoreModel(coreModelService.getCoreServerModel());

        // load permissions for existing users
        for (User user : userService.getAll())
            loadUser(user);

        // Subscribed only after the existing users are loaded, so from here on a removed user
        // triggers the ownership cleanup in collectionChange.
        userService.addCollectionChangeListener(this);

        // The channel name ends with the server id, for example the suffix -s1 for id s1; shutdown
        // must build the identical name to unregister it.
        requestServer.registerRequestListener("com.evleren.panel.server.core.config.permission.request-" + coreServerId, this);
    }

    /**
     * Stops taking requests first, then drops the license listeners and unbinds the core model,
     * and last stops watching users before unloading each one.
     */
    public void shutdown(ComponentContext context) {
        requestServer.unregisterRequestListener("com.evleren.panel.server.core.config.permission.request-" + coreServerId);
        coreModelService.getCoreServerLicenseModel().removePropertyChangeListener("licenseInfo", this);
        licenseService.removeLicenseListener(this);
        setCoreModel(null);

        userService.removeCollectionChangeListener(this);
        for (User user : userService.getAll())
            unloadUser(user);
    }

    /**
     * Turns a Permission element into a PermissionConfig. The key attribute is required and its
     * absence throws; allowed defaults to true; each Exception child adds its id as an exception.
     * For example, a Permission with key k and one Exception child with id u1 gives key k, allowed
     * true and exceptions [u1]. Both drivers call this when loading saved permissions, so a throw
     * here fails their startup.
     */
    public static PermissionConfig buildPermission(Element elem) {
        PermissionConfig permission = new PermissionConfig();

        String key = elem.getAttributeValue("key");
        if (key == null)
            throw new RuntimeException("No key attribute defined for a permission: " + elem.toXML());
        permission.setKey(key);

        try {
            // A parse failure surfaces as XMLException and is rethrown unchecked.
            permission.setAllowed(XMLUtilities.parseXmlAttribute(elem, "allowed", "true", true, Boolean.class));
        } catch (XMLException e) {
            throw new RuntimeException(e);
        }

        Elements exceptions = elem.getChildElements("Exception");
        for (int i = 0; i < exceptions.size(); i++) {
            Element ex = exceptions.get(i);
            permission.addException(ex.getAttributeValue("id"));
        }

        return permission;
    }

    /**
     * Registers ownership of a LivePermissionTarget with a User so permissions can be removed if the
     * parent User is removed.
     * 
     * @param target the target that the user has ownership of
     * @param parent the parent User
     */
    public void registerOwnership(LivePermissionTarget target, User parent) {
        logger.debug("Registering permission ownership parentUser:{} targetId:{}", parent.getUserName(), target.getPermissionId());
        // Stores the target's permission id in a wrapper, not the target itself, so
        // unregisterOwnership later finds the entry by that id.
        getUserOwnedPermissionTargets(parent).addElement(new ModelObjectWrapper(target.getPermissionId()));
    }

    /**
     * Removes ownership of a LivePermissionTarget from a User.
     * 
     * @param target the target that the user has ownership of
     * @param parent the parent User
     */
    public void unregisterOwnership(LivePermissionTarget target, User parent) {
        logger.debug("Unregistering permission ownership parentUser:{} targetId:{}", parent.getUserName(), target.getPermissionId());
        User.UserCollection<ModelObjectWrapper> userOwnedTargets = getUserOwnedPermissionTargets(parent);
        // Finds the wrapper whose object index equals the permission id; for a target never
        // registered the lookup gives null and nothing is removed.
        ModelObjectWrapper targetWrapper = userOwnedTargets.get("object", target.getPermissionId(), true);
        if (targetWrapper != null)
            userOwnedTargets.removeElement(targetWrapper);
    }

    /**
     * Fetches the user's owned-targets collection by its key and creates and attaches it on first
     * use. The second lookup, made while holding the lock on the user, means that two threads
     * which both saw null create the collection only once.
     */
    @SuppressWarnings("unchecked")
    private User.UserCollection<ModelObjectWrapper> getUserOwnedPermissionTargets(User user) {
        User.UserCollection<ModelObjectWrapper> ownedPermissionTargets = (User.UserCollection<ModelObjectWrapper>) user
                .getCollections().get("key", "com.evleren.panel.user.collection.permission.owned");
        if (ownedPermissionTargets == null) {
            synchronized (user) {
                ownedPermissionTargets = (User.UserCollection<ModelObjectWrapper>) user.getCollections().get("key",
                        "com.evleren.panel.user.collection.permission.owned");
                if (ownedPermissionTargets == null) {
                    ownedPermissionTargets = new User.UserCollection<ModelObjectWrapper>(user,
                            "com.evleren.panel.user.collection.permission.owned", ModelObjectWrapper.class);
                    user.addCollection(ownedPermissionTargets);
                }
            }
        }
        return ownedPermissionTargets;
    }

    /**
     * Dispatches on the concrete request type; any other request is answered with an
     * IllegalArgumentException reply rather than a thrown exception.
     */
    public Reply handleRequest(Request request) {
        if ((Object) request instanceof PermissionSaveRequest)
            return handlePermissionSaveRequest((PermissionSaveRequest) (Object) request);
        if ((Object) request instanceof PermissionEnableRequest)
            return handlePermissionEnableRequest((PermissionEnableRequest) (Object) request);
        if ((Object) request instanceof PermissionEditRequest)
            return handlePermissionEditRequest((PermissionEditRequest) (Object) request);

        return new Reply(new IllegalArgumentException("Invalid request: " + request));
    }

    /**
     * Refused when the license lacks the core permissions property. The subject id is tried as a
     * user first and then as a group, so an id found in both is handled as a user; an id found in
     * neither gets an error reply and the XML is left untouched.
     */
    private Reply handlePermissionSaveRequest(PermissionSaveRequest request) {
        if (!licenseAllowsPermissions())
            return new Reply(new IllegalStateException("Your license does not support permissions."));

        Element parentElem;
        String id = request.getSubjectId();

        // determine if it's a user or a group
        if (coreModelService.getCoreServerConfigurationModel().getUsers().containsIndex("id", id)) {
            UserConfiguration user = coreModelService.getCoreServerConfigurationModel().getUsers().get("id", id);
            logger.debug("Subject is a user: {}", user);
            // Reuses the subject's element if the file already has one; otherwise a new User
            // element with this id is appended under the Users element that loadXmlElement returns
            // for the root.
            Nodes nodes = xmlConfig.query("/Configuration/Users/User[@id='" + user.getId() + "']");

            // if a node is found, we modify that one
            if (nodes.size() > 0) {
                parentElem = (Element) nodes.get(0);
            } else { // else we create a new node
                parentElem = new Element("User");
                parentElem.addAttribute(new Attribute("id", id));
                XMLUtilities.loadXmlElement(xmlConfig.getRootElement(), "Users").appendChild(parentElem);
            }
        } else if (coreModelService.getCoreServerConfigurationModel().getUserGroups().containsIndex("id", id)) {
            UserGroupConfiguration group = coreModelService.getCoreServerConfigurationModel().getUserGroups().get("id", id);
            // Same lookup-or-create step as for users, using the UserGroups branch of the
            // document.
            Nodes nodes = xmlConfig.query("/Configuration/UserGroups/UserGroup[@id='" + group.getId() + "']");
            logger.debug("Subject is a group: {}", group);
            if (nodes.size() > 0) {
                parentElem = (Element) nodes.get(0);
            } else {
                parentElem = new Element("UserGroup");
                parentElem.addAttribute(new Attribute("id", id));
                XMLUtilities.loadXmlElement(xmlConfig.getRootElement(), "UserGroups").appendChild(parentElem);
            }
        } else {
            return new Reply(new IllegalArgumentException("Invalid subject id provided: " + id));
        }

        // update the XML and the model for each permission
        for (PermissionConfig permission : request.getPermissions()) {
            logger.debug("Found permission config: {}", permission.getKey());
            Element permissionElem = findChildElement(parentElem, "Permission", "key", permission.getKey());

            if (permissionElem != null) {
                logger.debug("Found element: {}", permissionElem.toXML());
            } else {
                logger.debug("Creating element");
                permissionElem = new Element("Permission");
                permissionElem.addAttribute(new Attribute("key", permission.getKey()));
                // A new element starts with allowed="true". That value is overwritten below unless
                // the permission is inherited, in which case the element is removed again.
                permissionElem.addAttribute(new Attribute("allowed", "true"));
                parentElem.appendChild(permissionElem);
            }

            // A permission that is not inherited is rebuilt from scratch: children cleared,
            // allowed taken from the request, and one Exception child per id. For example,
            // allowed=false with exceptions [a, b] yields allowed="false" and two Exception
            // children with ids a and b.
            if (!permission.isInherited()) {
                // we're going to rewrite the permission, so remove its current contents
                permissionElem.removeChildren();
                // Covers an existing element saved without an allowed attribute, so that the
                // setValue call below has an attribute to update.
                if (permissionElem.getAttribute("allowed") == null)
                    permissionElem.addAttribute(new Attribute("allowed", "true"));
                permissionElem.getAttribute("allowed").setValue(Boolean.toString(permission.isAllowed()));

                // add exceptions
                for (String exception : permission.getExceptions()) {
                    logger.debug("Found exception: {}", exception);
                    Element e = new Element("Exception");
                    e.addAttribute(new Attribute("id", exception));
                    permissionElem.appendChild(e);
                }
            } else {
                // since we're inheriting this permission, we don't want to clutter the xml, so just remove
                // it
                permissionElem.detach();
            }

            // update the model
            logger.debug("Updating configuration model with new permission: {}", permission);
            // Re-checks the subject kind for each permission, in the same user-before-group order
            // as above.
            if (coreModelService.getCoreServerConfigurationModel().getUsers().containsIndex("id", id)) {
                // update the user object in the model
                UserConfiguration user = coreModelService.getCoreServerConfigurationModel().getUsers().get("id", id);
                logger.debug("It's a user! Username: {}", user.getUsername());

                // remove an old one if there is one (to refresh the values)
                if (user.getPermissions().containsIndex("key", permission.getKey())) {
                    logger.debug("\tRemoving the old one: {}", permission.getKey());
                    user.removePermission(user.getPermissions().get("key", permission.getKey()));
                }

                if (!permission.isInherited()) {
                    // create it (if it's not inherited)
                    logger.debug("\tAdding the new one for '{}'", permission.getKey());
                    user.addPermission(permission);
                }
            } else if (coreModelService.getCoreServerConfigurationModel().getUserGroups().containsIndex("id", id)) {
                // update the user group object in the model
                UserGroupConfiguration group = coreModelService.getCoreServerConfigurationModel().getUserGroups().get("id", id);
                logger.debug("It's a group! Group name: {}", group.getDisplayName());

                // remove an old one if there is one (to refresh the values)
                if (group.getPermissions().containsIndex("key", permission.getKey())) {
                    logger.debug("\tRemoving the old one for '{}'", permission.getKey());
                    group.removePermission(group.getPermissions().get("key", permission.getKey()));
                }

                if (!permission.isInherited()) {
                    // create it (if it's not inherited)
                    logger.debug("\tAdding the new one for '{}'", permission.getKey());
                    group.addPermission(permission);
                }
            }
        }

        // serialize the configuration
        try {
            // The file is written once, after all permissions are applied. If the write fails, the
            // exception is returned, but the in-memory document and the model already hold the
            // changes.
            saveXmlConfiguration();
        } catch (Exception e) {
            logger.error("Exception saving permissions XML:", e);
            return new Reply(e);
        }

        return new Reply();
    }

    /**
     * Answers the edit of a permissible configuration (a user saved in the admin) as the old
     * per-object handler did, in this engine's terms: for each user and group permission set of the
     * configuration and each permission offered for its class, the subject's permission is made to
     * allow the configuration when the set grants it or the configuration is not restricted, by
     * adding or removing the configuration's id among its exceptions, and saved as a save request
     * is. Answers for other targets stay as they were.
     */
    private Reply handlePermissionEditRequest(PermissionEditRequest request) {
        try {
            IPermissibleConfiguration configuration = request.getConfiguration();
            CoreServerConfigurationModel model = coreModelService.getCoreServerConfigurationModel();
            List<PermissionSetConfiguration> sets = new ArrayList<PermissionSetConfiguration>(
                    configuration.getUserPermissionSets().values());
            sets.addAll(configuration.getUserGroupPermissionSets().values());
            for (PermissionSetConfiguration set : sets) {
                // The subject id picks where the current permissions come from: sets of type
                // UserGroupPermissionSetConfig are looked up among groups, and every other set
                // among users.
                String id = ((ModelObject) set.getSubject()).getId();
                IndexedCollection<PermissionConfig> current = set instanceof UserGroupPermissionSetConfig
                        ? model.getUserGroups().get("id", id).getPermissions() : model.getUsers().get("id", id).getPermissions();
                List<PermissionConfig> permissions = new ArrayList<PermissionConfig>();
                for (PermissionConfigDescriptor descriptor : model.getPermissionDescriptors().getAll("subjectClass",
                        configuration.getClass())) {
                    // An unrestricted configuration is always allowed. A restricted one is allowed
                    // only when this set lists the descriptor's identifier.
                    boolean allowed = !configuration.isRestricted() || set.getPermissions().contains(descriptor.getIdentifier());
                    PermissionConfig old = current.get("key", descriptor.getIdentifier());
                    // Without a permission of its own the subject is already allowed.
                    if (old == null && allowed)
                        continue;
                    // Keeps the old allowed value (true when there was none) and copies the old
                    // exceptions. The configuration id then becomes an exception exactly when the
                    // wanted answer differs from that value. For example, old allowed=true with
                    // wanted false adds the id, and old allowed=true with wanted true removes it.
                    PermissionConfig permission = new PermissionConfig(descriptor.getIdentifier(),
                            old == null || old.isAllowed());
                    if (old != null)
                        permission.getExceptions().addAll(old.getExceptions());
                    if (permission.isAllowed() == allowed)
                        permission.getExceptions().remove(configuration.getId());
                    else
                        permission.getExceptions().add(configuration.getId());
                    permissions.add(permission);
                }
                // A set with nothing to change skips the save. The first failing save ends the
                // loop, and its exception becomes the edit reply; sets saved before it stay saved.
                Reply reply = permissions.isEmpty() ? new Reply()
                        : handlePermissionSaveRequest(new PermissionSaveRequest(id, permissions));
                if (reply.getException() != null)
                    return new PermissionEditReply(reply.getException());
            }
        } catch (Exception e) {
            logger.error("Error editing permissions: ", e);
            return new PermissionEditReply(e);
        }
        return new PermissionEditReply();
    }

    /**
     * The license is checked first, then the root's enabled attribute is set and the file written.
     * Both models are updated only after the write succeeds, so a failed save changes neither of
     * them.
     */
    private Reply handlePermissionEnableRequest(PermissionEnableRequest request) {
        try {
            if (!licenseAllowsPermissions())
                return new Reply(new IllegalStateException("Your license does not support permissions."));

            Attribute attr = XMLUtilities.loadXMLAttribute(xmlConfig.getRootElement(), "enabled", "false", false,
                    Boolean.class);
            attr.setValue(Boolean.toString(request.isEnabled()));
            saveXmlConfiguration();
        } catch (Exception e) {
            logger.error("Error updating XML for permissions enable request: ", e);
            return new Reply(e);
        }

        coreModelService.getCoreServerConfigurationModel().setPermissionsEnabled(request.isEnabled());
        coreModelService.getCoreServerModel().setPermissionsEnabled(request.isEnabled());

        return new Reply();
    }

    /**
     * Returns the first direct child with the given name whose attribute equals the value, or
     * null. Children lacking the attribute are skipped.
     */
    private static Element findChildElement(Element parent, String name, String attributeName, String attributeValue) {
        Elements children = parent.getChildElements(name);
        for (int i = 0; i < children.size(); i++) {
            Element child = children.get(i);
            String value = child.getAttributeValue(attributeName);
            if (value != null && value.equals(String.valueOf(attributeValue)))
                return child;
        }
        return null;
    }

    /**
     * Needs a current license whose core module has the permissions property equal to exactly the
     * string "true"; any other value, or no license at all, denies.
     */
    private boolean licenseAllowsPermissions() {
        if (license == null)
            return false;

        return "true".equals(license.getModuleLicenseProperty("core", "permissions"));
    }

    /**
     * Synchronized on the engine, so two handlers cannot write the file at the same moment. Each
     * call writes the whole document over the file.
     */
    private synchronized void saveXmlConfiguration() throws Exception {
        XMLUtilities.writeXML(configPath + File.separator + CONFIG_FILENAME, xmlConfig);
    }

    /**
     * On a licenseInfo change, the live flag is recomputed from the license held in the license
     * field, which only licenseModified sets, together with the configured flag.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        super.propertyChange(event);

        if (event.getPropertyName().equals("licenseInfo")) {
            LicenseInfo license = (LicenseInfo) event.getNewValue();

            logger.info("License has been modified. Permissions will now be {} based on license.", license == null ? "disabled"
                    : "enabled");

            coreModelService
                    .getCoreServerModel()
                    .setPermissionsEnabled(
                            licenseAllowsPermissions()
                                    && coreModelService.getCoreServerConfigurationModel().isPermissionsEnabled());
        }
    }

    /**
     * After the base handling, each wrapper in a removed user's owned-targets collection is
     * removed and the collection is detached from the user. Users without that collection are
     * skipped, and additions are ignored here.
     */
    @Override
    public void collectionChange(CollectionChangeEvent event) {
        super.collectionChange(event);

        if (event.getValue() instanceof User && event.getType() == CollectionChangeEvent.Type.REMOVE) {
            // someone removed a user; cause any permission owner objects owned by the User to be
            // removed, as well
            User user = (User) event.getValue();
            @SuppressWarnings("unchecked")
            User.UserCollection<ModelObjectWrapper> ownedPermissionTargets = (User.UserCollection<ModelObjectWrapper>) user
                    .getCollections().get("key", "com.evleren.panel.user.collection.permission.owned");

            if (ownedPermissionTargets != null) {
                for (ModelObjectWrapper permOwnerWrapper : ownedPermissionTargets)
                    ownedPermissionTargets.removeElement(permOwnerWrapper);
                user.removeCollection(ownedPermissionTargets);
            }
        }
    }

    /**
     * This listener only answers requests; any action sent to it throws.
     */
    public void handleAction(Action action) {
        throw new UnsupportedOperationException();
    }

    /**
     * Stores the new license, which may be null, and sets the live flag to (license allows) AND
     * (configured enabled). For example, a license without the permissions property turns the live
     * flag off even when the file says enabled="true".
     */
    public void licenseModified(LicenseInfo licenseInfo) {
        license = licenseInfo;

        coreModelService
                .getCoreServerModel()
                .setPermissionsEnabled(
                        licenseAllowsPermissions()
                                && coreModelService.getCoreServerConfigurationModel().isPermissionsEnabled());
    }
}
