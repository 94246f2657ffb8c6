/*
 * Wraps the XML text of a license request, passing it unchanged to the SerializableXML base.
 */
package com.evleren.panel.lib.license.communication.xml;

import com.evleren.panel.lib.license.xml.SerializableXML;

public class LicenseRequestXML extends SerializableXML
{
  private static final long serialVersionUID = 1L;
  
  public LicenseRequestXML(String xml)
  {
    super(xml);
  }  
}
