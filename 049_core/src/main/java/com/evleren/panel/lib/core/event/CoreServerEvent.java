/*
 * Adds the id of the originating core server to a system event. The id goes into the shared
 * properties map under "coreServerId", next to the entries that subclasses add.
 */
package com.evleren.panel.lib.core.event;

/**
 * Core server event.
 *
 */
public abstract class CoreServerEvent extends SystemEvent
{
    private static final long serialVersionUID = -8189568993470808604L;
    
    public CoreServerEvent(String type, String coreServerId)
    {
        super(type);
        properties.put("coreServerId", coreServerId);
    }

    public String getCoreServerId()
    {
        return (String) properties.get("coreServerId");
    }

    public void setCoreServerId(String coreServerId)
    {
        properties.put("coreServerId", coreServerId);
    }
}
