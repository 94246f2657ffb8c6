/*
 * Contract for a presenter that is started and shut down with a component context and supplies a
 * Vaadin component as its view.
 */
package com.evleren.panel.admin.service.ui;

import com.vaadin.ui.Component;

import org.osgi.service.component.ComponentContext;

public interface AdministrationPresenter {

    // ------------------- Static properties
    public static final String PARAM_ROOT_UI = "rootUI";

    // ------------------- Operations
    void startup(ComponentContext context);

    void shutdown(ComponentContext context);

    // ------------------- Navigation
    Component getView();

}
