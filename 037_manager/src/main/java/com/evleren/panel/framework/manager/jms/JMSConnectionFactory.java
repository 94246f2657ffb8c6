/*
 * Builds one ActiveMQ connection factory for a given broker URL and applies a fixed set of options
 * to it. Those options are credentials decoded once when the class loads, asynchronous sends, a
 * topic prefetch limit taken from a system property, deferred object-message serialization, no
 * copy on send and a shared task runner. Callers read the configured factory and the URL back
 * through the two getters.
 */
package com.evleren.panel.framework.manager.jms;

import com.esotericsoftware.kryo.pool.KryoPool;
import com.evleren.panel.lib.util.Xvrks;

import javax.jms.ConnectionFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JMSConnectionFactory {
   private static String userName;
   private static String password;

   static {
      // If a decode throws, the failure is only printed and any field not yet assigned stays null,
      // so every factory built afterwards gets a null user name, password or both.
      try {
         userName = new String(Xvrks.decode("dXVGR2preXU0NUtMI2skJEtI".getBytes()));
         password = new String(Xvrks.decode("SW1rTKnsHcMFQrDsNRs0YXlj".getBytes()));
      } catch (Exception e) {
         System.err.println("FAILED TO DECODE BASE BROKER CREDENTIALS");
      }
   }

   private static final String PREFETCH_SIZE_PROPERTY_NAME = "com.evleren.panel.communication.topic.prefetchsize";
   private static final int DEFAULT_PREFETCH_SIZE = 100;

   private static Logger logger = LoggerFactory.getLogger(JMSConnectionFactory.class);

   private final String brokerUrl;
   private final ActiveMQConnectionFactory connectionFactory;

   /**
    * 
    * Constructor
    * 
    * @param brokerUrl
    * @param pool
    */
   public JMSConnectionFactory(String brokerUrl, KryoPool pool) {
      this.brokerUrl = brokerUrl;
      logger.debug("Creating JMS connection factory to {}", this.brokerUrl);
      // Integer.getInteger falls back to 100 when the property is absent or not a parseable int;
      // for example, passing -D with that name set to 500 makes the topic prefetch 500.
      int prefetchsize = Integer.getInteger(PREFETCH_SIZE_PROPERTY_NAME, DEFAULT_PREFETCH_SIZE);
      connectionFactory = new ActiveMQConnectionFactory(this.brokerUrl);
      connectionFactory.setUserName(userName);
      connectionFactory.setPassword(password);
      connectionFactory.setUseAsyncSend(true);
      connectionFactory.getPrefetchPolicy().setTopicPrefetch(prefetchsize);
      connectionFactory.setObjectMessageSerializationDefered(true);
      // With copy on send off, the client does not copy a message when it is sent, so the sender
      // should not change a message object after passing it to a producer.
      connectionFactory.setCopyMessageOnSend(false);
      // The pool's hook into object message bodies needs a patched ActiveMQ client, which no
      // registry serves: object messages keep ActiveMQ's own serialization (none at all on vm://).
      connectionFactory.setUseDedicatedTaskRunner(false);
   }

   /**
    * @return the connection factory
    */
   public ConnectionFactory getConnectionFactory() {
      return this.connectionFactory;
   }

   /**
    * @return the brokerUrl
    */
   public String getBrokerUrl() {
      return brokerUrl;
   }
}
