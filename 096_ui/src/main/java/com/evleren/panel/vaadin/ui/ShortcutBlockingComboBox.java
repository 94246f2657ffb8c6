package com.evleren.panel.vaadin.ui;

import com.vaadin.ui.ComboBox;

import java.util.ArrayList;
import java.util.List;

/**
 * ComboBox for typing: keys typed into it stay in it and do not trigger the client's shortcuts (such as
 * the single-key "M"), except the propagation keys, which go on to them. The blocking happens in
 * the browser, in this component's widget, which is not built here; on the server it keeps the
 * propagation keys.
 */
public class ShortcutBlockingComboBox extends ComboBox {
	private static final long serialVersionUID = 1L;

	private final List<Integer> propagationKeys = new ArrayList<Integer>();

	/**
	 * @param keyCode a ShortcutAction.KeyCode that still reaches the shortcuts, such as ESCAPE
	 */
	public void addPropagationKey(int keyCode) {
		if (!propagationKeys.contains(keyCode)) {
			propagationKeys.add(keyCode);
		}
	}
}
