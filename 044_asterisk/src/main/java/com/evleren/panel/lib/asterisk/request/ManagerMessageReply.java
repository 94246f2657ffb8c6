/*
 * A Reply that carries its result in one of three shapes: a set of ManagerEvent objects, a single
 * ManagerResponse, or an exception passed to the Reply superclass. Each one-argument constructor
 * fills only its own field and leaves the other null. Readers therefore check which getter returns
 * a non-null value.
 */
package com.evleren.panel.lib.asterisk.request;

import com.evleren.panel.lib.communication.request.Reply;

import java.util.Set;

import org.asteriskjava.manager.event.ManagerEvent;
import org.asteriskjava.manager.response.ManagerResponse;

public class ManagerMessageReply extends Reply {

    private Set<ManagerEvent> responseEvents;

    private ManagerResponse managerResponse;

    private static final long serialVersionUID = 1L;

    public ManagerMessageReply() {
        super();
    }

    /**
     * The given set reference is stored as is; only the events field is filled, and
     * managerResponse stays null.
     */
    public ManagerMessageReply(Set<ManagerEvent> responseEvents) {
        super();
        this.responseEvents = responseEvents;
    }

    public ManagerMessageReply(ManagerResponse managerResponse) {
        super();
        this.managerResponse = managerResponse;
    }

    public ManagerMessageReply(Exception exception) {
        super(exception);
    }

    public Set<ManagerEvent> getResponseEvents() {
        return this.responseEvents;
    }

    public void setResponseEvents(Set<ManagerEvent> responseEvents) {
        this.responseEvents = responseEvents;
    }

    public ManagerResponse getManagerResponse() {
        return this.managerResponse;
    }

    public void setManagerResponse(ManagerResponse managerResponse) {
        this.managerResponse = managerResponse;
    }
}
