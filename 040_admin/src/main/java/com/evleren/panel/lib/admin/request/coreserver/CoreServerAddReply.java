package com.evleren.panel.lib.admin.request.coreserver;

import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.communication.request.Reply;

/**
 * The reply to a request to add a new core server instance. The configuration 
 * of a successfully added core server instance is sent back.
 * 
 * @see CoreServerAddRequest
 */
public class CoreServerAddReply extends Reply {
    /**
     * Stays null when the no-arg constructor or the exception-only constructor is used, so callers
     * must check for null before use.
     */
    private CoreServerInstance coreServerInstance;

    /**
     * Changing this value makes serialized replies written with the old value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * To create a reply to a successful add request the #CoreServerInstance that
     * was added should be set afterwards.
     * 
     * Use the alternate constructors if the server instance and a possible
     * error can be provided at once.
     */
    public CoreServerAddReply() { }

    /**
     * Creates an add reply that contains the successfully added core server 
     * instance.
     * 
     * @param coreServerInstance
     *            The core server instance that was successfully added to the
     *            application.
     */
    public CoreServerAddReply(CoreServerInstance coreServerInstance) {
        this.coreServerInstance = coreServerInstance;
    }

    /**
     * Creates an add reply that indicates that something went wrong while
     * adding a core server instance. No core server instance is set.
     * 
     * @see CoreServerAddReply(CoreServerInstance)
     * @param exception
     *            The exception that indicates what went wrong.
     */
    public CoreServerAddReply(Exception exception) {
        // Only the error is carried, so getCoreServerInstance returns null for this reply.
        super(exception);
    }

    /**
     * Creates an add reply for the provided #CoreServerInstance together with
     * an error in the form of an #Exception.
     * 
     * @param coreServerInstance
     *            The core server instance of this reply.
     * @param exception
     *            The exception that indicates what went wrong.
     */
    public CoreServerAddReply(CoreServerInstance coreServerInstance, Exception exception) {
        // Both an instance and an error may be present, so a non-null instance alone does not mean
        // the add succeeded.
        super(exception);
        this.coreServerInstance = coreServerInstance;
    }

    /**
     * Get the successfully added core server instance.
     * 
     * @return the successfully added core server instance or {@code null} if
     *         none was set.
     */
    public CoreServerInstance getCoreServerInstance() {
        return coreServerInstance;
    }

    public void setCoreServerInstance(CoreServerInstance coreServerInstance) {
        this.coreServerInstance = coreServerInstance;
    }

}
