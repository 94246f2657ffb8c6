package com.evleren.panel.lib.license.xml;

import java.io.Serializable;

/**
 * Carries an XML document as text, so it can be written to an object stream.
 */
public class SerializableXML implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final String xml;

  public SerializableXML(String xml)
  {
    this.xml = xml;
  }

  public String getXml()
  {
    return xml;
  }
}
