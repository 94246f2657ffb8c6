/*
 * Holds one user's XMPP login settings (server host, port, domain, resource, username and
 * password), tied to a user configuration id. Every setter stores the new value and reports the
 * old and new values under the field's name through the inherited property change support. copy
 * returns the inherited copy typed as this class.
 */
package com.evleren.panel.lib.admin.chat.xmpp.model;

import com.evleren.panel.lib.communication.mtl.api.ModelObject;

/**
 * User configuration for XMPP chat driver.
 */
public class XMPPProfileConfiguration extends ModelObject {

	private static final long serialVersionUID = 6276364293113683723L;

	private String userConfigurationId, serverHost, domain, resource, username, password;
	private int serverPort;
	
	public String getUserConfigurationId() {
		return userConfigurationId;
	}

	public void setUserConfigurationId(String userConfigurationId) {
		// The old-value argument is evaluated before the assignment in the third argument runs, so
		// listeners receive the previous id as old and the stored id as new.
		getPropertyChangeSupport().firePropertyChange("userConfigurationId", this.userConfigurationId, (this.userConfigurationId = userConfigurationId));
	}

	public String getServerHost() {
		return serverHost;
	}

	public void setServerHost(String serverHost) {
		getPropertyChangeSupport().firePropertyChange("serverHost", this.serverHost, (this.serverHost = serverHost));
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		getPropertyChangeSupport().firePropertyChange("serverPort", this.serverPort, (this.serverPort = serverPort));
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		getPropertyChangeSupport().firePropertyChange("domain", this.domain, (this.domain = domain));
	}

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		getPropertyChangeSupport().firePropertyChange("resource", this.resource, (this.resource = resource));
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		getPropertyChangeSupport().firePropertyChange("username", this.username, (this.username = username));
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		getPropertyChangeSupport().firePropertyChange("password", this.password, (this.password = password));
	}

	@Override
	public XMPPProfileConfiguration copy() {
		// Throws ClassCastException if the inherited copy yields another type.
		return (XMPPProfileConfiguration) super.copy();
	}
}
