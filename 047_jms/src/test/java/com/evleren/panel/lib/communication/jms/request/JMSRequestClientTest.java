/*
 * Checks that JMSRequestClient's future times out when no one answers. A client started on a
 * session from an in-process broker sends a request to an unanswered name with a null callback.
 * get then waits 200 ms and must throw TimeoutException.
 */
package com.evleren.panel.lib.communication.jms.request;

import com.evleren.panel.lib.communication.request.Request;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.jms.Connection;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Test;

public class JMSRequestClientTest {

	@Test(expected = TimeoutException.class)
	public void aRequestNobodyAnswersTimesOut() throws Exception {
		Connection connection = new ActiveMQConnectionFactory("vm://requestclient?broker.persistent=false&broker.useJmx=false").createConnection();
		connection.start();
		try {
			JMSRequestClient client = new JMSRequestClient();
			// startup receives the session the client uses to send.
			client.startup(connection.createSession(false, Session.AUTO_ACKNOWLEDGE));

			client.send("test.nobody", new Request(), null).get(200, TimeUnit.MILLISECONDS);
		} finally {
			connection.close();
		}
	}
}
