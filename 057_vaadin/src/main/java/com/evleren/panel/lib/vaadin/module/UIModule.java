package com.evleren.panel.lib.vaadin.module;

/**
 * A module of a root UI, made by an OSGi component factory for each UI. The root UI registers it
 * under its class reference and then creates the modules of its own factory name.
 */
public interface UIModule {

	/**
	 * The component factory name of this module's children.
	 */
	String getFactoryName();

	/**
	 * The type under which the root UI finds this module.
	 */
	Class<?> getClassReference();
}
