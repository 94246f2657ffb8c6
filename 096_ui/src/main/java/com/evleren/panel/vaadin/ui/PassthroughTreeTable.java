package com.evleren.panel.vaadin.ui;

import com.vaadin.ui.Table;
import com.vaadin.ui.TreeTable;

import java.util.Map;

/**
 * Tree table whose row drags produce a {@link TableTransferable} that subclasses may extend, for
 * instance to carry another object than the row's item id.
 */
public class PassthroughTreeTable extends TreeTable {
	private static final long serialVersionUID = 1L;

	/**
	 * The transferable of a row drag from the given table.
	 */
	public static class TableTransferable extends Table.TableTransferable {
		private static final long serialVersionUID = 1L;

		public TableTransferable(Table source, Map<String, Object> rawVariables) {
			source.super(rawVariables);
		}
	}

	@Override
	public TableTransferable getTransferable(Map<String, Object> rawVariables) {
		return new TableTransferable(this, rawVariables);
	}
}
