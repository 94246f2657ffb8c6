/*
 * Full-width row for the user's own extension account, showing its display name, with the name and
 * number as tooltip. A right click opens a one-item context menu that makes this extension the
 * default. This needs allowedToSetDefaultExt to be true both when the menu opens and when the item
 * is clicked. The name label carries "ext-default" while the extension is the default. The root
 * layout carries "active" while this account is the active one.
 */
package com.evleren.panel.client.pbx.account.ui;

import com.vaadin.event.LayoutEvents;
import com.vaadin.shared.MouseEventDetails;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Label;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.UserAccount;
import com.evleren.panel.client.account.UserAccountListener;
import com.evleren.panel.client.pbx.account.ExtensionAccount;

import org.vaadin.contextmenu.ContextMenu;

public class ExpandedMeExtensionView extends MeExtensionView {

	private static final long serialVersionUID = 5544862075945043005L;

	private final Label nameLabel = new Label();

	/**
	 * Null until the first qualifying right click, then reused for every later one.
	 */
	private SetDefaultMenu setDefaultMenu;

	public ExpandedMeExtensionView(ClientRootUI rootUI, UserAccountListener listener, ExtensionAccount account) {
		super(rootUI, listener, account);
		
		nameLabel.addStyleName("account-name");
		nameLabel.setDescription(extension.getDisplayName() + " «" + extension.getExtensionNumber() + "»");
		nameLabel.setWidth("100%");
		
		rootLayout.addComponent(nameLabel);
		rootLayout.setComponentAlignment(nameLabel, Alignment.MIDDLE_LEFT);
		// Expand ratio 1 gives the label all spare width in the row.
		rootLayout.setExpandRatio(nameLabel, 1.0f);
		
		rootLayout.addLayoutClickListener(new LayoutEvents.LayoutClickListener() {

			private static final long serialVersionUID = 7937438306821124269L;

			@Override
			public void layoutClick(LayoutEvents.LayoutClickEvent event) {
				// The menu is built on the first right click and opened at the click position. This
				// only happens when setting the default is allowed at the time of the click.
				if (event.getButton() == MouseEventDetails.MouseButton.RIGHT && allowedToSetDefaultExt) {
					if (setDefaultMenu == null) {
						setDefaultMenu = new SetDefaultMenu();
					}
					setDefaultMenu.open(event.getClientX(), event.getClientY());
				}
				
			}
		});
		
		updateDisplayName();
	}
	

	@Override
	protected void toggleDefaultExtension(boolean isDefault) {
		if (isDefault) {
			nameLabel.addStyleName("ext-default");
		} else {
			nameLabel.removeStyleName("ext-default");
		}
	}


	/**
	 * Nothing changes visually; the permission is read from allowedToSetDefaultExt at click time
	 * instead.
	 */
	@Override
	protected void toggleAllowedToSetDefault(boolean allowed) {
	}


	protected void updateDisplayName() {
		nameLabel.setValue(extension.getDisplayName());
		nameLabel.setDescription(extension.getDisplayName() + " «" + extension.getExtensionNumber() + "»");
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

	
	/**
	 * Context menu attached to this view with a single item, so any item click means "set as
	 * default".
	 */
	private class SetDefaultMenu extends ContextMenu implements ContextMenu.ContextMenuItemClickListener {

		private static final long serialVersionUID = -4264048816789952361L;

		public SetDefaultMenu() {
			setAsContextMenuOf(ExpandedMeExtensionView.this);
			// Do not open automatically
			setOpenAutomatically(false);
			addItem(rootUI.__("com_evleren_panel_client_pbx_account_ui_ExpandedMeExtensionView_SetDefaultLabel"));
			addItemClickListener(this);
		}

		@Override
		public void contextMenuItemClicked(ContextMenuItemClickEvent event) {
			// Checked again because the permission may have changed between opening the menu and
			// clicking the item.
			if (allowedToSetDefaultExt) {
				updateDefaultExtension();
			}
			// Focus returns to the UI whether or not the default was changed.
			rootUI.focus();
		}
	}
}
