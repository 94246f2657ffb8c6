/*
 * Compact row for one of the user's own phone number accounts, shown as a narrow status label with
 * the number and its type as tooltip. The root layout gets the "active" style while this account
 * is active. updateState colours the label from the most active state of the number's call
 * segments, or clears the view's style when there is no segment container.
 */
package com.evleren.panel.client.pbx.account.ui;

import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Label;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.UserAccount;
import com.evleren.panel.client.account.UserAccountListener;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.client.pbx.account.PhoneNumberAccount;

public class CompactMePhoneNumberView extends MePhoneNumberView {
	private static final long serialVersionUID = 6298520302790224398L;

	private final Label statusLabel = new Label("&nbsp;", ContentMode.HTML);

	public CompactMePhoneNumberView(ClientRootUI rootUI, UserAccountListener listener, PhoneNumberAccount account) {
		super(rootUI, listener, account);
		
		statusLabel.setWidth("15px");
		statusLabel.addStyleName("status");
		statusLabel.addStyleName("account-name");
		
		// This number-only tooltip is replaced by updateDisplayName at the end of the constructor.
		statusLabel.setDescription(phoneNumber.getNumber());
		
		rootLayout.addComponent(statusLabel);
		rootLayout.setComponentAlignment(statusLabel, Alignment.MIDDLE_LEFT);
		rootLayout.setExpandRatio(statusLabel, 1.0f);
		
		updateDisplayName();
	}
	
	@Override
	protected void updateDisplayName() {
		// Number "100" of type "Mobile" gives "100 (Mobile)".
		statusLabel.setDescription(phoneNumber.getNumber() + " (" + phoneNumber.getType() + ")");
	}


	@Override
	public void activeAccountChanged(UserAccount activeAccount) {
		super.activeAccountChanged(activeAccount);
		if (activeAccount == account) {
			rootLayout.addStyleName("active");
		} else {
			rootLayout.removeStyleName("active");
		}
	}


	@Override
	protected void updateState() {
		// UI.access runs the update while holding the session lock, which Vaadin requires when
		// components are changed outside a request thread.
		rootUI.access(new Runnable() {
			
			@Override
			public void run() {
				if (callSegmentContainer == null) {
					// Clears the style of the whole view, not only that of the status label.
					ClientPbxUtilities.clearStyle(CompactMePhoneNumberView.this);
					return;
				}
				
				ClientPbxUtilities.updateStyleNames(statusLabel, ClientPbxUtilities.getMostActiveState(callSegmentContainer));
			}
		});
	}
}
