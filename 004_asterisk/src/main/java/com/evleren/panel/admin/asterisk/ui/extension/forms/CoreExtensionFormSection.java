/*
 * Provides the core part of the extension form: a title and a required display-name field bound to
 * "displayName". As a FieldGroup.CommitHandler, it also sends the extension to the active core
 * server once a commit has finished. postCommit chooses between a create request and an edit
 * request, based on whether the model's extension collection already indexes ext's id. Both
 * requests use the same address, and reply messages and exceptions are shown through
 * rootUI.access. shutdown removes this handler from the field group and unbinds the field.
 */
package com.evleren.panel.admin.asterisk.ui.extension.forms;

import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.evleren.panel.admin.asterisk.extension.service.AsteriskExtensionFormSection;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionConfigurationCreateRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionConfigurationEditRequest;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoreExtensionFormSection extends AsteriskExtensionFormSection implements FieldGroup.CommitHandler {
    
    private static final long serialVersionUID = 6555325703308225050L;
    
    private static final Logger logger = LoggerFactory.getLogger(CoreExtensionFormSection.class);
    
    private static final String I18N_KEY_DISPLAY_NAME_REQUIRED_ERROR = "com_evleren_panel_admin_asterisk_ExtensionPropertiesComposite_DisplayNameRequiredMessage";
    private static final String I18N_KEY_DISPLAY_NAME_DESC = "com_evleren_panel_admin_asterisk_ExtensionPropertiesComposite_DisplayNameDescriptionLabel";
    private static final String I18N_KEY_DISPLAY_NAME_CAPTION = "com_evleren_panel_admin_asterisk_ExtensionPropertiesComposite_DisplayNameLabel";
    private static final String I18N_KEY_TITLE = "com_evleren_panel_admin_asterisk_ExtensionPropertiesComposite_CoreSettingsLabel";

    private TextField displayNameField;

    @Override
    public void startup(ComponentContext context) {
        // super.startup runs first. The code below then uses the inherited rootUI, fieldGroup and
        // components.
        super.startup(context);

        Label title = new Label(rootUI.__(I18N_KEY_TITLE));
        title.addStyleName("h2");
        components.add(title);

        displayNameField = new TextField();
        displayNameField.setCaption(rootUI.__(I18N_KEY_DISPLAY_NAME_CAPTION));
        displayNameField.setDescription(rootUI.__(I18N_KEY_DISPLAY_NAME_DESC));
        // The field is required, so an empty display name fails validation with the translated
        // message. The commit stops before postCommit runs.
        displayNameField.setRequired(true);
        displayNameField.setImmediate(true);
        displayNameField.setEnabled(true);
        displayNameField.setRequiredError(rootUI.__(I18N_KEY_DISPLAY_NAME_REQUIRED_ERROR));
        displayNameField.setWidth("12em");
        // Binding to "displayName" is what the list column generator in
        // ExtensionPropertiesComposite listens to when it refreshes its labels.
        fieldGroup.bind(displayNameField, "displayName");
        components.add(displayNameField);
    }

    @Override
    public void shutdown(ComponentContext context) {
        super.shutdown(context);
        
        // The handler is removed before the field is unbound, so the shared field group no longer
        // calls postCommit on this section after shutdown.
        fieldGroup.removeCommitHandler(this);
        fieldGroup.unbind(displayNameField);
    }
    
    @Override
    public int getSortOrder() {
        // 0 here, against 40 for the agent section.
        return 0;
    }
    
    /**
     * Nothing is checked before the commit. All the work happens in postCommit, after the field
     * group has written the field values.
     */
    @Override
    public void preCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {
        // no op
    }

    @Override
    public void postCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {
        // The extension collection's "id" index decides the request. An id that is not yet indexed
        // gets a create request, and an indexed id gets an edit request.
        if (!session.getConfigurationModel().getExtensions().containsIndex("id", ext.getId())) {
            // New object
            createAsteriskExtensionConfiguration();
        } else {
            // Existing object
            saveAsteriskExtensionConfiguration();
        }
    }

    private void createAsteriskExtensionConfiguration() {
        // The request wraps ext as the committed form left it.
        AsteriskExtensionConfigurationCreateRequest request = new AsteriskExtensionConfigurationCreateRequest(ext);

        CommunicationModule comms = rootUI.getModule(CommunicationModule.class);
        // This address matches the one the list composite uses for deletes. Create, edit and
        // delete differ only in the request type.
        comms.send("com.evleren.panel.server.core.asterisk.config.request-" + rootUI.getActiveCoreServer().getId(), request, new RequestClient.Callback() {
            
            @Override
            public void onSuccess(Reply reply) {
                // A null message on success shows nothing. Anything else appears as a warning
                // notification.
                if (reply.getMessage() != null) {
                    // The callback may run outside a UI request, so the notification goes through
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
                        // The full exception is logged, and then an error dialog shows its
                        // message.
                        logger.error("Exception creating asterisk extension: ", exception);
                        
                        rootUI.openErrorDialog("There was a problem creating the extension: " + exception.getMessage(), exception);
                    }
                });
            }
        });
    }

    private void saveAsteriskExtensionConfiguration() {
        // An edit request carries the same ext instance that postCommit found already in the
        // collection.
        AsteriskExtensionConfigurationEditRequest request = new AsteriskExtensionConfigurationEditRequest(ext);

        CommunicationModule comms = rootUI.getModule(CommunicationModule.class);
        // The address is the same as for a create. An id of 7 gives a prefix ending in
        // "request-7".
        comms.send("com.evleren.panel.server.core.asterisk.config.request-" + rootUI.getActiveCoreServer().getId(), request, new RequestClient.Callback() {
            
            @Override
            public void onSuccess(Reply reply) {
                // Success with no message is silent, just as for a create.
                if (reply.getMessage() != null) {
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
                        // Apart from the log and dialog text, this path matches the create path.
                        logger.error("Exception saving asterisk extension: ", exception);
                        
                        rootUI.openErrorDialog("There was a problem saving the extension: " + exception.getMessage(), exception);
                    }
                });
            }
        });
    }

}
