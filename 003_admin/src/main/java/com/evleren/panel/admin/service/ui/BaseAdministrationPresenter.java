/*
 * Gives presenters a startup that pulls the root UI out of the component context properties for
 * subclasses to use, and an empty shutdown.
 */
package com.evleren.panel.admin.service.ui;

import com.evleren.panel.admin.AdministrationRootUI;

import org.osgi.service.component.ComponentContext;

public abstract class BaseAdministrationPresenter implements AdministrationPresenter {

    // ------------------- Property
    protected AdministrationRootUI rootUI;

    // ------------------- Operations
    @Override
    public void startup(ComponentContext context) {
        final Object rootUI = context.getProperties().get(AdministrationPresenter.PARAM_ROOT_UI);
        // A missing property also fails the instanceof check, so startup throws rather than
        // leaving rootUI null.
        if ((rootUI instanceof AdministrationRootUI) == false) {
            throw new IllegalArgumentException("No RootUI provided.");
        }
        this.rootUI = (AdministrationRootUI) rootUI;
    }

    @Override
    public void shutdown(ComponentContext context) {
        // Nothing to do.
    }

}
