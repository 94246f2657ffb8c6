package com.evleren.panel.client.module;

import com.evleren.panel.lib.vaadin.module.UIModule;

/**
 * A client module created when the client UI starts (factory "com.evleren.panel.client.module.init").
 */
public interface InitClientModule extends UIModule {
}
