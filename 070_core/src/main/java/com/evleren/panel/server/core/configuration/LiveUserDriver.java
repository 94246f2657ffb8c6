/*
 * Mirrors each UserConfiguration in the configuration model as a live User and publishes those
 * users through the UserService lookups. bindCoreServerModelService and bindUserStatusService must
 * run before startup. startup subscribes to the configuration model's "user" collection and builds
 * a UserConfigurationListener for each configuration. Each listener creates the User, keeps its
 * fields, status, status colors and chosen parameters in step with the configuration, and adds the
 * user to the live model only while it is enabled. It also tracks user-driver ComponentFactory
 * services and makes one component instance per factory for its user. Removing a configuration, or
 * shutdown, reverses all of this and fires a "user" REMOVE to UserService listeners.
 */
package com.evleren.panel.server.core.configuration;

import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserConfigurationParameter;
import com.evleren.panel.lib.admin.model.UserStatusColorConfig;
import com.evleren.panel.lib.admin.model.UserStatusConfig;
import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeSupport;
import com.evleren.panel.lib.communication.mtl.api.ModelObjectWrapper;
import com.evleren.panel.lib.core.model.CoreServerModel;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserLogin;
import com.evleren.panel.lib.core.model.UserParameter;
import com.evleren.panel.lib.core.model.UserStatus;
import com.evleren.panel.lib.core.model.UserStatusColor;
import com.evleren.panel.lib.core.model.WorkspaceConfiguration;
import com.evleren.panel.server.core.model.CoreServerModelService;
import com.evleren.panel.server.core.model.service.UserService;
import com.evleren.panel.server.core.model.service.UserStatusService;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A live user driver that listens for user configurations and updates the corosponding live users.
 * 
 * <p> This object listens for configured users in the CoreServerConfigurationModel and updates the matching lives users in the 
 * CoreServerModel if anything in the user configuration changes. For every live user it also tracks the user driver
 * ComponentFactory services and creates a driver instance from each of them for that user.
 */
public class LiveUserDriver implements UserService, CollectionChangeListener {

  /**
   * A listener for a configuration user. Upon changes to the configuration user this will update
   * the live user. It will also track the user driver component factories and create an instance
   * of each for the user as they appear.
   */
  public class UserConfigurationListener implements 
                                                   PropertyChangeListener, 
                                                   CollectionChangeListener, 
                                                   ServiceTrackerCustomizer<ComponentFactory, ComponentFactory> {

    /**
     * The configuration this listener mirrors; every live value is copied from here or shares an
     * object with it.
     */
    private final UserConfiguration config;
    private final User live;
    /**
     * Guards against adding the "value" listener to the workspace parameter twice; it is cleared
     * when that parameter is removed, so a re-added parameter gets a new listener.
     */
    private boolean workspaceListenerAdded = false;
    /**
     * Same guard for the "object" listener on the notification timeout wrapper; it is cleared
     * whenever the configuration has no timeout parameter.
     */
    private boolean notificationTimeoutListenerAdded = false;
    /**
     * Stays null if the filter could not be created, which is why shutdown checks it.
     */
    private ServiceTracker<ComponentFactory, ComponentFactory> serviceTracker;
    /**
     * Keyed by service reference so removedService can dispose exactly the instance that
     * addingService created for that factory.
     */
    private final Map<ServiceReference<ComponentFactory>, ComponentInstance> componentInstances = new HashMap<ServiceReference<ComponentFactory>, ComponentInstance>();
    
    /**
     * Creates a new configured user listener.
     * 
     * @param userConfig
     */
    public UserConfigurationListener(UserConfiguration userConfig) {
      config = userConfig;
      
      logger.debug("New user configuration found; creating new live user: [username={}]", userConfig.getUsername());
      
      
      // Create the live user
      live = new User();
      // The configuration id links the live user back to its configuration, and
      // getByConfigurationId depends on it.
      live.setConfigurationId(config.getId());
      live.setUserName(config.getUsername());
      live.setPassword(config.getPassword());
      live.setEnabled(config.isEnabled());
      live.setFull(config.isFull());
      
      // addUserStatusColor also registers a "color" listener on each color config; shutdown
      // removes these listeners.
      for(UserStatusColorConfig colorConfig : config.getUserStatusColors()) {
        addUserStatusColor(colorConfig);
      }
      
      // Attach listeners
      config.addPropertyChangeListener(this);
      // From here on, changes to the configuration's properties and collections are mirrored onto
      // the live user.
      config.addCollectionChangeListener(this);
      
      // Add the live user to the collection of all live users
      allLiveUsers.add(live);
      
      // add the status
      if(userConfig.getUserStatusConfig() != null) {
        // A status with no live match only logs a warning here and leaves the status unset,
        // whereas the same case in propertyChange throws.
        UserStatus liveStatus = userStatusService.getByConfigurationId(userConfig.getUserStatusConfig().getId());
        if(liveStatus == null) {
          logger.warn("Couldn't find live status to match configuration status: {}", userConfig.getUserStatusConfig());
        } else {
          logger.debug("Setting user status to: {}", liveStatus);
          live.setUserStatus(liveStatus);
        }
      }
      
      // Add the current parameters
      updateWorkspace();
      updateNotificationTimeout();
      updateNotificationEnabled();
      
      // Disabled users are kept out of the live model; the "enabled" property handler adds or
      // removes them later.
      if(config.isEnabled()) {
        // Add the user to the model if he's enabled
        addUserToLiveModel(live);
      }
      
      // Fire the live user addition to update lookups. Note that this is a collection change for "user" on this driver.
      collectionChangeSupport.fireCollectionChange(CollectionChangeEvent.Type.ADD, "user", live);

      // Deal with the drivers provided by other services
      try {
        logger.debug("Loading drivers for user: {}", live);
        
        // track user driver factories
        String filterStr = "(component.factory=com.evleren.panel.server.core.factory.user_driver)";
        // The bundle context comes from the bundle that loaded this class and is also used for
        // getService and ungetService in the tracker callbacks.
        Bundle bundle = FrameworkUtil.getBundle(getClass());
        BundleContext bundleContext = bundle.getBundleContext();
        
        Filter filterObj = bundleContext.createFilter(filterStr);
        
        // track implementations
        serviceTracker = new ServiceTracker<ComponentFactory, ComponentFactory>(bundleContext, filterObj, this); 
        // Opening the tracker calls addingService for every matching factory already registered,
        // so drivers that came earlier are also created.
        serviceTracker.open();
        
      } catch (InvalidSyntaxException e) {
        // A filter failure leaves the user without drivers and serviceTracker null; the user
        // itself stays registered.
        logger.error("Exception attempting to open service tracker for user drivers: ", e);
      }
    }
    
    public void shutdown() {
      logger.debug("User configuration removed; removing live user: [username={}]", config.getUsername());

      // Remove anything. Services are first, then the configuration listeners, then the live user.
      
      // shutdown services
      if(serviceTracker != null) {
        // Closing the tracker calls removedService for each tracked factory, which disposes the
        // driver instances before the user is removed.
        serviceTracker.close();
      }
      
      // Removes the "color" listeners added in addUserStatusColor.
      for(UserStatusColorConfig colorConfig : config.getUserStatusColors()) {
        colorConfig.removePropertyChangeListener("color", this);
      }
      
      config.removeCollectionChangeListener(this);
      config.removePropertyChangeListener(this);
      
      // log everyone out
      for(UserLogin login : live.getUserLogins()) {
        // Each login is removed from both the live user and the live model, so the two stay
        // consistent.
        live.removeUserLogin(login);
        getLiveModel().removeUserLogin(login);
      }
    
      // Remove the live user from the model and fire the change to update lookups
      removeUserFromLiveModel(live);
      allLiveUsers.remove(live);
      // Fired after the user has left allLiveUsers, so lookups made by UserService listeners no
      // longer find it.
      collectionChangeSupport.fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "user", live);
    }
    
    /* (non-Javadoc)
     * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
      
      // Interesting UserConfiguration properties
      if(event.getSource() instanceof UserConfiguration) {
      
        if(event.getPropertyName().equals("username")) {
          logger.debug("Updating live user's username: [user={},username={}]", live, event.getNewValue());
          live.setUserName((String) event.getNewValue());
    
        } else if(event.getPropertyName().equals("password")) {
          logger.debug("Updating live user's password: [user={}]", live);
          live.setPassword((String) event.getNewValue());
          
        } else if(event.getPropertyName().equals("full")) {
          logger.debug("Updating live user's full flag: [user={},full={}]", live, event.getNewValue());
          live.setFull((Boolean) event.getNewValue());
          
        } else if(event.getPropertyName().equals("enabled")) {
          
          logger.debug("Updating live user's enabled status: [user={},enabled={}]", live, event.getNewValue());
          live.setEnabled((Boolean) event.getNewValue());
          
          // Disabling logs out every login and removes the user from the live model; enabling
          // again adds the user back but restores no logins.
          if(!live.isEnabled()) {
            // remove user from model and log them out of their logins
            
            // logout user
            for(UserLogin login : live.getUserLogins()) {
              getLiveModel().removeUserLogin(login);
              live.removeUserLogin(login);
            }
            
            removeUserFromLiveModel(live);
          } else {
            // add the user to the model
            addUserToLiveModel(live);
          }
          
        } else if(event.getPropertyName().equals("userStatusConfig")) {
          logger.debug("Updating live user's status: [user={},status={}]", live, event.getNewValue());
          
          UserStatusConfig statusConfig = (UserStatusConfig) event.getNewValue(); 
          
          // A null status config clears the live status, and the return skips the lookup below.
          if(statusConfig == null) {
            live.setUserStatus(null);
            return;
          }
          
          UserStatus liveStatus = userStatusService.getByConfigurationId(statusConfig.getId());
          
          if(liveStatus == null) {
            // The exception goes back to whatever fired the property change.
            throw new IllegalStateException("No live status found for configuration status: " + statusConfig.toString());
          }
          
          live.setUserStatus(liveStatus);
        }
        
      } else if(event.getSource() instanceof UserStatusColorConfig) {
        // These events come from the "color" listeners registered in addUserStatusColor.
        updateUserStatusColor((UserStatusColorConfig) event.getSource());
        
      } else if(event.getSource() instanceof UserConfigurationParameter) {
        logger.debug("PropertyChangeEvent found for UserConfigurationParameter, checking source: {}", event);
        UserConfigurationParameter param = (UserConfigurationParameter) event.getSource();

        // Only the workspace parameter has a "value" listener on the parameter itself, so other
        // parameter keys are ignored here.
        if(param.getKey().equals("com.evleren.panel.user.param.workspaceConfiguration")) {
          updateWorkspace();
        }
        
      } else if(event.getSource() instanceof ModelObjectWrapper){
        // These events come from the "object" listener on the notification timeout wrapper, so any
        // change to the wrapped value refreshes the live parameter.
        updateNotificationTimeout();
        
      }
    }
    
    /* (non-Javadoc)
     * @see com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener#collectionChange(com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent)
     */
    @Override
    public void collectionChange(CollectionChangeEvent event) {
      // Any event type other than ADD is handled as a removal.
      if(event.getCollectionName().equals("userStatusColor")) {
        UserStatusColorConfig config = (UserStatusColorConfig) event.getValue();
        if(event.getType() == CollectionChangeEvent.Type.ADD) {
          addUserStatusColor(config);
        } else {
          removeUserStatusColor(config);
        }
      } else if(event.getCollectionName().equals("parameter")) {
        UserConfigurationParameter param = (UserConfigurationParameter) event.getValue();
        
        if(param.getKey().equals("com.evleren.panel.user.param.workspaceConfiguration")) {
          if(event.getType() == CollectionChangeEvent.Type.ADD) {
            logger.debug("New workspace configuration found; adding live workspace parameter: [user={},wc={}]", live, param.getValue());
            updateWorkspace();
          } else {
            // Removes the listener and clears the flag so a workspace parameter added later gets a
            // new listener from updateWorkspace.
            param.removePropertyChangeListener("value", this);
            workspaceListenerAdded = false;
            UserParameter liveParam = live.getParameters().get("key", "com.evleren.panel.user.param.workspaceConfiguration");
            logger.debug("Workspace configuration removed; removing live workspace parameter: [user={},wc={}]", live, liveParam);
            if(liveParam != null) {
              live.removeParameter(liveParam);
            }
          }
          
        } else if(param.getKey().equals("com.evleren.panel.user.param.notificationEnabled")) {
          // The update method also covers removal: with no parameter configured, it removes the
          // live one.
          updateNotificationEnabled();
        } else if(param.getKey().equals("com.evleren.panel.user.param.notificationTimeout")) {
          // With no timeout parameter configured, this falls back to the default live value
          // instead of removing the parameter.
          updateNotificationTimeout();
        }
      }
    }
    
    private void updateWorkspace() {
      logger.debug("Attempting to update live workspace parameter.");
      UserConfigurationParameter configParam = config.getParameters().get("key", 
          "com.evleren.panel.user.param.workspaceConfiguration");
      
      // With no configured workspace the method only warns; any existing live workspace parameter
      // is kept.
      if(configParam != null) {
        if(!workspaceListenerAdded) {
          configParam.addPropertyChangeListener("value", this);
          workspaceListenerAdded = true;
        }
        WorkspaceConfiguration workspace = (WorkspaceConfiguration) configParam.getValue();
        
        // The live parameter holds the same WorkspaceConfiguration object as the configuration
        // parameter; it is not copied.
        UserParameter liveParam = live.getParameters().get("key", "com.evleren.panel.user.param.workspaceConfiguration");
        if(liveParam == null) {
          logger.debug("No workspace configuration parameter found for live user, creating one: {}", live);
          liveParam = new UserParameter(live);
          liveParam.setKey("com.evleren.panel.user.param.workspaceConfiguration");
          liveParam.setValue(workspace);
          live.addParameter(liveParam);
        } else {
          logger.debug("Existing workspace configuration parameter found for live user, updating: {}", live);
          liveParam.setValue(workspace);
        }
      } else {
        logger.warn("Attempting to update workspace configuration parameter, but no config found: {}", config);
      }
    }
    
    private void updateNotificationTimeout() {
      logger.debug("Attempting to update live notification timeout parameter.");
      UserConfigurationParameter configParam = config.getParameters().get("key",
          "com.evleren.panel.user.param.notificationTimeout");
      
      if(configParam != null) {
        // The live parameter gets this same wrapper, and the "object" listener catches changes
        // made inside it.
        ModelObjectWrapper value = (ModelObjectWrapper) configParam.getValue();
        if(!notificationTimeoutListenerAdded) {
          value.addPropertyChangeListener("object", this);
          notificationTimeoutListenerAdded = true;
        }
        
        UserParameter liveParam = live.getParameters().get("key",
            "com.evleren.panel.user.param.notificationTimeout");
        
        if(liveParam == null) {
          logger.debug("No notification timeout parameter found for live user, creating one: {}", live);
          liveParam = new UserParameter(live);
          liveParam.setKey("com.evleren.panel.user.param.notificationTimeout");
          liveParam.setValue(value);
          live.addParameter(liveParam);
        } else {
          logger.debug("Existing notification timeout parameter found for live user, updating: {}", live);
          liveParam.setValue(value);
        }
      } else {
        // With nothing configured the live user still gets a timeout parameter, wrapping the value
        // 5. Clearing the flag means a timeout parameter configured later gets its listener.
        logger.debug("No notification timeout parameter found for config user, creating fake live one: {}", live);
        notificationTimeoutListenerAdded = false;
        UserParameter liveParam = live.getParameters().get("key",
            "com.evleren.panel.user.param.notificationTimeout");
        if(liveParam != null) {
          // A fresh wrapper is set each time, and the existing live parameter object is reused.
          liveParam.setValue(new ModelObjectWrapper(5));
          return;
        }
        liveParam = new UserParameter(live);
        liveParam.setKey("com.evleren.panel.user.param.notificationTimeout");
        liveParam.setValue(new ModelObjectWrapper(5)); 
        live.addParameter(liveParam);
      }
    }
    
    /**
     * Gives the live user the configured notification enabled wrapper itself, so a saved change
     * reaches the live user; without a configured one the live parameter is dropped (enabled).
     */
    private void updateNotificationEnabled() {
      UserConfigurationParameter configParam = config.getParameters().get("key",
          "com.evleren.panel.user.param.notificationEnabled");
      UserParameter liveParam = live.getParameters().get("key",
          "com.evleren.panel.user.param.notificationEnabled");
      // No configured parameter removes the live one; otherwise the live parameter is created or
      // made to point at the configured value.
      if(configParam == null) {
        if(liveParam != null) {
          live.removeParameter(liveParam);
        }
      } else if(liveParam == null) {
        liveParam = new UserParameter(live);
        liveParam.setKey("com.evleren.panel.user.param.notificationEnabled");
        liveParam.setValue(configParam.getValue());
        live.addParameter(liveParam);
      } else {
        liveParam.setValue(configParam.getValue());
      }
    }
    
    private void addUserStatusColor(UserStatusColorConfig colorConfig) {
      logger.debug("New configuration status color found; creating new live status color: [user={},identifier={}]", 
          live, colorConfig.getIdentifier());

      // The live color is a separate object matched by identifier, so color changes must be copied
      // over by updateUserStatusColor.
      UserStatusColor color = new UserStatusColor(colorConfig.getIdentifier(), colorConfig.getColor());
      live.addUserStatusColor(color);
      colorConfig.addPropertyChangeListener("color", this);
    }
    
    private void removeUserStatusColor(UserStatusColorConfig colorConfig) {
      logger.debug("Configuration status color removed; removing live status color: [user={},identifier={}]", 
          live, colorConfig.getIdentifier());
      colorConfig.removePropertyChangeListener("color", this);
      // The live color is found through the "identifier" index, not by object identity.
      UserStatusColor color = live.getUserStatusColors().get("identifier", colorConfig.getIdentifier());
      live.removeUserStatusColor(color);
    }
    
    private void updateUserStatusColor(UserStatusColorConfig colorConfig) {
      logger.debug("Updating live user's status color: [user={},identifier={},color={}]", new Object[]{live, colorConfig.getIdentifier(), colorConfig.getColor()});
      // Depends on a live color with the same identifier, created earlier by addUserStatusColor.
      live.getUserStatusColors().get("identifier", colorConfig.getIdentifier()).setColor(colorConfig.getColor());
    }

    /* (non-Javadoc)
     * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
     */
    @Override
    public ComponentFactory addingService(ServiceReference<ComponentFactory> service) {
      logger.debug("Adding new live user service: {}", service);
      
      // Each driver component receives the configuration under "config" and the live user under
      // "live".
      Dictionary<String, Object> props = new Hashtable<String, Object>();
      props.put("config", config);
      props.put("live", live);
       
      Bundle bundle = FrameworkUtil.getBundle(getClass());
      BundleContext bundleContext = bundle.getBundleContext();
      // getService adds a use of the factory service; removedService balances it with
      // ungetService.
      ComponentFactory factory = bundleContext.getService(service);
      
      ComponentInstance instance = factory.newInstance(props);
      componentInstances.put(service, instance);
      
      // Returning a non-null object is what makes the tracker keep tracking this service and later
      // call removedService for it.
      return factory;
    }

    /* (non-Javadoc)
     * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi.framework.ServiceReference, java.lang.Object)
     */
    @Override
    public void modifiedService(ServiceReference<ComponentFactory> service, ComponentFactory factory) {
    }

    /* (non-Javadoc)
     * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org.osgi.framework.ServiceReference, java.lang.Object)
     */
    @Override
    public void removedService(ServiceReference<ComponentFactory> service, ComponentFactory factory) {
      logger.debug("Removing driver service: {}", service);
      
      // The instance is null when none was recorded for this reference; the service is released
      // anyway.
      ComponentInstance instance = componentInstances.remove(service);
      if(instance != null) {
        instance.dispose();
      }
      
      Bundle bundle = FrameworkUtil.getBundle(getClass());
      BundleContext bundleContext = bundle.getBundleContext();
      bundleContext.ungetService(service);
    }
  }

  /**
   * Static, so the inner listener class logs through it as well.
   */
  private static final Logger logger = LoggerFactory.getLogger(LiveUserDriver.class);
  
  private CoreServerModelService coreModelService;
  private UserStatusService userStatusService; 
  
  // configuration users and matching live user
  private final Map<UserConfiguration, UserConfigurationListener> listeners = new ConcurrentHashMap<UserConfiguration, UserConfigurationListener>();
  
  // all the live users not just configured
  private final BaseIndexedCollection<User> allLiveUsers = new BaseIndexedCollection<User>(User.class);
  
  /**
   * Events are fired with this driver as their source, under the "user" collection name that
   * addCollectionChangeListener uses.
   */
  private final CollectionChangeSupport collectionChangeSupport = new CollectionChangeSupport(this);
  
  /**
   * Binds the {@link CoreServerModelService} into the user driver.
   * @param service
   */
  public void bindCoreServerModelService(CoreServerModelService service) {
    this.coreModelService = service;
  }
  
  public void bindUserStatusService(UserStatusService service) {
    this.userStatusService = service;
  }
  
  /**
   * Starts the driver by listening for the configuration model.
   */
  public void startup() {
    logger.debug("Starting up; listening for new user configurations.");
    // Subscribes before reading the existing users, so a configuration added from this point on is
    // still seen.
    getConfigModel().addCollectionChangeListener("user", this);
    
    for(UserConfiguration config : getConfigModel().getUsers()) {
      addUserConfiguration(config);
    }
  }
  
  /**
   * Shutsdown the driver by removing all users.
   */
  public void shutdown() {
    logger.debug("Shutting down; removing all live users.");
    
    // removes entries as a side-effect, which the concurrent map tolerates during iteration
    for(UserConfiguration config : listeners.keySet()) {
      removeUserConfiguration(config);
    }
    
    // Stops listening only once every live user has been removed.
    getConfigModel().removeCollectionChangeListener("user", this);
  }

  /* (non-Javadoc)
   * @see com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener#collectionChange(com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent)
   */
  @Override
  public void collectionChange(CollectionChangeEvent event) {
    UserConfiguration user = (UserConfiguration) event.getValue();
    
    // Event types other than ADD and REMOVE are ignored.
    if(event.getType() == CollectionChangeEvent.Type.ADD) {
      addUserConfiguration(user);
    } else if(event.getType() == CollectionChangeEvent.Type.REMOVE) {
      removeUserConfiguration(user);
    }
  }
  
  private void addUserConfiguration(UserConfiguration userConfig) {
    // The listener's constructor builds and registers the live user before it is stored in the
    // map.
    listeners.put(userConfig, new UserConfigurationListener(userConfig));
  }
  
  private void removeUserConfiguration(UserConfiguration userConfig) {
    // Shuts down the listener that addUserConfiguration stored for this configuration, which
    // removes its live user.
    listeners.remove(userConfig).shutdown();
  }
  
  private CoreServerModel getLiveModel() {
    // Read from the bound service on every call, never cached.
    return coreModelService.getCoreServerModel();
  }
  
  private CoreServerConfigurationModel getConfigModel() {
    return coreModelService.getCoreServerConfigurationModel();
  }
  
  /**
   * Synchronized on the driver so that additions and removals made by different user listeners
   * reach the live model one at a time.
   */
  private synchronized void addUserToLiveModel(User user) {
    getLiveModel().addUser(user);
  }
  
  private synchronized void removeUserFromLiveModel(User user) {
    getLiveModel().removeUser(user);
  }
  
  ////////////////////////////////////////////////////////////
  //user service impl
  ////////////////////////////////////////////////////////////
  
  
  /* (non-Javadoc)
   * @see com.evleren.panel.server.core.model.service.UserService#getById(java.lang.String)
   */
  @Override
  public User getById(String id) {
    // Lookups search allLiveUsers, so disabled users absent from the live model are still found.
    return allLiveUsers.get("id", id);
  }

  /* (non-Javadoc)
   * @see com.evleren.panel.server.core.model.service.UserService#getByConfigurationId(java.lang.String)
   */
  @Override
  public User getByConfigurationId(String id) {
    return allLiveUsers.get("configurationId", id);
  }

  /* (non-Javadoc)
   * @see com.evleren.panel.server.core.model.service.UserService#getByUsername(java.lang.String)
   */
  @Override
  public User getByUsername(String username) {
    return allLiveUsers.get("userName", username);
  }

  /* (non-Javadoc)
   * @see com.evleren.panel.server.core.model.service.UserService#getEnabled()
   */
  @Override
  public Collection<User> getEnabled() {
    // The no-argument form returns enabled users only.
    return getEnabled(true);
  }

  /* (non-Javadoc)
   * @see com.evleren.panel.server.core.model.service.UserService#getEnabled(boolean)
   */
  @Override
  public Collection<User> getEnabled(boolean enabled) {
    // "enabled" here's important since disabled users aren't in the live model
    return allLiveUsers.getAll("enabled", enabled);
  }
  
  /* (non-Javadoc)
   * @see com.evleren.panel.server.core.model.service.UserService#getAll()
   */
  @Override
  public Collection<User> getAll() {
    // Returns every live user, enabled or not.
    return allLiveUsers.values();
  }

  /* (non-Javadoc)
   * @see com.evleren.panel.server.core.model.service.UserService#addCollectionChangeListener(com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener)
   */
  @Override
  public void addCollectionChangeListener(CollectionChangeListener listener) {
    // Registered under "user", the name the ADD and REMOVE events are fired with, so these
    // listeners get them.
    collectionChangeSupport.addCollectionChangeListener("user", listener);
  }

  /* (non-Javadoc)
   * @see com.evleren.panel.server.core.model.service.UserService#removeCollectionChangeListener(com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener)
   */
  @Override
  public void removeCollectionChangeListener(CollectionChangeListener listener) {
    collectionChangeSupport.removeCollectionChangeListener("user", listener);
  }
  
}
