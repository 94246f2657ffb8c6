/*
 * Model object describing one installable module: identity and display metadata, an update state,
 * a set of shared exports, and five separate bundle lists for the communication manager,
 * administrator, client, core and agent sides. Each setter records the old value, assigns the new
 * one and fires a property change named after the field. Each add and remove method fires a
 * collection change event named in the singular, such as "coreBundle", so listeners can follow
 * list edits. Only the identity and metadata fields are serialized, because the update state,
 * bundle lists and shared exports carry JsonIgnore.
 */
package com.evleren.panel.lib.admin.model;

import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnore;

public class Module extends ModelObject {
    @IndexedCollection.Indexed(true)
    private String moduleId;

    /**
     * Defaults to false; setSystemModule(false) on a new instance fires no event, because the
     * boolean overload of firePropertyChange skips equal values.
     */
    private boolean systemModule = false;

    private String displayName;
    private String description;
    private String version;
    private String provider;
    private String providerURL;
    private String changeLog;

    /**
     * Never null after construction, since the constructor creates an initial state, unless
     * setModuleUpdateState(null) is called.
     */
    @JsonIgnore
    private ModuleUpdateState moduleUpdateState;

    /**
     * The five bundle lists are final and created here, so each getter always returns a non-null
     * collection, and the lists are never swapped out, only edited.
     */
    @JsonIgnore
    private final BaseIndexedCollection<ModuleBundle> communicationManagerBundles
            = new BaseIndexedCollection<ModuleBundle>(ModuleBundle.class);
    @JsonIgnore
    private final BaseIndexedCollection<ModuleBundle> administratorBundles
            = new BaseIndexedCollection<ModuleBundle>(ModuleBundle.class);
    @JsonIgnore
    private final BaseIndexedCollection<ModuleBundle> clientBundles
            = new BaseIndexedCollection<ModuleBundle>(ModuleBundle.class);
    @JsonIgnore
    private final BaseIndexedCollection<ModuleBundle> coreBundles
            = new BaseIndexedCollection<ModuleBundle>(ModuleBundle.class);
    @JsonIgnore
    private final BaseIndexedCollection<ModuleBundle> agentBundles
            = new BaseIndexedCollection<ModuleBundle>(ModuleBundle.class);

    /**
     * Stays null until setSharedExports is called; nothing here creates an empty set.
     */
    @JsonIgnore
    private Set<String> sharedExports;

    private static final long serialVersionUID = 1L;

    /**
     * Each new module starts with a fresh update state, so callers can read its state without a
     * null check.
     */
    public Module() {
        super();
        this.moduleUpdateState = new ModuleUpdateState();
    }

    public String getModuleId() {
        return moduleId;
    }

    /**
     * java.beans.PropertyChangeSupport skips the event only when old and new values are equal and
     * non-null. So setting "a" over "a" is silent, but setting null over null still fires.
     */
    public void setModuleId(String moduleId) {
        PropertyChangeSupport pcs = this.getPropertyChangeSupport();
        String oldValue = this.moduleId;
        this.moduleId = moduleId;
        pcs.firePropertyChange("moduleId", oldValue, moduleId);
    }

    public boolean isSystemModule() {
        return systemModule;
    }

    /**
     * The boolean overload fires only when the value flips, for example false to true.
     */
    public void setSystemModule(boolean systemModule) {
        PropertyChangeSupport pcs = this.getPropertyChangeSupport();
        boolean oldValue = this.systemModule;
        this.systemModule = systemModule;
        pcs.firePropertyChange("systemModule", oldValue, systemModule);
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        PropertyChangeSupport pcs = this.getPropertyChangeSupport();
        String oldValue = this.displayName;
        this.displayName = displayName;
        pcs.firePropertyChange("displayName", oldValue, displayName);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        PropertyChangeSupport pcs = this.getPropertyChangeSupport();
        String oldValue = this.description;
        this.description = description;
        pcs.firePropertyChange("description", oldValue, description);
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        PropertyChangeSupport pcs = this.getPropertyChangeSupport();
        String oldValue = this.version;
        this.version = version;
        pcs.firePropertyChange("version", oldValue, version);
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        PropertyChangeSupport pcs = this.getPropertyChangeSupport();
        String oldValue = this.provider;
        this.provider = provider;
        pcs.firePropertyChange("provider", oldValue, provider);
    }

    public String getProviderURL() {
        return providerURL;
    }

    public void setProviderURL(String providerURL) {
        PropertyChangeSupport pcs = this.getPropertyChangeSupport();
        String oldValue = this.providerURL;
        this.providerURL = providerURL;
        pcs.firePropertyChange("providerURL", oldValue, providerURL);
    }

    public String getChangeLog() {
        return changeLog;
    }

    public void setChangeLog(String changeLog) {
        // Like the other setters, this fires a property change, so listeners see change log
        // updates.
        PropertyChangeSupport pcs = this.getPropertyChangeSupport();
        String oldValue = this.changeLog;
        this.changeLog = changeLog;
        pcs.firePropertyChange("changeLog", oldValue, changeLog);
    }

    public ModuleUpdateState getModuleUpdateState() {
        return moduleUpdateState;
    }

    /**
     * Replacing the state object fires one event for the swap itself. Changes made later inside
     * the new object are reported by that object's own property change support, not by this
     * setter.
     */
    public void setModuleUpdateState(ModuleUpdateState moduleUpdateState) {
        PropertyChangeSupport pcs = this.getPropertyChangeSupport();
        ModuleUpdateState oldValue = this.moduleUpdateState;
        this.moduleUpdateState = moduleUpdateState;
        pcs.firePropertyChange("moduleUpdateState", oldValue, moduleUpdateState);
    }

    /**
     * Returns the collection object itself. Adding to it directly bypasses
     * addCommunicationManagerBundle, so no collection change event is fired.
     */
    public IndexedCollection<ModuleBundle> getCommunicationManagerBundles() {
        return this.communicationManagerBundles;
    }

    /**
     * Adds without checking for an existing entry, then fires ADD carrying the bundle that was
     * passed in.
     */
    public void addCommunicationManagerBundle(ModuleBundle moduleBundle) {
        this.communicationManagerBundles.add(moduleBundle);

        this.getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD,
                "communicationManagerBundle", moduleBundle);
    }

    /**
     * Acts only if a member is indexed by "id" with this bundle's id. The REMOVE event then
     * carries whatever remove returns, not necessarily the argument. If there is no match, nothing
     * is removed and no event fires.
     */
    public void removeCommunicationManagerBundle(ModuleBundle moduleBundle) {
        if (this.communicationManagerBundles.containsIndex("id",
                moduleBundle.getId())) {
            this.getCollectionChangeSupport().fireCollectionChange(
                    CollectionChangeEvent.Type.REMOVE,
                    "communicationManagerBundle",
                    this.communicationManagerBundles.remove(moduleBundle));
        }
    }

    public IndexedCollection<ModuleBundle> getAdministratorBundles() {
        return this.administratorBundles;
    }

    /**
     * Same pattern as addCommunicationManagerBundle, with the event name "administratorBundle".
     */
    public void addAdministratorBundle(ModuleBundle moduleBundle) {
        this.administratorBundles.add(moduleBundle);

        this.getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD,
                "administratorBundle", moduleBundle);
    }

    /**
     * As with the other remove methods, this is a silent no-op when no member has the bundle's
     * "id".
     */
    public void removeAdministratorBundle(ModuleBundle moduleBundle) {
        if (this.administratorBundles.containsIndex("id",
                moduleBundle.getId())) {
            this.getCollectionChangeSupport().fireCollectionChange(
                    CollectionChangeEvent.Type.REMOVE,
                    "administratorBundle",
                    this.administratorBundles.remove(moduleBundle));
        }
    }

    public IndexedCollection<ModuleBundle> getClientBundles() {
        return this.clientBundles;
    }

    /**
     * Fires ADD as "clientBundle" after the bundle is appended.
     */
    public void addClientBundle(ModuleBundle moduleBundle) {
        this.clientBundles.add(moduleBundle);

        this.getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD,
                "clientBundle", moduleBundle);
    }

    /**
     * REMOVE fires only after the "id" index check passes. Its payload is the result of
     * clientBundles.remove.
     */
    public void removeClientBundle(ModuleBundle moduleBundle) {
        if (this.clientBundles.containsIndex("id", moduleBundle.getId())) {
            this.getCollectionChangeSupport().fireCollectionChange(
                    CollectionChangeEvent.Type.REMOVE,
                    "clientBundle",
                    this.clientBundles.remove(moduleBundle));
        }
    }

    public IndexedCollection<ModuleBundle> getCoreBundles() {
        return this.coreBundles;
    }

    /**
     * Fires ADD as "coreBundle", so listeners can tell core list edits apart from the other four
     * lists.
     */
    public void addCoreBundle(ModuleBundle moduleBundle) {
        this.coreBundles.add(moduleBundle);

        this.getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD,
                "coreBundle", moduleBundle);
    }

    /**
     * A bundle whose id is absent from the core list leaves the list unchanged and fires no event.
     */
    public void removeCoreBundle(ModuleBundle moduleBundle) {
        if (this.coreBundles.containsIndex("id", moduleBundle.getId())) {
            this.getCollectionChangeSupport().fireCollectionChange(
                    CollectionChangeEvent.Type.REMOVE,
                    "coreBundle",
                    this.coreBundles.remove(moduleBundle));
        }
    }

    public IndexedCollection<ModuleBundle> getAgentBundles() {
        return this.agentBundles;
    }

    /**
     * Fires ADD as "agentBundle" after the bundle is appended to the agent list.
     */
    public void addAgentBundle(ModuleBundle moduleBundle) {
        this.agentBundles.add(moduleBundle);

        this.getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD,
                "agentBundle", moduleBundle);
    }

    /**
     * Like the other removes, this checks the "id" index first and reports the remove result as
     * the REMOVE payload.
     */
    public void removeAgentBundle(ModuleBundle moduleBundle) {
        if (this.agentBundles.containsIndex("id", moduleBundle.getId())) {
            this.getCollectionChangeSupport().fireCollectionChange(
                    CollectionChangeEvent.Type.REMOVE,
                    "agentBundle",
                    this.agentBundles.remove(moduleBundle));
        }
    }

    public Set<String> getSharedExports() {
        return this.sharedExports;
    }

    /**
     * The set reference is stored as given. Changes made to the set later fire no event, because
     * only a replacement goes through firePropertyChange.
     */
    public void setSharedExports(Set<String> sharedExports) {
        PropertyChangeSupport pcs = this.getPropertyChangeSupport();
        Set<String> oldValue = this.sharedExports;
        this.sharedExports = sharedExports;
        pcs.firePropertyChange("sharedExports", oldValue, sharedExports);
    }

    /**
     * Lists only the identity and metadata fields. The change log, shared exports, update state
     * and bundle lists are left out.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Module [moduleId=").append(moduleId)
                .append(", systemModule=").append(systemModule)
                .append(", displayName=").append(displayName)
                .append(", description=").append(description).append(", version=")
                .append(version).append(", provider=").append(provider)
                .append(", providerURL=").append(providerURL).append("]");
        return builder.toString();
    }
}
