/*
 * Checks that a KeyHandler offers exactly one action for its key and calls its listener only when
 * that action is handled. An unrelated Action passed in first must be ignored.
 */
package com.evleren.panel.lib.vaadin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction.KeyCode;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class KeyHandlerTest {

	@Test
	public void tellsListenerOnlyOfItsOwnKey() {
		final List<Integer> pressed = new ArrayList<Integer>();
		KeyHandler handler = new KeyHandler(KeyCode.ENTER, new IKeyHandlerListener() {
			@Override
			public void keyPressed(int keyCode) {
				pressed.add(keyCode);
			}
		});

		// Null target and sender are enough here; the handler is only asked for its actions.
		Action[] actions = handler.getActions(null, null);
		handler.handleAction(new Action("other"), null, null);
		handler.handleAction(actions[0], null, null);

		assertArrayEquals(new Object[] { KeyCode.ENTER }, pressed.toArray());
		assertEquals(1, actions.length);
	}
}
