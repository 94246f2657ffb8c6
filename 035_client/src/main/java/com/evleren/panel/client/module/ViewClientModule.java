package com.evleren.panel.client.module;

import com.evleren.panel.lib.vaadin.module.UIModule;

/**
 * A client module created at login, after the model modules (factory "com.evleren.panel.client.module.view").
 */
public interface ViewClientModule extends UIModule {
}
