package com.evleren.panel.lib.vaadin;

import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;

/**
 * Action handler that tells its listener when one key, with no modifier, is pressed in the
 * component it is added to.
 */
public class KeyHandler implements Action.Handler {

	private static final long serialVersionUID = 1L;

	private final ShortcutAction action;
	private final IKeyHandlerListener listener;

	public KeyHandler(int keyCode, IKeyHandlerListener listener) {
		this.action = new ShortcutAction(null, keyCode, null);
		this.listener = listener;
	}

	@Override
	public Action[] getActions(Object target, Object sender) {
		return new Action[] { action };
	}

	@Override
	public void handleAction(Action action, Object sender, Object target) {
		if (action == this.action) {
			listener.keyPressed(this.action.getKeyCode());
		}
	}
}
