package com.evleren.panel.lib.core.event;

import com.evleren.panel.lib.communication.event.Event;
import com.evleren.panel.lib.core.FrameworkConstants;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An event described entirely by its property map, which is what the websocket event feed sends
 * and filters on. The type is recorded under "type".
 */
public abstract class SystemEvent extends Event
{
    private static final long serialVersionUID = 1L;

    protected final Map<String, Object> properties = new LinkedHashMap<String, Object>();

    public SystemEvent(String type)
    {
        super();
        setEventId(FrameworkConstants.SYSTEM_EVENT_ID);
        properties.put("type", type);
    }

    public String getType()
    {
        return (String) properties.get("type");
    }

    public Map<String, Object> getProperties()
    {
        return properties;
    }

    public boolean hasProperty(String name)
    {
        return properties.containsKey(name);
    }

    public Object getProperty(String name)
    {
        return properties.get(name);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + " " + properties;
    }
}
