/*
 * Keeps one process-wide JMS connection to the broker in static state and recovers it after
 * transport failures. startup and openSession make a direct attempt through tryConnect. When that
 * fails, a ReconnectHandler timer retries every RECONNECT_DELAY milliseconds until an attempt
 * succeeds and cancels it. The exception listener on each connection reacts to EOF or socket
 * causes by marking the service disconnected, telling the listeners, clearing the serializer cache
 * and starting the timer. A shutdown hook turns that path off once the JVM is stopping. The
 * connection and the handler are guarded by the class monitor, and the listener set by its own
 * lock.
 */
package com.evleren.panel.framework.manager.jms;

import com.esotericsoftware.kryo.pool.KryoPool;
import com.evleren.panel.lib.communication.api.ConnectionListener;
import com.evleren.panel.lib.communication.util.KryoSerializerFactory;
import com.evleren.panel.lib.communication.util.ModelObjectSerializer;

import java.io.EOFException;
import java.net.SocketException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.jms.Connection;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class encapsulates a JMS connection. It handles auto reconnection in a
 * robust manner.
 * 
 */
public class StaticJMSConnectionServiceImpl {

   private static final Logger logger = LoggerFactory.getLogger(StaticJMSConnectionServiceImpl.class);

   /**
    * Read once at class load, with a default of 5000 ms; setting it to 2000 makes the timer retry
    * every two seconds after its first, immediate, attempt.
    */
   private static long RECONNECT_DELAY = Long.getLong("com.evleren.panel.framework.jms.reconnect_delay", 5000);;

   /** Flag to indicate the JVM is shutting down */
   private static volatile boolean jvmShutdown = false;

   /**
    * Created only while null under the class monitor and set back to null by tryConnect on
    * success, which keeps at most one retry timer alive.
    */
   private static ReconnectHandler reconnectHandler;

   private static final JMSConnectionFactory factory;

   /**
    * The default URL uses the in-VM transport with create=false, so it attaches to a broker
    * already started in this JVM and waits up to 10000 ms for it rather than creating one.
    */
   private static final String brokerUrl = System.getProperty("com.evleren.panel.framework.jms.broker_url","vm://com.evleren.panel.broker?create=false&waitForStart=10000");

   private static Connection connection;
   /**
    * Volatile so that isConnected and the unsynchronized check in openSession see writes made by
    * the JMS exception thread and the timer thread.
    */
   private static volatile boolean connected;

   /**
    * A LinkedHashSet fires listeners in registration order and ignores a listener added twice.
    */
   private static final Set<ConnectionListener> connectionListeners = new LinkedHashSet<ConnectionListener>();
   private final static KryoPool kryoPool;

   private static final ExceptionListener exceptionListener = new ExceptionListener() {
      @Override
      public void onException(JMSException exception) {
         // Only causes that signal a dropped transport start recovery; any other JMS exception is
         // logged and the connection is left as it is.
         if (!(exception.getCause() instanceof EOFException || exception.getCause() instanceof SocketException)) {
            logger.error("Unexpected exception from JMS: ", exception);
            return;
         }

         if (jvmShutdown) {
            /* If the JVM is in the process of being shutdown, do nothing */
            return;
         }

         logger.info("Connection to broker lost, firing connection listeners to inform of disconnection", exception);

         // Cleared before the listeners are told, so code they run already sees the service as
         // disconnected.
         connected = false;
         synchronized (connectionListeners) {
            for (ConnectionListener connectionListener : connectionListeners) {
               try {
                  connectionListener.onDisconnected();
               } catch (Exception e) {
                  logger.error("Exception firing connection listener: ", e);
               }
            }
         }

         ModelObjectSerializer.clearCache();

         logger.info("Attempting to reconnect now.");
         // Locking the class makes this check exclusive with startup and tryConnect, which use the
         // same monitor, so two failures cannot start two timers.
         synchronized (StaticJMSConnectionServiceImpl.class) {
            if (reconnectHandler == null) {
               reconnectHandler = new ReconnectHandler();
               reconnectHandler.start();
            }
         }
      }
   };
   static {
      // add shutdown hook that flags the JVM shutdown so connection listeners
      // are no longer fired
      Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
         @Override
         public void run() {
            jvmShutdown = true;
            logger.info("Detected JVM shutdown, flagged to not fire connection listeners.");
         }
      }));

      // Soft references let pooled Kryo instances be reclaimed under memory pressure.
      kryoPool = new KryoPool.Builder(new KryoSerializerFactory()).softReferences().build();

      factory = new JMSConnectionFactory(brokerUrl, kryoPool);
   };

   /**
    * Configures the connection to the messaging server
    * 
    */
   public synchronized static void startup() throws JMSException {
      logger.info("Starting up");
      // Calling startup again while connected does nothing.
      if (connected) {
         logger.warn("Startup called when already connected.");
         return;
      }
      logger.debug("Connected");
      // One immediate attempt; on failure the background timer keeps retrying and startup returns
      // without throwing.
      connected = tryConnect();
      if (!connected && reconnectHandler == null) {
         reconnectHandler = new ReconnectHandler();
         reconnectHandler.start();
      }
   }

   /**
    * Closes the connection to the messaging server.
    * 
    */
   public synchronized static void shutdown() throws JMSException {
      logger.info("Shutting down");
      if (!connected) {
         logger.warn("Shutdown called when not connected.");
         return;
      }

      // The flag is cleared and the listeners are told before the connection is stopped and
      // closed; an exception from one listener is logged and does not block the others or the
      // close.
      connected = false;
      synchronized (connectionListeners) {
         for (ConnectionListener connectionListener : connectionListeners) {
            try {
               connectionListener.onDisconnected();
            } catch (Exception e) {
               logger.error("Excepting firing connection listener on disconnect: ", e);
            }
         }
      }
      connection.stop();
      connection.close();
      logger.debug("Disconnected");
   }

   /**
    * Returns a new JMS session with {@link Session#AUTO_ACKNOWLEDGE}
    * acknowledge mode, which must be closed when finished.
    * 
    * @return A new JMS session
    * @throws JMSException
    *                If the connection was closed in between the connected check
    *                and the call to {@link Connection#createSession(boolean, int)}
    */
   public final static Session openSession() throws JMSException {
      logger.debug("Attempting to open new JMS session");
      // When disconnected, makes a synchronous attempt through startup and throws if it fails,
      // while the timer it may have started keeps retrying.
      if (!connected) {
         startup();
         if (!connected) {
            throw new JMSException("Not connected to the broker");
         }
      }
      // Non-transacted session; the caller owns it and must close it.
      return connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
   }

   /**
    * Reports whether or not the persistent JMS client is currently connected.
    * 
    * @return true if connected; otherwise, false
    */
   public static boolean isConnected() {
      return connected;
   }

   /**
    * Adds a connection listener.
    * 
    */
   public static void addConnectionListener(ConnectionListener connectionListener) {
      synchronized (connectionListeners) {
         logger.debug("Adding connection listener: {}", connectionListener);
         connectionListeners.add(connectionListener);
      }
   }

   /**
    * Removes a connection listener.
    * 
    */
   public static void removeConnectionListener(ConnectionListener connectionListener) {
      synchronized (connectionListeners) {
         logger.debug("Removing connection listener: {}", connectionListener);
         connectionListeners.remove(connectionListener);
      }
   }

   /**
    * Tries to connect to the broker; on success fires the connection listeners
    * and stops any running reconnect handler.
    */
   static synchronized boolean tryConnect() {
      // The timer can fire after another path has already connected, and this early return stops
      // it from replacing the live connection.
      if (connected) {
         logger.warn("Attempted to connect when already connected");
         return true;
      }
      try {
         logger.debug("Attempting to connect");
         // create a connection
         if (connection != null) {
            closeQuietly(connection);
            connection = null;
         }
         connection = factory.getConnectionFactory().createConnection();
         // The listener is set before start so that failures from the moment the connection runs
         // go to the recovery path.
         connection.setExceptionListener(exceptionListener);
         connection.start();
         connected = true;

         synchronized (connectionListeners) {
            logger.debug("Reconnected, firing connection listeners: {}", connectionListeners);
            for (ConnectionListener connectionListener : connectionListeners) {
               try {
                  logger.debug("Firing connection listener: {}", connectionListener);
                  connectionListener.onConnected();
               } catch (Exception e) {
                  logger.error("Excepting firing connection listener on connect: ", e);
               }
            }
         }
         // Success stops the retries: the run flag blocks a task already queued, cancel ends the
         // timer thread, and null lets a later loss create a new timer, since a cancelled Timer
         // cannot be scheduled again.
         if (reconnectHandler != null) {
            reconnectHandler.run = false;
            reconnectHandler.cancel();
            reconnectHandler = null;
         }
      } catch (Exception e) {
         // On failure this returns false and leaves connected false; the caller or the timer
         // decides whether to try again.
         if (connection != null) {
            closeQuietly(connection);
            connection = null;
         }
         logger.warn("Exception attempting to create a connection - the configured broker is probably not up.");
         return false;
      }
      return true;
   }

   private static void closeQuietly(Connection c) {
      try {
         c.close();
      } catch (Exception e) {
         logger.debug("Exception closing JMS connection: ", e);
      }
   }

   /**
    * Each instance runs one retry cycle on its own background Timer thread.
    */
   static class ReconnectHandler extends Timer {

      /**
       * Checked before every attempt and set to false by tryConnect before it cancels the timer.
       */
      boolean run = true;

      private ReconnectHandler() {
         super();
      }

      private void start() {

         // A delay of 0 makes the first retry immediate, followed by fixed-delay runs; because
         // tryConnect is synchronized, a run waits for any startup or shutdown in progress.
         schedule(new TimerTask() {
            @Override
            public void run() {
               if (run) {
                  tryConnect();
               }
            }
         }, 0, RECONNECT_DELAY);
      }
   }

}
