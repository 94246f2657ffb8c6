/*
 * License data for one module: the module id that LicenseInfo.getModuleLicenseProperty looks up
 * through the "moduleId" index, plus a collection of that module's licensed properties.
 */
package com.evleren.panel.lib.admin.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import org.codehaus.jackson.annotate.JsonIgnore;

public class ModuleLicenseInfo extends ModelObject {
    @IndexedCollection.Indexed(true)
    private String moduleId;

    /**
     * Jackson leaves this out of JSON, and the default constructor leaves it null.
     */
    @JsonIgnore
    private IndexedCollection<ModuleLicensePropertyInfo> properties;

    private static final long serialVersionUID = 1L;

    public ModuleLicenseInfo() {}

    public ModuleLicenseInfo(String moduleId,
            IndexedCollection<ModuleLicensePropertyInfo> properties) {
        this.moduleId = moduleId;
        this.properties = properties;
    }

    public String getModuleId() {
        return moduleId;
    }

    public IndexedCollection<ModuleLicensePropertyInfo> getProperties() {
        return properties;
    }
}
