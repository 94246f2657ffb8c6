package com.evleren.panel.lib.communication.mtl.manager;

import com.evleren.panel.lib.communication.api.MessageException;
import com.evleren.panel.lib.communication.event.api.Event;
import com.evleren.panel.lib.communication.event.manager.EventManager;
import com.evleren.panel.lib.communication.event.manager.EventManagerConnection;
import com.evleren.panel.lib.communication.event.manager.IEventListener;
import com.evleren.panel.lib.communication.jms.IJMSConnection;
import com.evleren.panel.lib.communication.jms.IJMSConnectionListener;
import com.evleren.panel.lib.communication.jms.IJMSTopicListener;
import com.evleren.panel.lib.communication.jms.JMSTopicConnection;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.communication.mtl.api.ModelEvent;
import com.evleren.panel.lib.communication.mtl.api.ModelRegisteredEvent;
import com.evleren.panel.lib.communication.mtl.api.ModelRequest;
import com.evleren.panel.lib.communication.mtl.api.ModelUnregisteredEvent;
import com.evleren.panel.lib.communication.util.CommunicationManager;
import com.evleren.panel.lib.util.BPConcurrentHashMap;
import com.evleren.panel.lib.util.Utilities;
import com.evleren.panel.lib.util.WaitableBoolean;
import com.evleren.panel.lib.util.Xvrks;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeoutException;

import javax.jms.Message;

import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.command.ConnectionId;
import org.apache.activemq.command.RemoveInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks remote models by transport key. Model requests go out through eventManager.
 * Registrations, unregistrations and model events arrive through eventManagerConnection. The
 * advisory topic reports vanished connections so their models can be unregistered.
 */
public class ModelTransportManagerConnection implements IEventListener, IJMSTopicListener, IJMSConnectionListener
{
    private EventManagerConnection eventManagerConnection;
    private EventManager           eventManager;
    private JMSTopicConnection     advisoryTopicConnection;

    private BPConcurrentHashMap<String, ModelReceiver>                modelReceivers;
    private BPConcurrentHashMap<String, CopyOnWriteArraySet<String>>  providerMap;
    private BPConcurrentHashMap<String, CopyOnWriteArraySet<IModelListener>> modelListeners;
    private BPConcurrentHashMap<String, CopyOnWriteArrayList<ModelEvent>>    eventBuffers;

    private IJMSConnectionListener connectionListener;

    private boolean forceSerialization = false;

    private static String keyStoreName;
    private static String keyStorePassword;
    private static String trustStoreName;
    private static String trustStorePassword;

    private static Logger logger = LoggerFactory.getLogger(ModelTransportManagerConnection.class);

    /**
     * Runs once when the class loads. A decode failure is only printed; the class still loads with
     * these fields left null.
     */
    static
    {
        try
        {
            keyStoreName = new String(Xvrks.decode("Y2xpZW50Lmtz"));
            keyStorePassword = new String(Xvrks.decode("NDWxGCfluXJio6EwC1OiRb=="));
            trustStoreName = new String(Xvrks.decode("Y2xpZW50LnRz"));
            trustStorePassword = new String(Xvrks.decode("OGqnl8QQS9F3J3uvo3qA"));
        }
        catch(Exception e)
        {
            System.err.println("FAILED TO DECODE CLIENT BROKER SSL INFO");
        }
    }

    @SuppressWarnings("unchecked")
    public ModelTransportManagerConnection(final CommunicationManager.TransportType type,
                final String host,
                final int port,
                final String userName,
                final String password,
                final String connectionId,
                final IJMSConnection.Type connectionType,
                final ExecutorService executorService)
    {
        this.modelListeners = new BPConcurrentHashMap<String, CopyOnWriteArraySet<IModelListener>>();
        this.modelReceivers = new BPConcurrentHashMap<String, ModelReceiver>();
        this.providerMap = new BPConcurrentHashMap<String, CopyOnWriteArraySet<String>>();
        this.eventBuffers   = new BPConcurrentHashMap<String, CopyOnWriteArrayList<ModelEvent>>();

        // Outgoing channel, used only for sending ModelRequest messages.
        this.eventManager = new EventManager(type,
                    host,
                    port,
                    "com.evleren.panel.mtl.request",
                    connectionId,
                    connectionType,
                    userName,
                    password,
                    executorService);

        // Incoming channel. Its filter values are added per transport key in addModelListener.
        this.eventManagerConnection = new EventManagerConnection(type,
                    host,
                    port,
                    "com.evleren.panel.mtl.event",
                    connectionId,
                    connectionType,
                    userName,
                    password,
                    null,
                    executorService);

        this.eventManagerConnection.setDeserializationFilterKey("mtl_deserialize_transport_key");

        // The VM transport attaches to an existing in-process broker (create=false) and waits up
        // to 10000 ms for it to start. Otherwise a plain TCP URI is built from host and port.
        String hostValue = type == CommunicationManager.TransportType.VM ?
                             "vm://com.evleren.panel.broker?create=false&waitForStart=10000" : 
                             "tcp://" + host + ":" + port;
        // Connection advisories provide the RemoveInfo messages handled in handleMessage.
        this.advisoryTopicConnection =  new JMSTopicConnection("ActiveMQ.Advisory.Connection",
        hostValue, null, null, userName, password, "", connectionType, connectionId, 1000, executorService);

        this.eventManagerConnection.addEventListener("12132d0cbec9be0169612cb3bf17e606", this);
        this.advisoryTopicConnection.setJMSTopicListener(this);
    }

    public void setConnectionListener(IJMSConnectionListener connectionListener)
    {
        this.connectionListener = connectionListener;
    }

    public IJMSConnectionListener getConnectionListener()
    {
        return connectionListener;
    }

    public BPConcurrentHashMap<String, ModelReceiver> getModelReceivers()
    {
        return modelReceivers;
    }

    public boolean isForceSerialization()
    {
        return forceSerialization;
    }

    /**
     * Keeps both managers' serialization setting in step with this object's.
     */
    public void setForceSerialization(boolean forceSerialization)
    {
        this.forceSerialization = forceSerialization;
        this.eventManager.setForceSerialization(forceSerialization);
        this.eventManagerConnection.setForceSerialization(forceSerialization);

    }


    /**
     * Add a model listener, any listener added this way will only recive updates
     * for the model with the given model transport key.
     *
     * Any model that has already been recived by the ModelTransportConnection that
     * matches the given modelTransportKey will immediatly result in the listener
     * having the modelRegistered method called on it. Otherwise the modelRegistered
     * method will be called when a new model is recieved that matches the given modelTransportKey
     *
     *
     * @param modelTransportKey
     * @param listener
     * @throws Exception
     */
    public void addModelListener(String modelTransportKey, IModelListener listener) throws Exception
    {
        logger.debug("Adding MTL listener " + listener + " \n\t\tlistening on " + modelTransportKey);
        CopyOnWriteArraySet<IModelListener> idListenerGroup = null;
        synchronized(modelReceivers)
        {
        if((idListenerGroup = modelListeners.get(modelTransportKey)) == null)
        {
            // Add listener to modelListeners before preceding so that put our listener in the stack
            // to make sure we don't miss a firing the firing of our listener if the model has already
            // been recieved
            idListenerGroup = new CopyOnWriteArraySet<IModelListener>();
            modelListeners.put(modelTransportKey, idListenerGroup);
        }
            // Note that idListenerGroup is only equal to modelListeners.get(modelTransportKey). If the associated
            // group of listeners is removed then idListenerGroup will still add listeners to the group but the
            // ModelTransportConnection in its entirety will no longer know of those listeners
            idListenerGroup.add(listener);
            // Add our transport key to the list of event message filters. The list of filters is used to
            // filter out any received messages that are incompatible with the current filters from reaching
            // higher layers of the communication manager and burdening the class de-serialization process.
            // This filter will be removed when the last listener of the given transport key is removed via a call to removeModelListener()
            eventManagerConnection.addDeserializationFilterValue(modelTransportKey);

            ModelReceiver modelReceiver = null;
            if((modelReceiver = modelReceivers.get(modelTransportKey)) != null)
            {
                // Since this model transport key is already present in the set of model receivers we can assume
                // that we are already or in the process of tracking a model that matches that key. We fire our
                // listener immediately.
                logger.debug("Model already available for key: {}", modelTransportKey);
                // The listener runs on the caller's thread while the modelReceivers lock is held.
                listener.modelRegistered((Model)modelReceiver.getModel());
            }
            else
            {
                logger.debug("Model not yet available for key: {}", modelTransportKey);
                // We don't yet have a model for the given transportKey. All the listener will be fired
                // for us when we receive a MODEL_REGISTERED event in handleModelRegisteredEvent
                if(!eventBuffers.containsKey(modelTransportKey))
                {
                    eventBuffers.put(modelTransportKey, new CopyOnWriteArrayList<ModelEvent>());
                }
                // When not connected, start() sends the request later for every listened key that
                // still has no model.
                if(eventManager.isConnected())
                {
                    eventManager.sendMessage("536378e7514d4eb60f96257e909bd5b9", new ModelRequest(modelTransportKey));
                }
            }
        }

    }

    public void removeModelListener(String modelTransportKey, IModelListener listener)
    {
        removeModelListener(modelTransportKey, listener, true);
    }

    /**
     * Blocks for up to timeout ms. If the model is already tracked, addModelListener fires the
     * listener at once and the wait returns immediately.
     */
    public Model getModelSync(String modelTransportKey, long timeout) throws Exception
    {
        IModelListener listener = null;
        try
        {
            final WaitableBoolean modelAvailable = new WaitableBoolean();
            // A one-element array lets the anonymous listener hand the model back, since it can
            // only capture effectively final locals.
            final Model[] modelSet = new Model[1];
            listener = new IModelListener() {
                public void modelUnregistered(Model model)
                {
                }
                public void modelRegistered(Model model)
                {
                    modelSet[0] = model;
                    modelAvailable.setValue(true);
                }
            };
            addModelListener(modelTransportKey, listener);
            if(modelAvailable.waitUntilTrue(timeout))
            {
                return modelSet[0];
            }
            else
            {
                throw new TimeoutException("Timeout reached while waiting for model");
            }
        }
        finally
        {
            // The temporary listener is always removed, on success, timeout or exception.
            // cleanFilter is false, so the key's deserialization filter value stays in place.
            removeModelListener(modelTransportKey, listener, false);
        }
    }
    

    /**
     * Removing the last listener for a key drops the key from modelListeners. Any receiver or
     * event buffer for that key is left as is.
     */
    private void removeModelListener(String modelTransportKey, IModelListener listener, boolean cleanFilter)
    {
        logger.debug("Removing MTL listener" + listener);
        CopyOnWriteArraySet<IModelListener> idListenerGroup = null;
        synchronized(modelReceivers)
        {
        if((idListenerGroup = modelListeners.get(modelTransportKey)) != null)
        {
            idListenerGroup.remove(listener);
            if(idListenerGroup.isEmpty())
            {
                if(cleanFilter)
                {
                    eventManagerConnection.removeDeserializationFilterValue(modelTransportKey);
                }
                modelListeners.remove(modelTransportKey);
            }
        }
        }
    }

    /**
     * On the SSL transport, key and trust managers must be set on the advisory connection before
     * it connects; the TCP and VM transports don't use them.
     */
    public synchronized void start() throws Exception
    {
        logger.info("Starting ModelTransportManagerConnection");
        if(advisoryTopicConnection.getBrokerUrl().startsWith("ssl://"))
        {
            advisoryTopicConnection.setKeyManagers(Utilities.getKeyManagers(keyStoreName, keyStorePassword, keyStorePassword, getClass()));
            advisoryTopicConnection.setTrustManagers(Utilities.getTrustManagers(trustStoreName, trustStorePassword, getClass()));
        }
        try
        {
            eventManager.connect();
            eventManagerConnection.connect();
            advisoryTopicConnection.connect();
        }
        catch(Exception e)
        {
            // On any connect failure, all three connections are disconnected, whichever of them
            // had succeeded, and the original exception is rethrown.
            stop();
            throw e;
        }

        // We need to send a message for each model set that we are listening for that
        // has not already been received
        synchronized(modelReceivers)
        {
            // Keys gained listeners while disconnected, or lost their models in stop(), get a
            // fresh buffer and a new request here.
            for(final String key : modelListeners.keySet())
            {
                // Check for existing model
                if(!modelReceivers.containsKey(key))
                {
                    try
                    {
                        eventBuffers.put(key, new CopyOnWriteArrayList<ModelEvent>());
                                eventManager.sendMessage("536378e7514d4eb60f96257e909bd5b9", new ModelRequest(key));
                    }
                    catch(MessageException e)
                    {
                        // A failed request is only logged; the remaining keys are still requested.
                        logger.error("Failed to send model request", e);
                    }
                }
            }
        }

        logger.info("ModelTransportManagerConnection started");
    }

    /**
     * Listeners are notified only after all connections close. Receivers and buffers are cleared
     * but modelListeners is kept, so a later start() re-requests every listened key.
     */
    public synchronized void stop()
    {
        logger.info("Stopping ModelTransportManagerConnection");
        eventManager.disconnect();
        eventManagerConnection.disconnect();
        advisoryTopicConnection.disconnect();

        synchronized(modelReceivers)
        {
            for(String key : modelReceivers.keySet())
            {
                CopyOnWriteArraySet<IModelListener> idListenerGroup = null;
                if((idListenerGroup = modelListeners.get(key)) != null)
                {
                    for(IModelListener listener : idListenerGroup)
                    {
                        try
                        {
                            listener.modelUnregistered((Model)modelReceivers.get(key).getModel());
                        }
                        catch(Exception e)
                        {
                            logger.error("Unexpected exception when firing listener", e);
                        }
                    }
                }
            }
            modelReceivers.clear();
            eventBuffers.clear();
        }

        logger.info("ModelTransportManagerConnection stopped");
    }

    /**
     * The two specific event types are tested first, so the ModelEvent branch only sees events
     * that are neither. Any other event type is ignored.
     */
    public void handleEvent(String clientId, String baseClientId, Event event)
    {
        if(event instanceof ModelRegisteredEvent)
        {
            handleModelRegisteredEvent((ModelRegisteredEvent)event);
        }
        else if(event instanceof ModelUnregisteredEvent)
        {
            handleModelUnregisteredEvent((ModelUnregisteredEvent)event);
        }
        else if(event instanceof ModelEvent)
        {
            handleModelEvent((ModelEvent)event);
        }
    }

    /**
     * A registration is dropped when nobody listens for the key, and also when a receiver already
     * exists for it, so the first registration wins.
     */
    private void handleModelRegisteredEvent(ModelRegisteredEvent modelRegisteredEvent)
    {
        logger.debug("Received model registration event");
        if(!modelListeners.containsKey(modelRegisteredEvent.getModelTransportKey()))
        {
            // There are no listeners interested in this model transport key
            return;
        }
        if(modelReceivers.containsKey(modelRegisteredEvent.getModelTransportKey()))
        {
            // We have indications that we are already actively tracking this model transport key
            logger.error("Received model event for a model that was already registered modelTransortKey: {}", modelRegisteredEvent.getModelTransportKey());
            return;
        }
        try
        {
            ModelReceiver modelReceiver = new ModelReceiver(modelRegisteredEvent.getModelTransportKey(), modelRegisteredEvent.getModel());
            // The receiver is stored before buffered events are replayed. Any ModelEvent arriving
            // during the replay then goes straight to the receiver instead of into a buffer that
            // is about to be discarded.
            modelReceivers.put(modelRegisteredEvent.getModelTransportKey(), modelReceiver);

            CopyOnWriteArraySet<String> providerSet = null;
            if((providerSet = providerMap.get(modelRegisteredEvent.getClientId())) == null)
            {
                providerSet = new CopyOnWriteArraySet<String>();
                providerMap.put(modelRegisteredEvent.getClientId(), providerSet);
            }
            providerSet.add(modelRegisteredEvent.getModelTransportKey());

            // Apply any buffered events
            CopyOnWriteArrayList<ModelEvent> buffer = null;
            if((buffer = eventBuffers.get(modelRegisteredEvent.getModelTransportKey())) != null)
            {
                // Buffered events are replayed in arrival order, so updates that came before the
                // registration are applied to the model first.
                for(ModelEvent mevent : buffer)
                {
                    modelReceiver.handleModelEvent(mevent);
                }
                // It is ok to remove this buffer here as we no longer need to buffer any model events
                // as we just received our model so all future model events received for this key
                // can be applied to this model
                eventBuffers.remove(modelRegisteredEvent.getModelTransportKey());
            }
            else
            {
                logger.error("Received model that has no event buffer");
            }
        }
        catch(Exception e)
        {
            logger.error("Failed to track model", e);
            // If tracking fails, listeners are not told about the model.
            return;
        }

        // Lets notify any listeners that we now have our model
        CopyOnWriteArraySet<IModelListener> idListenerGroup = null;
        if((idListenerGroup = modelListeners.get(modelRegisteredEvent.getModelTransportKey())) != null)
        {
            for(IModelListener listener : idListenerGroup)
            {
                try
                {
                    listener.modelRegistered(modelRegisteredEvent.getModel());
                }
                catch(Exception e)
                {
                    logger.error("Unexpected exception when firing listener", e);
                }
            }
        }
    }

    /**
     * Keys with no tracked receiver are ignored. Listeners get the receiver's model rather than
     * the event's, because events built from advisory messages carry a null model.
     */
    private void handleModelUnregisteredEvent(ModelUnregisteredEvent modelUnregisteredEvent)
    {
        logger.debug("Received model unregistration event");
        
        ModelReceiver modelReceiver = null;
        if((modelReceiver = modelReceivers.get(modelUnregisteredEvent.getModelTransportKey())) != null)
        {
            modelReceivers.remove(modelUnregisteredEvent.getModelTransportKey());

            CopyOnWriteArraySet<String> providerSet = null;
            if((providerSet = providerMap.get(modelUnregisteredEvent.getClientId())) != null)
            {
                providerSet.remove(modelUnregisteredEvent.getModelTransportKey());

                if(providerSet.isEmpty())
                {
                    providerMap.remove(modelUnregisteredEvent.getClientId());
                }
            }

            // We just received our model unregistered event, lets notify any
            // listeners of this disconnection
            CopyOnWriteArraySet<IModelListener> idListenerGroup = null;
            if((idListenerGroup = modelListeners.get(modelUnregisteredEvent.getModelTransportKey())) != null)
            {
                for(IModelListener listener : idListenerGroup)
                {
                    try
                    {
                        listener.modelUnregistered((Model)modelReceiver.getModel());
                    }
                    catch(Exception e)
                    {
                        logger.error("Unexpected exception when firing listener", e);
                    }
                }
            }
        }
    }

    /**
     * A key with neither a receiver nor a buffer has never been requested, so its events are
     * silently dropped.
     */
    private void handleModelEvent(ModelEvent modelEvent)
    {
        logger.debug("Received model event");
        ModelReceiver modelReceiver = null;
        CopyOnWriteArrayList<ModelEvent> buffer = null;

        if((modelReceiver = modelReceivers.get(modelEvent.getModelTransportKey())) != null)
        {
            // We already have our model. Lets just attempt to apply the change
            modelReceiver.handleModelEvent(modelEvent);
        }
        else if((buffer = eventBuffers.get(modelEvent.getModelTransportKey())) != null)
        {
            // We have received this key before, this event will be applied when we
            // initially receive our model
            buffer.add(modelEvent);
        }
    }

    /**
     * Only ActiveMQ advisory messages whose payload is RemoveInfo matter here; every other message
     * is ignored. A removed connection means its client has gone, so every model that client
     * provided is unregistered locally.
     */
    public void handleMessage(Message message)
    {
        if(!(message instanceof ActiveMQMessage))
        {
            return;
        }
        ActiveMQMessage activeMQMessage = (ActiveMQMessage)message;
        if(!(activeMQMessage.getDataStructure() instanceof RemoveInfo))
        {
            return;
        }

        String connectionId = ((ConnectionId)((RemoveInfo)activeMQMessage.getDataStructure()).getObjectId()).getValue();
        String clientId = null;
        // A segment between the last '-' and the last ':' that is not a number throws. The message
        // is then logged and dropped without unregistering anything.
        try
        {
            // The client id is derived from the removed connection id by taking its connection count
            // and decrementing it by one.

            // Ex: ID:host-60501-1284395087973-1:1 -> becomes -> ID:host-60501-1284395087973-0:1;
            long index = Long.parseLong(connectionId.substring(connectionId.lastIndexOf("-") + 1, connectionId.lastIndexOf(":")));
            clientId = connectionId.replace("-" + index + ":", "-" + (index - 1) + ":");
        }
        catch(Exception e)
        {
            logger.error("Failed to determine client id", e);
            return;
        }

        // providerMap maps a client id to the transport keys it registered. Iterating the
        // CopyOnWriteArraySet walks a snapshot, so handleModelUnregisteredEvent can remove keys
        // from it during the loop.
        CopyOnWriteArraySet<String> matchedModles = null;
        if((matchedModles = providerMap.get(clientId)) != null)
        {
            for(String key : matchedModles)
            {
                // The event carries no model; handleModelUnregisteredEvent takes the model from
                // the tracked receiver instead.
                ModelUnregisteredEvent event = new ModelUnregisteredEvent(key, null);
                event.setClientId(clientId);
                handleModelUnregisteredEvent(event);
            }
        }
    }

    /**
     * Only loss of the connection is forwarded; establishment needs no action.
     */
    @Override
    public void connectionEstablished()
    {
    }
    @Override
    public void connectionLost()
    {
        // With no listener set, a lost connection is not reported anywhere.
        if(connectionListener != null)
            connectionListener.connectionLost();
    }
}
