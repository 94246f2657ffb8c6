/*
 * A mutable bean for one licensed property; a new instance has null texts and display false.
 * equals and hashCode cover all five fields, so changing any of them changes the hash. That
 * includes the hash of a ModuleLicense holding this property in its map.
 */
package com.evleren.panel.lib.license.model.api;

import java.util.Arrays;

/**
 * One licensed value of a module, such as the number of licensed users.
 */
public final class ModuleLicenseProperty
{
  private String key;
  private String value;
  private String displayName;
  private String description;
  private boolean display;

  public String getKey()
  {
    return key;
  }

  public void setKey(String key)
  {
    this.key = key;
  }

  public String getValue()
  {
    return value;
  }

  public void setValue(String value)
  {
    this.value = value;
  }

  public String getDisplayName()
  {
    return displayName;
  }

  public void setDisplayName(String displayName)
  {
    this.displayName = displayName;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public boolean isDisplay()
  {
    return display;
  }

  public void setDisplay(boolean display)
  {
    this.display = display;
  }

  @Override
  public int hashCode()
  {
    // display is boxed into the array. Arrays.hashCode combines the five fields in this order, and
    // equals compares the same five in the same order.
    return Arrays.hashCode(new Object[] { key, value, displayName, description, display });
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (!(obj instanceof ModuleLicenseProperty))
      return false;
    ModuleLicenseProperty other = (ModuleLicenseProperty) obj;
    return Arrays.equals(new Object[] { key, value, displayName, description, display },
        new Object[] { other.key, other.value, other.displayName, other.description, other.display });
  }
}
