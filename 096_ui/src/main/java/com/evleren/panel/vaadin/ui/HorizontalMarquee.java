package com.evleren.panel.vaadin.ui;

import com.vaadin.ui.Label;

/**
 * One line of text that the theme scrolls sideways when it is wider than the component (style
 * "horizontal-marquee").
 */
public class HorizontalMarquee extends Label {
	private static final long serialVersionUID = 1L;

	public HorizontalMarquee() {
		addStyleName("horizontal-marquee");
	}

	public void setText(String text) {
		setValue(text);
	}
}
