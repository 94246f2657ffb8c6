/*
 * Pairs a module id with its property map and compares instances by both. The map is kept by
 * reference as passed, so later changes to it change equals and hashCode.
 */
package com.evleren.panel.lib.license.model.api;

import java.util.Map;

/**
 * The licensed properties of one module, keyed by property key.
 */
public final class ModuleLicense
{
  private final String moduleId;
  private final Map<String, ModuleLicenseProperty> properties;

  public ModuleLicense(String moduleId, Map<String, ModuleLicenseProperty> properties)
  {
    this.moduleId = moduleId;
    this.properties = properties;
  }

  public String getModuleId()
  {
    return moduleId;
  }

  public Map<String, ModuleLicenseProperty> getProperties()
  {
    return properties;
  }

  @Override
  public int hashCode()
  {
    // Null fields count as 0, matching equals, which treats two nulls as equal. Maps are compared
    // entry by entry regardless of order.
    return 31 * (moduleId == null ? 0 : moduleId.hashCode()) + (properties == null ? 0 : properties.hashCode());
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (!(obj instanceof ModuleLicense))
      return false;
    ModuleLicense other = (ModuleLicense) obj;
    return (moduleId == null ? other.moduleId == null : moduleId.equals(other.moduleId))
        && (properties == null ? other.properties == null : properties.equals(other.properties));
  }
}
