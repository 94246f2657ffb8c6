/*
 * Presents the administration login form: a header, a hidden error row, username and password
 * fields and a login button. A button click and the Enter shortcut both call one private method.
 * That method packs the current field values into a LoginEvent and hands it to the single
 * registered LoginListener, and does nothing if none is set. The caller reacts through
 * setErrorMessage, clearPasswordField and the focus methods, which change the form in place.
 */
package com.evleren.panel.admin.ui;

import com.vaadin.event.Action;
import com.vaadin.event.Action.Handler;
import com.vaadin.event.ShortcutAction;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.branding.Branding;

public class LoginComposite extends Panel implements Handler, ClickListener {
	/**
	 * Only one listener is held; setting another replaces the previous one.
	 */
	private LoginListener loginListener;
	private HorizontalLayout errorLayout;
	private Label errorLabel;
	private TextField usernameField;
	private PasswordField passwordField;
	
	public interface LoginListener {
		public void login(LoginEvent event);
	}
	
	/**
	 * LoginEvent is an inner, non-static class, so creating one needs an enclosing LoginComposite
	 * instance.
	 */
	public class LoginEvent {
		private String username;
		private String password;
		
		public LoginEvent(String username, String password) {
			this.username = username;
			this.password = password;
		}

		public String getUsername() {
			return username;
		}

		public void setUsername(String username) {
			this.username = username;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}
	}
	
	public LoginComposite(AdministrationRootUI app) {
		setSizeUndefined();
		// Registering the panel as its own action handler makes the Enter shortcut from getActions
		// available within the panel, giving keyboard submission.
		addActionHandler(this);
		
		/* Create the layout */
		VerticalLayout mainLayout = new VerticalLayout();
		mainLayout.setImmediate(false);
		mainLayout.setSpacing(true);
		mainLayout.setMargin(true);
		mainLayout.setSizeUndefined();
		setContent(mainLayout);
		
		/* Display the 'administration' header */
		Label headerLabel = new Label();
		headerLabel.setImmediate(false);
		headerLabel.setValue(Branding.getName() + app.__("com_evleren_panel_admin_ui_LoginComposite_AdministrationHeaderLabel"));
		headerLabel.setSizeUndefined();
		headerLabel.setStyleName("h1");
		mainLayout.addComponent(headerLabel);
		mainLayout.setComponentAlignment(headerLabel, Alignment.MIDDLE_CENTER);
		
		/* If there are login exceptions, display them here */
		errorLayout = new HorizontalLayout();
		// The error row starts hidden and is shown only by setErrorMessage; no shown code hides it
		// again.
		errorLayout.setVisible(false);
		errorLayout.setMargin(false);
		errorLayout.setSpacing(true);
		mainLayout.addComponent(errorLayout);
		mainLayout.setComponentAlignment(errorLayout, Alignment.MIDDLE_CENTER);
		Embedded errorImage = new Embedded(null, new ThemeResource("images/error.png"));
		errorImage.setHeight("24px");
		errorImage.setWidth("24px");
		errorLayout.addComponent(errorImage);
		errorLayout.setComponentAlignment(errorImage, Alignment.MIDDLE_CENTER);
		errorLabel = new Label();
		errorLabel.addStyleName("login-error-text");
		errorLayout.addComponent(errorLabel);
		errorLayout.setComponentAlignment(errorLabel, Alignment.MIDDLE_CENTER);
		
		/* Login form layout */
		VerticalLayout formLayout = new VerticalLayout();
		formLayout.setSpacing(false);
		formLayout.setMargin(false);
		formLayout.setSizeUndefined();
		mainLayout.addComponent(formLayout);
		mainLayout.setComponentAlignment(formLayout, Alignment.MIDDLE_CENTER);
		
		/* Username field */
		usernameField = new TextField();
		usernameField.setSizeUndefined();
		usernameField.setCaption(app.__("com_evleren_panel_admin_ui_LoginComposite_UsernameLabel"));
		formLayout.addComponent(usernameField);
		
		/* Password field */
		passwordField = new PasswordField();
		passwordField.setSizeUndefined();
		passwordField.setCaption(app.__("com_evleren_panel_admin_ui_LoginComposite_PasswordLabel"));
		formLayout.addComponent(passwordField);
		
		/* Login button */
		Button loginButton = new Button();
		loginButton.setSizeUndefined();
		loginButton.addClickListener(this);
		loginButton.setCaption(app.__("com_evleren_panel_admin_ui_LoginComposite_LoginLabel"));
		formLayout.addComponent(loginButton);
	}
	
	public void setErrorMessage(String message) {
		// Showing the row and setting the text together means a later call simply overwrites the
		// previous message.
		errorLayout.setVisible(true);
		errorLabel.setValue(message);
	}
	
	public void focusOnPasswordField() {
		passwordField.focus();
	}
	
	public void clearPasswordField() {
		// Only the password is cleared; the username is left for a retry.
		passwordField.setValue("");
	}
	
	public void focusOnUsernameField() {
		usernameField.focus();
	}
	
	public LoginListener getLoginListener() {
		return loginListener;
	}

	public void setLoginListener(LoginListener loginListener) {
		this.loginListener = loginListener;
	}

	private void handleLoginAction() {
		if (loginListener != null) {
			// The values are read at submission time, so the event carries whatever the fields
			// hold at that moment.
			LoginEvent loginEvent = new LoginEvent(usernameField.getValue(), passwordField.getValue());
			loginListener.login(loginEvent);
		}
	}
	
	public Action[] getActions(Object target, Object sender) {
		// A new Enter-bound ShortcutAction with no caption and no icon is built on every call.
		return new Action[] {new ShortcutAction(null, KeyCode.ENTER, null)};
	}

	public void handleAction(Action action, Object sender, Object target) {
		// The action is not inspected because Enter is the only action offered.
		handleLoginAction();
	}

	public void buttonClick(ClickEvent event) {
		// Takes the same path as Enter, so a click and a key press submit identically.
		handleLoginAction();
	}
	
}
