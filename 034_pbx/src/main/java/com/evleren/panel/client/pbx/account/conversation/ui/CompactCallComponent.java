/*
 * Compact call row: the caller-id marquee fills a horizontal layout and the timer sits beside it.
 * It creates a record action for every call, and a barge action only when the party is THIRD. Both
 * are announced to the listener on attach and withdrawn on detach.
 */
package com.evleren.panel.client.pbx.account.conversation.ui;

import com.vaadin.ui.HorizontalLayout;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.conversation.AccountConversation;
import com.evleren.panel.client.account.conversation.AccountConversationActionListener;
import com.evleren.panel.client.pbx.account.conversation.PBXAccountCallConversation;
import com.evleren.panel.client.pbx.account.conversation.action.ConversationBargeAction;
import com.evleren.panel.client.pbx.account.conversation.action.ConversationRecordAction;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

public class CompactCallComponent extends CallComponent {

	private static final long serialVersionUID = -2442101799666635033L;

	private final HorizontalLayout layout = new HorizontalLayout();
	private final AccountConversationActionListener listener;
	private final AccountConversation.Party party;
	private ConversationRecordAction recordAction;
	/**
	 * Stays null unless the party is THIRD; the switches in attach and detach use it only in that
	 * case.
	 */
	private ConversationBargeAction bargeAction;

	public CompactCallComponent(ClientRootUI rootUI, ModelObject parent, PBXAccountCallConversation conversation, AccountConversationActionListener listener, AccountConversation.Party party) {
		super(rootUI, parent, conversation);
		this.listener = listener;
		this.party = party;

		layout.setWidth("100%");
		layout.setSpacing(true);
		layout.addComponent(cidLabel);
		// An expand ratio of 1 lets the caller id take whatever width the timer leaves.
		layout.setExpandRatio(cidLabel, 1);

		setCompositionRoot(layout);
		recordAction = new ConversationRecordAction(rootUI, conversation);

		switch (party) {
			case THIRD:
				bargeAction = new ConversationBargeAction(rootUI, conversation);
				break;
			default:
				break;
		}
	}

	@Override
	public void attach() {
		super.attach();
		// Must follow super.attach, which creates a fresh callTimer each time.
		layout.addComponent(callTimer);
		listener.conversationActionAdded(recordAction);

		switch (party) {
			case THIRD:
				listener.conversationActionAdded(bargeAction);
				break;
			default:
				break;
		}
	}

	@Override
	public void detach() {
		super.detach();
		// Removes the timer added by this attach; the next attach adds a new one.
		layout.removeComponent(callTimer);
		listener.conversationActionRemoved(recordAction);

		switch (party) {
			case THIRD:
				listener.conversationActionRemoved(bargeAction);
				break;
			default:
				break;
		}
	}
}
