/*
 * Bundles a status sync configuration with a map from string keys to integer priorities and flags
 * the request as an update.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskStatusSyncConfig;
import com.evleren.panel.lib.communication.request.Request;

import java.util.Map;

public class AsteriskUserStatusSyncEditRequest extends Request {
    private static final long serialVersionUID = 1L;
    private final AsteriskStatusSyncConfig asteriskStatusSyncConfig;
    /**
     * Keys and priority values pass through untouched; no ordering, range or duplicate check is
     * done here, and the map is shared with the caller.
     */
    private final Map<String, Integer> statusPriorities;

    /**
     * Both values must be given here, as there is no no-argument constructor and the fields are
     * final.
     */
    public AsteriskUserStatusSyncEditRequest(final AsteriskStatusSyncConfig asteriskStatusSyncConfig,
            final Map<String, Integer> statusPriorities) {
        this.asteriskStatusSyncConfig = asteriskStatusSyncConfig;
        this.statusPriorities = statusPriorities;
        setUpdate(true);
    }

    public AsteriskStatusSyncConfig getAsteriskStatusSyncConfig() {
        return asteriskStatusSyncConfig;
    }

    public Map<String, Integer> getStatusPriorities() {
        return statusPriorities;
    }
}
