/*
 * Checks that BaseIndexedCollection keeps its indexes in step with ModelObject property changes.
 * An Item whose name field is marked indexed is added to a collection, and each later setName
 * fires a "name" change that must move the item's entry in the name index. The tests cover a
 * listener that throws, a rename onto a name another item already holds, and copy.
 */
package com.evleren.panel.lib.communication.mtl.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.junit.Test;

public class ModelObjectTest {

	/**
	 * Minimal model for the tests: its only indexed field is name, and setName is the only way it
	 * reports a change.
	 */
	public static class Item extends ModelObject {
		private static final long serialVersionUID = 1L;

		@IndexedCollection.Indexed(true)
		private String name;

		public Item() {
		}

		public Item(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			// Java evaluates arguments left to right, so the old name is read before the third
			// argument assigns the new one. For a rename from "a" to "b" the event carries "a" and
			// "b", and the field already holds "b" when listeners run.
			getPropertyChangeSupport().firePropertyChange("name", this.name, this.name = name);
		}
	}

	@Test
	public void indexFollowsPropertyChangesEvenAfterAFailingListener() {
		Item item = new Item("a");
		item.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				throw new IllegalStateException("listener fault");
			}
		});
		IndexedCollection<Item> items = new BaseIndexedCollection<Item>(Item.class);
		items.add(item);

		item.setName("b");

		assertSame(item, items.get("name", "b"));
		assertNull(items.get("name", "a"));
		assertSame(item, items.get("id", item.getId()));
	}

	@Test
	public void changeToAHeldUniqueValueKeepsTheHoldersEntry() {
		Item a = new Item("a");
		Item b = new Item("b");
		IndexedCollection<Item> items = new BaseIndexedCollection<Item>(Item.class);
		items.add(a);
		items.add(b);

		b.setName("a");
		assertSame(a, items.get("name", "a"));
		b.setName("c");
		assertSame(a, items.get("name", "a"));
	}

	@Test
	public void copyIsEqualButChangesIndependently() {
		Item item = new Item("a");

		// The test expects the copy to stay equal to the original even after its name differs, and
		// the original's name to remain "a".
		Item copy = (Item) item.copy();
		copy.setName("b");

		assertEquals(item, copy);
		assertTrue(item != copy);
		assertEquals("a", item.getName());
	}
}
