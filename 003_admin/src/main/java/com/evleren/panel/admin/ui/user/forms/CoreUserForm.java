/*
 * Provides the core section of the user editor: username, password, enabled and full fields bound
 * to the edited UserConfiguration. startup must run first; it fetches the core administration
 * session, binds and fills the fields and starts a watcher. shutdown unbinds the fields and stops
 * the watcher. The full checkbox is enabled only while the user is enabled and is either already
 * full or has a licensed seat free, and the watcher rechecks this when license info, the user
 * collection or a user's enabled or full flag changes. After a field group commit, postCommit
 * sends an add request for a user the config model lacks and an edit request otherwise.
 */
package com.evleren.panel.admin.ui.user.forms;

import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.data.validator.AbstractValidator;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;
import com.evleren.panel.admin.session.CoreAdministrationSession;
import com.evleren.panel.admin.session.SessionNotAvailableException;
import com.evleren.panel.admin.user.service.UserFormSection;
import com.evleren.panel.lib.admin.model.LicenseInfo;
import com.evleren.panel.lib.admin.model.ModuleLicenseInfo;
import com.evleren.panel.lib.admin.model.ModuleLicensePropertyInfo;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.request.user.UserConfigurationAddRequest;
import com.evleren.panel.lib.admin.request.user.UserConfigurationEditRequest;
import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows editing of the core user settings
 */
public class CoreUserForm extends UserFormSection implements FieldGroup.CommitHandler {
    private static final long serialVersionUID = -7634886676072856253L;

    private static final Logger logger = LoggerFactory.getLogger(CoreUserForm.class);

    private static final String I18N_KEY_TITLE = "com_evleren_panel_admin_ui_user_UserPropertiesComposite_CoreSettingsLabel";
    private static final String I18N_KEY_USERNAME_LABEL = "com_evleren_panel_admin_ui_user_UserPropertiesComposite_UserNameLabel";
    private static final String I18N_KEY_USERNAME_DESC = "com_evleren_panel_admin_ui_user_UserPropertiesComposite_UserNameDescriptionLabel";
    private static final String I18N_KEY_USERNAME_REQUIRED_ERROR = "com_evleren_panel_admin_ui_user_UserPropertiesComposite_UserNameRequiredMessage";
    private static final String I18N_KEY_PASSWORD_LABEL = "com_evleren_panel_admin_ui_user_UserPropertiesComposite_PasswordLabel";
    private static final String I18N_KEY_PASSWORD_DESC = "com_evleren_panel_admin_ui_user_UserPropertiesComposite_PasswordDescriptionLabel";
    private static final String I18N_KEY_PASSWORD_REQUIRED_ERROR = "com_evleren_panel_admin_ui_user_UserPropertiesComposite_PasswordRequiredMessage";
    private static final String I18N_KEY_ENABLED_LABEL = "com_evleren_panel_admin_ui_user_UserPropertiesComposite_EnabledLabel";
    private static final String I18N_KEY_ENABLED_DESC = "com_evleren_panel_admin_ui_user_UserPropertiesComposite_EnabledDescriptionLabel";
    private static final String I18N_KEY_FULL_LABEL = "com_evleren_panel_admin_ui_user_UserPropertiesComposite_FullLabel";
    private static final String I18N_KEY_FULL_DESCRIPTION_LABEL = "com_evleren_panel_admin_ui_user_UserPropertiesComposite_FullDescriptionLabel";

    private final TextField usernameField = new TextField();
    private final PasswordField passwordField = new PasswordField();
    private final CheckBox enabledField = new CheckBox();
    private final CheckBox fullField = new CheckBox();
    
    /**
     * Stays null until startup fetches it; the username validator and updateFullFieldEnabledState
     * both read it, so neither works before startup.
     */
    private CoreAdministrationSession session;
    
    /**
     * Created together with the form but subscribes to nothing until startup calls its own startup
     * method.
     */
    private final UserLicenseAvialableWatcher userLicenseAvialableWatcher = new UserLicenseAvialableWatcher();
    
    /**
     * Accepts a username only if it is a string that no other user configuration in the core
     * config model already uses.
     */
    private class UserNameFieldValidator extends AbstractValidator<String> {

        private static final long serialVersionUID = 1L;

        public UserNameFieldValidator() {
            super(
                    rootUI.__("com_evleren_panel_admin_ui_user_UserPropertiesComposite_UserNameInvalidMessage"));
        }

        @Override
        public void validate(Object value)
                throws Validator.InvalidValueException {
            // A null value also fails here, since null is not an instance of String.
            if (!(value instanceof String)) {
                throw new Validator.InvalidValueException(
                        rootUI.__("com_evleren_panel_admin_ui_user_UserPropertiesComposite_UserNameInvalidMessage"));
            }
            String userName = (String) value;
            UserConfiguration existingUser = session.getConfigModel().getUsers().get("username", userName);
            // A match that equals the edited user is its own name and passes. For example, an
            // existing user alice kept as alice finds itself and is accepted, while a new user
            // typed as alice finds the other configuration and is rejected as taken.
            if (existingUser != null
                    && !existingUser.equals(user)) {
                throw new Validator.InvalidValueException(
                        rootUI.__("com_evleren_panel_admin_ui_user_UserPropertiesComposite_UserNameTakenMessage"));                    
            }
        }

        @Override
        public boolean isValidValue(String value) {
            // Reuses validate and turns any exception it throws, not only InvalidValueException,
            // into false.
            try {
                validate(value);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public Class<String> getType() {
            return String.class;
        }

    }
    

    @Override
    public void startup(ComponentContext context) {
        // The base startup runs before anything here reads user, rootUI or fieldGroup.
        super.startup(context);
        logger.debug("Starting up, user is {}", user);
        try {
            session = (CoreAdministrationSession) rootUI.getSessionManager().getSession(CoreAdministrationSession.class.getName());
        } catch (SessionNotAvailableException e) {
            logger.error("Couldn't load the core administration session: ", e);
            // Failing to get the session aborts startup, because the validator, the full checkbox
            // check and the watcher all read the config model through it.
            throw new IllegalStateException("Couldn't load the core administration session", e);
        }
        
        // Each field is bound to the bean property of the same name, so a field group commit
        // writes the edited values into user, which postCommit then sends.
        fieldGroup.bind(usernameField, "username");
        fieldGroup.bind(passwordField, "password");
        fieldGroup.bind(enabledField, "enabled");
        fieldGroup.bind(fullField, "full");
        
        Label title = new Label(
                rootUI.__(I18N_KEY_TITLE));
        title.addStyleName("h2");
        components.add(title);

        usernameField.setCaption(rootUI
                .__(I18N_KEY_USERNAME_LABEL));
        usernameField.setDescription(rootUI
                .__(I18N_KEY_USERNAME_DESC));
        usernameField.setRequired(true);
        usernameField.setEnabled(true);
        usernameField.setRequiredError(rootUI
                .__(I18N_KEY_USERNAME_REQUIRED_ERROR));
        usernameField.setWidth("12em");
        // Besides being required, the name must pass UserNameFieldValidator, so an empty name gets
        // the required error and a duplicate gets the taken message.
        usernameField.addValidator(new UserNameFieldValidator());
        usernameField.setValue(user.getUsername());
        logger.debug("Setting username field to {}", user.getUsername());
        
        components.add(usernameField);

        passwordField.setCaption(rootUI
                .__(I18N_KEY_PASSWORD_LABEL));
        passwordField.setDescription(rootUI
                .__(I18N_KEY_PASSWORD_DESC));
        passwordField.setRequired(true);
        passwordField.setEnabled(true);
        passwordField.setRequiredError(rootUI
                .__(I18N_KEY_PASSWORD_REQUIRED_ERROR));
        passwordField.setWidth("12em");
        // The stored password is loaded into the masked field, so leaving it untouched commits the
        // same value back.
        passwordField.setValue(user.getPassword());

        components.add(passwordField);

        enabledField.setCaption(rootUI
                .__(I18N_KEY_ENABLED_LABEL));
        enabledField.setDescription(rootUI
                .__(I18N_KEY_ENABLED_DESC));
        enabledField.setEnabled(true);
        enabledField.setValue(user.isEnabled());
        components.add(enabledField);
        // Toggling enabled rechecks the full checkbox at once, because full is locked while
        // enabled is unchecked.
        enabledField.addValueChangeListener(new Property.ValueChangeListener() {

            private static final long serialVersionUID = 1L;

            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                updateFullFieldEnabledState();
            }
        });
        
        fullField.setCaption(rootUI
                .__(I18N_KEY_FULL_LABEL));
        fullField.setDescription(rootUI
                .__(I18N_KEY_FULL_DESCRIPTION_LABEL));
        // Whether this checkbox is enabled is not set here; updateFullFieldEnabledState decides it
        // below.
        fullField.setValue(user.isFull());
        components.add(fullField);
        
    
        // Must come after every field is filled, because it reads enabledField's value as well as
        // the license and user state.
        updateFullFieldEnabledState();
        // Started last, so its listeners can fire only once the fields exist and the session is
        // set.
        userLicenseAvialableWatcher.startup();

    }
    
    @Override
    public void shutdown(ComponentContext context) {
        // Unbinds all four fields and removes the watcher's listeners, so a shut-down form no
        // longer follows the config model or the license.
        super.shutdown(context);
        fieldGroup.unbind(usernameField);
        fieldGroup.unbind(passwordField);
        fieldGroup.unbind(enabledField);
        fieldGroup.unbind(fullField);
        userLicenseAvialableWatcher.shutdown();
    }

    @Override
    public int getSortOrder() {
        return 0;
    }
    
    /**
     * Decides whether the full checkbox can be changed and sets its description to the reason.
     */
    private void updateFullFieldEnabledState() {
        // Stays 0 when the license info, the core module license or its licensed_users property is
        // missing; with 0 no seat is ever free, since a count cannot be below 0.
        int licensedUsers = 0;
        LicenseInfo licenseInfo = session.getRootUI().getActiveCoreServer().getLicenseInfo();
        if(licenseInfo != null) {
            ModuleLicenseInfo coreModuleLicense = licenseInfo.getModuleLicenses().get("moduleId", "core");
            if(coreModuleLicense != null) {
                ModuleLicensePropertyInfo licenseUsersProperty = coreModuleLicense.getProperties().get("key", "licensed_users");
                if(licenseUsersProperty != null) {
                    // Integer.parseInt throws NumberFormatException for a non-numeric value, and
                    // that exception leaves this method.
                    licensedUsers = Integer.parseInt(licenseUsersProperty.getValue());
                }
            }
        }
        // A temporary indexed collection of the enabled users lets the full-flag query below count
        // them; it is shut down right after counting.
        BaseIndexedCollection<UserConfiguration> enabledUsers = new BaseIndexedCollection<UserConfiguration>(UserConfiguration.class);
        enabledUsers.addAll(session.getConfigModel().getUsers().getAll("enabled", Boolean.TRUE));
        // -1 licensed users means unlimited
        boolean userLicenseAvialable = licensedUsers == -1 || enabledUsers.getAll("full", Boolean.TRUE).size() < licensedUsers;
        enabledUsers.shutdown();
        // An unchecked enabled box locks full first, whatever the license state; this reads the
        // checkbox's current value, not the saved one.
        if(!enabledField.getValue()) {
            fullField.setDescription(session.getRootUI().__("com_evleren_panel_admin_ui_user_UserPropertiesComposite_UserDisabledDescriptionLabel"));
            fullField.setEnabled(false);
            
        }
        else if(!user.isFull() && !userLicenseAvialable) {
            // Reached for an enabled user who is not yet full when the seats are used up. For
            // example, with licensed_users 5 and five enabled full users, 5 < 5 is false, so this
            // user's checkbox is locked with the no-licenses text, while any of those five keeps
            // it enabled and can untick it.
            fullField.setDescription(session.getRootUI().__("com_evleren_panel_admin_ui_user_UserPropertiesComposite_NoLicensesLabel"));
            fullField.setEnabled(false);
        }
        else {
            // Otherwise full may be ticked or unticked, and the normal description is restored.
            fullField.setDescription(session.getRootUI().__("com_evleren_panel_admin_ui_user_UserPropertiesComposite_FullDescriptionLabel"));
            fullField.setEnabled(true);
        }
    }
    
    private void saveUser() {
        // Sends the whole edited user as an edit request to the active core server's config
        // request address; a reply triggers nothing, and only failures are shown.
        UserConfigurationEditRequest request = new UserConfigurationEditRequest(user, false);
        rootUI
                .getModule(CommunicationModule.class).send(
                "com.evleren.panel.server.core.config.request-"
                        + rootUI.getActiveCoreServer().getId(), request,
                new RequestClient.Callback() {

                    @Override
                    public void onSuccess(Reply reply) {
                    }

                    @Override
                    public void onException(final Exception exception) {
                        // Error handling goes through rootUI.access, so the dialog opens under the
                        // UI's lock and not from the reply callback.
                        rootUI.access(new Runnable() {

                            @Override
                            public void run() {
                                logger.error("Exception saving user: ",
                                        exception);
                                rootUI.openErrorDialog(
                                        "There was a problem saving the user: "
                                                + exception.getMessage(),
                                        exception);
                            }
                        });
                    }
                });
    }
    
    private void createUser() {
        // Same address and failure handling as saveUser, but with an add request.
        UserConfigurationAddRequest request = new UserConfigurationAddRequest(user);
        rootUI
                .getModule(CommunicationModule.class).send(
                        "com.evleren.panel.server.core.config.request-"
                        + rootUI.getActiveCoreServer().getId(), request,
                new RequestClient.Callback() {

                    @Override
                    public void onSuccess(Reply reply) {
                    }

                    @Override
                    public void onException(final Exception exception) {
                        rootUI.access(new Runnable() {

                            @Override
                            public void run() {
                                logger.error(
                                        "Exception creating user: ",
                                        exception);
                                rootUI.openErrorDialog(
                                        "There was a problem creating the user: "
                                                + exception.getMessage(),
                                        exception);
                            }
                        });
                    }
                });
    }
    
    /**
     * No check is made before the commit.
     */
    @Override
    public void preCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {
    }

    @Override
    public void postCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {
        // Once the field values are in user, its id chooses the request: an id not found among the
        // config model's users, as with a fresh configuration, leads to an add request, and a
        // known id leads to an edit request.
        if(session.getConfigModel().getUsers().get("id", user.getId()) == null ) {
            createUser();
        }
        else {
            saveUser();
        }
    }
    
    /**
     * Rechecks the full checkbox whenever the license info, the set of users or a tracked user's
     * enabled or full flag changes.
     */
    private class UserLicenseAvialableWatcher implements PropertyChangeListener, CollectionChangeListener {

        public void startup() {
            // Listens on each user present at startup for enabled and full changes, since those
            // change the count of enabled full users.
            for(UserConfiguration userConfiguration : session.getConfigModel().getUsers()) {
                addUser(userConfiguration);
            }
            session.getRootUI().getActiveCoreServer().addPropertyChangeListener("licenseInfo", this);
            // Additions to and removals from the user collection also trigger a recheck.
            session.getConfigModel().addCollectionChangeListener("user", this);
        }
        
        public void shutdown() {
            session.getRootUI().getActiveCoreServer().removePropertyChangeListener("licenseInfo", this);
            session.getConfigModel().removeCollectionChangeListener("user", this);
            // Detaches from the users present at shutdown, after the collection listener has been
            // removed.
            for(UserConfiguration userConfiguration : session.getConfigModel().getUsers()) {
                removeUser(userConfiguration);
            }
        }
        
        private void addUser(UserConfiguration userConfiguration) {
            userConfiguration.addPropertyChangeListener("enabled", this);
            userConfiguration.addPropertyChangeListener("full", this);
        }
        
        private void removeUser(UserConfiguration userConfiguration) {
            userConfiguration.removePropertyChangeListener("enabled", this);
            userConfiguration.removePropertyChangeListener("full", this);
        }
        
        @Override
        public void collectionChange(CollectionChangeEvent event) {
            // Both callbacks run the recheck through rootUI.access, so the checkbox changes under
            // the UI's lock even when a model event starts it.
            rootUI.access(new Runnable() {
                
                @Override
                public void run() {
                    updateFullFieldEnabledState();
                }
            });
            
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            rootUI.access(new Runnable() {
                
                @Override
                public void run() {
                    updateFullFieldEnabledState();
                }
            });
        }
    }

}
