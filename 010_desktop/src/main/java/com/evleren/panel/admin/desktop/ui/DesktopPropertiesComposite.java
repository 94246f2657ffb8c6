/*
 * Edit composite that shows one desktop configuration model without a list, handing it to form
 * sections from the named component factory under the parameter name desktopConfigModel.
 */
package com.evleren.panel.admin.desktop.ui;

import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.admin.ui.AdministrationEditComposite;
import com.evleren.panel.lib.desktop.model.DesktopConfigModel;

public class DesktopPropertiesComposite extends AdministrationEditComposite<DesktopConfigModel> {

	private static final long serialVersionUID = 6555068966968539649L;

	public DesktopPropertiesComposite(AdministrationRootUI rootUI, DesktopConfigModel desktopConfigModel) {
        super(rootUI);
        setObject(desktopConfigModel);
        setShowList(false);

        setPrimaryObjectParameterName("desktopConfigModel");
        setComponentFactoryName("com.evleren.panel.admin.factory.DesktopFormSection");
	}


}
