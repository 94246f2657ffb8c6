package com.evleren.panel.lib.admin.request.coreserver;

import com.evleren.panel.lib.communication.request.Reply;

/**
 * The reply to a request to edit a core server instance. Indicates if 
 * everything went fine by setting or not setting an error on the super
 * class reply.
 * 
 * @see CoreServerEditRequest
 */
public class CoreServerEditReply extends Reply {

    private static final long serialVersionUID = 1L;

    /**
     * Create a reply for an edit request that failed.
     * 
     * @param exception
     *            The exception indicating what went wrong.
     * @see Reply#Reply(Exception)
     */
    public CoreServerEditReply(Exception exception) {
        // Only an error is carried; unlike the add reply, no instance comes back.
        super(exception);
    }

    /**
     * Create a reply for a successful edit request.
     */
    public CoreServerEditReply() {}

}
