/*
 * Tracks a module's update progress: a state that starts at NONE, the version being offered, the
 * repository it comes from, an error message, and work counters that start at zero. Each setter
 * fires a property change named after its field, so listeners can follow download or install
 * progress as the fields change. The code here enforces no order between states and no relation
 * between workDone and totalWork; callers set each field independently.
 */
package com.evleren.panel.lib.admin.model;

import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;

import org.codehaus.jackson.annotate.JsonIgnore;

public class ModuleUpdateState extends ModelObject{
    public enum State {
        NONE, UPDATE_AVAILABLE, DOWNLOADING, DECOMPRESSING, READY_FOR_INSTALL, ERROR,
    }

    private State state = State.NONE;
    private String updateVersion;

    /**
     * Jackson leaves the repository out of JSON, so it is not restored when the state is rebuilt
     * from JSON.
     */
    @JsonIgnore
    private Repository updateRepository;

    private String errorMessage;

    private long totalWork = 0;
    private long workDone = 0;

    private static final long serialVersionUID = 1L;

    public ModuleUpdateState() {
	super();
    }

    public State getState() {
	return state;
    }

    /**
     * Setting the state it already has, for example NONE to NONE, fires no event, because equal
     * non-null values are skipped.
     */
    public void setState(State state) {
	PropertyChangeSupport pcs = this.getPropertyChangeSupport();
	State oldValue = this.state;
	this.state = state;
	pcs.firePropertyChange("state", oldValue, state);
    }

    public String getUpdateVersion() {
	return updateVersion;
    }

    public void setUpdateVersion(String updateVersion) {
	PropertyChangeSupport pcs = this.getPropertyChangeSupport();
	String oldValue = this.updateVersion;
	this.updateVersion = updateVersion;
	pcs.firePropertyChange("updateVersion", oldValue, updateVersion);
    }

    public Repository getUpdateRepository() {
	return updateRepository;
    }

    public void setUpdateRepository(Repository updateRepository) {
	PropertyChangeSupport pcs = this.getPropertyChangeSupport();
	Repository oldValue = this.updateRepository;
	this.updateRepository = updateRepository;
	pcs.firePropertyChange("updateRepository", oldValue, updateRepository);
    }

    public String getErrorMessage() {
	return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
	PropertyChangeSupport pcs = this.getPropertyChangeSupport();
	String oldValue = this.errorMessage;
	this.errorMessage = errorMessage;
	pcs.firePropertyChange("errorMessage", oldValue, errorMessage);
    }

    public long getTotalWork() {
	return totalWork;
    }

    public void setTotalWork(long totalWork) {
	PropertyChangeSupport pcs = this.getPropertyChangeSupport();
	// The old value is boxed to Long, so the object overload of firePropertyChange is used.
	// Setting 100 when the value is already 100 fires nothing.
	Long oldValue = this.totalWork;
	this.totalWork = totalWork;
	pcs.firePropertyChange("totalWork", oldValue, totalWork);
    }

    public long getWorkDone() {
	return workDone;
    }

    /**
     * Calling this repeatedly with the same count, for example 50 then 50, fires only the first
     * change.
     */
    public void setWorkDone(long workDone) {
	PropertyChangeSupport pcs = this.getPropertyChangeSupport();
	Long oldValue = this.workDone;
	this.workDone = workDone;
	pcs.firePropertyChange("workDone", oldValue, workDone);
    }
}
