/*
 * Client request that replaces a session's event filters. Jackson fills it through the no-argument
 * constructor and setFilters, and a missing filters field leaves an empty set, which clears all
 * filtering.
 */
package com.evleren.panel.ws.event.message;

import java.util.HashSet;
import java.util.Set;

public class FilterMessage extends CorrelatedWebsocketMessage {

	private static final long serialVersionUID = 7284785638565689841L;

	private Set<MessageFilter> filters = new HashSet<MessageFilter>();
    
    public FilterMessage() {
    	//Do nothing
    }
    
    public FilterMessage(String type, String correlationId) {
    	super(type, correlationId);
    }

    public Set<MessageFilter> getFilters() {
        return filters;
    }

    public void setFilters(final Set<MessageFilter> filters) {
        this.filters = filters;
    }
}
