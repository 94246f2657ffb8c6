/*
 * Opens the browser's mail handler addressed to the target user's contact email when the action
 * icon is clicked. The address comes from the user's contact parameter, and only the first address
 * in iteration order is used. Dropping objects on this action and destroying it both do nothing.
 */
package com.evleren.panel.client.pbx.user.action;

import com.vaadin.event.MouseEvents;
import com.vaadin.server.Page;
import com.vaadin.server.Resource;
import com.vaadin.server.ThemeResource;
import com.evleren.panel.client.user.action.XAbstractUserAction;
import com.evleren.panel.lib.contact.model.Contact;
import com.evleren.panel.lib.contact.model.EmailAddress;
import com.evleren.panel.lib.core.model.UserParameter;
import com.evleren.panel.vaadin.ui.UserComponent;

public class XUserEmailAction extends XAbstractUserAction {
		
	
	@Override
	public Resource getIcon() {
		return new ThemeResource("images/email.png");
	}

	@Override
	public String getToolTip() {
		return rootUI.__("com_evleren_panel_client_pbx_user_action_UserEmailAction_SendEmailLabel");
	}
	
	@Override
	public int getSortOrder() {
		// Sort order 10 among user actions.
		return 10;
	}

	@Override
	public void onClick(MouseEvents.ClickEvent event) {
		
		UserParameter contactUserParameter = user.getParameters().get("key", "com.evleren.panel.user.param.contact");
		
		// A user with no contact parameter gets no response to the click.
		if (contactUserParameter == null) return;
		
		// The parameter value must be a Contact; any other type throws ClassCastException here.
		Contact contact = (Contact) (Object) contactUserParameter.getValue();
		
		if (contact.getEmailAddresses().values().size() > 0) {
			
			// The loop returns after its first pass, so only the first address in values()
			// iteration order is ever used.
			for (EmailAddress emailAddress : contact.getEmailAddresses().values()) {
				
				// escape the address so it cannot break out of the JavaScript string literal
				String address = String.valueOf(emailAddress.getAddress()).replace("\\", "\\\\").replace("'", "\\'");
				String uri = "document.location = 'mailto:" + address + "'";
				
				// Runs the script in the current browser page, navigating to the mailto URI, which
				// hands off to the user's mail handler.
				Page.getCurrent().getJavaScript().execute(uri);

				return;
			}
		}
	}
	
	@Override
	public void onDrop(UserComponent.ObjectDropEvent event) {
	}

	@Override
	public void destroy(){
		
	}

	
}
