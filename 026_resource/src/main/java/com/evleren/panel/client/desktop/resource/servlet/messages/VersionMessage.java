/*
 * Carries the fixed message name versionUpdate and a version string, which stays 1.0.0 until
 * setVersion replaces it.
 */
package com.evleren.panel.client.desktop.resource.servlet.messages;

public class VersionMessage {

	private static final String message = "versionUpdate";

	private String version = "1.0.0";
	
	public String getMessage() {
		return message;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}

}
