/*
 * Holds the settings for one recording source: an identifier, a root path, a file name mask, and a
 * host, extension and URL prefix for reaching recordings. It extends Model, and each setter
 * reports its change through the PropertyChangeSupport that getPropertyChangeSupport returns, so
 * listeners registered there learn of updates. The six-argument constructor assigns fields
 * directly and fires nothing.
 */
package com.evleren.panel.lib.asterisk.model.recording;

import com.evleren.panel.lib.communication.mtl.api.Model;

import java.beans.PropertyChangeSupport;

public class AsteriskRecordingModel extends Model {	

	private static final long serialVersionUID = 1L;

	private String identifier;
	private String rootPath;
    private String fileNameMask;
    private String resourceHost;
    private String resourceExtension;
    private String urlPrefix;

	/**
	 * Leaves every field null; the setters can then fill them in, each firing its own event.
	 */
	public AsteriskRecordingModel() {
		super();
	}

	/**
	 * @param identifier
	 * @param rootPath
	 * @param fileNameMask
	 * @param resourceHost
	 */
	public AsteriskRecordingModel(String identifier, String rootPath, String fileNameMask, String resourceHost,
                                  String resourceExtension, String urlPrefix) {
		super();
		this.identifier = identifier;
		this.rootPath = rootPath;
		this.fileNameMask = fileNameMask;
        this.resourceHost = resourceHost;
        this.resourceExtension = resourceExtension;
        this.urlPrefix = urlPrefix;
	}

	/**
	 * @return the identifier
	 */
	public String getIdentifier() {
		return identifier;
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
    public void setRootPath(String rootPath) {
    	// Every setter here keeps the same order: fetch the support, keep the old value, assign,
    	// then fire. Firing after the assignment means a listener that reads rootPath back sees
    	// the new value; PropertyChangeSupport sends nothing when old and new are equal and
    	// non-null, so setting the same path twice notifies once.
    	PropertyChangeSupport cs = getPropertyChangeSupport();
    	String oldValue = this.rootPath;
		this.rootPath = rootPath;
		cs.firePropertyChange("rootPath", oldValue, rootPath);		
	}

	/**
	 * @return the fileNameMask
	 */
	public String getFileNameMask() {
		return fileNameMask;
	}

	/**
	 * @param fileNameMask the fileNameMask to set
	 */
    public void setFileNameMask(String fileNameMask) {
   	
    	// Same keep-assign-fire order as setRootPath; listeners must match the literal property
    	// name fileNameMask exactly.
    	PropertyChangeSupport cs = getPropertyChangeSupport();
    	String oldValue = this.fileNameMask;
		this.fileNameMask = fileNameMask;
		cs.firePropertyChange("fileNameMask", oldValue, fileNameMask);	
	}
	
	/**
	 * @param identifier the identifier to set
	 */
	public void setIdentifier(String identifier) {
		PropertyChangeSupport cs = getPropertyChangeSupport();
    	String oldValue = this.identifier;
		this.identifier = identifier;
		cs.firePropertyChange("identifier", oldValue, identifier);	
	}

	/**
	 * 
	 * @return the resourceHost
	 */
	public String getResourceHost() {
		return resourceHost;
	}

    /**
     * @param resourceHost
     */
    public void setResourceHost(String resourceHost) {
        PropertyChangeSupport cs = getPropertyChangeSupport();
        String oldValue = this.resourceHost;
        this.resourceHost = resourceHost;
        cs.firePropertyChange("resourceHost", oldValue, resourceHost);
    }

    public String getResourceExtension() {
        return resourceExtension;
    }

    public void setResourceExtension(String resourceExtension) {
        PropertyChangeSupport cs = getPropertyChangeSupport();
        String oldValue = this.resourceExtension;
        this.resourceExtension = resourceExtension;
        cs.firePropertyChange("resourceExtension", oldValue, resourceExtension);
    }

    public String getUrlPrefix() {
        return urlPrefix;
    }

    public void setUrlPrefix(String urlPrefix) {
        PropertyChangeSupport cs = getPropertyChangeSupport();
        String oldValue = this.urlPrefix;
        this.urlPrefix = urlPrefix;
        cs.firePropertyChange("urlPrefix", oldValue, urlPrefix);
    }

    @Override
	public String toString() {
		// Shows only identifier, so two models that differ only in paths or hosts print alike.
		return "AsteriskRecordingModel [identifier=" + identifier + "]";
	}
}
