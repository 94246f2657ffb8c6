/*
 * Wraps the XML text of a license bind authorization request by handing it unchanged to the
 * SerializableXML base.
 */
package com.evleren.panel.lib.license.communication.xml;

import com.evleren.panel.lib.license.xml.SerializableXML;

public class LicenseBindAuthorizationRequestXML extends SerializableXML
{
  private static final long serialVersionUID = 1L;
  
  public LicenseBindAuthorizationRequestXML(String xml)
  {
    super(xml);
  }  
}
