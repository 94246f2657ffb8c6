package com.evleren.panel.lib.admin.request.admin;

import com.evleren.panel.lib.communication.request.Reply;

/**
 * The reply returned after trying to edit an administrator.
 */
public class AdminEditReply extends Reply
{
    /**
     * An exception marks the edit as failed.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new administrator edit reply instance with an error.
     *
     * @param exception the error encountered trying to edit the administrator
     */
    public AdminEditReply(Exception exception)
    {
        // The no-argument constructor means the edit succeeded.
        super(exception);
    }

    /**
     * Create a reply with no error.
     */
    public AdminEditReply()
    {
    }
}
