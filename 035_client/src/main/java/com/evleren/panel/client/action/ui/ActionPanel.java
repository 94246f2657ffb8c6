package com.evleren.panel.client.action.ui;

import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;
import com.vaadin.ui.Panel;
import com.evleren.panel.client.action.ActionPanelCloseListener;

/**
 * The panel shown in an action's popup. It handles its own shortcut keys (by default Enter and
 * Escape) and tells its close listener when it is cancelled.
 */
public abstract class ActionPanel extends Panel implements Action.Handler {

	private static final long serialVersionUID = 1L;

	private static final ShortcutAction ENTER = new ShortcutAction("Enter", ShortcutAction.KeyCode.ENTER, null);
	private static final ShortcutAction ESCAPE = new ShortcutAction("Escape", ShortcutAction.KeyCode.ESCAPE, null);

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

	/**
	 * Enter and Escape, which the panels handle in handleAction.
	 */
	@Override
	public Action[] getActions(Object target, Object sender) {
		return new Action[] { ENTER, ESCAPE };
	}

	/**
	 * Escape cancels the panel.
	 */
	@Override
	public void handleAction(Action action, Object sender, Object target) {
		if (action instanceof ShortcutAction && ((ShortcutAction) action).getKeyCode() == ShortcutAction.KeyCode.ESCAPE) {
			fireCancelListener();
		}
	}
}
