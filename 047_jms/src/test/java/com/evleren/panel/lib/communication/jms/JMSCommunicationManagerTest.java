/*
 * One broker, one JMSConnectionServiceImpl and one JMSCommunicationManager are started for all
 * tests. Request tests register a listener under a context name and unregister it at the end. send
 * returns a future and also reports to the callback. The event test checks that delivery is
 * filtered by event id. The last two tests use stub session services to check startup and shutdown
 * when no connection exists.
 */
package com.evleren.panel.lib.communication.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evleren.panel.lib.communication.api.ConnectionListener;
import com.evleren.panel.lib.communication.event.Event;
import com.evleren.panel.lib.communication.event.EventSubscriber;
import com.evleren.panel.lib.communication.request.Action;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.communication.request.RequestServer;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.JMSException;
import javax.jms.Session;

import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Requests and events through the JMS communication manager over the shared broker connection.
 */
public class JMSCommunicationManagerTest {

	private static BrokerService broker;
	private static JMSCommunicationManager manager;

	public static class Greeting extends Request {
		private static final long serialVersionUID = 1L;
		String name;
	}

	@BeforeClass
	public static void start() throws Exception {
		// The broker starts first, then the session service, then the manager. The manager is
		// given its session service before its startup call.
		broker = new BrokerService();
		broker.setBrokerName("com.evleren.panel.broker");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.start();
		JMSConnectionServiceImpl sessionService = new JMSConnectionServiceImpl();
		sessionService.startup();
		manager = new JMSCommunicationManager();
		manager.setJMSSessionService(sessionService);
		manager.startup();
	}

	@AfterClass
	public static void stop() throws Exception {
		manager.shutdown();
		broker.stop();
	}

	/**
	 * Replies "hello " plus the greeting's name. A Greeting with no name makes it throw
	 * IllegalArgumentException, which the failing-request test relies on.
	 */
	private static class Listener implements RequestServer.RequestListener {
		public Reply handleRequest(Request request) {
			String name = ((Greeting) request).name;
			if (name == null) {
				throw new IllegalArgumentException("no name");
			}
			return new Reply("hello " + name);
		}

		public void handleAction(Action action) {
		}
	}

	/**
	 * Collects both success and failure into one queue, so a test can check which outcome arrived.
	 */
	private static class Callback implements RequestClient.Callback {
		final LinkedBlockingQueue<Object> outcome = new LinkedBlockingQueue<Object>();

		public void onSuccess(Reply reply) {
			outcome.add(reply);
		}

		public void onException(Exception exception) {
			outcome.add(exception);
		}
	}

	@Test
	public void requestIsAnsweredByTheListenerOfItsContext() throws Exception {
		manager.registerRequestListener("test.greet", new Listener());
		Greeting greeting = new Greeting();
		greeting.name = "ann";
		Callback callback = new Callback();

		// The future and the callback must both receive the same Reply.
		Reply reply = manager.send("test.greet", greeting, callback).get(5, TimeUnit.SECONDS);

		assertEquals("hello ann", reply.getMessage());
		assertEquals(reply, callback.outcome.poll(5, TimeUnit.SECONDS));
		manager.unregisterRequestListener("test.greet");
	}

	@Test
	public void exceptionOfTheListenerReachesTheCallback() throws Exception {
		manager.registerRequestListener("test.failing", new Listener());
		Callback callback = new Callback();

		// Even when the listener fails, the future completes with a Reply that carries the
		// exception. The callback, in contrast, gets onException with the IllegalArgumentException
		// itself.
		Reply reply = manager.send("test.failing", new Greeting(), callback).get(5, TimeUnit.SECONDS);

		Object outcome = callback.outcome.poll(5, TimeUnit.SECONDS);
		assertTrue(outcome instanceof IllegalArgumentException);
		assertEquals("no name", reply.getException().getMessage());
		manager.unregisterRequestListener("test.failing");
	}

	@Test
	public void eventReachesTheListenersOfItsId() throws Exception {
		final LinkedBlockingQueue<Event> received = new LinkedBlockingQueue<Event>();
		EventSubscriber.EventListener listener = new EventSubscriber.EventListener() {
			public void handleEvent(Event event) {
				received.add(event);
			}
		};
		manager.addEventListener("test.news", listener);
		Event other = new Event();
		other.setEventId("test.other");
		Event event = new Event();
		event.setEventId("test.news");

		// The "test.other" event is sent first. Only the "test.news" event may arrive, and the 200
		// ms poll that follows must find nothing, showing the other event was not delivered to
		// this listener.
		manager.send(other);
		manager.send(event);

		assertEquals(event, received.poll(5, TimeUnit.SECONDS));
		assertEquals(null, received.poll(200, TimeUnit.MILLISECONDS));
		manager.removeEventListener("test.news", listener);
	}

	@Test
	public void aManagerThatNeverConnectedShutsDown() throws Exception {
		// This stub never reports a connection and throws if a session is requested. startup
		// followed by shutdown must still complete without an exception.
		JMSCommunicationManager unconnected = new JMSCommunicationManager();
		unconnected.setJMSSessionService(new JMSSessionService() {
			public void addConnectionListener(ConnectionListener listener) {
			}
			public void removeConnectionListener(ConnectionListener listener) {
			}
			public boolean isConnected() {
				return false;
			}
			public Session openSession() {
				throw new IllegalStateException("not connected");
			}
		});
		unconnected.startup();
		unconnected.shutdown();
	}

	@Test
	public void aManagerShutDownOpensNoSessionsOnReconnect() throws Exception {
		// The stub records each registered connection listener and counts openSession calls. After
		// shutdown, firing onConnected on every listener still registered must open no session. If
		// shutdown removed its listener, the set is empty and the count stays 0 as well.
		final Set<ConnectionListener> listeners = new HashSet<ConnectionListener>();
		final AtomicInteger opened = new AtomicInteger();
		JMSCommunicationManager stopped = new JMSCommunicationManager();
		stopped.setJMSSessionService(new JMSSessionService() {
			public void addConnectionListener(ConnectionListener listener) {
				listeners.add(listener);
			}
			public void removeConnectionListener(ConnectionListener listener) {
				listeners.remove(listener);
			}
			public boolean isConnected() {
				return false;
			}
			public Session openSession() throws JMSException {
				opened.incrementAndGet();
				throw new JMSException("not connected");
			}
		});
		stopped.startup();
		stopped.shutdown();

		for (ConnectionListener listener : listeners) {
			listener.onConnected();
		}

		assertEquals(0, opened.get());
	}
}
