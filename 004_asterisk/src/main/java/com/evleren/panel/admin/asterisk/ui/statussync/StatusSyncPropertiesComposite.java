/*
 * Sets up an edit composite for a single AsteriskStatusSyncConfig, with the list view turned off,
 * and gives the base class the parameter name and form-section factory name it uses to build the
 * form.
 */
package com.evleren.panel.admin.asterisk.ui.statussync;

import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.admin.ui.AdministrationEditComposite;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskStatusSyncConfig;

public class StatusSyncPropertiesComposite extends AdministrationEditComposite<AsteriskStatusSyncConfig> {

    private static final long serialVersionUID = 1L;

    public StatusSyncPropertiesComposite(AdministrationRootUI rootUI, AsteriskStatusSyncConfig asteriskStatusSyncConfig) {
        super(rootUI);

        setObject(asteriskStatusSyncConfig);
        setShowList(false);

        // Both values are plain strings, so renaming the parameter or the factory elsewhere is not
        // caught by the compiler.
        setPrimaryObjectParameterName("statusSync");
        setComponentFactoryName("com.evleren.panel.admin.factory.AsteriskStatusSyncFormSection");
    }
}
