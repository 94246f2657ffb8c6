/*
 * Checks that a key action extending a text area fires only when its handler gets that area as the
 * target, and that it reports the area as the source.
 */
package com.evleren.panel.vaadin.ui;

import static org.junit.Assert.assertEquals;

import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextArea;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class KeyActionTest {

	@Test
	public void keyFiresOnlyWhileItsComponentHasTheFocus() {
		final List<Object> sources = new ArrayList<Object>();
		TextArea area = new TextArea();
		KeyAction action = new KeyAction(KeyCode.ENTER);
		action.addKeypressListener(new KeyAction.KeyActionListener() {
			@Override
			public void keyPressed(KeyAction.KeyActionEvent keyPressEvent) {
				sources.add(keyPressEvent.getSource());
			}
		});
		action.extend(area);

		// Called directly with a null sender: the area fires the listener, while another component
		// and a null target do not.
		action.shortcut.handleAction(null, area);
		action.shortcut.handleAction(null, new Table());
		action.shortcut.handleAction(null, null);

		assertEquals(1, sources.size());
		assertEquals(area, sources.get(0));
	}
}
