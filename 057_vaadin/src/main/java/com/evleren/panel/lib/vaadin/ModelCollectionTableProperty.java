package com.evleren.panel.lib.vaadin;

/**
 * A column of a ModelCollectionTable: the bean property it shows, its header and the filter
 * offered above the table for it.
 */
public class ModelCollectionTableProperty {

	/**
	 * STRING filters by a text field, BOOLEAN by an All/True/False choice.
	 */
	public enum FilterType {
		STRING, BOOLEAN
	}

	private final String propertyName;
	private final String propertyDisplayName;
	private final boolean filter;
	private final FilterType filterType;

	public ModelCollectionTableProperty(String propertyName, String propertyDisplayName, boolean filter,
			FilterType filterType) {
		this.propertyName = propertyName;
		this.propertyDisplayName = propertyDisplayName;
		this.filter = filter;
		this.filterType = filterType;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public String getPropertyDisplayName() {
		return propertyDisplayName;
	}

	public boolean hasFilter() {
		return filter;
	}

	public FilterType getFilterType() {
		return filterType;
	}
}
