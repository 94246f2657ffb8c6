/*
 * Builds the edit view for the active core server. It copies that server into a fresh
 * CoreServerInstance, or uses a blank one when none is active, and hands it to a named
 * form-section factory along with an isNew flag.
 */
package com.evleren.panel.admin.ui.server;

import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.admin.ui.AdministrationEditComposite;
import com.evleren.panel.lib.admin.model.CoreServerInstance;

import java.util.HashMap;
import java.util.Map;

public class CoreServerPropertiesComposite extends AdministrationEditComposite<CoreServerInstance> {

    private static final long serialVersionUID = 359558853106888922L;

    public CoreServerPropertiesComposite(final AdministrationRootUI rootUI) {
        super(rootUI);

        this.addStyleName("core-server-properties");
        this.setShowList(false);

        CoreServerInstance instance = rootUI.getActiveCoreServer();

        // A null active server puts the composite in new mode. Otherwise the five fields are
        // copied into a separate object, so form edits don't write into the instance returned by
        // rootUI.
        this.setNew(instance == null);

        if (!this.isNew()) {
            instance = new CoreServerInstance(instance.getId(), instance.getSlug(), instance.getName(),
                    instance.getConfigPath(), instance.getLogPath());
        } else {
            instance = new CoreServerInstance("", "", "", ""); //Create "uninitialized" server object based on custom required constructor
        }

        this.setObject(instance);

        Map<String, Object> props = new HashMap<>();
        props.put("isNew", this.isNew());
        this.setFactoryParameters(props);
        this.setPrimaryObjectParameterName("coreServer");
        this.setComponentFactoryName("com.evleren.panel.admin.factory.CoreServerFormSection");
    }
}
