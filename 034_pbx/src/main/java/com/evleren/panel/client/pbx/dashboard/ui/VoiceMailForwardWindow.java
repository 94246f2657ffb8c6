/*
 * A modal window for picking one or more users through a token field, whose suggestions come from
 * the core model's user map and are limited to users whose isFull() returns true. Cancel closes
 * the window without reporting anything. OK with an empty selection marks the field with an error
 * and leaves the window open. OK with a selection passes the chosen set to the listener, then
 * closes the window. The selection only reaches a caller if setListener was called before OK is
 * clicked.
 */
package com.evleren.panel.client.pbx.dashboard.ui;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.server.UserError;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.model.BaseModelClientModule;
import com.evleren.panel.lib.core.model.User;

import java.util.Set;

import org.vaadin.tokenfield.TokenField;

public class VoiceMailForwardWindow extends Window {
	

	private static final long serialVersionUID = 1L;
	/**
	 * Callback that receives the token field's current value set when OK is accepted.
	 */
	public interface IVoiceMailForwardWindowListener {
		public void usersSelected(Set<User> users);
	}
	
	private TokenField extensionField;
	private BeanItemContainer<User> users;
	private ClientRootUI app;

	/**
	 * Holds a single optional listener. If it is null, OK still closes the window, but the
	 * selection is not reported.
	 */
	private IVoiceMailForwardWindowListener listener;


	public VoiceMailForwardWindow(final ClientRootUI app) {
		this.app = app;
		setCaption(app.__("com_evleren_panel_client_pbx_dashboard_ui_VoiceMailForwardWindow_FrowardVoiceMailLabel"));
		setModal(true);
		setWidth("400px");
		center();

		
		VerticalLayout main = new VerticalLayout();
		main.setMargin(true);
		main.setSpacing(true);
		setContent(main);

		users = new BeanItemContainer<User>(User.class, app.getModule(BaseModelClientModule.class).getCoreModel().getUsers().values());
		// The filter limits the suggestions the token field offers to users that pass UserFilter.
		users.addContainerFilter(new UserFilter());
		
		extensionField = new TokenField(new VerticalLayout());
		extensionField.setStyleName("tokenfield");
		extensionField.setWidth("100%");
		extensionField.setInputWidth("300px");
		extensionField.setFilteringMode(FilteringMode.CONTAINS);
		// Tokens show each User's userName, and CONTAINS filtering matches the typed text anywhere
		// in that caption.
		extensionField.setTokenCaptionPropertyId("userName");
		extensionField.setInputPrompt(app.__("com_evleren_panel_client_pbx_dashboard_ui_VoiceMailForwardWindow_EnterUserNamePrompt"));
		// With new tokens disallowed, only items from the users container can be chosen, which is
		// what the cast to Set<User> in the OK handler relies on.
		extensionField.setNewTokensAllowed(false);
		extensionField.setContainerDataSource(users);
		extensionField.setTokenInsertPosition(TokenField.InsertPosition.AFTER);
		main.addComponent(extensionField);
		extensionField.focus();
		
		
		HorizontalLayout buttonLayout = new HorizontalLayout();
		buttonLayout.setSpacing(true);
		buttonLayout.setWidth("100%");
		main.addComponent(buttonLayout);
		
		Button cancelButton = new Button(app.__("com_evleren_panel_client_pbx_dashboard_ui_VoiceMailForwardWindow_CancelLabel"));
		cancelButton.addClickListener(new Button.ClickListener() {
			
			private static final long serialVersionUID = 1L;

			@Override
			public void buttonClick(Button.ClickEvent event) {
				app.removeWindow(VoiceMailForwardWindow.this);
			}
		});
		buttonLayout.addComponent(cancelButton);
		// An expand ratio of 1 gives the cancel button's slot all the spare width, and TOP_RIGHT
		// alignment pushes it right, next to the OK button.
		buttonLayout.setExpandRatio(cancelButton, 1.0f);
		buttonLayout.setComponentAlignment(cancelButton, Alignment.TOP_RIGHT);
		
		Button okButton = new Button(app.__("com_evleren_panel_client_pbx_dashboard_ui_VoiceMailForwardWindow_OKLabel"));
		okButton.addClickListener(new Button.ClickListener() {
			
			private static final long serialVersionUID = 1L;

			@Override
			public void buttonClick(Button.ClickEvent event) {
				// A null or empty value means nothing was chosen, so the error is shown on the field and
				// the window stays open.
				if (extensionField.getValue() == null || ((Set<?>)extensionField.getValue()).isEmpty()) {
					extensionField.setComponentError(new UserError(VoiceMailForwardWindow.this.app.__("com_evleren_panel_client_pbx_dashboard_ui_VoiceMailForwardWindow_UserRequiredMessage")));
					return;
				}
				
				// The listener runs before the window is removed, so it still sees the open
				// window's field value.
				if (listener != null)
					listener.usersSelected((Set<User>)extensionField.getValue());
				
				app.removeWindow(VoiceMailForwardWindow.this);
			}
		});
		buttonLayout.addComponent(okButton);
	}
	
	
	/**
	 * The filter keeps only User item ids whose isFull() is true. Because appliesToProperty
	 * returns true for every property, the filter counts as depending on all properties.
	 */
	private class UserFilter implements Container.Filter {
		
		private static final long serialVersionUID = 1L;

		@Override
		public boolean passesFilter(Object itemId, Item item)
				throws UnsupportedOperationException {
			return ((User)itemId).isFull();
		}

		@Override
		public boolean appliesToProperty(Object propertyId) {
			return true;
		}
		
	}

	/**
	 * Replaces any earlier listener, since only one is kept.
	 */
	public void setListener(
			IVoiceMailForwardWindowListener listener) {
		this.listener = listener;
	}

}
