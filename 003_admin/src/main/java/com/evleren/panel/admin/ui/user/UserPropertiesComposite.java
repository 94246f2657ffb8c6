/*
 * Sets up the administration editor for user configurations. The constructor shows a list next to
 * a form for the given configuration. It ties that editor to the config model's user collection
 * under the name user and names the component factory for the form sections. newObject supplies
 * the defaults for a user created from the editor.
 */
package com.evleren.panel.admin.ui.user;

import com.vaadin.data.util.BeanItemContainer;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.admin.ui.AdministrationEditComposite;
import com.evleren.panel.lib.admin.model.UserConfiguration;

/**
 * Editor component that displays user settings
 */
public class UserPropertiesComposite extends
        AdministrationEditComposite<UserConfiguration> {

    private static final long serialVersionUID = 2054508029970004849L;

    public UserPropertiesComposite(AdministrationRootUI rootUI, UserConfiguration userConfiguration) {
        super(rootUI);
        setShowList(true);
        setObject(userConfiguration);
        setListContainer(new BeanItemContainer<UserConfiguration>(UserConfiguration.class));
        setListHeaderColumnName("username");
        setParentAndCollection(rootUI.getCoreSession().getConfigModel(),
                "user", rootUI.getCoreSession().getConfigModel().getUsers());
        setPrimaryObjectParameterName("user");
        setComponentFactoryName("com.evleren.panel.admin.factory.UserFormSection");
    }

    @Override
    protected UserConfiguration newObject() {
        // A new user starts enabled and marked full, with a blank username and password to be
        // filled in before saving.
        final UserConfiguration result = new UserConfiguration();
        result.setUsername("");
        result.setPassword("");
        result.setEnabled(true);
        result.setFull(true);
        return result;
    }

}
