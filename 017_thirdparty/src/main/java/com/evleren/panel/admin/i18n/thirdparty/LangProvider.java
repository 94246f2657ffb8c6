/*
 * Reads the config path bundle property at startup, resolves its "i18n" subdirectory into
 * configPath and loads language resources, with getConfigPath returning that directory, which is
 * null until startup runs.
 */
package com.evleren.panel.admin.i18n.thirdparty;

import com.evleren.panel.lib.i18n.ExternalLanguageProvider;

import java.nio.file.FileSystems;
import java.nio.file.Path;

import org.osgi.service.component.ComponentContext;

/**
 * OSGI manager for providing third party bundles with language support.
 */
public class LangProvider extends ExternalLanguageProvider
{
	private Path configPath;

	public void startup(ComponentContext ctx)
	{
		String path = ctx.getBundleContext().getProperty("com.evleren.panel.config.path");
		// A missing property leaves no directory to use, so startup stops here before
		// loadResources.
		if (path == null)
		{
			throw new IllegalArgumentException("No server id provided.");
		}

		// Assigned before loadResources so getConfigPath already returns the directory during that
		// call.
		configPath = FileSystems.getDefault().getPath(path, "i18n");
		loadResources();
	}

	@Override
	protected Path getConfigPath()
	{
		return configPath;
	}
}
