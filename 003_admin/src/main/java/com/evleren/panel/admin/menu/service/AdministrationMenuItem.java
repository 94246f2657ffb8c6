package com.evleren.panel.admin.menu.service;

import com.vaadin.ui.MenuBar;

/**
 * A menu item in the administration context menu.
 */
public interface AdministrationMenuItem extends Comparable<AdministrationMenuItem> {

    /** OSGi component factory name. */
    String FACTORY_NAME = "com.evleren.panel.admin.factory.AdministrationMenuItem";

    /** OSGi component property key for admin root UI reference. */
    String PROPERTY_ROOT_UI = "rootUI";

    /** @return a sort order number -- menu items with lower order will appear first. */
    public int getSortOrder();

    /** Adds any menu items to the given parent menu item. */
    public void buildItem(MenuBar.MenuItem parent);

}
