package com.evleren.panel.lib.admin.request.admin;

import com.evleren.panel.lib.admin.model.Administrator;
import com.evleren.panel.lib.communication.request.Request;

/**
 * The request to add an administrator.
 */
public class AdminAddRequest extends Request
{
    /**
     * There is no setter. The value is fixed at construction and stays null after the no-argument
     * constructor.
     */
    private Administrator administrator;

    private static final long serialVersionUID = 1L;

    /**
     * Create a new request.
     */
    public AdminAddRequest()
    {
    }

    /**
     * Create a new request with the specified administrator.
     *
     * @param administrator the administrator to add
     */
    public AdminAddRequest(Administrator administrator)
    {
        // Stored as passed in.
        this.administrator = administrator;
    }

    /**
     * Returns the administrator to add.
     *
     * @return the administrator to add
     */
    public Administrator getAdministrator()
    {
        return this.administrator;
    }
}
