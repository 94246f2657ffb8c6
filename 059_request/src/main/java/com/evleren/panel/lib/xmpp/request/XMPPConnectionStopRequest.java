/*
 * Immutable request object that carries two string identifiers, one for a core server and one for
 * a user configuration, set once at construction and read back through getters.
 */
package com.evleren.panel.lib.xmpp.request;

import com.evleren.panel.lib.communication.request.Request;

public class XMPPConnectionStopRequest extends Request
{
  private static final long serialVersionUID = 3874197974333531516L;

  private final String coreServerId;
  private final String userConfigurationId;

  /**
   * Both identifiers are stored exactly as given; null or empty values are accepted without
   * checks.
   */
  public XMPPConnectionStopRequest(String coreServerId, String userConfigurationId)
  {
    super();
    this.coreServerId = coreServerId;
    this.userConfigurationId = userConfigurationId;
  }

  public String getCoreServerId()
  {
    return coreServerId;
  }

  public String getUserConfigurationId()
  {
    return userConfigurationId;
  }
  
}
