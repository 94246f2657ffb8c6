/*
 * Provides a client action shown as a popup button with the M shortcut, whose popup content is a
 * MyStreamActionPanel and whose badge counts the current user's accounts that need attention. When
 * the button is attached it registers with UserAccountProviderManager, collects accounts through
 * userAccountAdded and userAccountRemoved, listens to each account's attention state, and recounts
 * on every change. Detaching undoes all of these registrations and closes the panel, while cancel
 * hides the popup through app.access.
 */
package com.evleren.panel.client.module.action;

import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.AccountAttentionListener;
import com.evleren.panel.client.account.ActiveUserAccountListener;
import com.evleren.panel.client.account.UserAccount;
import com.evleren.panel.client.account.UserAccountListener;
import com.evleren.panel.client.account.UserAccountProviderManager;
import com.evleren.panel.client.action.ActionPanelCloseListener;
import com.evleren.panel.client.action.ClientAction;
import com.evleren.panel.client.action.ui.ActionPanel;
import com.evleren.panel.client.action.ui.NotificationPopupAction;
import com.evleren.panel.client.module.action.ui.MyStreamActionPanel;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class MyStreamAction extends ClientAction implements ActionPanelCloseListener {
	/**
	 * Badge cap: any count above 99 is shown as "99+".
	 */
	private static final int ACCOUNT_ATTENTION_DISPLAY_LIMIT=99;

	private final Action action;
	private ClientRootUI app;
	private final MyStreamPopupButton button;

	public MyStreamAction(ClientRootUI app) {
		this.app=app;
		// Shortcut captioned "M" on key code M with no modifiers; its caption is also appended in
		// parentheses to the button's description.
		this.action=new ShortcutAction("M",null,ShortcutAction.KeyCode.M,null);
		// The inner button reads app and action in its constructor, so both must be assigned
		// before this line.
		this.button=new MyStreamPopupButton();
	}

	@Override
	public int getSortOrder() {
		return 0;
	}

	@Override
	public void onAction() {
		
	}

	@Override
	public Action getActionHotKey() {
		return action;
	}

	@Override
	public Component getComponent() {
		return button;
	}
	
	/**
	 * Non-static inner class, so it reads the enclosing action's app and action fields directly.
	 */
	private class MyStreamPopupButton extends NotificationPopupAction implements UserAccountListener, AccountAttentionListener {
		private static final long serialVersionUID = -8867537198697782960L;
		
		private MyStreamActionPanel panel;
		/**
		 * Accounts reported since the last attach; used both for counting and for removing
		 * attention listeners on detach.
		 */
		private final Set<UserAccount> userAccounts=new CopyOnWriteArraySet<>();

		public MyStreamPopupButton() {
			super(app);
			setAlign(Alignment.BOTTOM_LEFT);
			setOverlayAlign(Alignment.MIDDLE_CENTER);
			setCaption(app.getLanguage().get("com_evleren_panel_client_module_action_MyStreamAction_MyStreamLabel"));
			setDescription(app.getLanguage().get("com_evleren_panel_client_module_action_MyStreamAction_MyStreamDescriptionLabel")+" ("+action.getCaption()+")");
			Map<String,Object> properties=new HashMap<String,Object>();
			properties.put("app", app);
			properties.put("config", "");
			panel=new MyStreamActionPanel(properties);
			// Close requests from the panel go to the enclosing MyStreamAction as its
			// ActionPanelCloseListener.
			panel.setActionPanelCloseListener(MyStreamAction.this);
			setContent(panel);
		}

		@Override
		public ActionPanel getActionPanel() {
			return panel;
		}
		
		/**
		 * Recounts from scratch on each call: with 3 accounts of which 2 need attention the badge
		 * shows "2", with none it is hidden, and with 150 it shows "99+".
		 */
		private void updateNotficationCount() {
			int attentionAccountNum=0;
			for (UserAccount userAccount : userAccounts) {
				if (userAccount.isNeedsAttention()) attentionAccountNum++;
			}
			
			String attentionAccountNumDisplay=null;
			if (attentionAccountNum>ACCOUNT_ATTENTION_DISPLAY_LIMIT)
				attentionAccountNumDisplay=ACCOUNT_ATTENTION_DISPLAY_LIMIT+"+";
			else if (attentionAccountNum>0) attentionAccountNumDisplay=String.valueOf(attentionAccountNum);
			
			if (attentionAccountNumDisplay!=null) {
				setNotificationCountVisible(true);
				setNotificationCount(attentionAccountNumDisplay);
			} else {
				setNotificationCountVisible(false);
			}
		}
		
		@Override
		public void attach() {
			super.attach();
			// Registration is tied to the current user; accounts then arrive through
			// userAccountAdded.
			UserAccountProviderManager.registerListener(app.getCurrentUser(), this);
			// Shows the count for whatever accounts are known at this point, which hides the badge
			// while the set is still empty.
			updateNotficationCount();
			if (panel!=null) panel.open();
		}

		@Override
		public void detach() {
			super.detach();
			UserAccountProviderManager.unregisterListener(app.getCurrentUser(), this);
			// Removes the per-account attention listeners and empties the set, so a later attach
			// starts from nothing and no account is counted twice.
			for (UserAccount userAccount : userAccounts) {
				userAccount.unregisterAccountAttentionListener(this);
			}
			userAccounts.clear();
			if (panel!=null) panel.close();
		}
		
		@Override
		public void accountAttentionStateSet(boolean needsAttention) {
			// The flag itself is ignored, because every account is recounted.
			updateNotficationCount();
		}

		@Override
		public void userAccountAdded(UserAccount account) {
			// The set ignores a repeated account, so adding it twice does not raise the count.
			userAccounts.add(account);
			account.registerAccountAttentionListener(this);
			updateNotficationCount();
		}

		@Override
		public void userAccountRemoved(UserAccount account) {
			userAccounts.remove(account);
			account.unregisterAccountAttentionListener(this);
			updateNotficationCount();
		}

		/**
		 * The active-account methods are no-ops, and getActiveAccount always returns null.
		 */
		@Override
		public void activateAccount(UserAccount account) {
			// don't react to active account's changes
		}

		@Override
		public void addActiveAccountListener(
				ActiveUserAccountListener listener) {
			// don't react to active account's changes
		}

		@Override
		public void removeActiveAccountListener(
				ActiveUserAccountListener listener) {
			// don't react to active account's changes
		}

		@Override
		public UserAccount getActiveAccount() {
			// don't react to active account's changes
			return null;
		}

		@Override
		public ClientRootUI getClientApplication() {
			return app;
		}
		
	}

	@Override
	public void cancel() {
		// The popup is hidden inside app.access, the same way the other UI updates in this code
		// are run.
		app.access(new Runnable() {
			
			@Override
			public void run() {
				button.setPopupVisible(false);
			}
		});
		
	}

}
