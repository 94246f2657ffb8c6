package com.evleren.panel.client.account;

import com.vaadin.ui.Component;

/**
 * Interface for defining Components that can display a User's conversation views.
 */
public interface ConversationView extends Component {

	/**
	 * Sets an Object to use for representing the current state of this ConversationView.
	 * 
	 * @param state
	 *            Object containing the Conversation View's current state.
	 */
	public void setConversationViewState(Object state);

	/**
	 * Obtains the current state of this ConversationView.
	 * 
	 * @return Object representing this ConversationView's current state.
	 */
	public Object getConversationViewState();

	/**
	 * Forces focus on this Conversation View, preferably on a widget able to receive input (i.e. textfield, textarea).
	 */
	public void forceFocus();
}
