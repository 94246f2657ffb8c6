package com.evleren.panel.lib.admin.request.admin;

import com.evleren.panel.lib.admin.model.Administrator;
import com.evleren.panel.lib.communication.request.Request;

/**
 * The request to edit an administrator.
 */
public class AdminEditRequest extends Request
{
    private Administrator administrator;

    private static final long serialVersionUID = 1L;

    /**
     * Create a new request.
     */
    protected AdminEditRequest()
    {
        // Protected, so only subclasses and this package can use it. It leaves the update flag
        // unset.
        super();
    }

    /**
     * Create a new request with the specified administrator.
     *
     * @param administrator the administrator to modify
     */
    public AdminEditRequest(Administrator administrator)
    {
        super();
        this.administrator = administrator;
        // Only this constructor flags the request as an update.
        this.setUpdate(true);
    }

    /**
     * Returns the administrator to modify.
     *
     * @return the administrator to modify
     */
    public Administrator getAdministrator()
    {
        return this.administrator;
    }
}
