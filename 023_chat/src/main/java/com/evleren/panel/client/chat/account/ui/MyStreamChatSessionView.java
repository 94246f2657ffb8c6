/*
 * Base row for one chat session in the account list: a 16px chat icon whose image flags new
 * messages and whose tooltip names the session partner. Clicking anywhere in the row makes the
 * account active and clears its attention flag. While attached, the row listens for attention
 * changes, active-account changes and destinationDisplayName changes, and it removes all three
 * listeners on detach. Subclasses add their own components after the icon and may extend
 * updateDisplayName.
 */
package com.evleren.panel.client.chat.account.ui;

import com.vaadin.event.LayoutEvents;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Image;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.AccountAttentionListener;
import com.evleren.panel.client.account.ActiveUserAccountListener;
import com.evleren.panel.client.account.UserAccount;
import com.evleren.panel.client.account.UserAccountListener;
import com.evleren.panel.client.chat.account.ChatSessionAccount;
import com.evleren.panel.lib.chat.model.ChatSession;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public abstract class MyStreamChatSessionView extends HorizontalLayout implements AccountAttentionListener, ActiveUserAccountListener, PropertyChangeListener {

	protected static final String TOOL_TIP_LABEL = "com_evleren_panel_client_chat_account_ui_ExpandedMeChatSessionView_ToolTipLabel";

	private static final long serialVersionUID = 1L;

	protected Image chatIcon;

	protected final ChatSessionAccount account;

	private final UserAccountListener listener;

	protected ChatSession chatSession;

	protected ClientRootUI app;


	public MyStreamChatSessionView(final ClientRootUI app, final ChatSession chatSession, final ChatSessionAccount account,
			final UserAccountListener listener) {

		this.app = app;

		this.chatSession = chatSession;

		this.account = account;

		this.listener = listener;

		setWidth("100%");
		setHeight("20px");
		setSpacing(true);
		addStyleName("chat-account");
		setMargin(false);

		addLayoutClickListener(new LayoutEvents.LayoutClickListener() {

			private static final long serialVersionUID = -5407685934532230414L;

			public void layoutClick(LayoutEvents.LayoutClickEvent event) {
				listener.activateAccount(account);

				account.setNeedsAttention(false);
			}
		});

		chatIcon = new Image();
		chatIcon.setWidth("16px");
		chatIcon.setHeight("16px");
		chatIcon.addStyleName("account-icon");
		addComponent(chatIcon);
		setComponentAlignment(chatIcon, Alignment.MIDDLE_LEFT);
	}

	/**
	 * Compares by identity, so the active style is added only when the very same account object is
	 * the active one.
	 */
	public void activeAccountChanged(final UserAccount activeAccount) {
		if (activeAccount == account) {
			addStyleName("active");
		}
		else {
			removeStyleName("active");
		}
	}


	/**
	 * Reads the flag from the account on each call rather than taking it from an event, so the
	 * icon matches the account whenever this runs.
	 */
	private void updateNewMessageState() {
		if (account.isNeedsAttention()) {
			chatIcon.setSource(new ThemeResource("images/chat_new_message.png"));
		}
		else {
			chatIcon.setSource(new ThemeResource("images/chat.png"));
		}
	}


	protected void updateDisplayName() {

		app.access(new Runnable() {

			@Override
			public void run() {

				chatIcon.setDescription(app.__(TOOL_TIP_LABEL) + " " + chatSession.getDestinationDisplayName());
			}
		});
	}


	@Override
	public void attach() {
		super.attach();

		account.registerAccountAttentionListener(this);

		listener.addActiveAccountListener(this);

		chatSession.addPropertyChangeListener("destinationDisplayName", this);

		// Both refreshes run after the listeners are registered, so the row starts out matching
		// the current name and attention state.
		updateDisplayName();

		updateNewMessageState();
	}

	@Override
	public void detach() {
		super.detach();

		chatSession.removePropertyChangeListener("destinationDisplayName", this);

		account.unregisterAccountAttentionListener(this);

		listener.removeActiveAccountListener(this);
	}

	/**
	 * The needsAttention argument is ignored; the icon is recomputed from the account inside
	 * app.access.
	 */
	@Override
	public void accountAttentionStateSet(final boolean needsAttention) {
		app.access(new Runnable() {

			@Override
			public void run() {
				updateNewMessageState();
			}
		});
	}

	/**
	 * Registered only for destinationDisplayName, so every event arriving here means the partner's
	 * name changed.
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent event) {
		updateDisplayName();
	}
}
