/*
 * Describes a user's status: configuration id, name, type, note, a return time and whether the
 * user created it. Each setter stores the new value before firing a property change, while the
 * full constructor assigns every field directly and fires none. isStatusEqual compares four of the
 * six fields, leaving out configurationId and userCreated, so statuses from different
 * configurations can still count as equal.
 */
package com.evleren.panel.lib.core.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;
import java.util.Objects;

public class UserStatus extends ModelObject
{
  private static final long serialVersionUID = 1L;

  @IndexedCollection.Indexed(true)
  private String            configurationId;

  @IndexedCollection.Indexed
  private String            name;

  private String            type;

  private String            note;

  /**
   * Stays -1 until a value comes from the full constructor or from setReturnTime.
   */
  private long              returnTime       = -1L;

  private boolean           userCreated      = false;

  public UserStatus()
  {
    super();
  }

  public UserStatus(String configurationId, String name, String type, String note, long returnTime, boolean userCreated)
  {
    super();
    this.configurationId = configurationId;
    this.name = name;
    this.type = type;
    this.note = note;
    this.returnTime = returnTime;
    this.userCreated = userCreated;
  }

  public String getConfigurationId()
  {
    return configurationId;
  }

  public void setConfigurationId(final String configurationId)
  {
    final PropertyChangeSupport propertyChangeSupport = this.getPropertyChangeSupport();
    final String oldConfigurationId = this.configurationId;
    this.configurationId = configurationId;

    propertyChangeSupport.firePropertyChange("configurationId", oldConfigurationId, this.configurationId);
  }

  public String getName()
  {
    return name;
  }

  public void setName(final String name)
  {
    final PropertyChangeSupport propertyChangeSupport = this.getPropertyChangeSupport();
    final String oldName = this.name;
    this.name = name;

    propertyChangeSupport.firePropertyChange("name", oldName, this.name);
  }

  public String getType()
  {
    return type;
  }

  public void setType(final String type)
  {
    final PropertyChangeSupport propertyChangeSupport = this.getPropertyChangeSupport();
    final String oldType = this.type;
    this.type = type;

    propertyChangeSupport.firePropertyChange("type", oldType, this.type);
  }

  public String getNote()
  {
    return note;
  }

  public void setNote(final String note)
  {
    final PropertyChangeSupport propertyChangeSupport = this.getPropertyChangeSupport();
    final String oldNote = this.note;
    this.note = note;

    propertyChangeSupport.firePropertyChange("note", oldNote, this.note);
  }

  public long getReturnTime()
  {
    return returnTime;
  }

  public void setReturnTime(final long returnTime)
  {
    final PropertyChangeSupport propertyChangeSupport = this.getPropertyChangeSupport();
    // Boxing both values to Long makes the Object overload of firePropertyChange run, which fires
    // nothing when the two times are equal.
    final Long oldReturnTime = this.returnTime;
    this.returnTime = returnTime;

    propertyChangeSupport.firePropertyChange("returnTime", oldReturnTime, Long.valueOf(this.returnTime));
  }

  public boolean isUserCreated()
  {
    return userCreated;
  }

  public void setUserCreated(final boolean userCreated)
  {
    final PropertyChangeSupport propertyChangeSupport = this.getPropertyChangeSupport();
    final boolean oldUserCreated = this.userCreated;
    this.userCreated = userCreated;

    // The boolean overload fires only when the flag actually flips.
    propertyChangeSupport.firePropertyChange("userCreated", oldUserCreated, this.userCreated);
  }

  /**
   * Compares type, name, note and return time with another status.
   * 
   * @param userStatus
   *          status to compare
   * 
   * @return true if user statuses are equal, false otherwise
   */
  public boolean isStatusEqual(UserStatus userStatus)
  {
    // A null argument yields false at once and skips every comparison below.
    boolean equal = userStatus == null ? false : true;
    if (equal)
    {
      // Each check runs only while all earlier ones matched, and Objects.equals treats two nulls
      // as equal, so two statuses with null type and null note but the same name and return time
      // pass.
      equal = Objects.equals(type, userStatus.getType());
    }
    if (equal)
    {
      equal = Objects.equals(name, userStatus.getName());
    }
    if (equal)
    {
      equal = Objects.equals(note, userStatus.getNote());
    }
    if (equal)
    {
      // configurationId and userCreated are never read here: two statuses with name "X", type "T",
      // a null note and returnTime -1 give true even if one comes from another configuration.
      equal = Objects.equals(Long.valueOf(returnTime), Long.valueOf(userStatus.getReturnTime()));
    }

    return equal;
  }
}
