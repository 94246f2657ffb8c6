package com.evleren.panel.lib.admin.request.admin;

import com.evleren.panel.lib.communication.request.Action;

/**
 * An action to install the available system update.
 */
public class InstallSystemUpdate extends Action
{
    /**
     * Carries no data. The class alone names the action.
     */
    private static final long serialVersionUID = 1L;
}
