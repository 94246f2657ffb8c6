/*
 * Orders components by ascending getSortOrder, comparing with < and > so orders 3 and 7 give -1
 * and equal orders give 0.
 */
package com.evleren.panel.admin.util;

import com.vaadin.ui.CustomComponent;

public abstract class SortableComponent extends CustomComponent implements Comparable<SortableComponent> {

	private static final long serialVersionUID = -5766939313850370932L;

	public abstract int getSortOrder();

	@Override
	public int compareTo(SortableComponent other) {
		if (this.getSortOrder()<other.getSortOrder()) {
			return -1;
		} else if (this.getSortOrder()>other.getSortOrder()) {
			return 1;
		}
		return 0;
	}
}
