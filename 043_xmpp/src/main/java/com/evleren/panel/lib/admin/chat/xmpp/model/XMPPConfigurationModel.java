/*
 * Holds the server-wide XMPP chat driver settings as a model. The host, port, domain, resource and
 * certificate setters report each change through the inherited property change support, so bound
 * listeners get the old and new values. copy returns the inherited copy typed as this class.
 */
package com.evleren.panel.lib.admin.chat.xmpp.model;

import com.evleren.panel.lib.communication.mtl.api.Model;

/**
 * Configuration for XMPP chat driver.
 */
public class XMPPConfigurationModel extends Model {

	private static final long serialVersionUID = -8731273648643132579L;

	private String coreServerId, serverHost, domain, resource;
	private int serverPort;
	private boolean acceptUntrustedCerts;

	public String getCoreServerId() {
		return coreServerId;
	}

	public void setCoreServerId(String coreServerId) {
		this.coreServerId = coreServerId;
	}

	public String getServerHost() {
		return serverHost;
	}

	public void setServerHost(String serverHost) {
		// Java evaluates arguments left to right, so the old field value is read before the
		// assignment in the third argument stores the new one. That assignment's result is the new
		// value passed to listeners, and the other reporting setters use the same pattern.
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

	public boolean isAcceptUntrustedCerts() {
		return acceptUntrustedCerts;
	}

	public void setAcceptUntrustedCerts(boolean acceptUntrustedCerts) {
		getPropertyChangeSupport().firePropertyChange("acceptUntrustedCerts", this.acceptUntrustedCerts, (this.acceptUntrustedCerts = acceptUntrustedCerts));
	}

	@Override
	public XMPPConfigurationModel copy() {
		// The cast assumes the inherited copy returns an instance of this class; otherwise it
		// throws ClassCastException.
		return (XMPPConfigurationModel) super.copy();
	}
}
