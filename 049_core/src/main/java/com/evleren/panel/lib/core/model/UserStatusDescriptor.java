/*
 * Defines one kind of user status within a configuration: an identifier, a display name and a
 * description with matching i18n keys, a priority and a default color. Every setter stores the new
 * value and then fires a property change through the superclass support, while the eight-argument
 * constructor fills all fields without events. Both configurationId and identifier carry
 * IndexedCollection.Indexed(true). compareTo orders by name alone, so neither priority nor
 * identifier affects sorting.
 */
package com.evleren.panel.lib.core.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;

public class UserStatusDescriptor extends ModelObject implements Comparable<UserStatusDescriptor>
{
  private static final long serialVersionUID = 1L;

  @IndexedCollection.Indexed(true)
  private String            configurationId;

  @IndexedCollection.Indexed(true)
  private String            identifier;

  private String            name;

  private String            i18nKey;
  
  private String            description;

  private String            descriptionI18nKey;

  /**
   * Is 0 when the no-argument constructor is used; it is stored and returned, but compareTo never
   * reads it.
   */
  private int               priority;

  private String            defaultColor;

  public UserStatusDescriptor()
  {
    super();
  }

  public UserStatusDescriptor(String configurationId, String identifier, String name, String i18nKey, String description, String descriptionI18nKey,
      int priority, String defaultColor)
  {
    super();
    this.configurationId = configurationId;
    this.identifier = identifier;
    this.name = name;
    this.i18nKey = i18nKey;
    this.description = description;
    this.descriptionI18nKey = descriptionI18nKey;
    this.priority = priority;
    this.defaultColor = defaultColor;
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

  public String getIdentifier()
  {
    return identifier;
  }

  public void setIdentifier(final String identifier)
  {
    final PropertyChangeSupport propertyChangeSupport = this.getPropertyChangeSupport();
    final String oldIdentifier = this.identifier;
    this.identifier = identifier;

    propertyChangeSupport.firePropertyChange("identifier", oldIdentifier, this.identifier);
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

  public String getI18nKey()
  {
    return i18nKey;
  }

  public void setI18nKey(final String i18nKey)
  {
    final PropertyChangeSupport propertyChangeSupport = this.getPropertyChangeSupport();
    final String oldI18nKey = this.i18nKey;
    this.i18nKey = i18nKey;

    propertyChangeSupport.firePropertyChange("i18nKey", oldI18nKey, this.i18nKey);
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(final String description)
  {
    final PropertyChangeSupport propertyChangeSupport = this.getPropertyChangeSupport();
    final String oldDescription = this.description;
    this.description = description;

    propertyChangeSupport.firePropertyChange("description", oldDescription, this.description);
  }

  public String getDescriptionI18nKey()
  {
    return descriptionI18nKey;
  }

  public void setDescriptionI18nKey(final String descriptionI18nKey)
  {
    final PropertyChangeSupport propertyChangeSupport = this.getPropertyChangeSupport();
    final String oldDescriptionI18nKey = this.descriptionI18nKey;
    this.descriptionI18nKey = descriptionI18nKey;

    propertyChangeSupport.firePropertyChange("descriptionI18nKey", oldDescriptionI18nKey, this.descriptionI18nKey);
  }

  public int getPriority()
  {
    return priority;
  }

  public void setPriority(final int priority)
  {
    final PropertyChangeSupport propertyChangeSupport = this.getPropertyChangeSupport();
    final int oldPriority = this.priority;
    this.priority = priority;

    // The int overload sends no event when the priority is unchanged, for example when setting 3
    // over 3.
    propertyChangeSupport.firePropertyChange("priority", oldPriority, this.priority);
  }

  public String getDefaultColor()
  {
    return defaultColor;
  }

  public void setDefaultColor(String defaultColor)
  {
    final PropertyChangeSupport propertyChangeSupport = this.getPropertyChangeSupport();
    final String oldDefaultColor = this.defaultColor;
    this.defaultColor = defaultColor;

    propertyChangeSupport.firePropertyChange("defaultColor", oldDefaultColor, this.defaultColor);
  }

  @Override
  public int compareTo(final UserStatusDescriptor otherDescriptor)
  {
    // Uses String.compareTo, which is case-sensitive and goes by UTF-16 code units, so "Busy"
    // sorts before "away" because 'B' (66) is below 'a' (97). Both names must be non-null, or a
    // NullPointerException is thrown. Two descriptors with the same name compare as 0 even when
    // their identifiers differ.
    return name.compareTo(otherDescriptor.getName());
  }
}
