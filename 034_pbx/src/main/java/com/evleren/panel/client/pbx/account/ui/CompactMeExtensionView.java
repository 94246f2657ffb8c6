/*
 * Compact row for the user's own extension account, shown as a narrow status label. The label's
 * tooltip gives the extension name and number, and its style names mirror the extension's most
 * active state. The row's root layout is marked "active" while this account is the active one.
 * updateState refreshes both the active mark and the status style.
 */
package com.evleren.panel.client.pbx.account.ui;

import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Label;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.UserAccount;
import com.evleren.panel.client.account.UserAccountListener;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.client.pbx.account.ExtensionAccount;

public class CompactMeExtensionView extends MeExtensionView {
	private static final long serialVersionUID = 6298520302790224398L;

	/**
	 * Its only content is an HTML non-breaking space; what it shows comes from its style names.
	 */
	private final Label statusLabel = new Label("&nbsp;", ContentMode.HTML);

	public CompactMeExtensionView(ClientRootUI rootUI, UserAccountListener listener, ExtensionAccount account) {
		super(rootUI, listener, account);
		
		statusLabel.setWidth("15px");
		statusLabel.addStyleName("status");
		statusLabel.addStyleName("account-name");
		
		statusLabel.setDescription(extension.getDisplayName() + " «" + extension.getExtensionNumber() + "»");
		
		rootLayout.addComponent(statusLabel);
		rootLayout.setComponentAlignment(statusLabel, Alignment.MIDDLE_LEFT);
		rootLayout.setExpandRatio(statusLabel, 1.0f);
		
		updateDisplayName();
	}
	
	
	/**
	 * The compact row shows no default mark, so this change is ignored.
	 */
	@Override
	protected void toggleDefaultExtension(boolean isDefault) {
	}


	@Override
	protected void toggleAllowedToSetDefault(boolean allowed) {
	}


	@Override
	protected void updateDisplayName() {
		// For display name "Reception" and number "201", the tooltip reads "Reception «201»".
		statusLabel.setDescription(extension.getDisplayName() + " «" + extension.getExtensionNumber() + "»");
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


	@Override
	protected void updateState() {
		activeAccountChanged(listener.getActiveAccount());
		ClientPbxUtilities.updateStyleNames(statusLabel, ClientPbxUtilities.getMostActiveState(extension));
	}
}
