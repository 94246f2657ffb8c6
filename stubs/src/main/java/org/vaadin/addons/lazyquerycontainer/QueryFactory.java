/*
 * Stand-in for the QueryFactory interface of the Vaadin 7 LazyQueryContainer add-on, which no
 * registry serves: the contract that this program's query factories implement.
 */
package org.vaadin.addons.lazyquerycontainer;

/** Builds the query for a definition. */
public interface QueryFactory {

	Query constructQuery(QueryDefinition queryDefinition);
}
