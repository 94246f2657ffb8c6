package com.evleren.panel.lib.admin.model;

import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Describes one module repository, keyed by the indexed url. The modules and resources are kept in
 * indexed collections that Jackson does not serialize.
 */
public class Repository extends ModelObject {

    @IndexedCollection.Indexed(true)
    private String url;
    private boolean system = false;
    private String systemVersion;
    private boolean valid = false;
    private String releaseNotesURL;
    private String upgradeNotesURL;
    private String changeLogURL;
    private Date buildDate;

    @JsonIgnore
    private final BaseIndexedCollection<Module> modules = new BaseIndexedCollection<Module>(
            Module.class);

    @JsonIgnore
    private final BaseIndexedCollection<Resource> resources = new BaseIndexedCollection<Resource>(
            Resource.class);

    private static final long serialVersionUID = 1L;

    /**
     * Return url string.
     *
     * @return url
     */
    public String getUrl() {
        return this.url;
    }

    /**
     * Set url string.
     *
     * @param url url string
     */
    public void setUrl(final String url) {
        // Java evaluates arguments left to right, so this.url is read as the old value before the
        // assignment stores the new one. All the setters below rely on this.
        this.getPropertyChangeSupport().firePropertyChange("url", this.url,
                this.url = url);
    }

    /**
     * Check whether the repository hosts system modules.
     *
     * @return true if hosts system modules, otherwise false
     */
    public boolean isSystem() {
        return this.system;
    }

    /**
     * Set the repository will be used to host system modules or not.
     *
     * @param system
     */
    public void setSystem(final boolean system) {
        this.getPropertyChangeSupport().firePropertyChange("system",
                this.system, this.system = system);
    }

    /**
     * Return current system version.
     *
     * @return current system version.
     */
    public String getSystemVersion() {
        return this.systemVersion;
    }

    /**
     * Set current system version.
     *
     * @param systemVersion current system version
     */
    public void setSystemVersion(final String systemVersion) {
        this.getPropertyChangeSupport().firePropertyChange("systemVersion",
                this.systemVersion, this.systemVersion = systemVersion);
    }

    /**
     * Check whether the repository data is valid or not.
     *
     * @return true if valid, otherwise false
     */
    public boolean isValid() {
        return this.valid;
    }

    /**
     * Set the repository data is valid or not.
     *
     * @param valid
     */
    public void setValid(final boolean valid) {
        this.getPropertyChangeSupport().firePropertyChange("valid",
                this.valid, this.valid = valid);
    }

    /**
     * Return release notes URL.
     *
     * @return release notes URL
     */
    public String getReleaseNotesURL() {
        return this.releaseNotesURL;
    }

    /**
     * Set release notes URL.
     *
     * @param releaseNotesURL release notes URL
     */
    public void setReleaseNotesURL(final String releaseNotesURL) {
        this.getPropertyChangeSupport().firePropertyChange("releaseNotesURL",
                this.releaseNotesURL, this.releaseNotesURL = releaseNotesURL);
    }

    /**
     * Return upgrade notes URL.
     *
     * @return upgrade notes URL
     */
    public String getUpgradeNotesURL() {
        return this.upgradeNotesURL;
    }

    /**
     * Set upgrade notes URL.
     *
     * @param upgradeNotesURL upgrade notes URL
     */
    public void setUpgradeNotesURL(final String upgradeNotesURL) {
        this.getPropertyChangeSupport().firePropertyChange("upgradeNotesURL",
                this.upgradeNotesURL, this.upgradeNotesURL = upgradeNotesURL);
    }

    /**
     * Return change log URL.
     *
     * @return change log URL
     */
    public String getChangeLogURL() {
        return this.changeLogURL;
    }

    /**
     * Set change log URL.
     *
     * @param changeLogURL change log URL
     */
    public void setChangeLogURL(final String changeLogURL) {
        this.getPropertyChangeSupport().firePropertyChange("changeLogURL",
                this.changeLogURL, this.changeLogURL = changeLogURL);
    }

    /**
     * Return build date.
     *
     * @return build date
     */
    public Date getBuildDate() {
        return this.buildDate;
    }

    /**
     * Set build date.
     *
     * @param buildDate build date
     */
    public void setBuildDate(final Date buildDate) {
        this.getPropertyChangeSupport().firePropertyChange("buildDate",
                this.buildDate, this.buildDate = buildDate);
    }

    /**
     * Returns the live collection. Adding to it directly fires no collection event, so use
     * addModule and removeModule.
     */
    public IndexedCollection<Module> getModules() {
        return this.modules;
    }

    @SuppressWarnings("synthetic-access")
    public void addModule(final Module module) {
        // ADD is fired after the add, whatever the collection did with the module.
        this.modules.add(module);

        this.getCollectionChangeSupport().fireCollectionChange(
                CollectionChangeEvent.Type.ADD, "module", module);
    }

    @SuppressWarnings("synthetic-access")
    public void removeModule(final Module module) {
        // Looks the module up by its id, not by identity. A null module throws here. The REMOVE
        // event carries the value returned by remove, not the argument.
        if (this.modules.containsIndex("id", module.getId())) {
            this.getCollectionChangeSupport().fireCollectionChange(
                    CollectionChangeEvent.Type.REMOVE, "module",
                    this.modules.remove(module));
        }
    }

    /**
     * Returns the live collection. Direct changes fire no events.
     */
    public IndexedCollection<Resource> getResources() {
        return this.resources;
    }

    @SuppressWarnings("synthetic-access")
    public void addResource(final Resource resource) {
        this.resources.add(resource);

        this.getCollectionChangeSupport()
                .fireCollectionChange(CollectionChangeEvent.Type.ADD,
                        "resource", resource);
    }

    @SuppressWarnings("synthetic-access")
    public void removeResource(final Resource resource) {
        // Same lookup as removeModule: match by id, then fire with the value that remove returns.
        // Nothing is fired when the id is absent.
        if (this.resources.containsIndex("id", resource.getId())) {
            this.getCollectionChangeSupport().fireCollectionChange(
                    CollectionChangeEvent.Type.REMOVE, "resource",
                    this.resources.remove(resource));
        }
    }
}
