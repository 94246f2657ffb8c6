package com.evleren.panel.vaadin.ui;

import com.vaadin.event.ShortcutListener;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A key, with modifier keys, bound to one component: pressing it while that component has the
 * focus reaches the keypress listeners. It works through Vaadin's shortcut handling, which takes
 * the key from the browser when it fires.
 */
public class KeyAction implements Serializable {
	private static final long serialVersionUID = 1L;

	public interface KeyActionListener extends Serializable {
		void keyPressed(KeyActionEvent keyPressEvent);
	}

	/**
	 * The key was pressed in the component, which is the source.
	 */
	public static class KeyActionEvent extends Component.Event {
		private static final long serialVersionUID = 1L;

		public KeyActionEvent(Component source) {
			super(source);
		}
	}

	private final List<KeyActionListener> listeners = new ArrayList<KeyActionListener>();
	private AbstractComponent target;
	private boolean stopPropagation;
	private boolean preventDefault;

	/** Registered on the target; fires only when the target is the focused component. */
	final ShortcutListener shortcut;

	/**
	 * @param keyCode a ShortcutAction.KeyCode
	 * @param modifiers ShortcutAction.ModifierKeys, none for the bare key
	 */
	public KeyAction(int keyCode, int... modifiers) {
		shortcut = new ShortcutListener(null, keyCode, modifiers) {
			private static final long serialVersionUID = 1L;

			@Override
			public void handleAction(Object sender, Object focused) {
				if (target != null && focused == target) {
					KeyActionEvent event = new KeyActionEvent(target);
					for (KeyActionListener listener : new ArrayList<KeyActionListener>(listeners)) {
						listener.keyPressed(event);
					}
				}
			}
		};
	}

	/**
	 * Binds the key to the component, in place of the one it was bound to before.
	 */
	public void extend(AbstractComponent component) {
		if (target != null) {
			target.removeShortcutListener(shortcut);
		}
		target = component;
		component.addShortcutListener(shortcut);
	}

	public void addKeypressListener(KeyActionListener listener) {
		listeners.add(listener);
	}

	/**
	 * Whether the key event should go no further once handled. Vaadin's shortcut handling decides
	 * this in the browser, so the wish is only kept here.
	 */
	public void setStopPropagation(boolean stopPropagation) {
		this.stopPropagation = stopPropagation;
	}

	/**
	 * Whether the browser's own handling of the key (such as a new line in a text area) should be
	 * skipped. As with stop propagation, Vaadin's shortcut handling decides this in the browser.
	 */
	public void setPreventDefault(boolean preventDefault) {
		this.preventDefault = preventDefault;
	}
}
