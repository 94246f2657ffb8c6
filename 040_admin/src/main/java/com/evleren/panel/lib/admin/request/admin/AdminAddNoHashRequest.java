package com.evleren.panel.lib.admin.request.admin;

import com.evleren.panel.lib.admin.model.Administrator;

/**
 * Add the administrator without hashing the password.
 */
public class AdminAddNoHashRequest extends AdminAddRequest
{
    /**
     * Adds no state to AdminAddRequest. Only its class sets it apart.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Create a new request.
     */
    public AdminAddNoHashRequest()
    {
    }

    /**
     * Create a new request with the specified administrator.
     *
     * @param administrator the administrator to add
     */
    public AdminAddNoHashRequest(Administrator administrator)
    {
        // Stores the administrator through the parent constructor.
        super(administrator);
    }
}
