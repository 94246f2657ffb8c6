/*
 * Edit screen for one PBX server configuration, shown next to a list of all configured servers.
 * The constructor finds the asterisk administration session by name, sets the object to edit (null
 * for a new server) and binds the list to the model's pbxServer collection. It also installs a
 * list column that shows "displayName (host)" and keeps that label live, and it names the form
 * factory used to build the fields. newObject supplies the starting values for a new server.
 */
package com.evleren.panel.admin.asterisk.ui.pbxserver;

import java.util.HashMap;
import java.util.Map;

import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.admin.asterisk.session.AsteriskAdministrationSession;
import com.evleren.panel.admin.ui.AdministrationEditComposite;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskPbxServerConfiguration;

public class PBXServerPropertiesComposite extends AdministrationEditComposite<AsteriskPbxServerConfiguration> {
    private static final long serialVersionUID = 5970759841807561049L;

    private final AsteriskAdministrationSession session;

    public PBXServerPropertiesComposite(AdministrationRootUI rootUI, AsteriskPbxServerConfiguration config) {
        super(rootUI);

        // The session is looked up by its class name as a string and cast, so the cast fails if
        // that name is registered with a different session type.
        this.session = (AsteriskAdministrationSession)rootUI.getSessionManager().getSession("com.evleren.panel.admin.asterisk.session.AsteriskAdministrationSession");

        setShowList(true);
        setObject(config);

        setListContainer(new BeanItemContainer<AsteriskPbxServerConfiguration>(AsteriskPbxServerConfiguration.class));

        setParentAndCollection(session.getConfigurationModel(), "pbxServer", session.getConfigurationModel().getPbxServers());

        // The generator is called for each visible row and returns a label instead of a plain
        // property value.
        setListHeaderColumnName("displayName", new Table.ColumnGenerator() {
            private static final long serialVersionUID = 2085078515609244391L;

            // Keeps one listener per item id so that regenerating a row's cell replaces its
            // listener instead of stacking another on the same properties.
            private final Map<Object, Property.ValueChangeListener> listeners = new HashMap<Object, Property.ValueChangeListener>();

            @Override
            public Object generateCell(Table source, Object itemId, Object columnId) {
                @SuppressWarnings("unchecked")
                BeanItem<AsteriskPbxServerConfiguration> item = (BeanItem<AsteriskPbxServerConfiguration>)source.getItem(itemId);

                final AsteriskPbxServerConfiguration pbxServer = item.getBean();

                final Label label = new Label(getNameAndHost(pbxServer));
                label.addStyleName("column-type-value");

                Property.ValueChangeListener listener = new Property.ValueChangeListener() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void valueChange(Property.ValueChangeEvent event) {
                        label.setValue(getNameAndHost(pbxServer));
                    }
                };

                @SuppressWarnings("unchecked")
                Property<String> propHost = (Property<String>)source.getContainerProperty(itemId, "host");
                Property.ValueChangeNotifier notifier = (Property.ValueChangeNotifier)propHost;
                // put returns the listener left from a previous call for the same item, which is
                // removed from the host property before the new one is added.
                Property.ValueChangeListener previous = listeners.put(itemId, listener);
                if (previous != null) {
                    notifier.removeValueChangeListener(previous);
                }
                notifier.addValueChangeListener(listener);

                @SuppressWarnings("unchecked")
                Property<String> propDisplayName = (Property<String>)source.getContainerProperty(itemId, "displayName");
                notifier = (Property.ValueChangeNotifier)propDisplayName;
                // The same earlier listener was also attached to displayName, so it is removed
                // here too; otherwise old labels would keep being updated.
                if (previous != null) {
                    notifier.removeValueChangeListener(previous);
                }
                notifier.addValueChangeListener(listener);

                return label;
            }

            final String getNameAndHost(AsteriskPbxServerConfiguration pbxServer) {
                // Example: display name "Main" and host "pbx1" give "Main (pbx1)".
                return (pbxServer.getDisplayName() + " (" + pbxServer.getHost() + ")");
            }
        });

        setPrimaryObjectParameterName("pbxServer");
        setComponentFactoryName("com.evleren.panel.admin.factory.PBXServerFormSection");
    }

    @Override
    protected AsteriskPbxServerConfiguration newObject() {
        // A new server starts enabled, with empty strings rather than nulls in its text fields,
        // and with fixed default ports and CDR name.
        AsteriskPbxServerConfiguration result = new AsteriskPbxServerConfiguration();

        result.setDisplayName("");
        result.setHost("");
        result.setUsername("");
        result.setPassword("");
        result.setEnabled(true);
        result.setPort(5038);
        result.setCdrName("asteriskcdrdb");
        result.setCdrHost("");
        result.setCdrPort(3306);
        result.setCdrUsername("");
        result.setCdrPassword("");

        return result;
    }
}
