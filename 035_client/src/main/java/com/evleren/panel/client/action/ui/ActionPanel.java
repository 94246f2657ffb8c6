package com.evleren.panel.client.action.ui;

import com.vaadin.event.Action;
import com.vaadin.ui.Panel;
import com.evleren.panel.client.action.ActionPanelCloseListener;

/**
 * The panel shown in an action's popup. It handles the hot keys of its own actions and tells its
 * close listener when it is cancelled.
 */
public abstract class ActionPanel extends Panel implements Action.Handler {

	private static final long serialVersionUID = 1L;

	private ActionPanelCloseListener closeListener;

	public ActionPanel() {
		addActionHandler(this);
	}

	public void setActionPanelCloseListener(ActionPanelCloseListener closeListener) {
		this.closeListener = closeListener;
	}

	protected void fireCancelListener() {
		if (closeListener != null) {
			closeListener.cancel();
		}
	}

	@Override
	public Action[] getActions(Object target, Object sender) {
		return new Action[0];
	}

	@Override
	public void handleAction(Action action, Object sender, Object target) {
	}
}
