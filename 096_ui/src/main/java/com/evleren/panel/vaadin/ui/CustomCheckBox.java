package com.evleren.panel.vaadin.ui;

import com.vaadin.ui.CheckBox;

/**
 * Check box that can also be indeterminate, for a setting that only some of the selected objects
 * have. It shows so through the style "indeterminate" and stays unchecked meanwhile; the next
 * change of its value makes it determinate again.
 */
public class CustomCheckBox extends CheckBox {
	private static final long serialVersionUID = 1L;

	private static final String INDETERMINATE_STYLE = "indeterminate";

	private boolean indeterminate;

	public void setIndeterminate(boolean indeterminate) {
		this.indeterminate = indeterminate;
		if (indeterminate) {
			addStyleName(INDETERMINATE_STYLE);
		} else {
			removeStyleName(INDETERMINATE_STYLE);
		}
	}

	public boolean isIndeterminate() {
		return indeterminate;
	}

	@Override
	protected void setInternalValue(Boolean newValue) {
		super.setInternalValue(newValue);
		if (indeterminate) {
			setIndeterminate(false);
		}
	}
}
