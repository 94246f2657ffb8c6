/*
 * Wraps the XML text of a license bind authorization reply by handing it unchanged to the
 * SerializableXML base.
 */
package com.evleren.panel.lib.license.communication.xml;

import com.evleren.panel.lib.license.xml.SerializableXML;

public class LicenseBindAuthorizationReplyXML extends SerializableXML
{
  private static final long serialVersionUID = 1L;
  
  public LicenseBindAuthorizationReplyXML(String xml)
  {
    super(xml);
  }  
}
