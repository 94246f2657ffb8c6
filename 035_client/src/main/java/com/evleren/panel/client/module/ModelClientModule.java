package com.evleren.panel.client.module;

import com.evleren.panel.lib.vaadin.module.UIModule;

/**
 * A client module created at login, before the view modules (factory "com.evleren.panel.client.module.model").
 */
public interface ModelClientModule extends UIModule {
}
