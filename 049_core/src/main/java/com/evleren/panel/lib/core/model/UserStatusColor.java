/*
 * Pairs a status identifier with a color string, and the identifier field carries
 * IndexedCollection.Indexed(true). Each setter stores the value and then fires a property change
 * with the old and new values. The two-argument constructor assigns both fields directly and fires
 * none.
 */
package com.evleren.panel.lib.core.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;

public class UserStatusColor extends ModelObject
{
  private static final long serialVersionUID = 1L;

  @IndexedCollection.Indexed(true)
  private String            identifier;
  
  private String            color;

  public UserStatusColor ()
  {
  }
  public UserStatusColor (final String identifier
                         ,final String color)
  {
    this.identifier = identifier;
    this.color = color;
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

    // No event is sent when the old and new identifier are equal and non-null, but null to null
    // still fires.
    propertyChangeSupport.firePropertyChange("identifier", oldIdentifier, this.identifier);
  }

  public String getColor()
  {
    return color;
  }
  public void setColor(final String color)
  {
    final PropertyChangeSupport propertyChangeSupport = this.getPropertyChangeSupport();

    final String oldColor = this.color;
    this.color = color;

    propertyChangeSupport.firePropertyChange("color", oldColor, this.color);
  }
}
