/*
 * Starts one broker manager on a free port for the whole class. It checks that the broker accepts
 * a JMS client using the base credentials, with "-client" added to the user name, and refuses a
 * guest login.
 */
package com.evleren.panel.broker;

import static org.junit.Assert.fail;

import java.net.ServerSocket;

import javax.jms.Connection;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.evleren.panel.lib.util.Xvrks;

public class BrokerManagerTest
{
	private static BrokerManager brokerManager;
	private static String url;

	@BeforeClass
	public static void start() throws Exception
	{
		// A socket opened on port 0 and closed again gives the number of a free port for the
		// broker.
		int port;
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		brokerManager = new BrokerManager(port);
		brokerManager.init();
		brokerManager.start();
		url = "tcp://127.0.0.1:" + port;
	}

	@AfterClass
	public static void stop() throws Exception
	{
		brokerManager.stop();
	}

	@Test
	public void acceptsClientsWithTheBaseCredentials() throws Exception
	{
		// The same credentials the program's JMS connection factory sends.
		String userName = new String(Xvrks.decode("dXVGR2preXU0NUtMI2skJEtI".getBytes())) + "-client";
		String password = new String(Xvrks.decode("SW1rTKnsHcMFQrDsNRs0YXlj".getBytes()));
		Connection connection = new ActiveMQConnectionFactory(userName, password, url).createConnection();
		try
		{
			connection.start();
		}
		finally
		{
			// Closing in finally releases the connection even when start throws.
			connection.close();
		}
	}

	@Test
	public void rejectsOtherCredentials() throws Exception
	{
		Connection connection = new ActiveMQConnectionFactory("guest", "guest", url).createConnection();
		try
		{
			connection.start();
			// This line is reached only if start succeeded; the broker is expected to refuse these
			// credentials with a JMSException.
			fail("connection with wrong credentials accepted");
		}
		catch (JMSException expected)
		{
		}
		finally
		{
			connection.close();
		}
	}
}
