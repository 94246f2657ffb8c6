/*
 * Builds a ModelCollectionTable over a one-row bean container with a plain "name" column and a
 * generated "length" column. The getPropertyFromatters override supplies the column formatters.
 * The test checks that formatPropertyValue applies the "name" formatter and that the column
 * generator builds its cell through GeneratedTableProperty.build.
 */
package com.evleren.panel.lib.vaadin;

import static org.junit.Assert.assertEquals;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.Label;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

public class ModelCollectionTableTest {

	/**
	 * A bean with a public no-argument constructor and a getter and setter, so BeanItemContainer
	 * exposes "name" as an item property.
	 */
	public static class Row extends ModelObject {
		private static final long serialVersionUID = 1L;
		private String name;

		public Row() {
		}

		public Row(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	@Test
	public void formatsColumnsAndBuildsGeneratedCells() {
		Row row = new Row("alice");
		BeanItemContainer<Row> data = new BeanItemContainer<Row>(Row.class, Collections.singleton(row));
		GeneratedTableProperty length = new GeneratedTableProperty("length", "Length", false, null) {
			@Override
			public Object build(Object itemId) {
				// In a BeanItemContainer the item id is the bean itself, so the cast works;
				// "alice" has length 5, giving the label "5".
				return new Label(String.valueOf(((Row) itemId).getName().length()));
			}
		};

		ModelCollectionTable<Row> rows = new ModelCollectionTable<Row>(new TestApplication(), null, data,
				new ModelObject(), "rows", null, new ModelCollectionTableProperty[] {
						new ModelCollectionTableProperty("name", "Name", true, ModelCollectionTableProperty.FilterType.STRING),
						length }) {
			private static final long serialVersionUID = 1L;

			@Override
			protected Map<String, ITablePropertyFormatter> getPropertyFromatters() {
				Map<String, ITablePropertyFormatter> formatters = new ConcurrentHashMap<String, ITablePropertyFormatter>();
				// Uppercases the value, so "alice" is displayed as "ALICE".
				formatters.put("name", value -> ((String) value).toUpperCase());
				return formatters;
			}
		};

		assertEquals("ALICE", rows.table.formatPropertyValue(row, "name", rows.table.getContainerProperty(row, "name")));
		Label cell = (Label) rows.table.getColumnGenerator("length").generateCell(rows.table, row, "length");
		assertEquals("5", cell.getValue());
	}
}
