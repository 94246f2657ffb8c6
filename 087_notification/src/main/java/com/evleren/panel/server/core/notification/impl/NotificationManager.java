/*
 * Keeps users' notifications in an in-memory indexed collection backed by a database table, and
 * answers read, hide and add requests that arrive through a request server. The database service
 * must be bound before startup. Startup loads every stored row, deletes rows whose user cannot be
 * found, attaches the rest to their users, and then registers the listener under a name built from
 * the server id. Persistent notifications are written through the mapper. Transient ones are never
 * stored; they get a timer that drops them from the collection and the user after the user's
 * timeout. Shutdown stops pending timers and unregisters the same listener name.
 */
package com.evleren.panel.server.core.notification.impl;

import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObjectWrapper;
import com.evleren.panel.lib.communication.request.Action;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.core.model.Notification;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserParameter;
import com.evleren.panel.lib.core.request.NotificationAddRequest;
import com.evleren.panel.lib.core.request.NotificationHideRequest;
import com.evleren.panel.lib.core.request.NotificationReadRequest;
import com.evleren.panel.lib.util.BPConcurrentHashMap;
import com.evleren.panel.server.core.database.MybatisDatabaseService;
import com.evleren.panel.server.core.model.service.UserService;
import com.evleren.panel.server.core.notification.UserNotificationService;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.ibatis.session.SqlSession;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationManager implements UserNotificationService, RequestServer.RequestListener {

  private static final Logger logger = LoggerFactory.getLogger(NotificationManager.class);

  private UserService userService;
  private MybatisDatabaseService database;
  private RequestServer requestServer;
  private String coreServerId;
  private String configPath;

  private final BaseIndexedCollection<Notification> notifications = new BaseIndexedCollection<Notification>(
      Notification.class);

  /**
   * Maps each pending transient notification to its timer, so a hide request or shutdown can stop
   * the timer before it fires; the timer removes its own entry when it runs.
   */
  private final Map<Notification, TransientTimoutTimer> transientNotificaitionTimers = new BPConcurrentHashMap<>();

  public void bindUserService(UserService userService) {
    this.userService = userService;
  }

  /**
   * Registers the mapper and runs createTable in a short session of its own as soon as the service
   * is bound, so the table call comes before startup reads from it.
   */
  public void bindDatabaseService(MybatisDatabaseService database) {
    this.database = database;
    database.addMapper(NotificationMapper.class);
    logger.debug("Registered mappers, attempting to create notification table.");
    SqlSession session = database.openSession();
    try {
      NotificationMapper mapper = session.getMapper(NotificationMapper.class);
      mapper.createTable();
      logger.debug("notifications table created.");
    } finally {
      session.close();
    }
  }
  
  public void setRequestServer(RequestServer server) {
    this.requestServer = server;
  }

  /**
   * Both properties are required: a missing id, or a missing or empty config path, aborts startup
   * before any data is loaded or the listener is registered.
   */
  public void startup(final ComponentContext componentContext) {
    BundleContext context = componentContext.getBundleContext();
    this.coreServerId = context.getProperty("com.evleren.panel.server.id");
    if (coreServerId == null) {
      throw new IllegalArgumentException("No server id provided.");
    }

    this.configPath = context.getProperty("com.evleren.panel.config.path");
    if (configPath == null || configPath.isEmpty()) {
      throw new IllegalArgumentException("No configuration path provided.");
    }

    logger.debug("Starting up");
    
    SqlSession session = database.openSession();
    try {
      NotificationMapper mapper = session.getMapper(NotificationMapper.class);
      // Stored rows carry only a configuration id, so each is resolved to a live user here; a row
      // with no matching user is deleted, and a failed delete is logged without stopping the load.
      for (Notification notification : mapper.getAll()) {
        User user = userService.getByConfigurationId(notification.getUserIdentifier());
        if (user == null) {
          logger.warn("Found notification with non-existent user: [cid={}]", notification.getUserIdentifier());
          try {
            mapper.deleteNotification(notification);
          } catch (Throwable t) {
            logger.error("Error deleting notification from user.", t);
          }
          continue;
        }
        
        notification.setUser(user);
        notifications.add(notification);
        user.addNotification(notification);
      }
    } finally {
      session.close();
    }

    // Registered last, so requests arrive only after the collection holds the stored
    // notifications; shutdown must rebuild exactly the same name, the fixed prefix followed by the
    // server id.
    requestServer.registerRequestListener(new StringBuilder("com.evleren.panel.server.core.notification.request-").append(coreServerId).toString(), this);
  }

  public void shutdown() {
    for (TransientTimoutTimer timer : transientNotificaitionTimers.values()) 
      timer.stop();

    requestServer.unregisterRequestListener(new StringBuilder("com.evleren.panel.server.core.notification.request-").append(coreServerId).toString());
    notifications.shutdown();
  }

  @Override
  public void addNotification(User user, Notification notification) {
    SqlSession session = database.openSession();
    try {
      logger.debug("Adding notification to user: [user={},not={}]", user, notification);
      // Replaces the notification's user with the instance the user service returns for the same
      // id, so later handlers reach that instance through getUser.
      notification.setUser(userService.getById(user.getId()));
      
      if (!notification.isTransientType()) {
        NotificationMapper mapper = session.getMapper(NotificationMapper.class);
        mapper.addNotification(notification);
      }
      
      // A transient notification gets a timer only when the user's timeout is nonzero; with a zero
      // timeout it stays until a hide request removes it.
      if (notification.isTransientType() && getUserNotificationTimeout(notification.getUser()) != 0) {
        TransientTimoutTimer timer = new TransientTimoutTimer(notification);
        transientNotificaitionTimers.put(notification, timer);
        timer.start();
      }
      
      notifications.add(notification);
      user.addNotification(notification);
    } finally {
      session.close();
    }
  }
  
  @Override
  public void updateNotification(User user, Notification notification) {
    // The lookup by id rejects notifications this manager never loaded or added; the write then
    // uses the passed object, and transient notifications make no database call.
    Notification local = notifications.get("id", notification.getId());
    if (local == null)
      throw new IllegalArgumentException("No local copy of the notification found.");
    
    SqlSession session = database.openSession();
    try {
      logger.debug("Adding notification to user: [user={},not={}]", user, notification);
      notification.setUser(userService.getById(user.getId()));
      
      if (!notification.isTransientType()) {
        NotificationMapper mapper = session.getMapper(NotificationMapper.class);
        mapper.updateNotification(notification);
      }
    } finally {
      session.close();
    }
  }

  /**
   * Reads the notificationTimeout user parameter and unwraps its value as an Integer; with no
   * parameter set the timeout is 5.
   */
  private int getUserNotificationTimeout(User user) {
    UserParameter temp = user.getParameters().get("key", "com.evleren.panel.user.param.notificationTimeout");
    if (temp == null)
      return 5; // default timeout.
    else {
      return (Integer) ((ModelObjectWrapper<?>) temp.getValue()).getObject();
    }
  }

  @Override
  public Reply handleRequest(Request request) {
    logger.debug("Received request: {}", request);
    if (request instanceof NotificationReadRequest) {
      return handleNotificationReadRequest((NotificationReadRequest) request);
    } else if (request instanceof NotificationHideRequest) {
      return handleNotificationHideRequest((NotificationHideRequest) request);
    } else if (request instanceof NotificationAddRequest) {
      return handleNotificaitionAddRequest((NotificationAddRequest) request);
    }
    return null;
  }

  private Reply handleNotificationReadRequest(NotificationReadRequest request) {
    logger.debug("Handling NotificationReadRequest: {}", request);
    // Failures go back to the caller inside the Reply instead of being thrown, both for an unknown
    // id and for any exception from the update.
    Notification notification = notifications.get("id", request.getNotificationId());
    if (notification == null)
      return new Reply(new IllegalArgumentException("Local copy of notification not found."));

    try {
      notification.setRead(request.isRead());
      updateNotification(notification.getUser(), notification);
    } catch (Exception e) {
      return new Reply(e);
    }
    return new Reply();
  }
  
  private Reply handleNotificationHideRequest(NotificationHideRequest request) {
    logger.debug("Handling NotificationHideRequest: {}", request);
    Notification notification = notifications.get("id", request.getNotificationId());
    if (notification == null)
      return new Reply(new IllegalArgumentException("Local copy of notification not found."));

    try {
      notification.setHidden(request.isHidden());
      updateNotification(notification.getUser(), notification);
    } catch (Exception e) {
      return new Reply(e);
    }
    
    // Remove the timer.
    if (notification.isTransientType()) {
      // Hiding a transient notification also removes it at once from the collection and from the
      // user, after stopping its timer so the timer cannot fire later.
      TransientTimoutTimer timer = transientNotificaitionTimers.get(notification);
      if (timer != null) {
        timer.stop();
        transientNotificaitionTimers.remove(notification);
      }
      notifications.remove(notification);
      notification.getUser().removeNotification(notification);
    }
    
    return new Reply();
  }
  
  private Reply handleNotificaitionAddRequest(NotificationAddRequest request) {
    logger.debug("Handling NotificationAddRequest: {}", request);
    // An unknown user id is reported in the reply, but an exception thrown from addNotification is
    // not caught here.
    User user = userService.getById(request.getUserId());
    if (user == null)
      return new Reply(new IllegalArgumentException("Local copy of user not found"));
    
    addNotification(user, request.getNotification());
    return new Reply();
  }

  @Override
  public void handleAction(Action action) { }

  /**
   * One Timer per transient notification, each running a single task.
   */
  private class TransientTimoutTimer extends Timer {
    private boolean run = true;
    private final Notification notification;

    public TransientTimoutTimer(Notification notification) {
      this.notification = notification;
    }

    public void start() {
      // The delay is one second plus the user's timeout in seconds: a timeout of 5 gives 1000 +
      // 5000 = 6000 ms.
      schedule(new TimerTask() {

        @Override
        public void run() {
          // The run flag covers a task that is already executing when stop is called; after
          // running, the timer cancels itself so its thread schedules nothing more.
          if (run) {
            notifications.remove(notification);
            notification.getUser().removeNotification(notification);
            transientNotificaitionTimers.remove(notification);
          }
          TransientTimoutTimer.this.cancel();
        }
      }, 1000 + 1000 * getUserNotificationTimeout(notification.getUser()));
    }

    public void stop() {
      this.run = false;
      cancel();
    }
  }
}
