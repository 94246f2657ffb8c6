package com.evleren.panel.lib.vaadin;

/**
 * A column of a ModelCollectionTable whose cells are built from the row's object rather than read
 * from a bean property.
 */
public abstract class GeneratedTableProperty extends ModelCollectionTableProperty {

	public GeneratedTableProperty(String propertyName, String propertyDisplayName, boolean filter,
			FilterType filterType) {
		super(propertyName, propertyDisplayName, filter, filterType);
	}

	/**
	 * Builds the cell of the row whose item id, the model object itself, is given.
	 */
	public abstract Object build(Object itemId);
}
