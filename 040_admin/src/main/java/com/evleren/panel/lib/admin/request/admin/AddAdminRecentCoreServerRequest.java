package com.evleren.panel.lib.admin.request.admin;

import com.evleren.panel.lib.admin.model.Administrator;
import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.communication.request.Request;

/**
 * A request to add an administrator with a core server instance to the recently
 * used list.
 */
public class AddAdminRecentCoreServerRequest extends Request
{
    /**
     * Both fields stay null after the no-argument constructor until their setters are called.
     */
    private Administrator administrator;
    private CoreServerInstance coreServerInstance;

    private static final long serialVersionUID = 1L;

    /**
     * Create a new instance.
     */
    public AddAdminRecentCoreServerRequest()
    {
    }

    /**
     * Create a new instance.
     *
     * @param administrator     the administrator
     * @param coreServerInstance the core instance to add to the recently used list
     */
    public AddAdminRecentCoreServerRequest(Administrator administrator, CoreServerInstance coreServerInstance)
    {
        this.administrator = administrator;
        this.coreServerInstance = coreServerInstance;
    }

    /**
     * Return the administrator.
     *
     * @return the administrator
     */
    public Administrator getAdministrator()
    {
        return this.administrator;
    }

    /**
     * Set the administrator.
     *
     * @param administrator the new administrator
     */
    public void setAdministrator(Administrator administrator)
    {
        // Unlike the model classes, these setters fire no change events.
        this.administrator = administrator;
    }

    /**
     * Return the core instance to add to the recently used list.
     *
     * @return the core instance to add
     */
    public CoreServerInstance getCoreServerInstance()
    {
        return this.coreServerInstance;
    }

    /**
     * Set the core instance to add to the recently used list.
     *
     * @param coreServerInstance the new core instance
     */
    public void setCoreServerInstance(CoreServerInstance coreServerInstance)
    {
        // Replaces the instance to record. The administrator is left unchanged.
        this.coreServerInstance = coreServerInstance;
    }
}
