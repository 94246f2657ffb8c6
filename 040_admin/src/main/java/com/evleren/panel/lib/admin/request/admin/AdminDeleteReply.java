package com.evleren.panel.lib.admin.request.admin;

import com.evleren.panel.lib.communication.request.Reply;

/**
 * The reply upon an administrator delete
 */
public class AdminDeleteReply extends Reply
{
    /**
     * The no-argument constructor means the delete succeeded.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Create a new successful reply.
     */
    public AdminDeleteReply()
    {
    }

    /**
     * Create a new error reply.
     *
     * @param exception the error
     */
    public AdminDeleteReply(Exception exception)
    {
        // An exception marks the delete as failed.
        super(exception);
    }
}
