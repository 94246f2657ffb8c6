package com.evleren.panel.client.ui;

import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;
import com.vaadin.server.StreamResource;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.branding.Branding;
import com.evleren.panel.client.ClientRootUI;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Login panel that collects credentials and forwards both the Enter key and the login button to a
 * single LoginListener.
 */
public class LoginComposite extends Panel implements Button.ClickListener, Action.Handler {

    private static final long serialVersionUID = 1L;

    private final HorizontalLayout errorLayout;
    private final Label errorLabel;
    private final TextField usernameField;
    private final PasswordField passwordField;
    private final CheckBox rememberMeCheckBox;
    private LoginListener loginListener;
    
    private static final Logger logger = LoggerFactory.getLogger(LoginComposite.class);
    
    /**
     * Constructs and initialises the login composite UI itself.
     * 
     * @param app The root UI used to perform the I18N lookups
     */
    public LoginComposite(ClientRootUI app) {
        addStyleName("light");
        setWidth("338px");
        // Registering as the action handler turns on the Enter shortcut that getActions declares.
        addActionHandler(this);

        VerticalLayout mainLayout = new VerticalLayout();
        mainLayout.setMargin(true);
        mainLayout.setSpacing(true);
        // Uses the same width as the panel itself.
        mainLayout.setWidth("338px");
        mainLayout.addStyleName("login-composite");
        setContent(mainLayout);

        /* Create the logo image. Note we only add the stream source if there is 
         * any existing input stream (and is hence a branding image) to avoid the 
         * empty branding image being displayed when it has not been set
         */
        try (InputStream is = Branding.getLogoImageInputStream()){
            // The stream is opened only to check whether a branding logo exists, and
            // try-with-resources closes it. The image reads its own stream through
            // LogoImageStreamSource.
            if (is != null) {
                LogoImageStreamSource logoImageStreamSource = new LogoImageStreamSource();
                // Null caption; "logo.png" is the filename under which the resource is served.
                Image logoImage = new Image(null, new StreamResource(logoImageStreamSource, "logo.png"));
                logoImage.setWidth("185px");
                logoImage.setHeight("49px");
                mainLayout.addComponent(logoImage);
                mainLayout.setComponentAlignment(logoImage, Alignment.MIDDLE_CENTER);
            }
        } catch (IOException e) {
            // Thrown only by the close; if a logo exists it has already been added.
            logger.error("Failed to automatically close the logo input stream", e);
        }
        
        // Create error visuals (hidden by default)
        errorLayout = new HorizontalLayout();
        errorLayout.setWidth("100%");
        // Null height leaves the height undefined, so the layout sizes to its content.
        errorLayout.setHeight(null);
        // Stays hidden until setErrorMessage is called; nothing in this class hides it again.
        errorLayout.setVisible(false);
        errorLayout.setMargin(false);
        errorLayout.setSpacing(true);
        mainLayout.addComponent(errorLayout);
        mainLayout.setComponentAlignment(errorLayout, Alignment.MIDDLE_CENTER);

        Image errorImage = new Image(null, new ThemeResource("images/error.png"));
        errorImage.setHeight("24px");
        errorImage.setWidth("24px");
        errorLayout.addComponent(errorImage);
        errorLayout.setComponentAlignment(errorImage, Alignment.MIDDLE_CENTER);

        errorLabel = new Label();
        errorLabel.addStyleName("login-error-text");
        errorLayout.addComponent(errorLabel);
        errorLayout.setComponentAlignment(errorLabel, Alignment.MIDDLE_CENTER);
        // Expand ratio 1 lets the label take the width left over beside the 24px icon.
        errorLayout.setExpandRatio(errorLabel, 1);

        // Create credential fields
        usernameField = new TextField(app.__("com_evleren_panel_client_ui_LoginComposite_UsernameLabel"));
        usernameField.addStyleName("login-username-text-field");
        usernameField.setHeight("36px");
        usernameField.setWidth("100%");
        mainLayout.addComponent(usernameField);

        passwordField = new PasswordField(app.__("com_evleren_panel_client_ui_LoginComposite_PasswordLabel"));
        passwordField.setHeight("36px");
        passwordField.setWidth("100%");
        mainLayout.addComponent(passwordField);

        // Create login button and remember-me check box
        HorizontalLayout footer = new HorizontalLayout();
        footer.setWidth("100%");
        mainLayout.addComponent(footer);

        Button loginButton = new Button(app.__("com_evleren_panel_client_ui_LoginComposite_LoginLabel"));
        loginButton.addStyleName("login-button");
        loginButton.addClickListener(this);
        footer.addComponent(loginButton);
        footer.setComponentAlignment(loginButton, Alignment.MIDDLE_LEFT);

        rememberMeCheckBox = new CheckBox(app.__("com_evleren_panel_client_ui_LoginComposite_RememberMeLabel"));
        footer.addComponent(rememberMeCheckBox);
        footer.setComponentAlignment(rememberMeCheckBox, Alignment.MIDDLE_RIGHT);
    }

    /**
     * Configures the error layout to display the passed error message
     * 
     * @param message The message to display describing the error
     */
    public void setErrorMessage(String message) {
        // Once shown, the error stays visible; a later call only replaces the text.
        errorLayout.setVisible(true);
        errorLabel.setValue(message);
    }
    
    /** 
     * Sets the keyboard focus on the password field so that the user can start
     * typing their password
     */
    public void focusOnPasswordField() {
        passwordField.focus();
    }
    
    /**
     * Clears any value in the password field so that the user must type it again
     * when re-trying login
     */
    public void clearPasswordField() {
        passwordField.setValue("");
    }
    
    /** 
     * Sets the keyboard focus on the username field so that user can start
     * typing username.
     */
    public void focusOnUsernameField() {
        usernameField.focus();
    }
    
    /**
     * Returns the listener that will be notified when the user clicks the login
     * button, or hits enter.
     * 
     * @return The login listener
     */
    public LoginListener getLoginListener() {
        return loginListener;
    }

    /**
     * Sets the login listener; see {@link #getLoginListener() } for details
     * 
     * @param loginListener The login listener
     */
    public void setLoginListener(LoginListener loginListener) {
        this.loginListener = loginListener;
    }
    
    /**
     * Handles the login action, notifying the login listener if it has been 
     * set. This should be called after the user has hit enter or clicked on the
     * login button
     */
    private void handleLoginAction() { 
        // With no listener set, Enter and button clicks are ignored.
        if (loginListener != null) {
            // Built from the field values at the moment of the action.
            LoginEvent loginEvent = new LoginEvent(
                    usernameField.getValue(),
                    passwordField.getValue(),
                    rememberMeCheckBox.getValue()
                    );
            loginListener.login(loginEvent);
        }       
    }
    
    /* ---- keyboard action handling/forwarding ---- */
    
    @Override
    public Action[] getActions(Object target, Object sender) {
        // Plain Enter with no modifier keys and no caption; a new array is built on each call.
        return new ShortcutAction[]{new ShortcutAction(null, ShortcutAction.KeyCode.ENTER, null)};
    }

    @Override
    public void handleAction(Action action, Object sender, Object target) {
        // Any action delivered here triggers login; Enter is the only action declared.
        handleLoginAction();
    }

    /* ---- click handling/forwarding ---- */
    
    @Override
    public void buttonClick(Button.ClickEvent event) {
        handleLoginAction();
    };
    
    /**
     * Provides the stream source required by the logo image
     */
    private class LogoImageStreamSource implements StreamResource.StreamSource {
        
        /**
         * Needed because StreamSource is serializable.
         */
        private static final long serialVersionUID = 1L;
        
        /**
         * Returns the branding logo image stream
         * 
         * @return The stream
         */
        @Override
        public InputStream getStream() {
            // Returns a fresh stream each time the image is requested, so it can be served more
            // than once; it may be null.
            return Branding.getLogoImageInputStream();
        }
    }
    
    /**
     * Listens for login actions. This should be notified when the user either
     * confirms login through the login button, or does so by hitting the enter
     * key.
     */
    public interface LoginListener {
        
        /**
         * Performs the logic to login the user given the passed information
         * 
         * @param loginEvent The event describing the login being performed
         */
        void login(LoginEvent loginEvent);
    }
    
    /**
     * Describes a single login action. This includes the human credentials 
     * required to login to the application i.e. the username and password, along
     * with whether the "remember" me checkbox has been checked by the user.
     */
    public class LoginEvent {
        
        private String username;
        private String password;
        private boolean rememberMe = false;

        /**
         * As a non-static inner class, LoginEvent can only be created through a LoginComposite
         * instance.
         */
        public LoginEvent(String username, String password, boolean rememberMe) {
            this.username = username;
            this.password = password;
            this.rememberMe = rememberMe;
        }
        
        /**
         * Returns the username
         * 
         * @return The username as entered by the human
         */
        public String getUsername() {
            return username;
        }

        /**
         * Sets the username
         * @param username The username to set
         */
        public void setUsername(String username) {
            this.username = username;
        }

        /**
         * Returns the password
         * 
         * @return The password as entered by the human
         */
        public String getPassword() {
            return password;
        }

        /**
         * Sets the password
         * @param password The password to set
         */
        public void setPassword(String password) {
            this.password = password;
        }

        /**
         * Returns whether the "remember me" check-box is checked
         * 
         * @return whether or not the user checked "remember me"
         */
        public boolean isRememberMe() {
            return rememberMe;
        }

        /**
         * Sets whether the "remember me" check-box is checked
         * 
         * @param rememberMe The remember me state to set
         */
        public void setRememberMe(boolean rememberMe) {
            this.rememberMe = rememberMe;
        }
    }
}
