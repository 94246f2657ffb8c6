package com.evleren.panel.server.core.configuration;

import com.evleren.panel.lib.admin.exception.ConfigurationException;
import com.evleren.panel.lib.admin.model.UserStatusConfigDescriptor;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserStatus;

import java.util.Set;

/**
 * A service for managing the configuration of the core Panel server.
 */
public interface CoreServerConfigurationService {
  
  /**
   * Sets the user into the given status.
   * 
   * @param user
   * @param status
   * @throws Exception
   */
  public void setUserStatus(User user, UserStatus status) throws Exception;
  
  /**
   * Sets the password for the given user.
   * 
   * @param username
   * @param password
   * @throws ConfigurationException
   */
  public void setUserPassword(String username, String password) throws ConfigurationException;
  
  /**
   * Adds the {@link UserStatusConfigDescriptor} to the configuration model.
   * @param descriptor
   */
  public void addUserStatusDescriptor(UserStatusConfigDescriptor descriptor);
  
  /**
   * Adds the set of {@link UserStatusConfigDescriptor}s to the configuration model.
   * 
   * @param descriptors
   */
  public void addUserStatusDescriptors(Set<UserStatusConfigDescriptor> descriptors);
  
  /**
   * Removes the {@link UserStatusConfigDescriptor} from the configuration model and updates 
   * any {@link UserStatusConfig}s using it to a different status.
   * 
   * @param descriptor
   */
  public void removeUserStatusDescriptor(UserStatusConfigDescriptor descriptor);
  
  /**
   * Removes the set of {@link UserStatusConfigDescriptor}s from the configuration model and updates
   * any {@link UserStatusConfig}s using them to a different status if their status was removed.
   * 
   * @param descriptors
   */
  public void removeUserStatusDescriptors(Set<UserStatusConfigDescriptor> descriptors);
  
  /**
   * Handles a request.
   * 
   * @param request
   * @return reply
   */
  public Reply handleRequest(Request request);

}
