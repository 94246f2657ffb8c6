/*
 * Checks that typing in a FilterableTreeTable's search field filters the container by any String
 * column. The test types into the field the way the browser would and then reads the filtered item
 * ids straight from the container.
 */
package com.evleren.panel.lib.vaadin.ui;

import static org.junit.Assert.assertEquals;

import com.vaadin.data.util.HierarchicalContainer;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class FilterableTreeTableTest {

	/**
	 * Finds the search field as the first component of the table's layout. It sends the "curText"
	 * and cursor "c" variables the client would send, which fires the field's text change
	 * listeners.
	 */
	private static void type(FilterableTreeTable table, String text) {
		TextField field = (TextField) ((VerticalLayout) table.iterator().next()).getComponent(0);
		Map<String, Object> variables = new HashMap<String, Object>();
		variables.put("curText", text);
		variables.put("c", text.length());
		field.changeVariables(field, variables);
	}

	@Test
	public void typingFiltersRowsByAnyTextColumn() {
		HierarchicalContainer container = new HierarchicalContainer();
		FilterableTreeTable table = new FilterableTreeTable(container);
		table.addContainerProperty("name", String.class, "", "Name", null, null);
		table.addContainerProperty("type", String.class, "", "Type", null, null);
		for (String[] row : new String[][] { { "Alice", "User" }, { "Bob", "User" }, { "Sales", "Queue" } }) {
			container.addItem(row[0]);
			container.getContainerProperty(row[0], "name").setValue(row[0]);
			container.getContainerProperty(row[0], "type").setValue(row[1]);
		}

		// " QUE" is trimmed to "QUE", which matches "Queue" in the type column ignoring case, so
		// only Sales remains.
		type(table, " QUE");
		assertEquals(Arrays.asList("Sales"), container.getItemIds());
		// "b" is in "Bob" only; "Alice", "Sales", "User" and "Queue" contain no b.
		type(table, "b");
		assertEquals(Arrays.asList("Bob"), container.getItemIds());
		assertEquals("b", table.getFilterText());
		// An empty text removes the filter, so all three rows are back.
		type(table, "");
		assertEquals(3, container.size());
	}
}
