/*
 * Wraps the XML text of a license reply, passing it unchanged to the SerializableXML base.
 */
package com.evleren.panel.lib.license.communication.xml;

import com.evleren.panel.lib.license.xml.SerializableXML;

public class LicenseReplyXML extends SerializableXML
{
  private static final long serialVersionUID = 1L;
  
  public LicenseReplyXML(String xml)
  {
    super(xml);
  }  
}
