package com.evleren.panel.lib.communication.util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evleren.panel.lib.communication.event.api.Event;
import com.evleren.panel.lib.communication.event.manager.IEventListener;
import com.evleren.panel.lib.communication.jms.IJMSConnection;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;
import org.junit.Test;

/**
 * A communication manager on the TCP transport, as the communication manager servlet's component
 * sets it up, against an embedded broker: it starts without the broker keystores, which only the
 * SSL transport uses, and an event goes through.
 */
public class CommunicationManagerTest {

	@Test
	public void startsOnTcpAndDeliversAnEvent() throws Exception {
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		TransportConnector connector = broker.addConnector("tcp://127.0.0.1:0");
		broker.start();
		CommunicationManager manager = new CommunicationManager(CommunicationManager.TransportType.TCP, "127.0.0.1",
				connector.getConnectUri().getPort(), "com.evleren.panel.proxy", IJMSConnection.Type.PROXY,
				" AND (event_filter = 'all' OR event_filter LIKE '%proxy%')");
		try {
			manager.start();
			assertTrue(manager.isConnected());
			final LinkedBlockingQueue<Event> received = new LinkedBlockingQueue<Event>();
			manager.getEventConnection().addEventListener("test.news", new IEventListener() {
				public void handleEvent(String clientId, String baseClientId, Event event) {
					received.add(event);
				}
			});

			manager.getEventManager().sendMessage("test.news", new Event());

			assertNotNull(received.poll(5, TimeUnit.SECONDS));
		} finally {
			manager.stop();
			broker.stop();
		}
	}
}
