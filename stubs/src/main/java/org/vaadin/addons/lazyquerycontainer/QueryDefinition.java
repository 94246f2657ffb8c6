/*
 * Stand-in for the QueryDefinition of the Vaadin 7 LazyQueryContainer add-on, which no registry
 * serves: what this program's query factories read of it, the sort order.
 */
package org.vaadin.addons.lazyquerycontainer;

/** Describes the queries a container asks for. */
public interface QueryDefinition {

	/** The properties to sort by, first one first. */
	Object[] getSortPropertyIds();

	/** For each sort property, true for ascending. */
	boolean[] getSortPropertyAscendingStates();
}
