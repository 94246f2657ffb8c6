package com.evleren.panel.client.audio;

import com.vaadin.server.Resource;
import com.evleren.panel.client.module.ViewClientModule;

/**
 * View module that plays sounds in the client's browser.
 */
public interface AudioClientModule extends ViewClientModule {

	public static final String FACTORY_NAME = "com.evleren.panel.client.module.view.audio";

	void playAudio(Resource resource);
}
