/*
 * Full-width row for one of the user's own phone number accounts. It is labelled with the number's
 * type and has the number and type as tooltip. The root layout is marked "active" while this
 * account is the active one.
 */
package com.evleren.panel.client.pbx.account.ui;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Label;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.UserAccount;
import com.evleren.panel.client.account.UserAccountListener;
import com.evleren.panel.client.pbx.account.PhoneNumberAccount;

public class ExpandedMePhoneNumberView extends MePhoneNumberView {

	private static final long serialVersionUID = 5544862075945043005L;

	private final Label nameLabel = new Label();

	
	public ExpandedMePhoneNumberView(ClientRootUI rootUI, UserAccountListener listener, PhoneNumberAccount account) {
		super(rootUI, listener, account);
		
		nameLabel.addStyleName("account-name");
		nameLabel.setWidth("100%");
		
		rootLayout.addComponent(nameLabel);
		rootLayout.setComponentAlignment(nameLabel, Alignment.MIDDLE_LEFT);
		rootLayout.setExpandRatio(nameLabel, 1.0f);
		
		// The label gets its text only through this call, so without it the label stays empty.
		updateDisplayName();
	}
	
	

	protected void updateDisplayName() {
		nameLabel.setValue(phoneNumber.getType());
		
		nameLabel.setDescription(phoneNumber.getNumber() + " (" + phoneNumber.getType() + ")");
	}

	
	@Override
	public void activeAccountChanged(UserAccount activeAccount) {
		super.activeAccountChanged(activeAccount);
		
		// Identity comparison: only this very account object marks the row active.
		if (activeAccount == account) {
			rootLayout.addStyleName("active");
		} else {
			rootLayout.removeStyleName("active");
		}
	}

}
