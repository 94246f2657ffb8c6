/*
 * Publishes models under string transport keys and answers clients that ask for them, using two
 * server-side connections: one receives requests and the other sends model events. registerModel
 * wraps each model in a ModelDispatcher stored under its key and broadcasts a registered event,
 * while unregisterModel and stop remove dispatchers and send unregistered events. handleEvent
 * answers a request at once when its key is registered; otherwise it records the requesting client
 * in modelRequests until that key is registered or a background timer drops the entry as expired.
 * The modelRequests monitor is the lock that orders request handling, registration and that
 * cleanup.
 */
package com.evleren.panel.lib.communication.mtl.manager;

import com.evleren.panel.lib.communication.api.MessageException;
import com.evleren.panel.lib.communication.event.api.Event;
import com.evleren.panel.lib.communication.event.manager.EventManager;
import com.evleren.panel.lib.communication.event.manager.EventManagerConnection;
import com.evleren.panel.lib.communication.event.manager.IEventListener;
import com.evleren.panel.lib.communication.jms.IJMSConnection;
import com.evleren.panel.lib.communication.jms.IJMSConnectionListener;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.communication.mtl.api.ModelRegisteredEvent;
import com.evleren.panel.lib.communication.mtl.api.ModelRequest;
import com.evleren.panel.lib.communication.mtl.api.ModelUnregisteredEvent;
import com.evleren.panel.lib.communication.util.CommunicationManager;
import com.evleren.panel.lib.util.BPConcurrentHashMap;
import com.evleren.panel.lib.util.Constants;

import java.lang.reflect.InvocationTargetException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelTransportManager implements IEventListener, IJMSConnectionListener
{
  private static Logger logger = LoggerFactory.getLogger(ModelTransportManager.class);

  /**
   * One dispatcher per transport key; registerModel refuses a key that is already present, so a
   * key never maps to two models.
   */
  private BPConcurrentHashMap<String, ModelDispatcher> modelStateDispatchers;
  /**
   * Pending requests for keys that have no registered model yet, grouped by transport key; empty
   * groups are removed by the cleanup timer.
   */
  private BPConcurrentHashMap<String, CopyOnWriteArraySet<ModelRequester>> modelRequests;
  /**
   * Created by start only when null and cleared by stop, so repeated start calls never run two
   * cleanup timers.
   */
  private ModelRequesterCleanupTimer modelRequesterCleanupTimer;
  /**
   * Kept here so the getter can report the value that setForceSerialization last pushed to both
   * connections.
   */
  private boolean forceSerialization = false;

  /**
   * Optional outside listener; connectionLost forwards to it only when it is set.
   */
  private IJMSConnectionListener connectionListener;

  /**
   * Incoming side: the constructor subscribes this manager to model requests on this connection.
   */
  private EventManagerConnection eventManagerConnection;
  /**
   * Outgoing side: every registered and unregistered event is sent through this manager.
   */
  private EventManager eventManager;

  /**
   * Timer thread that periodically discards pending requesters older than the configured timeout.
   */
  private class ModelRequesterCleanupTimer extends Timer
  {
    /**
     * Checked at the start of each run, so a run that begins after stop does nothing.
     */
    private boolean run = true;

    public ModelRequesterCleanupTimer()
    {
      super( "ModelRequesterCleanupTimer" );
    }

    public void start()
    {
      // Runs first with no delay and then every check interval.
      schedule( new TimerTask()
      {

        @Override
        public void run()
        {
          if ( run )
          {
            // Holds the same lock as registerModel and handleEvent, so a group cannot gain a
            // requester while it is being emptied and removed.
            synchronized ( modelRequests )
            {
              for ( String key : modelRequests.keySet() )
              {
                CopyOnWriteArraySet<ModelRequester> requesterGroup = modelRequests.get( key );

                for ( ModelRequester requester : requesterGroup )
                {
                  // Age is measured from construction of the requester; for example, with a 5000
                  // ms timeout a requester created at t=1000 is dropped at the first check at or
                  // after t=6000.
                  if ( ( System.currentTimeMillis() - requester.getTimeCreated() ) >= Constants.MTL_MODEL_REQUESTER_TIMEOUT )
                  {
                    logger.debug( "Requester timed out: {}", requester.getClientId() );

                    // Removing during iteration is allowed because a CopyOnWriteArraySet iterates
                    // over a snapshot.
                    requesterGroup.remove( requester );
                  }
                }
                // Dropping empty groups keeps the map from filling up with keys that nobody is
                // still waiting for.
                if ( requesterGroup.isEmpty() )
                {
                  modelRequests.remove( key );
                }
              }
            }
          }
        }
      }, 0, Constants.MTL_MODEL_REQUESTER_CHECK_INTERVAL );
    }

    public void stop()
    {
      run = false;
      // Cancels the timer's future runs; the run flag covers a task that has already started.
      cancel();
      modelRequesterCleanupTimer = null;
    }
  }

  /**
   * One pending request: the client that asked and the time the request was recorded.
   */
  class ModelRequester
  {
    private String clientId;
    private long timeCreated;

    public ModelRequester(String clientId)
    {
      this.clientId = clientId;
      this.timeCreated = System.currentTimeMillis();
    }

    public String getClientId()
    {
      return clientId;
    }

    public long getTimeCreated()
    {
      return timeCreated;
    }
  }

  /**
   * Builds both connections as servers on the given host and port and shares the executor between
   * them; nothing is connected until start.
   */
  public ModelTransportManager(CommunicationManager.TransportType type, String host, int port, String connectionId,
                               ExecutorService executorService)
  {
    modelStateDispatchers = new BPConcurrentHashMap<String, ModelDispatcher>();
    modelRequests = new BPConcurrentHashMap<String, CopyOnWriteArraySet<ModelRequester>>();

    eventManagerConnection = new EventManagerConnection( type,
                                                         host,
                                                         port,
                                                         "com.evleren.panel.mtl.request",
                                                         connectionId,
                                                         IJMSConnection.Type.SERVER,
                                                         "",
                                                         "",
                                                         null,
                                                         executorService );

    eventManager = new EventManager( type,
                                     host,
                                     port,
                                     "com.evleren.panel.mtl.event",
                                     connectionId,
                                     IJMSConnection.Type.SERVER,
                                     "",
                                     "",
                                     executorService );

    // Delivers requests with this fixed event identifier to handleEvent.
    eventManagerConnection.addEventListener( "536378e7514d4eb60f96257e909bd5b9", this );

    // Both connections report to this object, so losing either one reaches connectionLost.
    eventManagerConnection.setConnectionListener( this );
    eventManager.setConnectionListener( this );
  }

  public boolean isForceSerialization()
  {
    return forceSerialization;
  }

  /**
   * Pushes the flag to both connections so that requests and events use the same setting.
   */
  public void setForceSerialization( boolean forceSerialization )
  {
    this.forceSerialization = forceSerialization;

    eventManagerConnection.setForceSerialization( forceSerialization );
    eventManager.setForceSerialization( forceSerialization );
  }

  public String getClientId()
  {
    return eventManager.getClientId();
  }

  public void setConnectionListener( IJMSConnectionListener connectionListener )
  {
    this.connectionListener = connectionListener;
  }

  public IJMSConnectionListener getConnectionListener()
  {
    return connectionListener;
  }

  /**
   * Connects the request side before the event side, then starts the cleanup timer.
   */
  public synchronized void start() throws Exception
  {
    logger.info( "Starting ModelTransportManager" );

    try
    {
      eventManagerConnection.connect();
      eventManager.connect();
    }
    catch ( Exception e )
    {
      // On a failed connect, stop undoes any partial setup before the original exception is
      // rethrown to the caller.
      stop();
      throw e;
    }

    if ( modelRequesterCleanupTimer == null )
    {
      modelRequesterCleanupTimer = new ModelRequesterCleanupTimer();
      modelRequesterCleanupTimer.start();
    }

    logger.info( "ModelTransportManager started" );
  }

  /**
   * Announces every model as unregistered while the event connection is still up, then clears all
   * state and disconnects last.
   */
  public synchronized void stop()
  {
    logger.info( "Stopping ModelTransportManager" );

    // A failed send is only logged, so one model's failure does not stop the unregistered events
    // for the others.
    for ( String key : modelStateDispatchers.keySet() )
    {
      try
      {
        eventManager.sendMessageWithCustomProperty( "12132d0cbec9be0169612cb3bf17e606",
                                                    new ModelUnregisteredEvent( key,
                                                                                (Model) modelStateDispatchers.get( key )
                                                                                                     .getModel() ),
                                                    "mtl_deserialize_transport_key",
                                                    key );
      }
      catch ( MessageException e )
      {
        logger.error( "Failed to dispatch model unregistered event" );
      }
    }
    if ( modelRequesterCleanupTimer != null )
    {
      modelRequesterCleanupTimer.stop();
      modelRequesterCleanupTimer = null;
    }
    // Each dispatcher is cleaned before the map is cleared, because once cleared they can no
    // longer be reached.
    for ( ModelDispatcher dispatcher : modelStateDispatchers.values() )
    {
      dispatcher.clean();
    }
    modelStateDispatchers.clear();
    modelRequests.clear();

    eventManagerConnection.disconnect();
    eventManager.disconnect();

    logger.info( "ModelTransportManager stopped" );
  }

  /**
   * Creates the dispatcher and broadcasts the registration; a duplicate key throws
   * IllegalAccessException and leaves the existing dispatcher in place.
   */
  public synchronized void registerModel( String modelTransportKey, Model model )
      throws IllegalArgumentException, IllegalAccessException, InvocationTargetException
  {
    logger.debug( "Registering model with id " + model.getId() + " of type " + model.getClass().getName() +
                  "\n\t\tto " + modelTransportKey );
    // Checking for and adding the dispatcher under this lock means handleEvent either sees the new
    // dispatcher or queues its requester before the removal below.
    synchronized ( modelRequests )
    {
      if ( modelStateDispatchers.containsKey( modelTransportKey ) )
      {
        throw new IllegalAccessException( "Model\talready registered under the given transport key" );
      }
      ModelDispatcher dispatcher = new ModelDispatcher( model, modelTransportKey, eventManager );
      modelStateDispatchers.put( modelTransportKey, dispatcher );

      // Pending requesters for this key are dropped once the model exists.
      modelRequests.remove( modelTransportKey );

      ModelRegisteredEvent registeredEvent = new ModelRegisteredEvent( modelTransportKey, model );
      registeredEvent.setClientId( eventManager.getClientId() );

      try
      {
        // The send is sent with "all" for both extra properties; a failed send is logged and the
        // model stays registered.
        eventManager.sendMessageWithCustomProperty( "12132d0cbec9be0169612cb3bf17e606",
                                                    registeredEvent,
                                                    "all",
                                                    "all",
                                                    "mtl_deserialize_transport_key",
                                                    modelTransportKey );
      }
      catch ( MessageException e )
      {
        logger.error( "Failed to send model registered event", e );
      }
    }
  }

  /**
   * Acts only when the model under the key is the same instance passed in; an unknown key or a
   * different model does nothing, and a failed send propagates to the caller.
   */
  public synchronized void unregisterModel( String modelTransportKey, Model model ) throws Exception
  {
    logger.debug( "Unregistering model with id " + model.getId() + " of type " + model.getClass().getName() );

    @SuppressWarnings( "rawtypes" )
    ModelDispatcher dispatcher = null;

    if ( ( dispatcher = modelStateDispatchers.get( modelTransportKey ) ) != null )
    {
      if ( dispatcher.getModel() == model )
      {
        modelStateDispatchers.remove( modelTransportKey );
        dispatcher.clean();
        eventManager.sendMessageWithCustomProperty( "12132d0cbec9be0169612cb3bf17e606",
                                                    new ModelUnregisteredEvent( modelTransportKey, model ),
                                                    "mtl_deserialize_transport_key",
                                                    modelTransportKey );
      }
    }
  }

  /**
   * Runs on the request connection's threads; it is not synchronized on this object, only on
   * modelRequests.
   */
  @Override
  public void handleEvent( String clientId, String baseClientId, Event event )
  {
    logger.debug( "Received model request from client with id " + clientId );
    synchronized ( modelRequests )
    {
      // Any event that is not a ModelRequest, or has no transport key, is logged and ignored.
      if ( !( event instanceof ModelRequest ) )
      {
        logger.error( "Received message that was not a model request" );
        return;
      }

      ModelRequest modelRequest = (ModelRequest) event;

      String modelTransportKey = null;

      if ( ( modelTransportKey = modelRequest.getModelTransportKey() ) == null )
      {
        logger.error( "Received message that did not contain a model transport key" );
        return;
      }

      ModelDispatcher modelStateDispatcher = null;

      // A registered key gets an immediate reply; in the position where registerModel passes
      // "all", the reply passes the requester's baseClientId.
      if ( ( modelStateDispatcher = modelStateDispatchers.get( modelTransportKey ) ) != null )
      {
        try
        {
          ModelRegisteredEvent registeredEvent =
              new ModelRegisteredEvent( modelTransportKey, (Model) modelStateDispatcher.getModel() );
          registeredEvent.setClientId( eventManager.getClientId() );

          eventManager.sendMessageWithCustomProperty( "12132d0cbec9be0169612cb3bf17e606",
                                                      registeredEvent,
                                                      "all",
                                                      baseClientId,
                                                      "mtl_deserialize_transport_key",
                                                      modelTransportKey );

        }
        catch ( MessageException e )
        {
          logger.error( "Failed to report model availability", e );
          return;
        }
      }
      else
      {
        CopyOnWriteArraySet<ModelRequester> requesters = null;

        // Creates the group on first request; the set ignores only equal requesters, and
        // ModelRequester does not override equals, so repeated requests from one client are each
        // kept.
        if ( ( requesters = modelRequests.get( modelRequest.getModelTransportKey() ) ) == null )
        {
          requesters = new CopyOnWriteArraySet<ModelRequester>();
          modelRequests.put( modelRequest.getModelTransportKey(), requesters );
        }

        requesters.add( new ModelRequester( clientId ) );
      }
    }
  }

  /**
   * Nothing to do on connect; only loss is forwarded.
   */
  @Override
  public void connectionEstablished()
  {
  }

  /**
   * Called by either connection, since the constructor registered this object with both.
   */
  @Override
  public void connectionLost()
  {
    if ( connectionListener != null )
    {
      connectionListener.connectionLost();
    }
  }
}
