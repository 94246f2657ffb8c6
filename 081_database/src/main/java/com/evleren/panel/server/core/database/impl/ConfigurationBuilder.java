package com.evleren.panel.server.core.database.impl;

import java.io.InputStream;
import java.util.Properties;

import org.apache.ibatis.builder.xml.XMLConfigBuilder;
import org.apache.ibatis.session.Configuration;

/**
 * Reads the MyBatis configuration (database.xml). In it, ${com.evleren.panel.config.path} stands
 * for the configuration path, so a file database can live beside the configuration.
 */
public class ConfigurationBuilder {
	private static final String CONFIG_PATH_PROPERTY = "com.evleren.panel.config.path";

	private final InputStream inputStream;
	private String configurationPath;

	public ConfigurationBuilder(final InputStream inputStream) {
		this.inputStream = inputStream;
	}

	public void setConfigurationPath(final String configurationPath) {
		this.configurationPath = configurationPath;
	}

	/**
	 * Builds the configuration with its default environment.
	 */
	public Configuration parse() {
		final Properties properties = new Properties();
		if (configurationPath != null) {
			properties.setProperty(CONFIG_PATH_PROPERTY, configurationPath);
		}
		return new XMLConfigBuilder(inputStream, null, properties).parse();
	}
}
