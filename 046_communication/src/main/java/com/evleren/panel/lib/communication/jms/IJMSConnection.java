/*
 * Contract for a broker connection. Credentials, broker URL, selector, TLS key and trust managers
 * and listeners are set before connect(), which opens the session. isConnected, getSession and the
 * client ids then describe the live connection until disconnect().
 */
package com.evleren.panel.lib.communication.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

public interface IJMSConnection {
	public void setUserName(String userName);

	public String getUserName();

	public void setPassword(String password);

	public String getPassword();

	public void setBrokerUrl(String brokerUrl);

	public String getBrokerUrl();

	public void setSelector(String selector);

	public String getSelector();

	public boolean isConnected();

	public void sendJMSMessage(Message message) throws JMSException;

	public void setJMSConnectionListener(IJMSConnectionListener jmsConnectionListener);

	public IJMSConnectionListener getJMSConnectionListener();

	/**
	 * In JMSQueueConnection a value of 0 means no interrupt timer is started.
	 */
	public void setInterruptTimeout(int timeout);

	public int getInterruptTimeout();

	public String getBaseClientId();

	public String getClientId();

	public Type getType();

	public String getSubConnectionType();

	public Session getSession();

	public KeyManager[] getKeyManagers();

	public void setKeyManagers(KeyManager[] keyManagers);

	public TrustManager[] getTrustManagers();

	public void setTrustManagers(TrustManager[] trustManagers);

	public void connect() throws Exception;

	public void disconnect();

	/**
	 * Role of the connection; JMSQueueConnection joins it with the optional sub-type to prefix
	 * client ids, connection ids and session thread names.
	 */
	public static enum Type {
		SERVER, AGENT, CLIENT, CORE_SERVER, PROXY, ADMINISTRATOR, CONFIGURATION;
	}
}
