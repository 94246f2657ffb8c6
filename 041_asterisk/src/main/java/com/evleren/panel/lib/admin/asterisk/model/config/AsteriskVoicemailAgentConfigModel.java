/*
 * Holds the connection settings of one voicemail agent: an identifier, a root path, an IP address,
 * a host name, a resource host and a resource extension. Unlike the other config classes it
 * extends Model rather than ModelObject, but each setter still stores the value and then fires a
 * property change through getPropertyChangeSupport. The ip and hostName fields carry @JsonIgnore,
 * while toString prints all six values.
 */
package com.evleren.panel.lib.admin.asterisk.model.config;

import com.evleren.panel.lib.communication.mtl.api.Model;

import java.beans.PropertyChangeSupport;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AsteriskVoicemailAgentConfigModel extends Model {
	/**
	 * Fields start out null because neither a constructor nor an initializer sets them.
	 */
	private String identifier;
	private String rootPath;
	@JsonIgnore
	private String ip;
	@JsonIgnore
	private String hostName;
	private String resourceHost;
	private String resourceExtension;

	private static final long serialVersionUID = 1L;

	public String getRootPath() {
		return rootPath;
	}

	/**
	 * Setting null over null fires no event, because PropertyChangeSupport skips equal values.
	 */
	public void setRootPath(String rootPath) {
		PropertyChangeSupport pcs = this.getPropertyChangeSupport();
		String old = this.rootPath;
		this.rootPath = rootPath;
		pcs.firePropertyChange("rootPath", old, rootPath);
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		PropertyChangeSupport pcs = this.getPropertyChangeSupport();
		String old = this.identifier;
		this.identifier = identifier;
		pcs.firePropertyChange("identifier", old, identifier);
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		PropertyChangeSupport pcs = this.getPropertyChangeSupport();
		String old = this.ip;
		this.ip = ip;
		pcs.firePropertyChange("ip", old, ip);
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		PropertyChangeSupport pcs = this.getPropertyChangeSupport();
		String old = this.hostName;
		this.hostName = hostName;
		pcs.firePropertyChange("hostName", old, hostName);
	}

	public String getResourceHost() {
		return resourceHost;
	}

	public void setResourceHost(String resourceHost) {
		PropertyChangeSupport pcs = this.getPropertyChangeSupport();
		String old = this.resourceHost;
		this.resourceHost = resourceHost;
		pcs.firePropertyChange("resourceHost", old, resourceHost);
	}

	public String getResourceExtension() {
		return resourceExtension;
	}

	public void setResourceExtension(String resourceExtension) {
		PropertyChangeSupport pcs = this.getPropertyChangeSupport();
		String old = this.resourceExtension;
		this.resourceExtension = resourceExtension;
		pcs.firePropertyChange("resourceExtension", old, resourceExtension);
	}

	@Override
	public String toString() {
		return "AsteriskVoicemailAgentConfigModel [identifier=" + identifier + ", rootPath=" + rootPath + ", ip=" + ip
				+ ", hostName=" + hostName + ", resourceHost=" + resourceHost + ", resourceExtension="
				+ resourceExtension + "]";
	}
}
