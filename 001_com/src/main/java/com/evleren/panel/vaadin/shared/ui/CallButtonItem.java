package com.evleren.panel.vaadin.shared.ui;

/**
 * One action button of a call component (hangup, record, ...). The component keeps its icon and
 * tooltip; the item stands for the button in calls and click events.
 */
public class CallButtonItem extends UserComponentItem {
	private static final long serialVersionUID = 1L;
}
