/*
 * Lists the extensions of the session's Asterisk configuration model in a table with add, edit and
 * delete actions. The constructor fills a BeanItemContainer from the extension map's current
 * values and hands it to ModelCollectionTable, together with the model, the "extension" name and
 * the map itself. Add and edit both open an ExtensionPropertiesComposite in the root UI's main
 * composite; add passes no extension. Delete puts every selected extension into a single request
 * for the active core server. Reply messages and exceptions are shown through rootUI.access, which
 * runs the UI change under the Vaadin session lock.
 */
package com.evleren.panel.admin.asterisk.ui.extension;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.Notification;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.admin.asterisk.session.AsteriskAdministrationSession;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionConfiguration;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionConfigurationDeleteRequest;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.vaadin.ModelCollectionTable;
import com.evleren.panel.lib.vaadin.ModelCollectionTableProperty;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public class ExtensionListComposite extends ModelCollectionTable<AsteriskExtensionConfiguration> {
    private static final long serialVersionUID = 1L;
    
    private static final Logger logger = LoggerFactory.getLogger(ExtensionListComposite.class);
    
    private final AsteriskAdministrationSession session;
    private final AdministrationRootUI rootUI;
        
    public ExtensionListComposite(AsteriskAdministrationSession session) {
        // Items are added from the values the map holds at this moment. The map, the model and the
        // "extension" name go to the base table as separate arguments, and the last argument is
        // null.
        super(
                session.getRootUI(),
                session.getRootUI().getMainComposite(),
                new BeanItemContainer<AsteriskExtensionConfiguration>(
                        AsteriskExtensionConfiguration.class,
                        session.getConfigurationModel().getExtensions().values()),
                session.getConfigurationModel(),
                "extension",
                session.getConfigurationModel().getExtensions(),
                null);
        
        logger.debug("List session: {}", session);
        
        this.session = session;
        // The root UI is read from the session once and kept. The add, edit and delete actions and
        // their callbacks all go through it.
        rootUI = session.getRootUI();
    }
    
    @Override
    protected ModelCollectionTableProperty[] generateVisibleProperies() {
        // The inherited application reference is cast so that __ can translate the column headers.
        // The cast throws ClassCastException if the application is any other type.
        final AdministrationRootUI app = (AdministrationRootUI) application;
        
        // Three columns are defined. Each one names a bean property, a translated header, a true
        // flag and a string filter type.
        return new ModelCollectionTableProperty[] {
                new ModelCollectionTableProperty(
                        "extension",
                        app.__("com_evleren_panel_admin_asterisk_ExtensionListComposite_ExtensionNumberLabel"),
                        true,
                        ModelCollectionTableProperty.FilterType.STRING
                        ),
                new ModelCollectionTableProperty(
                        "displayName",
                        app.__("com_evleren_panel_admin_asterisk_ExtensionListComposite_DisplayNameLabel"),
                        true,
                        ModelCollectionTableProperty.FilterType.STRING
                        ),
                new ModelCollectionTableProperty(
                        "peer",
                        app.__("com_evleren_panel_admin_asterisk_ExtensionListComposite_PeerLabel"),
                        true,
                        ModelCollectionTableProperty.FilterType.STRING
                        )
        };
    }
    
    /**
     * All three actions are enabled, so the table offers add, edit and delete.
     */
    @Override
    protected boolean allowAdd() {
        return true;
    }
    
    @Override
    protected boolean allowEdit() {
        return true;
    }
    
    @Override
    protected boolean allowDelete() {
        return true;
    }

    @Override
    protected void performAdd() {
        // Passing null opens the properties composite with no existing extension. The new one then
        // comes from that composite's defaults.
        rootUI.getMainComposite().openContentComposite(new ExtensionPropertiesComposite(rootUI, null));
    }
    
    @Override
    protected void performEdit(AsteriskExtensionConfiguration extension) {
        rootUI.getMainComposite().openContentComposite(new ExtensionPropertiesComposite(rootUI, extension));
    }
    
    @Override
    protected void performDelete(Set<AsteriskExtensionConfiguration> selectedObjects) {        
        // All selected extensions go into one request, so a single reply or exception covers the
        // whole set.
        AsteriskExtensionConfigurationDeleteRequest request = new AsteriskExtensionConfigurationDeleteRequest(selectedObjects);

        CommunicationModule comms = rootUI.getModule(CommunicationModule.class);
        // The address is a fixed prefix followed by the active core server's id. For example, an
        // id of 7 gives a prefix ending in "request-7".
        comms.send("com.evleren.panel.server.core.asterisk.config.request-" + session.getRootUI().getActiveCoreServer().getId(), request, new RequestClient.Callback() {
            
            @Override
            public void onSuccess(Reply reply) {
                // A successful reply with a null message shows nothing. Any other message appears
                // as a warning.
                if (reply.getMessage() != null) {
                    // The callback may run outside a UI request, so the notification is wrapped in
                    // access.
                    rootUI.access(new Runnable() {
                        
                        @Override
                        public void run() {
                            Notification.show(reply.getMessage(), Notification.Type.WARNING_MESSAGE);
                        }
                    });
                }
            }
            
            @Override
            public void onException(final Exception exception) {
                rootUI.access(new Runnable() {
                    
                    @Override
                    public void run() {
                        // The full exception is logged first. The dialog then shows its message
                        // together with the exception.
                        logger.error("Exception deleting asterisk extension: ", exception);
                        
                        rootUI.openErrorDialog("There was a problem deleting the extension: " + exception.getMessage(), exception);
                    }
                });
            }
        });
    }
}
