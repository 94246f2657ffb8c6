package com.evleren.panel.client.desktop.resource.servlet;

import java.net.URL;

/**
 * One legacy Desktop Client installer packaged with the bundle. All legacy installers share the
 * version read from the bundle's installer.properties.
 */
class Installer {

	private static String version = "0.0.0";

	private final URL url;
	private final String filename;
	private final String mimeType;

	public Installer(URL url, String filename, String mimeType) {
		this.url = url;
		this.filename = filename;
		this.mimeType = mimeType;
	}

	public static String getVersion() {
		return version;
	}

	public static void setVersion(String version) {
		Installer.version = version;
	}

	public URL getUrl() {
		return url;
	}

	public String getFilename() {
		return filename;
	}

	public String getMimeType() {
		return mimeType;
	}
}
