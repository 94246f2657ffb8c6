/*
 * Installs a broker filter that admits a new client connection only if both its username and
 * password begin with fixed prefixes, decoded once when the class loads. Connection removal is
 * only logged and forwarded, and every other broker call passes straight through to the wrapped
 * broker.
 */
package com.evleren.panel.broker;

import com.evleren.panel.lib.util.Xvrks;

import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.command.ConnectionInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This plugin checks for a basic username and password
 *
 */
public class BrokerAuthenticationPlugin implements BrokerPlugin {
  
  private BrokerAuthenticationFilter brokerAuthenticationFilter;
  private static String baseUserName;
  private static String basePassword;
  private static Logger logger = LoggerFactory.getLogger(BrokerAuthenticationPlugin.class);

  static {
    try {
      // If decoding throws, a message goes to standard error and both prefixes stay null.
      baseUserName = new String(Xvrks.decode("dXVGR2preXU0NUtMI2skJEtI".getBytes()));
      basePassword = new String(Xvrks.decode("SW1rTKnsHcMFQrDsNRs0YXlj".getBytes()));
    } catch (Exception ex) {
      System.err.println("FAILED TO DECODE BASE BROKER CREDENTIALS");
    }
  }

  /**
   * Called by the broker service when plugins are installed; the filter wraps the given broker and
   * is what the service then talks to.
   */
  public Broker installPlugin(Broker broker) throws Exception {
    brokerAuthenticationFilter = new BrokerAuthenticationFilter(broker);

    return brokerAuthenticationFilter;
  }

  private class BrokerAuthenticationFilter extends BrokerFilter {

    public BrokerAuthenticationFilter(Broker parent) {
      super(parent);
    }

    @Override
    public void addConnection(ConnectionContext brokerContext, ConnectionInfo connectionInfo) throws Exception {

      logger.debug("Adding connection " + connectionInfo.getClientId() + " with connection id " + connectionInfo.getConnectionId() + " and ip " + connectionInfo.getClientIp());

      try {

      String userName = connectionInfo.getUserName();
      String password = connectionInfo.getPassword();
      
      // A missing username or password is rejected before any prefix check.
      if (userName == null || password == null) {
        throw new SecurityException("Invalid username/password");
      }

      // A prefix check, not equality: a username made of the base name followed by any suffix
      // passes.
      if (!userName.startsWith(baseUserName) || (!password.startsWith(basePassword))) {
        throw new SecurityException("Invalid username/password");
      } 
      
      } catch (Exception ex) {
        // Logged and rethrown, so super.addConnection is never reached and the connection is not
        // registered.
        logger.error("Failed to create client connection", ex);
        throw ex;
      }

      super.addConnection(brokerContext, connectionInfo);
    }

    @Override
    public void removeConnection(ConnectionContext brokerContext, ConnectionInfo connectionInfo, Throwable transportError) throws Exception {

      logger.debug("Removing connection " + connectionInfo.getClientId() + " with connection id " + connectionInfo.getConnectionId() + " and ip " + connectionInfo.getClientIp());

      super.removeConnection(brokerContext, connectionInfo, transportError);
    }
  }
}
