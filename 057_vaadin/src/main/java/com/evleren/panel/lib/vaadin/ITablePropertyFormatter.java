package com.evleren.panel.lib.vaadin;

/**
 * Turns the value of a table column into the text shown in its cells.
 */
public interface ITablePropertyFormatter {

	String format(Object value);
}
