/*
 * Binds a string key and a typed value to a user, with the value limited to ModelObject subtypes.
 * Each setter swaps its field and then fires a property change through the superclass support. The
 * key and value fields carry IndexedCollection.Indexed annotations, the key with true.
 */
package com.evleren.panel.lib.core.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;

public class UserParameter<T extends ModelObject> extends ModelObject
{
  private static final long  serialVersionUID = -3316349921061093441L;

  private User               user;

  @IndexedCollection.Indexed(true)
  private String             key;

  @IndexedCollection.Indexed
  private T                  value;

  public UserParameter()
  {
    super();
  }

  public UserParameter(final User user)
  {
    super();
    // Assigns the user directly, so no property change event is fired for it.
    this.user = user;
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

    propertyChangeSupport.firePropertyChange("user", oldUser, this.user);
  }

  /**
   * @return the key
   */
  public String getKey()
  {
    return key;
  }

  /**
   * @param key
   *          the key to set
   */
  public void setKey(String key)
  {
    final PropertyChangeSupport propertyChangeSupport = this.getPropertyChangeSupport();
    final String oldKey = this.key;
    this.key = key;

    propertyChangeSupport.firePropertyChange("key", oldKey, this.key);
  }

  /**
   * @return the value
   */
  public T getValue()
  {
    return value;
  }

  /**
   * @param value
   *          the value to set
   */
  public void setValue(T value)
  {
    final PropertyChangeSupport propertyChangeSupport = this.getPropertyChangeSupport();
    final T oldValue = this.value;
    this.value = value;

    propertyChangeSupport.firePropertyChange("value", oldValue, this.value);
  }

  @Override
  public String toString()
  {
    // Appending System.identityHashCode makes two parameters with the same user, key and value
    // print differently, so separate instances can be told apart in logs; null fields print as
    // "null".
    return "UserParameter [user=" + user + ",key=" + key + ",value=" + value + ",hc=" + System.identityHashCode(this) + "]";
  }
}
