/*
 * Connects the call history service to the request server and the event publisher. Startup, which
 * needs the request server and call history service already set, registers this object for
 * requests under a name suffixed with the server id and subscribes to new records; shutdown undoes
 * both. Single- and multi-extension history requests are checked, paged through the service and
 * answered with a reply holding a copy of the page. Each new record the service reports is
 * republished as an event whose id carries the server id and the record's extension.
 */
package com.evleren.panel.server.core.pbx.callhistory;

import com.evleren.panel.lib.communication.event.Event;
import com.evleren.panel.lib.communication.event.EventPublisher;
import com.evleren.panel.lib.communication.request.Action;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.pbx.event.callhistory.CallHistoryEvent;
import com.evleren.panel.lib.pbx.model.CallHistoryRecord;
import com.evleren.panel.lib.pbx.request.callhistory.CallHistoryReply;
import com.evleren.panel.lib.pbx.request.callhistory.MultiExtensionCallHistoryRequest;
import com.evleren.panel.lib.pbx.request.callhistory.SingleExtensionCallHistoryRequest;
import com.evleren.panel.lib.pbx.service.callhistory.CallHistoryListener;
import com.evleren.panel.lib.pbx.service.callhistory.CallHistoryService;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts both as the request handler and as the service's listener, so startup makes one
 * registration of each.
 */
public class CallHistoryRequestManager implements RequestServer.RequestListener, CallHistoryListener {
    private static final Logger logger = LoggerFactory.getLogger(CallHistoryRequestManager.class);
    
/* ************************************************************************* *
 * DECLARATIVE SERVICES                                                      *
 * ************************************************************************* */
    private String coreServerId;
    private RequestServer requestServer;
    private EventPublisher eventPublisher;
    private CallHistoryService callHistoryService;
    
    public void setRequestServer(RequestServer requestServer) {
        this.requestServer = requestServer;
    }
    public void setEventPublisher(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }
    public void bindCallHistoryService(CallHistoryService callHistoryService) {
        this.callHistoryService = callHistoryService;
    }
    public void startup(ComponentContext context) {
        BundleContext bundleContext = context.getBundleContext();
        this.coreServerId = bundleContext.getProperty("com.evleren.panel.server.id");
        // Checked before anything registers, so a missing id leaves no listener behind.
        if (this.coreServerId == null)
            throw new IllegalArgumentException("No server id provided.");
        
        // The same name is rebuilt in shutdown to unregister, so both strings must stay identical.
        this.requestServer.registerRequestListener("com.evleren.panel.server.core.pbx.callhistory.request-" + this.coreServerId, this);
        logger.debug("Listening for call history requests.");
        
        // From here on, each record stored by the service comes back through newCallHistoryRecord.
        this.callHistoryService.addCallHistoryListener(this);
    }
    public void shutdown() {
        this.callHistoryService.removeCallHistoryListener(this);
        this.requestServer.unregisterRequestListener("com.evleren.panel.server.core.pbx.callhistory.request-" + this.coreServerId);
        logger.debug("No longer listening for call history requests.");
    }
    
    
/* ************************************************************************* *
 * REQUEST SERVER REQUEST LISTENER API                                       *
 * ************************************************************************* */
    @Override
    public Reply handleRequest(Request request) {
        if (request instanceof SingleExtensionCallHistoryRequest) {
            return handle((SingleExtensionCallHistoryRequest) request);
        }
        else if (request instanceof MultiExtensionCallHistoryRequest) {
            return handle((MultiExtensionCallHistoryRequest) request);
        }        
        
        // Any other request type gets a reply carrying an exception instead of a thrown error.
        return new Reply(new Exception("Invalid request"));
    }
    @Override
    public void handleAction(Action action) {
        // We don't handle any actions.
    }
    
    private Reply handle(SingleExtensionCallHistoryRequest request) {
        logger.debug("Handling single extension request for {}, from {} to {}",
                new Object[] { request.getExtension(), request.getStart(), request.getEnd() });
        
        // Start equal to end passes and yields an empty page; start 5 with end 3 is rejected here,
        // and so is a negative start, which would otherwise reach subList with a negative index.
        if (request.getStart() < 0 || request.getStart() > request.getEnd()) {
            return new Reply(new IllegalArgumentException("Start < 0 or end < start"));
        }
        
        
        List<CallHistoryRecord> result = this.callHistoryService.getNByExtension(request.getExtension(), request.getStart(), request.getEnd());
        
        // The service returns a subList view over the mapper's full result; copying it into an
        // ArrayList gives the reply its own list holding only the page.
        return new CallHistoryReply(new ArrayList<CallHistoryRecord>(result));
    }
    private Reply handle(MultiExtensionCallHistoryRequest request) {
        logger.debug("Handling multi extension request for {}, from {} to {}",
                new Object[] { request.getExtensions(), request.getStart(), request.getEnd() });
        
        // Same bounds rule as the single-extension case.
        if (request.getStart() < 0 || request.getStart() > request.getEnd()) {
            return new Reply(new IllegalArgumentException("Start < 0 or end < start"));
        }
        
        
        List<CallHistoryRecord> result = this.callHistoryService.getNByExtensions(request.getExtensions(), request.getStart(), request.getEnd());
        
        // Copied for the same reason as in the single-extension handler.
        return new CallHistoryReply(new ArrayList<CallHistoryRecord>(result));
    }
    
    
/* ************************************************************************* *
 * CALL HISTORY SERVICE LISTENER API                                         *
 * ************************************************************************* */
    @Override
    public void newCallHistoryRecord(CallHistoryRecord callHistoryRecord) {
        Event event = new CallHistoryEvent(callHistoryRecord);
        // The id ends in the server id and the record's extension, so one id is produced per
        // server and extension; a record whose extension is null still gets an id, ending in the
        // text null.
        event.setEventId("com.evleren.panel.pbx.callhistory.new_call_history_event-" + this.coreServerId + "-" + callHistoryRecord.getExtension());
        
        try {
            // Publish failures are logged here and not passed back to the service that fired the
            // callback.
            this.eventPublisher.send(event);
        }
        catch (Exception e) {
            logger.error("Exception attempting to fire event on new call history record: ", e);
        }
    }
}
