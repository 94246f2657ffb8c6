/*
 * Client side of a request/reply exchange over JMS. startup must be called first: it builds a
 * producer and a private temporary queue and listens on it. Each send stamps the message with a
 * fresh UUID as its correlation ID and stores a ReplyFuture under that ID. onMessage takes the
 * future back out by the reply's correlation ID, completes it and runs the optional callback.
 * shutdown fails every future still pending, so no caller is left waiting once the session is
 * gone.
 */
package com.evleren.panel.lib.communication.jms.request;

import com.evleren.panel.lib.communication.api.HasConnectionStatus;
import com.evleren.panel.lib.communication.request.Action;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.util.WaitableBoolean;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.Topic;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends request through JMS messages.
 */
public class JMSRequestClient implements RequestClient, MessageListener {

    private static Logger logger = LoggerFactory.getLogger(JMSRequestClient.class);

    /**
     * Completion handle for one request; the reply (or a Reply wrapping an error) is stored in
     * reply before completed is set, so readers that wait on completed see it.
     */
    private static class ReplyFuture implements Future<Reply> {
        private Request request;
        private Callback callback;
        private final WaitableBoolean completed = new WaitableBoolean(false);
        private Reply reply = null;

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Once sent, a request cannot be withdrawn, so cancellation is refused rather than
            // reported as failed.
            throw new UnsupportedOperationException("Cannot cancel a request.");
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return this.completed.isTrue();
        }

        @Override
        public Reply get() throws InterruptedException, ExecutionException {
            this.completed.waitUntilTrue(0L);
            return this.reply;
        }

        @Override
        public Reply get(long timeout, TimeUnit unit) throws InterruptedException,
                ExecutionException, TimeoutException {
            // The timeout is converted to milliseconds, and completion is checked again afterwards
            // because the wait can return without the flag being set.
            this.completed.waitUntilTrue(unit.toMillis(timeout));
            if (!this.completed.isTrue())
                throw new TimeoutException("No reply received within the timeout.");
            return this.reply;
        }

    }

    /**
     * Consulted only on shutdown: JMS resources are closed only when this reports a live
     * connection.
     */
    private HasConnectionStatus connectionStatus;

    private Session session;

    /**
     * Temporary queue set as JMSReplyTo on every request, so servers send replies here and only
     * this client's consumer receives them.
     */
    private TemporaryQueue responseQueue;

    private MessageProducer producer;

    private MessageConsumer consumer;

    /**
     * Pending requests keyed by correlation ID; an entry is removed when its reply arrives or on
     * shutdown.
     */
    private final Map<String, ReplyFuture> responses = new ConcurrentHashMap<String, ReplyFuture>();

    public void setConnectionStatus(HasConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public void startup(Session session) throws JMSException {
        this.session = session;
        // A producer with no fixed destination lets each send choose a topic or queue per message.
        this.producer = session.createProducer(null);
        this.responseQueue = session.createTemporaryQueue();
        this.consumer = session.createConsumer(responseQueue);
        consumer.setMessageListener(this);
    }

    public void shutdown() throws JMSException {

        // If connectionStatus is null, or reports no connection, closing is skipped, but pending
        // futures are still failed below.
        if (connectionStatus != null && connectionStatus.isConnected()) {
            this.consumer.close();
            this.producer.close();
            this.responseQueue.delete();
        }

        // Clearing the session makes later sends throw and makes onMessage drop late replies.
        this.session = null;
        for (ReplyFuture reply : this.responses.values()) {
            try {
                IllegalStateException ex = new IllegalStateException(
                        "Connection was lost while waiting for reply.");
                reply.reply = new Reply(ex);
                reply.completed.setValue(true);
                if (reply.callback != null)
                    reply.callback.onException(ex);
            }
            catch (Exception e) {
                // A failing callback is logged so the remaining futures are still completed.
                logger.error("Exception informing callback of shutdown: ", e);
            }
        }
        this.responses.clear();
    }

    public Future<Reply> send(String channelId, Request request, Callback callback) {
        logger.debug("Sending request: [id={},r={}]", channelId, request);

        if (this.session == null)
            throw new IllegalStateException("Not currently connected to communication system.");

        ReplyFuture result = new ReplyFuture();
        result.request = request;
        result.callback = callback;

        try {
            synchronized (this.session) {
                Destination dest;
                String destName = "com.evleren.panel.request-" + channelId;
                // Durable requests go to a queue and others to a topic, both named from the
                // channel; channelId "orders" gives "com.evleren.panel.request-orders".
                dest = request.isDurable() ? session.createQueue(destName) : session
                        .createTopic(destName);

                String requestId = UUID.randomUUID().toString();
                ObjectMessage msg = this.session.createObjectMessage(request);
                msg.setStringProperty("msgType", "request");
                msg.setStringProperty("requestId", requestId);

                // Both flags are true for read requests and false for updates.
                msg.setBooleanProperty("cxpanel.mo_shortcut", !request.isUpdate());
                msg.setBooleanProperty("cxpanel.mo_cache", !request.isUpdate());

                msg.setJMSReplyTo(this.responseQueue);
                msg.setJMSCorrelationID(requestId);
                this.producer.send(dest, msg);

                // The future is stored inside the session lock, and onMessage takes the same lock,
                // so a reply cannot be looked up before its entry exists.
                this.responses.put(requestId, result);
            }
        }
        catch (Exception e) {
            // A send failure never throws to the caller; the returned future is already completed
            // with the error, and the callback or the log is told.
            result.reply = new Reply(e);
            result.completed.setValue(true);
            if (callback == null)
                logger.error("Exception sending request with no errorHandler: {}", request, e);
            else
                callback.onException(e);
        }
        return result;
    }

    /**
     * Fire-and-forget: actions always go to a topic, carry no reply address and are not tracked.
     */
    public void send(String requestType, Action action) {
        if (this.session == null)
            throw new IllegalStateException("Not current connected to communication system.");

        try {
            synchronized (session) {
                Topic topic = session.createTopic("com.evleren.panel.request-" + requestType);
                ObjectMessage msg = this.session.createObjectMessage(action);
                msg.setStringProperty("msgType", "action");

                msg.setBooleanProperty("cxpanel.mo_shortcut", true);
                msg.setBooleanProperty("cxpanel.mo_cache", true);

                this.producer.send(topic, msg);
            }
        }
        catch (JMSException e) {
            throw new RuntimeException(e);
        }
    }

    public void onMessage(Message msg) {
        Session session = this.session;
        if (session == null) {
            logger.warn("Request message received when session was null: {}", msg);
            return;
        }

        synchronized (session) {
            logger.debug("Message received: {}", msg);

            try {
                String correlationId = msg.getJMSCorrelationID();
                // remove rather than get, so a duplicate reply with the same ID finds nothing and
                // is only logged.
                ReplyFuture result = this.responses.remove(correlationId);
                if (result == null) {
                    logger.error("No reply future found for message: {}", msg);
                    return;
                }

                Request request = result.request;
                Callback callback = result.callback;
                boolean handled = false;

                try {
                    if (msg instanceof ObjectMessage) {
                        Reply reply = (Reply) ((ObjectMessage) msg).getObject();
                        // A reply carrying an exception is rethrown so it goes through the failure
                        // path below and reaches onException, not onSuccess.
                        if (reply.getException() != null)
                            throw reply.getException();

                        logger.debug("Reply received for request: [id={},req={},rep={}]", request,
                                reply);

                        result.reply = reply;
                        // The future is completed before the callback runs, so a slow or failing
                        // callback does not delay callers blocked in get.
                        result.completed.setValue(true);
                        if (callback != null) {
                            try {
                                callback.onSuccess(reply);
                            }
                            catch (Exception e) {
                                // Marks that the future already holds a successful reply; if
                                // onException then throws too, the outer handler only logs instead
                                // of replacing that reply.
                                handled = true;
                                callback.onException(e);
                            }
                        }

                        logger.debug("Done processing reply for request: {}", request);
                    }
                    else {
                        throw new IllegalArgumentException("Message was not an ObjectMessage: "
                                + msg);
                    }
                }
                catch (Exception e) {
                    if (handled) {
                        logger.error("Exception calling the onException method of a request callback: ",
                                e);
                    }
                    else {
                        // Covers a non-object message, a reply with an exception, and a failed
                        // getObject: the future gets a new Reply wrapping the exception.
                        result.reply = new Reply(e);
                        result.completed.setValue(true);

                        if (callback == null)
                            logger.error("Exception handling reply with no errorHandler: ", e);
                        else
                            callback.onException(e);
                    }
                }
            }
            catch (Exception e) {
                logger.error("Exception handling message: {}", msg, e);
            }
        }
    }

}
