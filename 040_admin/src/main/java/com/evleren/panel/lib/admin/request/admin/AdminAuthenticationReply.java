package com.evleren.panel.lib.admin.request.admin;

import com.evleren.panel.lib.communication.request.Reply;

/**
 * The reply indicating whether the administration authentication was successful.
 */
public class AdminAuthenticationReply extends Reply
{
    /**
     * The no-argument constructor stands for a successful authentication.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Default constructor.
     */
    public AdminAuthenticationReply()
    {
    }

    /**
     * An instance where an error occured trying to perform the request.
     *
     * @param exception the exception causing this error
     */
    public AdminAuthenticationReply(Exception exception)
    {
        // An exception marks the authentication as failed.
        super(exception);
    }
}
