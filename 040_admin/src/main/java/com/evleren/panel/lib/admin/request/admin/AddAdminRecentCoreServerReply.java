package com.evleren.panel.lib.admin.request.admin;

import com.evleren.panel.lib.communication.request.Reply;

/**
 * The reply indicating that the administrator was successfully added to the recently connected list.
 */
public class AddAdminRecentCoreServerReply extends Reply
{
    private static final long serialVersionUID = 1L;

    /**
     * An instance where an error occured trying to perform the request.
     *
     * @param exception the exception causing this error
     */
    public AddAdminRecentCoreServerReply(Exception exception)
    {
        // Passing an exception marks the reply as failed. The no-argument constructor stands for
        // success.
        super(exception);
    }

    /**
     * Default constructor.
     */
    public AddAdminRecentCoreServerReply()
    {
    }
}
