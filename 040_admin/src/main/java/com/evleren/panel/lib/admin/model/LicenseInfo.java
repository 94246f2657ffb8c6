/*
 * Read-only license record: the full constructor fills every field, there are no setters, and the
 * default constructor leaves every field null or zero. Per-module data sits in a two-level lookup.
 * getModuleLicenseProperty finds the module's entry by its "moduleId" index, then the property by
 * its "key" index, and returns that property's value.
 */
package com.evleren.panel.lib.admin.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.util.Date;
import java.util.UUID;

import org.codehaus.jackson.annotate.JsonIgnore;

public final class LicenseInfo extends ModelObject {
    public enum Type {
        PERPETUAL, SUBSCRIPTION, TRIAL, FREE
    }

    private UUID serial;
    private Type type;
    private String licensedTo;
    private Date expirationDate;
    private Date maintenanceExpirationDate;
    private int clientConnections;
    private int configuredUsers;

    /**
     * Jackson leaves this property out of JSON, so a license rebuilt from JSON has no module
     * licenses.
     */
    @JsonIgnore
    private IndexedCollection<ModuleLicenseInfo> moduleLicenses;

    private static final long serialVersionUID = 1L;

    public LicenseInfo() {}
    
    /**
     * The module license collection is stored as the reference passed in, not as a new collection
     * built here.
     */
    public LicenseInfo(UUID serial, Type type, String licensedTo,
            Date expirationDate, Date maintenanceExpirationDate,
            int clientConnections, int configuredUsers,
            IndexedCollection<ModuleLicenseInfo> moduleLicenses) {
        this.serial = serial;
        this.type = type;
        this.licensedTo = licensedTo;
        this.expirationDate = expirationDate;
        this.maintenanceExpirationDate = maintenanceExpirationDate;
        this.clientConnections = clientConnections;
        this.configuredUsers = configuredUsers;
        this.moduleLicenses = moduleLicenses;
    }

    public UUID getSerial() {
        return serial;
    }

    public Type getType() {
        return type;
    }

    public String getLicensedTo() {
        return licensedTo;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public Date getMaintenanceExpirationDate() {
        return maintenanceExpirationDate;
    }

    public int getClientConnections() {
        return clientConnections;
    }

    public int getConfiguredUsers() {
        return configuredUsers;
    }

    public IndexedCollection<ModuleLicenseInfo> getModuleLicenses() {
        return moduleLicenses;
    }

    /**
     * Returns null when either lookup misses. For example, asking for property "x" of module "m"
     * returns null if "m" has no entry, and also if "m" has an entry but no property keyed "x".
     * Otherwise it returns that property's value, which may itself be null.
     */
    public String getModuleLicenseProperty(String module, String property) {

        ModuleLicenseInfo moduleLicenseInfo = this.moduleLicenses.get(
                "moduleId", module);

        if (moduleLicenseInfo == null)
            return null;

        ModuleLicensePropertyInfo propertyLicenseInfo = moduleLicenseInfo
                .getProperties().get("key", property);

        if (propertyLicenseInfo == null)
            return null;

        return propertyLicenseInfo.getValue();
    }
}
