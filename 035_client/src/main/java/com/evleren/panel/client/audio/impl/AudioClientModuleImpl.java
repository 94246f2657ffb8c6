/*
 * Startup turns off the controls of a single Audio component and adds it to the main workspace's
 * invisible components inside rootUI.access. Each playAudio then swaps that component's source and
 * plays it, also under access, so one component serves every sound. shutdown removes it if the
 * workspace module is still available.
 */
package com.evleren.panel.client.audio.impl;

import com.vaadin.server.Resource;
import com.vaadin.ui.Audio;
import com.evleren.panel.client.audio.AudioClientModule;
import com.evleren.panel.client.module.BaseClientModule;
import com.evleren.panel.client.ui.MainWorkspaceClientModule;

import org.osgi.service.component.ComponentContext;

/**
 * Plays sounds through one hidden audio component in the main workspace.
 */
public class AudioClientModuleImpl extends BaseClientModule implements AudioClientModule {

	private final Audio audio = new Audio();

	@Override
	public void startup(ComponentContext context) {
		super.startup(context);
		audio.setShowControls(false);
		rootUI.access(new Runnable() {
			@Override
			public void run() {
				rootUI.<MainWorkspaceClientModule>getModule(MainWorkspaceClientModule.class).addInvisibleComponent(audio);
			}
		});
	}

	@Override
	public void shutdown(ComponentContext context) {
		final MainWorkspaceClientModule mainWorkspace = rootUI.getModule(MainWorkspaceClientModule.class);
		if (mainWorkspace != null) {
			mainWorkspace.removeInvisibleComponent(audio);
		}
		super.shutdown(context);
	}

	@Override
	public void playAudio(final Resource resource) {
		rootUI.access(new Runnable() {
			@Override
			public void run() {
				// A new source replaces whatever was set before, so a sound still playing is
				// superseded by the next call.
				audio.setSource(resource);
				audio.play();
			}
		});
	}

	@Override
	public String getFactoryName() {
		return FACTORY_NAME;
	}

	@Override
	public Class<?> getClassReference() {
		return AudioClientModule.class;
	}
}
