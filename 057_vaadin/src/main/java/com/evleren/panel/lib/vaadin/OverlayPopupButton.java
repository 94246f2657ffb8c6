package com.evleren.panel.lib.vaadin;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.evleren.panel.vaadin.ui.OverlayWrapper;

/**
 * A button that opens and closes a popup laid over the screen next to it. By default the popup
 * hangs below the button's left edge; subclasses move it with the alignments and offsets of
 * {@link OverlayWrapper}.
 */
public class OverlayPopupButton extends OverlayWrapper {

	private static final long serialVersionUID = 1L;

	/**
	 * Its click listener toggles the popup; listeners that subclasses add run after it, so they
	 * see the popup's new state.
	 */
	protected final Button button = new Button();

	public OverlayPopupButton() {
		addStyleName("overlay-popup-button");
		setContent(button);
		setOverlayVisible(false);
		setAlign(Alignment.BOTTOM_LEFT);
		setOverlayAlign(Alignment.TOP_LEFT);
		button.addClickListener(event -> setOverlayVisible(!isOverlayVisible()));
	}

	public void setPopupContent(Component content) {
		setOverlay(content);
	}
}
