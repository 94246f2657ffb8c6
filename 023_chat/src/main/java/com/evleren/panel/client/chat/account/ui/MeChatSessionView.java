/*
 * Abstract Vaadin row showing one chat session's counterpart user in an account list: a chat icon
 * whose image reflects whether the account needs attention, a tooltip with the other user's
 * display name, and an arrow plus "active" style while this account is the active one. Clicking
 * the row activates the account and clears its attention flag. Listeners are attached in attach
 * and removed in detach, and model-side events are applied inside app.access callbacks.
 */
package com.evleren.panel.client.chat.account.ui;

import com.vaadin.event.LayoutEvents;
import com.vaadin.server.Resource;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.HorizontalLayout;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.AccountAttentionListener;
import com.evleren.panel.client.account.ActiveUserAccountListener;
import com.evleren.panel.client.account.UserAccount;
import com.evleren.panel.client.account.UserAccountListener;
import com.evleren.panel.client.chat.account.ChatSessionAccount;
import com.evleren.panel.lib.chat.model.ChatSession;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserParameter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public abstract class MeChatSessionView extends HorizontalLayout
implements PropertyChangeListener, CollectionChangeListener, AccountAttentionListener, ActiveUserAccountListener {
	protected static final String TOOL_TIP_LABLE = "com_evleren_panel_client_chat_account_ui_ExpandedMeChatSessionView_ToolTipLable";

	private static final long serialVersionUID = 1L;

	/**
	 * Created once and inserted at index 0 or removed as the active account changes.
	 */
	private final Embedded arrowIcon = new Embedded();
	private final Resource arrowResource = new ThemeResource("images/account-active.png");
	
	protected ClientRootUI app;
	protected Embedded chatIcon;
	protected User destinationUser;

	private ChatSessionAccount account;
	private UserAccountListener listener;
	
	/**
	 * The counterpart is whichever side of the session is not the current user: if the current
	 * user is the source, the destination is shown, otherwise the source.
	 */
	public MeChatSessionView(final ClientRootUI app, final ChatSession chatSession, final ChatSessionAccount account, final UserAccountListener listener) {
		this.app = app;
		this.account = account;
		this.listener = listener;
		
		setWidth("100%");
		setHeight("20px");
		setSpacing(true);
		addStyleName("chat-account");
		setMargin(false);

		if (app.getCurrentUser().equals(chatSession.getSourceUser())) {
			destinationUser = chatSession.getDestinationUser();
		} else {
			destinationUser = chatSession.getSourceUser();
		}

		addLayoutClickListener(new LayoutEvents.LayoutClickListener() {
			
			private static final long serialVersionUID = -5407685934532230414L;
	
			@Override
			public void layoutClick(LayoutEvents.LayoutClickEvent event) {
				listener.activateAccount(account);
				account.setNeedsAttention(false);
			}
		});

		chatIcon = new Embedded();
		chatIcon.setWidth("16px");
		chatIcon.setHeight("16px");
		chatIcon.addStyleName("account-icon");
		addComponent(chatIcon);
		setComponentAlignment(chatIcon, Alignment.MIDDLE_LEFT);

		arrowIcon.setWidth("10px");
		arrowIcon.setHeight("20px");
		arrowIcon.setSource(arrowResource);
	}
	
	/**
	 * Called for every active-account change; the comparison is by identity, so only the exact
	 * account instance this row was built for shows the arrow at the left.
	 */
	@Override
	public void activeAccountChanged(UserAccount activeAccount) {
		if (activeAccount == account) {
			addComponent(arrowIcon, 0);
			addStyleName("active");
		} else {
			removeComponent(arrowIcon);
			removeStyleName("active");
		}
	}

	/**
	 * Runs once at attach and again on each attention event.
	 */
	private void updateNewMessageState() {
		if (account.isNeedsAttention()) {
			chatIcon.setSource(new ThemeResource("images/chat_new_message.png"));
		} else {
			chatIcon.setSource(new ThemeResource("images/chat.png"));
		}
	}
	
	protected void updateDisplayName() {
		chatIcon.setDescription(app.getLanguage().get(TOOL_TIP_LABLE) + " " + destinationUser.getDisplayedName());
	}
	
	/**
	 * If the counterpart has no display-name parameter yet, this listens for parameter additions
	 * until one appears; otherwise it listens to changes of that parameter's value. The tooltip
	 * and icon are then drawn once so the row is correct before any event arrives.
	 */
	@Override
	public void attach() {
		super.attach();
		
		account.registerAccountAttentionListener(this);
		listener.addActiveAccountListener(this);
		if (destinationUser.getParameters().get("key", "com.evleren.panel.user.param.displayName") == null) {
			destinationUser.addCollectionChangeListener("parameter", this);
		} else {
			UserParameter param = destinationUser.getParameters().get("key", "com.evleren.panel.user.param.displayName");
			param.addPropertyChangeListener("value", this);
		}

		updateDisplayName();
		updateNewMessageState();
	}
	
	@Override
	public void detach() {
		super.detach();
		
		account.unregisterAccountAttentionListener(this);
		listener.removeActiveAccountListener(this);
		// Removed regardless of branch, because attach may have added it and collectionChange
		// removes it only once the parameter appears.
		destinationUser.removeCollectionChangeListener("parameter", this);
		if (destinationUser.getParameters().get("key", "com.evleren.panel.user.param.displayName") != null) {
			UserParameter param = destinationUser.getParameters().get("key", "com.evleren.panel.user.param.displayName");
			param.removePropertyChangeListener("value", this);
		}
	}
	
	@Override
	public void propertyChange(final PropertyChangeEvent event) {
		app.access(new Runnable() {
			@Override
			public void run() {
				if (event.getSource() instanceof UserParameter) {
					UserParameter param = (UserParameter)event.getSource();
					if (param.getKey().equals("com.evleren.panel.user.param.displayName")) {
						updateDisplayName();
					}
				}
			}
		});
	}

	@Override
	public void collectionChange(final CollectionChangeEvent event) {
		app.access(new Runnable() {
			@Override
			public void run() {
				if (event.getCollectionName().equals("parameter")) {
					UserParameter param = (UserParameter)event.getValue();
					if (param.getKey().equals("com.evleren.panel.user.param.displayName")) {
						param.addPropertyChangeListener("value", MeChatSessionView.this);
						destinationUser.removeCollectionChangeListener("parameter", MeChatSessionView.this);
						updateDisplayName();
					}
				}
			}
		});
	}

	@Override
	public void accountAttentionStateSet(boolean needsAttention) {
		app.access(new Runnable() {
			@Override
			public void run() {
				updateNewMessageState();
				
			}
		});
	}
}
