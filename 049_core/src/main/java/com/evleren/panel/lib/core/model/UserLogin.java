/*
 * Holds the connection details of one user login: the user, the remote ip and port, the connect
 * time, a login request id and a saved session. Each setter stores the new value first and then
 * fires a property change with the old and new values through the superclass's
 * PropertyChangeSupport, so a listener that reads the object during the event already sees the new
 * value. The user, request id and saved session fields are @JsonIgnore, so Jackson leaves them out
 * of the JSON form, while ip, port and timeConnected stay in it.
 */
package com.evleren.panel.lib.core.model;

import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;

import org.codehaus.jackson.annotate.JsonIgnore;

public class UserLogin extends ModelObject
{
  private static final long serialVersionUID = 1642669307622598207L;

  @JsonIgnore
  private User              user;
  private String            ip;
  /**
   * Starts at -1 and keeps that value until setPort is called, just as timeConnected starts at 0.
   */
  private int               port             = -1;
  private long              timeConnected    = 0L;

  @JsonIgnore
  private String            userLoginRequestId;

  @JsonIgnore
  private SavedUserSession  savedUserSession;

  public UserLogin()
  {
    super();
  }

  public UserLogin(final String id)
  {
    super(id);
  }

  /**
   * @return the user
   */
  public User getUser()
  {
    return user;
  }

  /**
   * @param user
   *          the user to set
   */
  public void setUser(final User user)
  {
    final PropertyChangeSupport propertyChangeSupport = this.getPropertyChangeSupport();
    final User oldUser = this.user;
    this.user = user;

    // The Object overload sends no event when the old and new user are equal and non-null, but
    // replacing null with null still fires one.
    propertyChangeSupport.firePropertyChange("user", oldUser, this.user);
  }

  /**
   * @return the ip
   */
  public String getIp()
  {
    return ip;
  }

  /**
   * @param ip
   *          the ip to set
   */
  public void setIp(String ip)
  {
    final PropertyChangeSupport propertyChangeSupport = this.getPropertyChangeSupport();
    final String oldIp = this.ip;
    this.ip = ip;

    propertyChangeSupport.firePropertyChange("ip", oldIp, this.ip);
  }

  /**
   * @return the port
   */
  public int getPort()
  {
    return port;
  }

  /**
   * @param port
   *          the port to set
   */
  public void setPort(final int port)
  {
    final PropertyChangeSupport propertyChangeSupport = this.getPropertyChangeSupport();
    final int oldPort = this.port;
    this.port = port;

    // The int overload fires only on a real change: calling setPort(8080) twice fires one event,
    // from -1 to 8080, and nothing the second time.
    propertyChangeSupport.firePropertyChange("port", oldPort, this.port);
  }

  /**
   * @return the timeConnected
   */
  public long getTimeConnected()
  {
    return timeConnected;
  }

  /**
   * @param timeConnected
   *          the timeConnected to set
   */
  public void setTimeConnected(final long timeConnected)
  {
    final PropertyChangeSupport propertyChangeSupport = this.getPropertyChangeSupport();
    // Both times are boxed to Long so that the Object overload runs; it compares them with equals,
    // so setting the same time again fires nothing.
    final Long oldTimeConnected = this.timeConnected;
    this.timeConnected = timeConnected;

    propertyChangeSupport.firePropertyChange("timeConnected", oldTimeConnected, Long.valueOf(this.timeConnected));
  }

  public String getUserLoginRequestId()
  {
    return userLoginRequestId;
  }

  public void setUserLoginRequestId(String userLoginRequestId)
  {
    final PropertyChangeSupport propertyChangeSupport = this.getPropertyChangeSupport();
    final String oldUserLoginRequestId = this.userLoginRequestId;
    this.userLoginRequestId = userLoginRequestId;

    propertyChangeSupport.firePropertyChange("userLoginRequestId", oldUserLoginRequestId, this.userLoginRequestId);
  }

  /**
   * @return the savedUserSession
   */
  public SavedUserSession getSavedUserSession()
  {
    return savedUserSession;
  }

  /**
   * @param savedUserSession
   *          the savedUserSession to set
   */
  public void setSavedUserSession(SavedUserSession savedUserSession)
  {
    final PropertyChangeSupport propertyChangeSupport = this.getPropertyChangeSupport();
    final SavedUserSession oldSavedUserSession = this.savedUserSession;
    this.savedUserSession = savedUserSession;

    propertyChangeSupport.firePropertyChange("savedUserSession", oldSavedUserSession, this.savedUserSession);
  }
}
