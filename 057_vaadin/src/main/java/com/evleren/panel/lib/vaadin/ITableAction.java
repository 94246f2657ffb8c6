package com.evleren.panel.lib.vaadin;

/**
 * A link shown in the actions column of each row of a ModelCollectionTable.
 */
public interface ITableAction {

	String getText();

	/**
	 * Called with the row's object when the link is clicked.
	 */
	void actionPerformed(Object item);
}
