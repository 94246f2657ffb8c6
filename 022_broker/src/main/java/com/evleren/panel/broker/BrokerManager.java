/*
 * Wraps an embedded, non-persistent ActiveMQ broker that has the authentication plugin and JMX
 * enabled. Callers construct it with a port, call init to configure the service, then start, which
 * adds a TCP connector on all interfaces and starts the broker; stop shuts it down.
 * closeConnection locates a client's connection MBean through the broker's management context,
 * using ConnectionQuery, and stops it.
 */
package com.evleren.panel.broker;

import java.io.IOException;
import java.util.Set;

import javax.management.BadAttributeValueExpException;
import javax.management.BadBinaryOpValueExpException;
import javax.management.BadStringOperationException;
import javax.management.InvalidApplicationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.remote.JMXConnector;

import org.apache.activemq.broker.jmx.ConnectionViewMBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrokerManager {
  /**
   * Fully qualified because this package declares its own class named BrokerService.
   */
  private org.apache.activemq.broker.BrokerService brokerService;
  /**
   * -1 means no port; start throws IOException while it remains -1.
   */
  private int port = -1;
  private BrokerAuthenticationPlugin brokerAuthenticationPlugin;

  JMXConnector jmxConnector;
  MBeanServerConnection mBeanServerConnection;

  private static Logger logger = LoggerFactory.getLogger(BrokerManager.class);

  /**
   * Selects connection MBeans of this broker by client id; it reads the outer brokerService, so it
   * is usable only after init.
   */
  public class ConnectionQuery implements QueryExp {
    private static final long serialVersionUID = 1L;
    private final String clientId;

    public ConnectionQuery(final String jmsClientId) {
      clientId = jmsClientId;
    }

    public boolean apply(final ObjectName objectName) throws BadStringOperationException, BadBinaryOpValueExpException,
    BadAttributeValueExpException, InvalidApplicationException {
      // The prefix limits matches to this broker's client connectors, and the contains check picks
      // the named connection.
      if (objectName.toString().startsWith("org.apache.activemq:type=Broker,brokerName=" + brokerService.getBrokerName() + ",connector=clientConnectors")
          && objectName.toString().contains(",connectionViewType=clientId,connectionName=" + clientId)) {
        return true;
      }
      return false;
    }

    /**
     * No-op: matching uses only the object name, never the server.
     */
    public void setMBeanServer(final MBeanServer mBeanServer) {
    }

  }

  public BrokerManager(int port) {
    this.port = port;
  }

  public void init() throws Exception {

    brokerService = new org.apache.activemq.broker.BrokerService();
    brokerService.setPersistent(false);
    brokerService.setAdvisorySupport(true);
    brokerService.setBrokerName("com.evleren.panel.broker");

    brokerAuthenticationPlugin = new BrokerAuthenticationPlugin();

    brokerService.setPlugins(new BrokerAuthenticationPlugin[]{ brokerAuthenticationPlugin });
    brokerService.setUseJmx(true);
    // JMX stays on without a remote connector; MBeans are reached only through the in-process
    // management context.
    brokerService.getManagementContext().setCreateConnector(false);
  }

  public synchronized void start() throws Exception {

    if (port == -1) {
      throw new IOException("No port set");
    }

    logger.info("Starting BrokerManager on port " + port);

    brokerService.addConnector("tcp://0.0.0.0:" + port + "?needClientAuth=true");
    brokerService.start();

    logger.info("BrokerManager started");
  }

  public synchronized void stop() throws Exception {
    logger.info("Stopping BrokerManager");

    brokerService.stop();

    logger.info("BrokerManager stopped");
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public void closeConnection(String connectionId) throws Exception {

    // Quietly does nothing when the broker is not running.
    if (!brokerService.isStarted()) {
      return;
    }

    logger.debug("Closing client connection " + connectionId);

    // Colons become underscores to match how the connection name appears in the MBean name, e.g.
    // "ID:a:1" is searched as "ID_a_1".
    Set<ObjectName> names = brokerService.getManagementContext().queryNames(null, new ConnectionQuery(connectionId.replace(":", "_")));
    if (names.isEmpty()) {
      logger.debug("No connection available with id " + connectionId);
    }

    for (ObjectName name : names) {
      // Stopping the proxied connection view closes that client's connection.
      ConnectionViewMBean bean = (ConnectionViewMBean) brokerService.getManagementContext().newProxyInstance(name, ConnectionViewMBean.class, true);
      bean.stop();
    }
  }
  

}
