/*
 * Builds the PBX settings form section for a core server and sends the edited values back to that
 * server. startup looks up the AsteriskAdministrationSession, copies the session's configuration
 * model into a private AsteriskConfigurationModel, and binds text fields and a checkbox to that
 * copy through a FieldGroup. Saving happens in two steps through the CommitHandler callbacks.
 * preCommit writes the field values into the copy, and postCommit wraps the copy in an edit
 * request and sends it over the CommunicationModule. startup must run before either callback,
 * because both rely on the session and the field group that startup sets up.
 */
package com.evleren.panel.admin.asterisk.ui.coreserver.forms;

import com.vaadin.data.Validator;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.validator.AbstractValidator;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.evleren.panel.admin.asterisk.session.AsteriskAdministrationSession;
import com.evleren.panel.admin.coreserver.service.CoreServerFormSection;
import com.evleren.panel.admin.session.SessionNotAvailableException;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfigurationModel;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskCoreServerPropertiesEditRequest;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsteriskCoreServerSettingsFormSection extends CoreServerFormSection implements FieldGroup.CommitHandler {
    private static final long serialVersionUID = -2881672808842220385L;

    /**
     * Validates the originate timeout field, accepting a value only if it is an Integer instance.
     */
    private class OriginateTimeoutValidator extends AbstractValidator<Integer> {
        private static final long serialVersionUID = 1L;

        public OriginateTimeoutValidator() {
            // The same localized message key is passed to the base class and used in validate, so
            // both report identical text.
            super(rootUI.__("com_evleren_panel_admin_asterisk_AsteriskCoreServerSettingsFormSection_InvalidOriginateTimeoutMessage"));
        }

        @Override
        public void validate(Object value) throws Validator.InvalidValueException {
            // A null value is not an instance of Integer, so an empty value is rejected here as
            // well as by the required check.
            if (!(value instanceof Integer)) {
                throw new Validator.InvalidValueException(rootUI.__("com_evleren_panel_admin_asterisk_AsteriskCoreServerSettingsFormSection_InvalidOriginateTimeoutMessage"));
            }
        }

        @Override
        public boolean isValidValue(Integer value) {
            // Reuses validate and turns any thrown exception into false, so the type rule lives in
            // one place.
            try {
                validate(value);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Reports Integer as the value type this validator handles.
         */
        public Class<Integer> getType() {
            return Integer.class;
        }
        
    }

    private static final Logger logger = LoggerFactory.getLogger(AsteriskCoreServerSettingsFormSection.class);
    
    /**
     * Set once in startup; postCommit reads the core server id from it to address the request.
     */
    private AsteriskAdministrationSession session;
    
    private final TextField tenantIdField = new TextField();
    private final TextField origContextField = new TextField();
    private final TextField redirectContextField = new TextField();
    private final TextField musicOnHoldField = new TextField(); 
    private final TextField origTimeoutField = new TextField();
    private final CheckBox confBridgeCheckbox = new CheckBox();
    /**
     * Bound to the copied bean in startup; its commit in preCommit writes the field values into
     * asteriskConfigurationModel.
     */
    private final FieldGroup asteriskConfigFieldGroup = new FieldGroup();
    /**
     * Working copy that the form edits and postCommit sends; the shown code never writes field
     * values into the session's own model.
     */
    private AsteriskConfigurationModel asteriskConfigurationModel;
    
    @Override
    public void startup(ComponentContext context) {
        super.startup(context);
        
        // The session is looked up by its fully qualified class name. If the lookup fails, the
        // error is logged and rethrown as IllegalStateException, which aborts startup.
        try {
            session = (AsteriskAdministrationSession) rootUI.getSessionManager().getSession(
                "com.evleren.panel.admin.asterisk.session.AsteriskAdministrationSession");
        }
        catch (SessionNotAvailableException e) {
            logger.error("Could not get AsteriskAdministrationSession: ", e);
            throw new IllegalStateException(e);
        }
        
        // The call with 2000L is used as a guard: a null result aborts startup. The following
        // no-argument getConfigurationModel calls then read the values to copy.
        if (session.getConfigurationModel(2000L) == null) {
            throw new IllegalStateException("Couldn't load asterisk configuration model.");
        }
        
        // Copies the fields one by one into a fresh bean. Ring status and page status are copied
        // but never bound to a field below, so they go into the request unchanged.
        asteriskConfigurationModel = new AsteriskConfigurationModel();
        asteriskConfigurationModel.setTenantId(session.getConfigurationModel().getTenantId());
        asteriskConfigurationModel.setOriginatingContext(session.getConfigurationModel().getOriginatingContext());
        asteriskConfigurationModel.setRedirectingContext(session.getConfigurationModel().getRedirectingContext());
        asteriskConfigurationModel.setMusicOnHoldClass(session.getConfigurationModel().getMusicOnHoldClass());
        asteriskConfigurationModel.setOriginateTimeout(session.getConfigurationModel().getOriginateTimeout());
        asteriskConfigurationModel.setRingStatusEnabled(session.getConfigurationModel().isRingStatusEnabled());
        asteriskConfigurationModel.setPageStatusEnabled(session.getConfigurationModel().isPageStatusEnabled());
        asteriskConfigurationModel.setConfBridge(session.getConfigurationModel().getConfBridge());
        
        // The bind calls below use property ids that must match bean property names of this item,
        // for example "tenantId" for getTenantId/setTenantId.
        asteriskConfigFieldGroup.setItemDataSource(new BeanItem<AsteriskConfigurationModel>(asteriskConfigurationModel));
        
        Label title = new Label(rootUI.__("com_evleren_panel_admin_asterisk_AsteriskCoreServerSettingsFormSection_PBXSettingsLabel"));
        title.addStyleName("h2");
        components.add(title);

        tenantIdField.setCaption(rootUI.__("com_evleren_panel_admin_asterisk_AsteriskCoreServerSettingsFormSection_TenantIdLabel"));
        tenantIdField.setDescription(rootUI.__("com_evleren_panel_admin_asterisk_AsteriskCoreServerSettingsFormSection_TenantIdDescription"));
        tenantIdField.setEnabled(true);
        tenantIdField.setWidth("12em");
        components.add(tenantIdField);
        asteriskConfigFieldGroup.bind(tenantIdField, "tenantId");
        
        origContextField.setCaption(rootUI.__("com_evleren_panel_admin_asterisk_AsteriskCoreServerSettingsFormSection_OriginatingContextLabel"));
        origContextField.setDescription(rootUI.__("com_evleren_panel_admin_asterisk_AsteriskCoreServerSettingsFormSection_OriginatingContextDescriptionLabel"));
        origContextField.setEnabled(true);
        origContextField.setWidth("12em");
        components.add(origContextField);
        asteriskConfigFieldGroup.bind(origContextField, "originatingContext");
        
        redirectContextField.setCaption(rootUI.__("com_evleren_panel_admin_asterisk_AsteriskCoreServerSettingsFormSection_RedirectingContextLabel"));
        redirectContextField.setDescription(rootUI.__("com_evleren_panel_admin_asterisk_AsteriskCoreServerSettingsFormSection_RedirectingContextDescriptionLabel"));
        redirectContextField.setEnabled(true);
        redirectContextField.setWidth("12em");
        components.add(redirectContextField);
        asteriskConfigFieldGroup.bind(redirectContextField, "redirectingContext");
        
        musicOnHoldField.setCaption(rootUI.__("com_evleren_panel_admin_asterisk_AsteriskCoreServerSettingsFormSection_MusicOnHoldClassLabel"));
        musicOnHoldField.setDescription(rootUI.__("com_evleren_panel_admin_asterisk_AsteriskCoreServerSettingsFormSection_MusicOnHoldClassDescriptionLabel"));
        musicOnHoldField.setEnabled(true);
        // Because the field is required, an empty value fails the field group commit and shows the
        // required error instead of being saved.
        musicOnHoldField.setRequired(true);
        musicOnHoldField.setRequiredError(rootUI.__("com_evleren_panel_admin_asterisk_AsteriskCoreServerSettingsFormSection_MusicOnHoldRequiredLabel"));
        musicOnHoldField.setWidth("12em");
        components.add(musicOnHoldField);
        asteriskConfigFieldGroup.bind(musicOnHoldField, "musicOnHoldClass");

        origTimeoutField.setCaption(rootUI.__("com_evleren_panel_admin_asterisk_AsteriskCoreServerSettingsFormSection_OriginateTimeoutLabel"));
        origTimeoutField.setDescription(rootUI.__("com_evleren_panel_admin_asterisk_AsteriskCoreServerSettingsFormSection_OriginateTimeoutDescriptionLabel"));
        origTimeoutField.setEnabled(true);
        origTimeoutField.setRequired(true);
        origTimeoutField.setRequiredError(rootUI.__("com_evleren_panel_admin_asterisk_AsteriskCoreServerSettingsFormSection_OriginateTimeoutRequiredLabel"));
        origTimeoutField.setWidth("12em");
        // This field is both required and checked by OriginateTimeoutValidator, so an empty or
        // non-Integer value blocks the commit.
        origTimeoutField.addValidator(new OriginateTimeoutValidator());
        components.add(origTimeoutField);
        // Binds the text field to the originateTimeout bean property, which the validator above
        // requires to hold an Integer.
        asteriskConfigFieldGroup.bind(origTimeoutField, "originateTimeout");

        confBridgeCheckbox.setCaption(rootUI.__("com_evleren_panel_admin_asterisk_AsteriskCoreServerSettingsFormSection_ConfBridgeLabel"));
        confBridgeCheckbox.setDescription(rootUI.__("com_evleren_panel_admin_asterisk_AsteriskCoreServerSettingsFormSection_confBridgeDescription"));
        confBridgeCheckbox.setEnabled(true);
        components.add(confBridgeCheckbox);
        asteriskConfigFieldGroup.bind(confBridgeCheckbox, "confBridge");
    }
    
    @Override
    public void shutdown(ComponentContext context) {
        // Only delegates to the base class, because this section registers no listeners that need
        // removing.
        super.shutdown(context);
    }

    @Override
    public int getSortOrder() {
        // Returns 10, which orders this section relative to the recording agent section's 30.
        return 10;
    }

    @Override
    public void preCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {
        // Commits the inner field group into the working copy. A validation or required-field
        // failure throws CommitException out of preCommit, so postCommit does not send anything.
        asteriskConfigFieldGroup.commit();
    }

    @Override
    public void postCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {
        // The request carries the working copy as preCommit left it, including the copied ring and
        // page status flags.
        AsteriskCoreServerPropertiesEditRequest request = new AsteriskCoreServerPropertiesEditRequest(
            asteriskConfigurationModel);
        
        // The destination is a fixed prefix plus the core server id; for an id of 7 it ends in
        // "request-7". The send is asynchronous, and its outcome arrives only through the
        // callback.
        rootUI.getModule(CommunicationModule.class)
            .send("com.evleren.panel.server.core.asterisk.config.request-" + session.getCoreServer().getId(),
                request, new RequestClient.Callback() {
                    @Override
                    public void onSuccess(final Reply reply) {
                        // A reply with a null message shows nothing. A reply with a non-null
                        // message is shown as a warning rather than as an error.
                        if (reply.getMessage() != null) {
                            // The callback can run outside a UI request, so the notification is
                            // shown through rootUI.access.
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
                                // The dialog text appends exception.getMessage(), which reads
                                // "null" when the exception carries no message.
                                logger.error("Exception saving asterisk core server settings: ", exception);
                                rootUI.openErrorDialog(
                                    "There was a problem saving the PBX settings: " + exception.getMessage(), 
                                    exception);
                            }
                        });
                    }
            });
    }

}
