/*
 * Shows the edit screen for one Asterisk extension, built on AdministrationEditComposite. The
 * constructor finds the Asterisk session by its class name string and sets the edited object,
 * where null means a new one. It wires the list to the same model, "extension" name and extension
 * map that ExtensionListComposite uses. The list's displayName column comes from a generator that
 * renders "name (extension)" labels, and these labels refresh when the display name changes.
 * newObject supplies defaults for a fresh extension: empty strings, plus fixed numbers for the
 * timeout and agent penalty.
 */
package com.evleren.panel.admin.asterisk.ui.extension;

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
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionConfiguration;

@SuppressWarnings("serial")
public class ExtensionPropertiesComposite extends AdministrationEditComposite<AsteriskExtensionConfiguration> {
    private static final long serialVersionUID = 4465516555377691861L;
    
    private static final String I18N_KEY_DELETED_ERROR = "com.evleren.panel.admin.asterisk.extensions.deleted_error";
    
    private AsteriskAdministrationSession session;
    
    public ExtensionPropertiesComposite(AdministrationRootUI rootUI, AsteriskExtensionConfiguration ext) {
        super(rootUI);
        
        // The session is looked up by its fully qualified class name and then cast. A session of
        // another type would throw ClassCastException here.
        session = (AsteriskAdministrationSession) rootUI.getSessionManager().getSession("com.evleren.panel.admin.asterisk.session.AsteriskAdministrationSession");
        
        setShowList(true);
        setObject(ext);
        // The list container starts empty and holds only AsteriskExtensionConfiguration beans.
        setListContainer(new BeanItemContainer<AsteriskExtensionConfiguration>(AsteriskExtensionConfiguration.class));
        // This is the same parent, name and map that ExtensionListComposite passes to its table,
        // so both screens work on one collection.
        setParentAndCollection(session.getConfigurationModel(), "extension", session.getConfigurationModel().getExtensions());
        setListHeaderColumnName("displayName", new Table.ColumnGenerator() {
            
            private static final long serialVersionUID = -5573414784286412136L;

            // Listeners are kept per item id, so regenerating a cell can find and drop the
            // listener the previous cell added.
            private final Map<Object, Property.ValueChangeListener> listeners = new HashMap<Object, Property.ValueChangeListener>();

            @SuppressWarnings({ "rawtypes", "unchecked" })
            @Override
            public Object generateCell(final Table source, Object itemId, Object columnId) {
                // The container is a BeanItemContainer, so every item is a BeanItem and the cast
                // holds.
                BeanItem<AsteriskExtensionConfiguration> item = (BeanItem<AsteriskExtensionConfiguration>) source.getItem(itemId);
                final AsteriskExtensionConfiguration extension = item.getBean();
                
                // A display name "Reception" with extension "200" renders as "Reception (200)".
                final Label label = new Label(getDisplayNameAndExtension(extension));
                label.addStyleName("column-type-value");

                Property<String> prop = source.getContainerProperty(itemId, "displayName");
                // Only properties that can notify changes get a listener. Otherwise the label
                // keeps its text until the cell is generated again.
                if (prop instanceof Property.ValueChangeNotifier) {
                    Property.ValueChangeNotifier notifier = (Property.ValueChangeNotifier) prop;
                    Property.ValueChangeListener listener = new Property.ValueChangeListener() {

                        private static final long serialVersionUID = -3312442148574463343L;

                        @Override
                        public void valueChange(Property.ValueChangeEvent event) {
                            // Both fields are re-read from the bean, but only a displayName change
                            // fires this. A change to the extension number alone shows up at the
                            // next regeneration.
                            label.setValue(getDisplayNameAndExtension(extension));
                        }
                    };
                    // put returns the listener the last generation left for this item. Removing it
                    // before adding the new one keeps at most one listener per item.
                    Property.ValueChangeListener old = listeners.put(itemId, listener);
                    if (old != null) {
                        notifier.removeValueChangeListener(old);
                    }
                    notifier.addValueChangeListener(listener);
                }
                
                return label;
            }
            
            final String getDisplayNameAndExtension(AsteriskExtensionConfiguration extension) {
                StringBuilder result = new StringBuilder();
                result.append(extension.getDisplayName()).append(" (").append(extension.getExtension()).append(")");
                return result.toString();
            }
        });
        setPrimaryObjectParameterName("ext");
        // Names the factory the base composite is configured with for building this screen's form
        // sections.
        setComponentFactoryName("com.evleren.panel.admin.factory.AsteriskExtensionFormSection");
        setDeletedErrorI18nKey(I18N_KEY_DELETED_ERROR);
    }
    
    @Override
    protected AsteriskExtensionConfiguration newObject() {
        // Every string field starts as "" rather than null, so bound text fields open blank.
        AsteriskExtensionConfiguration result = new AsteriskExtensionConfiguration();
        result.setDisplayName("");
        result.setExtension("");
        result.setPeer("");
        result.setAltOriginationMethod("");
        result.setOriginatingContextOverride("");
        result.setRedirectingContextOverride("");
        // The timeout override default is 30000.
        result.setOriginateTimeoutOverride(30000);
        result.setVoiceMailContext("");
        result.setVoiceMailBox("");
        result.setAgentLocation("");
        result.setAgentInterface("");
        result.setAgentName("");
        // A penalty of 0 passes AgentPenaltyValidator, which accepts values of 0 and above, so a
        // new extension can be committed without changing it.
        result.setAgentPenalty(0);
        return result;
    }
}
