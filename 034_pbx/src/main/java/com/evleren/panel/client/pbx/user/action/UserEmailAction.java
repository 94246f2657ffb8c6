/*
 * Builds a button that opens a mailto link for a user's contact email address. On click, it reads
 * the user parameter holding the contact and takes the first address that the contact's address
 * map yields. It then sets the browser location to that address through JavaScript.
 */
package com.evleren.panel.client.pbx.user.action;

import com.vaadin.server.Page;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.user.action.UserActionComponent;
import com.evleren.panel.lib.contact.model.Contact;
import com.evleren.panel.lib.contact.model.EmailAddress;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserParameter;

import java.util.Iterator;

public class UserEmailAction extends UserActionComponent {
	private final ClientRootUI rootUI;
	private final User user;

	public UserEmailAction(final ClientRootUI rootUI, final User user) {
		this.rootUI = rootUI;
		this.user = user;
	}

	@Override
	public int getSortOrder() {
		return 50;
	}

	@Override
	public Component buildComponent() {
		final Button button = new Button();
		button.setDescription(rootUI.__("com_evleren_panel_client_pbx_user_action_UserEmailAction_SendEmailLabel"));
		button.setWidth("16px");
		button.setHeight("16px");
		button.addStyleName("action");
		button.setIcon(new ThemeResource("images/email.png"));
		button.addClickListener(new Button.ClickListener() {
			private static final long serialVersionUID = 4652888850960270529L;

			@Override
			public void buttonClick(final Button.ClickEvent event) {
				// With no contact parameter, or with a contact that has no addresses, the click
				// has no effect.
				final UserParameter contactParam = user.getParameters().get("key", 
						"com.evleren.panel.user.param.contact");
				
				if(contactParam != null) {
					final Contact contact = (Contact)(Object)contactParam.getValue();
					if(contact.getEmailAddresses().values().size() > 0) {
						// Only the first address from the values iterator is used; which address
						// that is depends on the map's iteration order.
						final Iterator<EmailAddress> iterator = contact.getEmailAddresses().values().iterator();
						if(iterator.hasNext()) {
							final EmailAddress email = iterator.next();
							// Escape the address for the single-quoted JavaScript string
							final String address = String.valueOf(email.getAddress())
									.replace("\\", "\\\\").replace("'", "\\'");
							// The escaped address goes inside single quotes, so a quote in the
							// address becomes a backslash and a quote and cannot end the string
							// early.
							final String javascript = new StringBuilder("document.location = 'mailto:")
									.append(address).append("'").toString();
							
							Page.getCurrent().getJavaScript().execute(javascript);
						}
					}
				}
			}
		});
		return button;
	}
}
