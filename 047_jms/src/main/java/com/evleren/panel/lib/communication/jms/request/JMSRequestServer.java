/*
 * Server side of the JMS request/reply exchange. For each registered request ID it listens on both
 * a topic and a queue of the same name and passes each incoming object to that ID's
 * RequestListener. Actions are handled with no reply. For requests, the incoming message is kept
 * until respond sends the reply to its JMSReplyTo address with the same correlation ID. Listeners
 * may be registered before startup; they are kept in a map and bound to JMS when a session
 * arrives. The read/write lock keeps registration from overlapping startup or shutdown, and
 * sessionLock serializes every use of the shared session.
 */
package com.evleren.panel.lib.communication.jms.request;

import com.evleren.panel.lib.communication.api.HasConnectionStatus;
import com.evleren.panel.lib.communication.request.Action;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.util.execute.TaskExecutorService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service that is started and runs on the server side. Listens for requests from client.
 */
public class JMSRequestServer implements RequestServer {

    private static Logger logger = LoggerFactory.getLogger(JMSRequestServer.class);

    private HasConnectionStatus connectionStatus;

    private TaskExecutorService executor;

    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Every registered listener, kept across shutdown so the next startup binds them again.
     */
    private final ConcurrentMap<String, RequestListener> requestListeners = new ConcurrentHashMap<String, RequestListener>();

    private final ConcurrentMap<String, MessageConsumer> topicConsumers = new ConcurrentHashMap<String, MessageConsumer>();

    private final Map<String, MessageConsumer> queueConsumers = new ConcurrentHashMap<String, MessageConsumer>();

    /**
     * Request messages awaiting a reply, keyed by the Request object itself, so respond finds them
     * through Request's equals and hashCode.
     */
    private final Map<Request, ObjectMessage> unhandledRequests = new ConcurrentHashMap<Request, ObjectMessage>();

    private Session session;

    private MessageProducer producer;

    private final Object sessionLock = new Object();

    /**
     * @param connectionStatus The connectionStatus to set.
     */
    public void setConnectionStatus(HasConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    /**
     * @param executor The executor to set.
     */
    public void setExecutor(TaskExecutorService executor) {
        this.executor = executor;
    }

    public void startup(Session session) throws JMSException {
        this.lock.writeLock().lock();
        try {
            this.session = session;
            // Destination-less producer; respond passes each reply's destination at send time.
            this.producer = session.createProducer(null);
            for (final Map.Entry<String, RequestListener> entry : this.requestListeners.entrySet()) {
                // With an executor, binding runs asynchronously and may finish after startup
                // returns; without one it happens inline under the write lock.
                if (this.executor != null)
                    this.executor.execute(new Runnable() {
                        public void run() {
                            doRegisterListener(entry.getKey(), entry.getValue());
                        }
                    });
                else
                    doRegisterListener(entry.getKey(), entry.getValue());
            }
        }
        finally {
            this.lock.writeLock().unlock();
        }
    }

    public void shutdown() throws JMSException {
        this.lock.writeLock().lock();
        try {
            // Consumers are closed but the listeners stay in requestListeners for the next
            // startup.
            for (Map.Entry<String, RequestListener> entry : this.requestListeners.entrySet())
                doUnregisterListener(entry.getKey());

            if (this.connectionStatus != null && this.connectionStatus.isConnected())
                this.producer.close();
        }
        finally {
            this.lock.writeLock().unlock();
        }
    }

    public void registerRequestListener(final String requestId, final RequestListener listener) {
        this.lock.readLock().lock();
        try {
            // A second registration for the same ID fails instead of replacing the first listener.
            if (this.requestListeners.putIfAbsent(requestId, listener) != null)
                throw new IllegalStateException("Listener already registered at " + requestId);

            // Without a session the listener is only stored; startup binds it later.
            if (this.session != null) {
                if (this.executor != null) {
                    this.executor.execute(new Runnable() {
                        public void run() {
                            doRegisterListener(requestId, listener);
                        }
                    });
                }
                else {
                    doRegisterListener(requestId, listener);
                }
            }
        }
        finally {
            this.lock.readLock().unlock();
        }
    }

    public void unregisterRequestListener(final String requestId) {

        logger.debug("Unregistering request listener requestId:{}", requestId);

        this.lock.readLock().lock();
        try {
            this.requestListeners.remove(requestId);
            if (this.session != null)
                doUnregisterListener(requestId);
        }
        finally {
            this.lock.readLock().unlock();
        }
    }

    public void respond(Request request, Reply reply) {
        // Throws a NullPointerException if no connection status was set.
        if (!this.connectionStatus.isConnected())
            throw new IllegalStateException("Connection lost.");

        // Removing the stored message means a second respond for the same request throws instead
        // of sending twice.
        ObjectMessage requestMsg = this.unhandledRequests.remove(request);
        if (requestMsg == null)
            throw new IllegalStateException("Request message not found for request: " + request);

        try {
            synchronized (this.sessionLock) {
                ObjectMessage replyMsg = this.session.createObjectMessage(reply);
                replyMsg.setStringProperty("msgType", "reply");
                replyMsg.setStringProperty("requestId",
                        requestMsg.getStringProperty("requestId"));

                replyMsg.setBooleanProperty("cxpanel.mo_shortcut", true);
                replyMsg.setBooleanProperty("cxpanel.mo_cache", true);

                replyMsg.setJMSCorrelationID(requestMsg.getJMSCorrelationID());

                logger.debug("Sending response to {}", requestMsg.getJMSReplyTo());

                // Sent to the client's JMSReplyTo, which JMSRequestClient sets to its temporary
                // queue.
                this.producer.send(requestMsg.getJMSReplyTo(), replyMsg);
            }
        }
        catch (JMSException e) {
            throw new RuntimeException(e);
        }
    }

    private void doRegisterListener(final String requestId, final RequestListener listener) {
        try {
            MessageConsumer topicConsumer;
            synchronized (this.sessionLock) {
                Topic topic = this.session.createTopic("com.evleren.panel.request-" + requestId);
                topicConsumer = this.session.createConsumer(topic);
            }

            // startup and registerRequestListener can both schedule a binding for the same ID; the
            // loser of putIfAbsent closes its extra consumer, so each ID keeps one topic consumer
            // and one queue consumer.
            if (this.topicConsumers.putIfAbsent(requestId, topicConsumer) == null) {
                logger.debug("Registering request listener requestId:{} listener:{}", requestId,
                        listener);

                topicConsumer.setMessageListener(new MessageListener() {
                    public void onMessage(Message msg) {
                        handleMessage(listener, requestId, msg);
                    }
                });

                MessageConsumer queueConsumer;
                synchronized (this.sessionLock) {
                    // The queue has the same name as the topic, matching the client, which sends
                    // durable requests to a queue and others to a topic.
                    Destination queue = this.session.createQueue("com.evleren.panel.request-"
                            + requestId);
                    queueConsumer = this.session.createConsumer(queue);
                }

                queueConsumer.setMessageListener(new MessageListener() {
                    public void onMessage(Message msg) {
                        handleMessage(listener, requestId, msg);
                    }
                });

                this.queueConsumers.put(requestId, queueConsumer);
            }
            else {
                topicConsumer.close();
            }
        }
        catch (JMSException e) {
            throw new RuntimeException(e);
        }
    }

    private void doUnregisterListener(String requestId) {

        // Map entries are dropped even when disconnected, so a later doRegisterListener is not
        // blocked by stale consumers.
        MessageConsumer topicConsumer = this.topicConsumers.remove(requestId);
        MessageConsumer queueConsumer = this.queueConsumers.remove(requestId);

        if (this.connectionStatus == null || !this.connectionStatus.isConnected())
            return;

        if (topicConsumer != null) {
            try {
                // Each close has its own try, so a failure on the topic consumer does not leave
                // the queue consumer open.
                topicConsumer.close();
            }
            catch (Exception e) {
                logger.error("Exception closing topic consumer: ", e);
            }
        }

        if (queueConsumer != null) {
            try {
                queueConsumer.close();
            }
            catch (Exception e) {
                logger.error("Exception closing queue consumer: ", e);
            }
        }
    }

    private void handleMessage(RequestServer.RequestListener listener, String requestId, Message msg) {

        logger.debug("Received request message: [requestId={},msg={}]", requestId, msg);

        try {
            // A non-object message fails this cast; the error is logged and nothing is sent back.
            Object obj = ((ObjectMessage) msg).getObject();

            if (obj instanceof Action) {
                Action action = (Action) obj;
                listener.handleAction(action);
            }
            else {
                Request request = (Request) obj;
                // Stored before the listener runs, because the listener may call respond itself
                // before returning.
                this.unhandledRequests.put(request, (ObjectMessage) msg);
                handleRequest(listener, request);
            }
        }
        catch (Exception e) {
            logger.error("Exception handling message: {}", msg, e);
        }
    }

    private void handleRequest(RequestListener listener, Request request) {

        Reply reply = null;

        try {
            reply = listener.handleRequest(request);
        }
        catch (Exception e) {
            // The listener's exception is sent back as the reply, so the client's future completes
            // with an error instead of waiting.
            logger.error("Exception handling request, going to return generic error reply: ", e);
            respond(request, new Reply(e));
            return;
        }

        // A null reply sends nothing now and leaves the stored message in place, so respond can
        // still be called for this request later.
        if (reply != null)
            respond(request, reply);
    }

}
