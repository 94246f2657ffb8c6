/*
 * Client-side proxy for queue alerts. getAlertsFor packs the QueueAlertsService interface, the
 * method name and its arguments into a remote invocation request, and send publishes that request
 * through the UI's CommunicationModule. send then blocks the caller until the reply arrives. Any
 * failure, timeout or reply of the wrong type is rethrown as IllegalStateException, so callers get
 * either a result set or an exception.
 */
package com.evleren.panel.client.services;

import com.evleren.panel.client.module.BaseClientModule;
import com.evleren.panel.lib.communication.request.RemoteRequestInvocationListener.RRIReply;
import com.evleren.panel.lib.communication.request.RemoteRequestInvocationListener.RRIRequest;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.pbx.service.model.queuealerts.QueueAlert;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;

import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueAlertsMtlModule extends BaseClientModule implements QueueAlertsService {

    private static final Logger logger = LoggerFactory.getLogger(QueueAlertsMtlModule.class);

    public QueueAlertsMtlModule() {}

    @Override
    public void startup(ComponentContext context) {
        super.startup(context);
    }

    @Override
    public Set<QueueAlert> getAlertsFor(String queueUUID, String userUUID) {
        // Remote call to the core server's QueueAlerts service
        RRIRequest request = new RRIRequest.RequestBuilder(QueueAlertsService.class).replyWith(Set.class).method("getAlertsFor").call(queueUUID, userUUID);
        // This blocks the calling thread for up to 30 seconds.
        RRIReply response = send(request);
        // The result is read as a raw Set, so element types are not checked at this point.
        return RRIReply.getResult(Set.class,response);
    }

    public String getFactoryName() {
        return "client.services.queuealert";
    }

    public Class<?> getClassReference() {
        return QueueAlertsService.class;
    }

    private RRIReply send(Request request) {
        // The topic ends with the current core server's id, so each request goes to whichever core
        // server rootUI points at when the call is made.
        String topic = new StringBuilder().append("com.evleren.panel.server.core.queualerts.QueueAlerts.RRI-").append(rootUI.getCurrentCoreServer().getId()).toString();
        Future<Reply> result=rootUI.getModule(CommunicationModule.class).send(topic, request, new RequestClient.Callback() {
            public void onSuccess(Reply reply) {
                // This callback only logs; the value is returned through the Future below.
                logger.debug(new StringBuilder().append("CommunicationModule response: ").append(reply.getMessage()).toString());
            }

            public void onException(Exception exception) {
                // The logging and the error dialog run inside rootUI.access rather than directly
                // on the callback's thread.
                rootUI.access(()->{
                    logger.error("Exception saving contact settings: ", exception);
                    rootUI.openErrorDialog(new StringBuilder().append("There was an unexpected error in the QueueAlerts module: ").append(exception.getMessage()).toString(), exception);
                });
            }
        });
        try {
            // Interruption, failure of the Future and the 30-second timeout all end in the same
            // IllegalStateException at the catch below.
            Reply reply = result.get(30, TimeUnit.SECONDS);
            // Any other Reply subtype counts as a failure, and the exception it carries becomes
            // the cause.
            if(!(reply instanceof RRIReply)){
                throw new IllegalStateException("An errror ocured while invoking remote QueueAlerts service",reply.getException());
            }
            return (RRIReply) reply;
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            throw new IllegalStateException("QueueAlertsMtlModule failed to communicate with core server",e);
        }
    }
}
