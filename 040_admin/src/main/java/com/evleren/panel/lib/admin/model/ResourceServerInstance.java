/*
 * A SecureableServerInstance that also stores a resource directory, with a setter that fires
 * change events.
 */
package com.evleren.panel.lib.admin.model;

import java.util.UUID;

public class ResourceServerInstance extends SecureableServerInstance {

    private String resourceDirectory;

    private static final long serialVersionUID = 1L;

    public ResourceServerInstance() {
    }

    public ResourceServerInstance(final String slug,
            final String resourceDirectory) {
        // Each new instance gets a random UUID as its id; the config path and log path are passed
        // as null.
        super(UUID.randomUUID().toString(), slug, null, null);
        this.resourceDirectory = resourceDirectory;

    }

    public String getResourceDirectory() {
        return this.resourceDirectory;
    }

    @SuppressWarnings("synthetic-access")
    public void setResourceDirectory(final String resourceDirectory) {
        // The old directory is read before assignment, so the event carries the old and new paths.
        this.getPropertyChangeSupport().firePropertyChange(
                "resourceDirectory", this.resourceDirectory,
                this.resourceDirectory = resourceDirectory);
    }

}
