package com.evleren.panel.lib.admin.model;

import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;

import java.beans.PropertyChangeSupport;
import java.util.UUID;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Core ManagedServerInstance model object that represents a managed core
 * instance.
 */
public class CoreServerInstance extends OSGIBridgeServerInstance {
    @IndexedCollection.Indexed
    private String name;

    @JsonIgnore
    private LicenseInfo licenseInfo;

    @JsonIgnore
    private String brokerHost;

    @JsonIgnore
    private int brokerPort;

    @JsonIgnore
    private final BaseIndexedCollection<Administrator> managingAdministrators;

    private static final long serialVersionUID = 1L;

    /**
     * Used when fields are filled in afterwards. Name is still null here, so the name parameter
     * starts out null until setName runs.
     */
    public CoreServerInstance() {
        // The collection is final and the other constructor does not chain here, so each
        // constructor must create it.
        this.managingAdministrators = new BaseIndexedCollection<Administrator>(
                Administrator.class);

        this.setConfigIniParameter(new ServerInstanceParameter(
                "com.evleren.panel.core.name", this.name));
    }

    /**
     * Create a new core server instance.
     */
    public CoreServerInstance(String configSlug, String name,
            String configPath, String logPath) {
        // Uses a random UUID string as the id.
        this(UUID.randomUUID().toString(), configSlug, name, configPath,
                logPath);

    }

    /**
     * Create a new core server instance.
     */
    public CoreServerInstance(String id, String configSlug, String name,
            String configPath, String logPath) {
        super(id, configSlug, configPath, logPath);
        // Must be assigned before the name parameter is built below, or that parameter would carry
        // null.
        this.name = name;
        this.managingAdministrators = new BaseIndexedCollection<Administrator>(
                Administrator.class);

        this.setConfigIniParameter(new ServerInstanceParameter(
                "com.evleren.panel.core.name", this.name));
    }

    /**
     * Return the name of the core server instance.
     */
    public String getName() {
        return name;
    }

    /**
     * Set the name of the core server instance.
     */
    public void setName(String name) {
        PropertyChangeSupport pcs = this.getPropertyChangeSupport();
        String oldValue = this.name;
        this.name = name;
        // Listeners are told first. The config parameter is then rebuilt from the new name, even
        // when no event fired because the name was unchanged.
        pcs.firePropertyChange("name", oldValue, name);

        this.setConfigIniParameter(new ServerInstanceParameter(
                "com.evleren.panel.core.name", this.name));
    }

    /**
     * Return the host of the broker this core server instance connects to.
     */
    public String getBrokerHost() {
        return brokerHost;
    }

    public void setBrokerHost(String brokerHost) {
        String oldValue = this.brokerHost;
        this.brokerHost = brokerHost;
        this.getPropertyChangeSupport().firePropertyChange("brokerHost", oldValue, brokerHost);
    }

    public int getBrokerPort() {
        return brokerPort;
    }

    public void setBrokerPort(int brokerPort) {
        int oldValue = this.brokerPort;
        this.brokerPort = brokerPort;
        this.getPropertyChangeSupport().firePropertyChange("brokerPort", oldValue, brokerPort);
    }

    /**
     * Return the detailed license information for this core server instance.
     */
    public LicenseInfo getLicenseInfo() {
        return licenseInfo;
    }

    /**
     * Set the detailed license information for this core server instance.
     */
    public void setLicenseInfo(LicenseInfo licenseInfo) {
        PropertyChangeSupport pcs = this.getPropertyChangeSupport();
        LicenseInfo oldValue = this.licenseInfo;
        this.licenseInfo = licenseInfo;
        pcs.firePropertyChange("licenseInfo", oldValue, licenseInfo);
    }

    /**
     * Add administrator to the managing administrators collection.
     */
    public void addManagingAdministrator(Administrator administrator) {
        this.managingAdministrators.add(administrator);

        this.getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD,
                "managingAdministrator", administrator);
    }

    /**
     * Remove administrator from the managing administrators collection.
     */
    public void removeManagingAdministrator(Administrator managingAdministrator) {

        // Nothing is removed and no event fires unless an administrator with the same id is
        // present. The removal runs while the event arguments are built, so it completes before
        // listeners are notified.
        if (this.managingAdministrators.containsIndex("id",
                managingAdministrator.getId())) {
            this.getCollectionChangeSupport().fireCollectionChange(
                    CollectionChangeEvent.Type.REMOVE,
                    "managingAdministrator",
                    this.managingAdministrators.remove(managingAdministrator));
        }
    }

    /**
     * Return the administrator collection.
     */
    public IndexedCollection<Administrator> getManagingAdministrators() {
        // Returns the field itself, so changes made through it fire no collection events.
        return this.managingAdministrators;
    }
}
