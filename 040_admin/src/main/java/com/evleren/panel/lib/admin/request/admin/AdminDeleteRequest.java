package com.evleren.panel.lib.admin.request.admin;

import com.evleren.panel.lib.admin.model.Administrator;
import com.evleren.panel.lib.communication.request.Request;

import java.util.Set;

/**
 * A request to delete administrative users
 */
public class AdminDeleteRequest extends Request
{
    /**
     * Null after the no-argument constructor. Callers must handle that.
     */
    private Set<Administrator> administrators;

    private static final long serialVersionUID = 1L;

    /**
     * Create a new request.
     */
    public AdminDeleteRequest()
    {
        super();
    }

    /**
     * Create a new delete request.
     *
     * @param administrators the administrators to be deleted
     */
    public AdminDeleteRequest(Set<Administrator> administrators)
    {
        super();
        // The set is kept as passed, not copied, so later changes by the caller show up in this
        // request.
        this.administrators = administrators;
    }

    /**
     * Get the administrators to delete.
     *
     * @return the administrators to delete
     */
    public Set<Administrator> getAdministrators()
    {
        return this.administrators;
    }
}
