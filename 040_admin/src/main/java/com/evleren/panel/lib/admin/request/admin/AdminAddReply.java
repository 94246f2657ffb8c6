package com.evleren.panel.lib.admin.request.admin;

import com.evleren.panel.lib.communication.request.Reply;

/**
 * The reply returned after trying to add an administrator.
 */
public class AdminAddReply extends Reply
{
    /**
     * Changing this value makes replies serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 2313607272943538833L;

    /**
     * Create a new reply instance.
     */
    public AdminAddReply() 
    {
    }

    /**
     * Creates a new Admin add reply instance with an error.
     *
     * @param exception the error encountered trying to add the administrator
     */
    public AdminAddReply(Exception exception)
    {
        // An exception marks the add as failed. The no-argument constructor means success.
        super(exception);
    }
}
