/*
 * Puts a search field above a tree table that shows a caller-supplied hierarchical container, and
 * narrows the container's rows as the field's text changes. Each text change event replaces the
 * one filter this class owns with a new OR of case-insensitive "contains" filters, one per visible
 * String column. Any other filters on the container stay in place. Callers add columns, set
 * selection and sorting, and listen to the table through forwarding methods. They can pause table
 * redraws with lockChanges and unlockChanges while they load many rows.
 */
package com.evleren.panel.lib.vaadin.ui;

import com.vaadin.data.Container;
import com.vaadin.data.Property;
import com.vaadin.data.util.HierarchicalContainer;
import com.vaadin.data.util.filter.Or;
import com.vaadin.data.util.filter.SimpleStringFilter;
import com.vaadin.event.FieldEvents;
import com.vaadin.server.Resource;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.TreeTable;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A tree table under a search field. Typing in the field filters the container to the rows whose
 * text in any String column contains the typed text, ignoring case and surrounding blanks; an
 * empty field shows every row. The filter is applied before the field's other text change
 * listeners run.
 */
public class FilterableTreeTable extends CustomComponent {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared by the table and the filtering code, so a filter added here changes the rows the
	 * table shows.
	 */
	private final HierarchicalContainer container;
	private final TextField filterField = new TextField();
	private final LockableTreeTable table = new LockableTreeTable();
	/**
	 * The filter this class installed last, or null when none is installed. It is kept so that the
	 * next change removes exactly this filter and no filter that other code added.
	 */
	private Container.Filter filter;
	/**
	 * The raw text from the last change, before trimming; the initial value is the empty string.
	 */
	private String filterText = "";

	public FilterableTreeTable(HierarchicalContainer container) {
		this.container = container;

		filterField.setWidth("100%");
		filterField.setImmediate(true);
		// The filter listener is registered here in the constructor, so it comes before any
		// listener added later through addFilterTextChangeListener.
		filterField.addTextChangeListener(event -> filter(event.getText()));

		table.setSizeFull();
		table.setImmediate(true);
		table.setContainerDataSource(container);

		VerticalLayout layout = new VerticalLayout();
		layout.setSizeFull();
		layout.addComponent(filterField);
		layout.addComponent(table);
		// Gives the table all the height left under the one-line field.
		layout.setExpandRatio(table, 1.0f);
		setCompositionRoot(layout);
	}

	/**
	 * Example: the text " QUE" is stored as typed and trimmed to "QUE". A SimpleStringFilter on
	 * each String column, ignoring case and matching anywhere, keeps a row whose type is "Queue".
	 */
	private void filter(String text) {
		// A null text is treated like an empty field.
		filterText = text == null ? "" : text;
		// The old filter is removed before the empty check, so clearing the field shows every row
		// again.
		if (filter != null) {
			container.removeContainerFilter(filter);
			filter = null;
		}
		String match = filterText.trim();
		if (match.isEmpty()) {
			return;
		}
		List<Container.Filter> columnFilters = new ArrayList<Container.Filter>();
		// Only visible columns whose container type is exactly String are searched; hidden columns
		// and other types are never matched.
		for (Object propertyId : table.getVisibleColumns()) {
			if (String.class.equals(container.getType(propertyId))) {
				columnFilters.add(new SimpleStringFilter(propertyId, match, true, false));
			}
		}
		// With no visible String column no filter is added, so every row stays shown.
		if (!columnFilters.isEmpty()) {
			filter = new Or(columnFilters.toArray(new Container.Filter[columnFilters.size()]));
			container.addContainerFilter(filter);
		}
	}

	/**
	 * The text typed in the search field, as last applied.
	 */
	public String getFilterText() {
		// Returns the untrimmed text, for example " QUE" rather than "QUE".
		return filterText;
	}

	public void setFilterPrompt(String prompt) {
		filterField.setInputPrompt(prompt);
	}

	/**
	 * The listener runs after the built-in filter listener, so it already sees the filtered
	 * container and the new getFilterText value.
	 */
	public void addFilterTextChangeListener(FieldEvents.TextChangeListener listener) {
		filterField.addTextChangeListener(listener);
	}

	public void selectAllFilterText() {
		filterField.selectAll();
	}

	/**
	 * Focuses the search field.
	 */
	@Override
	public void focus() {
		filterField.focus();
	}

	/**
	 * Stops the table from redrawing its rows until {@link #unlockChanges()}, e.g. while many rows
	 * are added.
	 */
	public void lockChanges() {
		table.lock();
	}

	public void unlockChanges() {
		// Passing true asks the table to refresh its content as soon as refreshing is turned back
		// on.
		table.unlock();
	}

	/**
	 * The table adds the property to the shared container and shows it as a column. A String
	 * column added this way becomes searchable by the filter.
	 */
	public boolean addContainerProperty(Object propertyId, Class<?> type, Object defaultValue, String columnHeader,
			Resource columnIcon, Table.Align columnAlignment) {
		return table.addContainerProperty(propertyId, type, defaultValue, columnHeader, columnIcon, columnAlignment);
	}

	public void setSelectable(boolean selectable) {
		table.setSelectable(selectable);
	}

	public void setNullSelectionAllowed(boolean nullSelectionAllowed) {
		table.setNullSelectionAllowed(nullSelectionAllowed);
	}

	public void setMultiSelect(boolean multiSelect) {
		table.setMultiSelect(multiSelect);
	}

	public void setSortEnabled(boolean sortEnabled) {
		table.setSortEnabled(sortEnabled);
	}

	public void sort(Object[] propertyId, boolean[] ascending) {
		table.sort(propertyId, ascending);
	}

	public void addValueChangeListener(Property.ValueChangeListener listener) {
		table.addValueChangeListener(listener);
	}

	public void removeValueChangeListener(Property.ValueChangeListener listener) {
		table.removeValueChangeListener(listener);
	}

	public Object getValue() {
		return table.getValue();
	}

	public void select(Object itemId) {
		table.select(itemId);
	}

	public void setCollapsed(Object itemId, boolean collapsed) {
		table.setCollapsed(itemId, collapsed);
	}

	/**
	 * Exists because the Table methods that turn content refreshing off and on are protected; this
	 * subclass opens them to the enclosing class.
	 */
	private static class LockableTreeTable extends TreeTable {
		private static final long serialVersionUID = 1L;

		void lock() {
			disableContentRefreshing();
		}

		void unlock() {
			enableContentRefreshing(true);
		}
	}
}
