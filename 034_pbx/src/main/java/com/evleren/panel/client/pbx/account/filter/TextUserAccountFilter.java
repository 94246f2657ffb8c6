/*
 * Filters user accounts and users by free text typed into a small search field. Each text change
 * is copied into the field's value and announced through fireUpdate. The filter methods then read
 * that value and keep an entry when its text contains it, ignoring case. Accounts are matched on
 * their filter string, user name and displayed name. Plain users are matched first on the display
 * name and number of each of their PBX extensions, then on user name and displayed name.
 * getFilterUIComponent hands out the layout that holds the field.
 */
package com.evleren.panel.client.pbx.account.filter;

import com.vaadin.event.FieldEvents;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.UserAccount;
import com.evleren.panel.client.account.XUserAccount;
import com.evleren.panel.client.account.filter.AbstractUserAccountFilter;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.vaadin.ui.ShortcutBlockingTextField;

public class TextUserAccountFilter extends AbstractUserAccountFilter implements FieldEvents.TextChangeListener {
	private static final long serialVersionUID = 1L;

	private static final String SEARCH_LABEL = "com_evleren_panel_client_pbx_account_filter_TextUserAccountFilter_SearchLabel";
	private static final String SEARCH_DESCRIPTION_LABEL = "com_evleren_panel_client_pbx_account_filter_TextUserAccountFilter_SearchDescriptionLabel";

	private HorizontalLayout layout = new HorizontalLayout();
	private ShortcutBlockingTextField textField;

	public TextUserAccountFilter(ClientRootUI app) {
		layout.setMargin(false);
		layout.setSpacing(false);
		layout.setSizeUndefined();
		
		this.textField = new ShortcutBlockingTextField();
		textField.addPropagationKey(KeyCode.ESCAPE);
		textField.setInputPrompt(app.__(SEARCH_LABEL));
		textField.setDescription(app.__(SEARCH_DESCRIPTION_LABEL));
		textField.addStyleName("text-filter-field");
		textField.setWidth("150px");
		textField.setImmediate(true);
		textField.addTextChangeListener(this);

		layout.addComponent(textField);
		layout.setComponentAlignment(textField, Alignment.MIDDLE_LEFT);
	}
	
	public int getSortOrder() {
		return 0;
	}

	@Override
	public boolean passFilter(UserAccount userAccount) {
		// Empty text matches everything, since every string contains the empty string; for "ann",
		// an account with user name "Joanne" passes because "joanne" contains it.
		String filterText = textField.getValue();
		filterText = filterText.toLowerCase();
		
		// The filter string is optional and skipped when null, while the user name and displayed
		// name are expected to be non-null.
		if ((userAccount.getFilterString() != null && userAccount.getFilterString().toLowerCase().contains(filterText)) ||
			userAccount.getUser().getUserName().toLowerCase().contains(filterText) ||
			userAccount.getUser().getDisplayedName().toLowerCase().contains(filterText)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Applies the same three-way match as the UserAccount overload to the XUserAccount type.
	 */
	@Override
	public boolean passFilter(XUserAccount userAccount) {
		String filterText = textField.getValue();
		filterText = filterText.toLowerCase();
		
		if ((userAccount.getFilterString() != null && userAccount.getFilterString().toLowerCase().contains(filterText)) ||
			userAccount.getUser().getUserName().toLowerCase().contains(filterText) ||
			userAccount.getUser().getDisplayedName().toLowerCase().contains(filterText)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean passFilter(User user) {
		String filterText = textField.getValue();
		filterText = filterText.toLowerCase();
		
		// Any single extension whose display name or number contains the text is enough. The
		// number is compared as stored, without lowercasing, so the text "12" matches extension
		// "3120".
		IndexedCollection<Extension> userExtensions = ClientPbxUtilities.getUserExtensions(user);
		for (Extension ext : userExtensions) {
			if (ext.getDisplayName().toLowerCase().contains(filterText) ||
				ext.getExtensionNumber().contains(filterText) ) {
				return true;
			}
		}
		
		if (user.getUserName().toLowerCase().contains(filterText) ||
			user.getDisplayedName().toLowerCase().contains(filterText)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Component getFilterUIComponent(ClientRootUI app) {
		return layout;
	}

	@Override
	public void textChange(FieldEvents.TextChangeEvent event) {
		// Text change events carry text that is not yet committed to the field, so it is written
		// to the value first. The passFilter methods read getValue, and fireUpdate comes after so
		// anything it triggers sees the new text.
		textField.setValue(event.getText());
		fireUpdate();
	}

}
