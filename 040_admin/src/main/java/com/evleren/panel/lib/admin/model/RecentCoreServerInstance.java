/*
 * Pairs a CoreServerInstance with a long time value, fixed at construction, with no setters and no
 * change events.
 */
package com.evleren.panel.lib.admin.model;

import com.evleren.panel.lib.communication.mtl.api.ModelObject;

public class RecentCoreServerInstance extends ModelObject {
    private CoreServerInstance coreServerInstance;
    /**
     * Stored as given; this class does not interpret the value.
     */
    private long time;
    private static final long serialVersionUID = 1L;

    public RecentCoreServerInstance() {}

    public RecentCoreServerInstance(final CoreServerInstance coreServerInstance,
            final long time) {
        this.coreServerInstance = coreServerInstance;
        this.time = time;
    }

    public CoreServerInstance getCoreServerInstance() {
        return this.coreServerInstance;
    }


    public long getTime() {
        return this.time;
    }
}
