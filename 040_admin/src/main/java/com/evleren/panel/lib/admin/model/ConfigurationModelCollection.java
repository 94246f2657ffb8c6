/*
 * Serializable collection type for configuration models; it adds only its own serialVersionUID.
 */
package com.evleren.panel.lib.admin.model;

import com.evleren.panel.lib.communication.mtl.api.ModelCollection;

public class ConfigurationModelCollection extends ModelCollection {

    private static final long serialVersionUID = -1546295867079310341L;

}
