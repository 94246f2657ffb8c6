package com.evleren.panel.lib.admin.asterisk.model.config;

import com.evleren.panel.lib.communication.mtl.api.Model;

import java.beans.PropertyChangeSupport;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Model object for Asterisk Recording agent configuration
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AsteriskRecordingAgentConfigModel extends Model {

    /**
     * Main identifier of the recording agent
     */
    private String identifier;
    
    /**
     * Root path of the recordings folder
     */
    private String rootPath;

    /**
     * IP address of the recording agent
     */
    @JsonIgnore
    private String ip;

    /**
     * Host name of the recording agent
     */
    @JsonIgnore
    private String hostName;

    /**
     * File name mask format
     */
    private String fileNameMask;

    /**
     * Hostname for accessing mounted folder with recordings
     */
    private String resourceHost;

    /**
     * Resource extension of the recording agent
     */
    private String resourceExtension;

    /**
     * This class extends Model rather than ModelObject, so it has no id constructor; identifier is
     * its own plain field.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @return the fileNameMask
     */
    public String getFileNameMask() {
	return fileNameMask;
    }

    /**
     * @param fileNameMask
     *            the fileNameMask to set
     */
    public void setFileNameMask( final String fileNameMask) {
        // The mask is stored as given; nothing here checks its format.
        final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        final String oldFileNameMask = this.fileNameMask;
        this.fileNameMask = fileNameMask;
        propertyChangeSupport.firePropertyChange("fileNameMask", oldFileNameMask, fileNameMask);
    }

    /**
     * @return the rootPath
     */
    public String getRootPath() {
        return rootPath;
    }

    /**
     * @param rootPath the rootPath to set
     */
    public void setRootPath( final String rootPath) {
        final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        final String oldRootPath = this.rootPath;
        this.rootPath = rootPath;
        propertyChangeSupport.firePropertyChange("rootPath", oldRootPath, rootPath);
    }

    /**
     * @return the identifier
     */
    public String getIdentifier() {
	return identifier;
    }

    /**
     * @param identifier
     *            the identifier to set
     */
    public void setIdentifier( final String identifier) {
        final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        final String oldIdentifier = this.identifier;
        this.identifier = identifier;
        propertyChangeSupport.firePropertyChange("identifier", oldIdentifier, identifier);
    }

    /**
     * @return the ip
     */
    public String getIp() {
	return ip;
    }

    /**
     * @param ip
     *            the ip to set
     */
    public void setIp( final String ip) {
        // ip and hostName are @JsonIgnore, so they are neither written to nor read from JSON. They
        // hold only what is set through these setters, which fire change events like the others.
        final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        final String oldIp = this.ip;
        this.ip = ip;
        propertyChangeSupport.firePropertyChange("ip", oldIp, ip);
    }

    /**
     * @return the hostName
     */
    public String getHostName() {
	return hostName;
    }

    /**
     * @param hostName
     *            the hostName to set
     */
    public void setHostName( final String hostName) {
        final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        final String oldHostName = this.hostName;
        this.hostName = hostName;
        propertyChangeSupport.firePropertyChange("hostName", oldHostName, hostName);
    }

    /**
     * @return the resourceHost
     */
    public String getResourceHost() {
	return resourceHost;
    }

    /**
     * @param resourceHost
     *            the resourceHost to set
     */
    public void setResourceHost( final String resourceHost) {
        final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        final String oldResourceHost = this.resourceHost;
        this.resourceHost = resourceHost;
        propertyChangeSupport.firePropertyChange("resourceHost", oldResourceHost, resourceHost);
    }

    /**
     * @return the resourceExtension
     */
    public String getResourceExtension() {
        return resourceExtension;
    }

    /**
     * @param resourceExtension the resourceExtension to set
     */
    public void setResourceExtension( final String resourceExtension) {
        final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        final String oldResourceExtension = this.resourceExtension;
        this.resourceExtension = resourceExtension;
        propertyChangeSupport.firePropertyChange("resourceExtension", oldResourceExtension, resourceExtension);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
	// ip and hostName are printed here even though they are left out of JSON.
	return new StringBuilder().append("AsteriskRecordingAgentConfigModel [identifier=").append(identifier).append(", rootPath=").append(rootPath).append(", ip=").append(ip).append(", hostName=")
                .append(hostName).append(", fileNameMask=").append(fileNameMask).append(", resourceHost=").append(resourceHost).append("]").toString();
    }
}
