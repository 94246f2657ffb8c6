/*
 * Checks that a JMSModelConsumer passes each model published under a key to its listener,
 * including a second model published under the same key. The consumer and both publishers get
 * sessions from one stub session service over a single connection to an in-process broker.
 */
package com.evleren.panel.lib.communication.jms.mtl;

import static org.junit.Assert.assertEquals;

import com.evleren.panel.lib.communication.api.ConnectionListener;
import com.evleren.panel.lib.communication.jms.JMSSessionService;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.api.Model;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Test;

public class JMSModelConsumerTest {

	@Test
	public void aModelRegisteredAgainReplacesTheHeldOne() throws Exception {
		// The vm URL starts an in-process broker without persistence or JMX. setTrustAllPackages
		// lets ActiveMQ read object messages of any class, so Model bodies can be read back.
		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("vm://modelconsumer?broker.persistent=false&broker.useJmx=false");
		factory.setTrustAllPackages(true);
		final Connection connection = factory.createConnection();
		connection.start();
		// Each openSession call creates a non-transacted, auto-acknowledge session on the one
		// connection. The stub always reports itself connected and ignores connection listeners,
		// since the connection stays open for the whole test.
		JMSSessionService sessionService = new JMSSessionService() {
			public Session openSession() throws JMSException {
				return connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			}
			public void addConnectionListener(ConnectionListener listener) {
			}
			public void removeConnectionListener(ConnectionListener listener) {
			}
			public boolean isConnected() {
				return true;
			}
		};
		final LinkedBlockingQueue<Model> available = new LinkedBlockingQueue<Model>();
		// The listener is registered before anything is published, so the first model cannot be
		// missed.
		new JMSModelConsumer(sessionService).addModelListener("test.model", new ModelClient.ModelListener() {
			public void modelAvailable(String key, Model model) {
				available.add(model);
			}
			public void modelUnavailable(String key, Model model) {
			}
		});
		Model first = new Model();
		Model second = new Model();
		try {
			new JMSModelPublisher(sessionService).publishModel("test.model", first);
			assertEquals(first, available.poll(5, TimeUnit.SECONDS));

			// A fresh publisher sends a different model under the same key. The listener must
			// receive it as well, not only the first.
			new JMSModelPublisher(sessionService).publishModel("test.model", second);
			assertEquals(second, available.poll(5, TimeUnit.SECONDS));
		} finally {
			// Closing in finally releases the connection even when an assertion fails.
			connection.close();
		}
	}
}
