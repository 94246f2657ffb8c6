/*
 * One licensed property of a module, immutable once it is constructed. Its key is what
 * LicenseInfo.getModuleLicenseProperty matches through the "key" index, and getValue supplies that
 * method's result. The displayName, description and display flag describe how the property is
 * presented, while value is the data that gets returned.
 */
package com.evleren.panel.lib.admin.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

public class ModuleLicensePropertyInfo extends ModelObject {
    @IndexedCollection.Indexed(true)
    private String key;

    private String value;
    private String displayName;
    private String description;
    /**
     * Stays false when the default constructor is used.
     */
    private boolean display;

    private static final long serialVersionUID = 1L;

    public ModuleLicensePropertyInfo() {}

    public ModuleLicensePropertyInfo(String key, String value,
            String displayName, String description, boolean display) {
        this.key = key;
        this.value = value;
        this.displayName = displayName;
        this.description = description;
        this.display = display;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public boolean isDisplay() {
        return display;
    }
}
