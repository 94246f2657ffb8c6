/*
 * Abstract base for chat driver definitions that takes the AdministrationRootUI from the OSGi
 * component properties at startup and keeps it for subclasses.
 */
package com.evleren.panel.admin.chat.ui.service;

import com.evleren.panel.admin.AdministrationRootUI;

import org.osgi.service.component.ComponentContext;

public abstract class BaseChatDriverDefinition  implements ChatDriverDefinition {

    protected AdministrationRootUI rootUI;

    public void startup(ComponentContext componentContext) {
        Object rootUIObj = componentContext.getProperties().get("rootUI");

        // instanceof is false for null, so a missing "rootUI" property and a value of another type
        // both throw before rootUI is assigned.
        if(!(rootUIObj instanceof AdministrationRootUI)) {
            throw new IllegalArgumentException("No AdministrationRootUI provided.");
        }

        rootUI = (AdministrationRootUI) rootUIObj;
    }
}
