/*
 * Gives the inherited language provider an i18n directory under the path held in a bundle property
 * read at startup, then loads its resources.
 */
package com.evleren.panel.client.i18n.thirdparty;

import com.evleren.panel.lib.i18n.ExternalLanguageProvider;

import java.nio.file.FileSystems;
import java.nio.file.Path;

import org.osgi.service.component.ComponentContext;

public class LangProvider extends ExternalLanguageProvider {

	private Path configPath;

	public void startup(ComponentContext context) {
		String serverId = context.getBundleContext().getProperty("com.evleren.panel.config.path");
		if (serverId == null) {
			throw new IllegalArgumentException("No server id provided.");
		}
		// Assigned before loadResources, so getConfigPath already returns this path if loading
		// consults it.
		configPath = FileSystems.getDefault().getPath(serverId, "i18n");
		loadResources();
	}

	@Override
	protected Path getConfigPath() {
		return configPath;
	}

}
