/*
 * Stand-in for the Query interface of the Vaadin 7 LazyQueryContainer add-on, which no registry
 * serves: the contract that this program's queries implement, written from their methods.
 */
package org.vaadin.addons.lazyquerycontainer;

import com.vaadin.data.Item;

import java.util.List;

/** One query over a data source, read in pages. */
public interface Query {

	/** The number of items the query yields. */
	int size();

	/** Loads count items from startIndex on. */
	List<Item> loadItems(int startIndex, int count);

	/** Writes the changes made to the loaded items back. */
	void saveItems(List<Item> addedItems, List<Item> modifiedItems, List<Item> removedItems);

	/** Deletes every item; false when the query cannot. */
	boolean deleteAllItems();

	/** A new, empty item for adding. */
	Item constructItem();
}
