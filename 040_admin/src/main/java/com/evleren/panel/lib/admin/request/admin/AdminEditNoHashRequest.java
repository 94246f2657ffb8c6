package com.evleren.panel.lib.admin.request.admin;

import com.evleren.panel.lib.admin.model.Administrator;

/**
 * Edit an administrator without hashing the password.
 */
public class AdminEditNoHashRequest extends AdminEditRequest
{
    /**
     * Adds no state to AdminEditRequest. Only its class sets it apart.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Create a new request.
     */
    public AdminEditNoHashRequest()
    {
    }

    /**
     * Create a new request with the specified administrator.
     *
     * @param administrator the administrator to modify
     */
    public AdminEditNoHashRequest(Administrator administrator)
    {
        // Going through the parent constructor also sets the update flag.
        super(administrator);
    }
}
