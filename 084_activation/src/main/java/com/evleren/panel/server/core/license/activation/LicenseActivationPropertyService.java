/*
 * Declares operations to set and read string license activation properties by key.
 */
package com.evleren.panel.server.core.license.activation;

public interface LicenseActivationPropertyService
{
  void setProperty(String aKey, String aValue);

  String getProperty(String aKey);
}
