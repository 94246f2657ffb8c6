package com.evleren.panel.lib.vaadin;

/**
 * Told by a {@link KeyHandler} that its key was pressed.
 */
public interface IKeyHandlerListener {

	void keyPressed(int keyCode);
}
