package com.evleren.panel.lib.admin.request.coreserver;

import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.communication.request.Reply;

import java.util.Set;

/**
 * The reply to a request to delete one or more core server instances.
 * <p>
 * The set of deleted core server instances contains all instances that were 
 * successfully deleted. If an error occurred it is passed on to the
 * {@link Reply}.
 * 
 * @see CoreServerDeleteRequest
 */
public class CoreServerDeleteReply extends Reply {
    /**
     * Holds the caller's set itself, not a copy, and stays null rather than empty when the no-arg
     * constructor is used.
     */
    private Set<CoreServerInstance> deletedCoreServerInstances;

    private static final long serialVersionUID = 1L;


    /**
     * The set stays null here, not empty, so callers must check for null.
     */
    public CoreServerDeleteReply() { }

    /**
     * Create a new reply for a delete request that was successfully processed.
     * 
     * @param deletedCoreServerInstances
     *            The core server instances that were deleted.
     */
    public CoreServerDeleteReply(Set<CoreServerInstance> deletedCoreServerInstances) {
        // No error is passed to the superclass, so this reply counts as a full success.
        this.deletedCoreServerInstances = deletedCoreServerInstances;
    }

    /**
     * Creates a reply for a delete request that failed for at least some of
     * the core server instances.
     * 
     * @param deletedCoreServerInstances
     *            The core server instances that were deleted.
     * @param exception
     *            The exception that indicates what went wrong.
     * 
     * @see Reply#Reply(Exception)
     */
    public CoreServerDeleteReply(Set<CoreServerInstance> deletedCoreServerInstances, Exception exception) {
        // The set may hold only some of the requested instances, next to the error for the rest.
        super(exception);
        this.deletedCoreServerInstances = deletedCoreServerInstances;
    }

    /**
     * Get all deleted core server instances.
     * 
     * @return The deleted core server instances.
     */
    public Set<CoreServerInstance> getDeletedCoreServerInstances() {
        // Returns the stored set itself, so changes made through it alter this reply.
        return deletedCoreServerInstances;
    }

    public void setDeletedCoreServerInstances(Set<CoreServerInstance> deletedCoreServerInstances) {
        this.deletedCoreServerInstances = deletedCoreServerInstances;
    }
}
