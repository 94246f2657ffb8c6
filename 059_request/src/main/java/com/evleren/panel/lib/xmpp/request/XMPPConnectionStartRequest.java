/*
 * Carries the settings for one chat connection. The core server id and user configuration id say
 * whose connection it is; host, port, domain and resource say where to connect; username and
 * password are the login; a flag says whether untrusted certificates are accepted. Each value is
 * set once by the constructor and only read afterwards.
 */
package com.evleren.panel.lib.xmpp.request;

import com.evleren.panel.lib.communication.request.Request;

/**
 * Asks the XMPP proxy to open the chat connection of one user of one core server.
 */
public class XMPPConnectionStartRequest extends Request
{
  private static final long serialVersionUID = 1L;

  /**
   * Together with userConfigurationId, this names which user's connection on which core server is
   * meant.
   */
  private final String coreServerId;
  private final String userConfigurationId;
  private final String host;
  private final int port;
  private final String username;
  private final String password;
  private final String domain;
  private final String resource;
  /**
   * Passed through unchanged; this class itself reads no certificates.
   */
  private final boolean acceptUntrustedCerts;

  public XMPPConnectionStartRequest(String coreServerId, String userConfigurationId, String host, int port,
      String username, String password, String domain, String resource, boolean acceptUntrustedCerts)
  {
    super();
    this.coreServerId = coreServerId;
    this.userConfigurationId = userConfigurationId;
    this.host = host;
    this.port = port;
    this.username = username;
    this.password = password;
    this.domain = domain;
    this.resource = resource;
    this.acceptUntrustedCerts = acceptUntrustedCerts;
  }

  public String getCoreServerId()
  {
    return coreServerId;
  }

  public String getUserConfigurationId()
  {
    return userConfigurationId;
  }

  public String getHost()
  {
    return host;
  }

  public int getPort()
  {
    return port;
  }

  public String getUsername()
  {
    return username;
  }

  public String getPassword()
  {
    return password;
  }

  public String getDomain()
  {
    return domain;
  }

  public String getResource()
  {
    return resource;
  }

  public boolean isAcceptUntrustedCerts()
  {
    return acceptUntrustedCerts;
  }
}
