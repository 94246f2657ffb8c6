/*
 * Lets the current user change their password in a three-field ValidatingForm: the current
 * password, a new password, and the same password again. The current password is checked in the
 * client against the user's stored password, and the confirmation must equal the new password
 * field. Save validates the form and then calls commit, which sends a UserChangePasswordRequest to
 * the current core server's config request destination. The window closes only on a successful
 * reply; otherwise an error dialog opens and the window stays.
 */
package com.evleren.panel.client.module.user.menu.ui;

import com.vaadin.data.Validator;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.lib.communication.request.api.Reply;
import com.evleren.panel.lib.core.request.UserChangePasswordRequest;
import com.evleren.panel.lib.util.Utilities;
import com.evleren.panel.lib.vaadin.ValidatingForm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangePasswordDialog extends Window
{
    
    private static final long serialVersionUID = 2500672773661228449L;
    
    private static final Logger logger = LoggerFactory.getLogger(ChangePasswordDialog.class);
    
    private static final String I18N_KEY_TITLE = "com.evleren.panel.client.framework.change_password";

    /**
     * The app reference and the fields are kept so that commit and the validators can reach them
     * after construction.
     */
    private final ClientRootUI app;
    private final PasswordField passwordField;
    private final PasswordField passwordAgainField;
    private final PasswordField currentPassword;
    
    public ChangePasswordDialog(ClientRootUI app)
    {
        this.app = app;
        setResizable(false);
        setSizeUndefined();
        setCaption(app.getLanguage().get(I18N_KEY_TITLE));
        center();
        
        VerticalLayout rootLayout = new VerticalLayout();
        rootLayout.setMargin(true);
        rootLayout.setSizeUndefined();
        setContent(rootLayout);
        
        final ValidatingForm form = new ValidatingForm();
        rootLayout.addComponent(form);
        
        currentPassword = new PasswordField();
        currentPassword.setCaption("Current Password");
        currentPassword.setDescription("Enter your current password here to verify your identity.");
        currentPassword.setRequired(true);
        currentPassword.setRequiredError("Current password is required");
        currentPassword.addValidator(new Validator() {
            private static final long serialVersionUID = -3107133585007883250L;
            
            public void validate(Object value) throws InvalidValueException
            {
                if (!isValid(value))
                {
                        throw new InvalidValueException("Current password is incorrect.");
                }
            }
            
            public boolean isValid(Object value)
            {
                // Utilities.passwordMatches compares the typed text with the password held on the
                // current user object, without a request to the server.
                return Utilities.passwordMatches(value.toString(), app.getCurrentUser().getPassword());
            }
        });
        form.addComponent(currentPassword);
        
        passwordField = new PasswordField();
        passwordField.setCaption("New Password");
        passwordField.setDescription("Enter a new password here");
        passwordField.setRequired(true);
        passwordField.setRequiredError("New password is required.");
        form.addComponent(passwordField);
        
        passwordAgainField = new PasswordField();
        passwordAgainField.setCaption("New Password (Again)");
        passwordAgainField.setDescription("Re-type the same password here");
        passwordAgainField.addValidator(new Validator() {
            private static final long serialVersionUID = 6804598635315976352L;

            public void validate(Object value) throws InvalidValueException
            {
                if (!isValid(value))
                {
                        throw new InvalidValueException("Passwords do not match.");
                }
            }
            
            public boolean isValid(Object value)
            {
                // The confirmation is compared with the new password field's value at the moment
                // of validation, so editing the first field later makes the confirmation fail on
                // the next validation.
                return value.equals( passwordField.getValue() );
            }
        });
        passwordAgainField.setRequired(true);
        passwordAgainField.setRequiredError("Password confirmation is required.");
        form.addComponent( passwordAgainField );
        
        Button saveButton = new Button();
        saveButton.setCaption("Save");
        rootLayout.addComponent(saveButton);
        rootLayout.setComponentAlignment(saveButton, Alignment.BOTTOM_RIGHT);
        saveButton.addClickListener( new Button.ClickListener() {
            private static final long serialVersionUID = -2556470919045125516L;

            public void buttonClick(Button.ClickEvent event)
            {
                try
                {
                    // Any exception thrown by validate or commit is only logged here, and the
                    // dialog stays open. commit runs only when validate returns normally.
                    form.validate(true);
                    commit();
                }
                catch (Exception e)
                {
                    logger.error("Failed to commit password change", e);
                }
            }
        });
    }

    private void commit() {
        // The request carries the current user and the new password value.
        UserChangePasswordRequest request = 
                new UserChangePasswordRequest(
                    app.getCurrentUser(),
                    (String)passwordField.getValue()
                );
        try
        {
            // The send is synchronous: the reply is read before the window is closed.
            Reply reply = app.getCommunicationManager().getRequestConnection().send(
                    "com.evleren.panel.server.core.config.request-" + app.getCurrentCoreServer().getId(),
                    request
                );
            // An exception reported inside the reply is rethrown, so it reaches the same error
            // dialog as a failed send.
            if (reply.getException() != null) throw reply.getException();
            
            // Only a reply with no exception closes the window.
            app.removeWindow(this);
        }
        catch (Exception e) {
            app.openErrorDialog("There was an error changing your password", e);
        }
    }
}
