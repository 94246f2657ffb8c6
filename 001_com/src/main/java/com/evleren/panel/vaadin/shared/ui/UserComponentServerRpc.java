package com.evleren.panel.vaadin.shared.ui;

import com.vaadin.shared.MouseEventDetails;
import com.vaadin.shared.communication.ServerRpc;

/**
 * Client-to-server calls of a user component. Items are referred to by their id.
 */
public interface UserComponentServerRpc extends ServerRpc {
	void doubleClicked(MouseEventDetails details);

	void statusIconClicked(MouseEventDetails details);

	void accountPopupItemClicked(double itemId, MouseEventDetails details);

	void userButtonItemClicked(double itemId, MouseEventDetails details);

	void convSwitcherClicked(boolean upButton, MouseEventDetails details);
}
