/*
 * Drives AsteriskServerConnectionHandler against a FakeAmiPeer on loopback. setUp points a
 * connection at the peer's port and adds a listener that queues every forwarded manager event, and
 * tearDown stops the handler before closing the peer. Each test starts the handler and polls with
 * awaitTrue until the connection reports connected. It then checks what the peer recorded and what
 * the listener forwarded, using nextForwardedNot to skip the ConnectEvent that can come ahead of
 * the event under test.
 */
package com.evleren.panel.proxy.asterisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evleren.panel.lib.asterisk.model.AsteriskServerConnection;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.asteriskjava.manager.ResponseEvents;
import org.asteriskjava.manager.action.PingAction;
import org.asteriskjava.manager.action.StatusAction;
import org.asteriskjava.manager.event.ConnectEvent;
import org.asteriskjava.manager.event.ManagerEvent;
import org.asteriskjava.manager.event.PeerStatusEvent;
import org.asteriskjava.manager.event.StatusEvent;
import org.asteriskjava.manager.response.ManagerResponse;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the proxy's AMI side against a small AMI peer on loopback that speaks the manager text
 * protocol: login, responses, events, and a dropped connection.
 */
public class AsteriskServerConnectionHandlerTest {

	private FakeAmiPeer peer;
	private AsteriskServerConnectionHandler handler;
	/**
	 * The listener fills this queue on the handler's thread, and the test thread reads it with a
	 * timeout, so a blocking queue hands events across safely.
	 */
	private final BlockingQueue<ManagerEvent> forwarded = new LinkedBlockingQueue<ManagerEvent>();

	@Before
	public void setUp() throws IOException {
		peer = new FakeAmiPeer();
		AsteriskServerConnection connection = new AsteriskServerConnection("127.0.0.1", peer.getPort(), "admin", "secret");
		handler = new AsteriskServerConnectionHandler(connection);
		handler.addAsteriskServerConnectionListener(new AsteriskServerConnectionListener() {
			public void disconnected(AsteriskServerConnectionHandler h) {
			}

			public void connected(AsteriskServerConnectionHandler h) {
			}

			public void onManagerEvent(AsteriskServerConnectionHandler h, ManagerEvent event) {
				forwarded.add(event);
			}
		});
	}

	@After
	public void tearDown() throws IOException {
		handler.stop();
		peer.close();
	}

	@Test
	public void logsInForwardsEventsAndAnswersActions() throws Exception {
		handler.start();
		// Login runs asynchronously after start, so the test waits for the connected flag before
		// asserting what the peer recorded.
		awaitTrue(() -> handler.getAsteriskServerConnection().isConnected());
		assertEquals("admin", peer.firstValue("login", "username"));

		peer.send("Event: PeerStatus\r\nPeer: SIP/100\r\nPeerStatus: Registered\r\n");
		// A ConnectEvent may already be queued from the login, so events of that type are skipped
		// to reach the PeerStatus event just sent.
		ManagerEvent event = nextForwardedNot(ConnectEvent.class);
		assertTrue(event instanceof PeerStatusEvent);
		assertEquals("SIP/100", ((PeerStatusEvent) event).getPeer());

		ManagerResponse pong = handler.sendAction(new PingAction());
		assertEquals("Success", pong.getResponse());

		ResponseEvents status = handler.sendEventGeneratingAction(new StatusAction());
		// The collected events also include the StatusComplete event, so only StatusEvent
		// instances are counted; the peer sends exactly one.
		assertEquals(1, status.getEvents().stream().filter(e -> e instanceof StatusEvent).count());

		handler.stop();
		assertFalse(handler.getAsteriskServerConnection().isConnected());
		// The peer records the Logoff on its own reader thread, so the count is polled rather than
		// read once.
		awaitTrue(() -> peer.count("logoff") == 1);
	}

	@Test
	public void reconnectsAfterThePeerDropsTheConnection() throws Exception {
		handler.start();
		awaitTrue(() -> handler.getAsteriskServerConnection().isConnected());

		peer.dropConnection();
		// Both parts are required: the second login shows the handler reconnected by itself, and
		// the connected flag shows that login finished.
		awaitTrue(() -> peer.count("login") == 2 && handler.getAsteriskServerConnection().isConnected());

		handler.stop();
		// The pause leaves room for any further reconnect attempt; a login count still at 2
		// afterwards shows that stop also ends reconnecting.
		Thread.sleep(300);
		assertEquals(2, peer.count("login"));
		assertFalse(handler.getAsteriskServerConnection().isConnected());
	}

	private ManagerEvent nextForwardedNot(Class<?> skipped) throws InterruptedException {
		ManagerEvent event;
		do {
			// poll yields null after ten seconds; null ends the loop and is returned, so the
			// caller's assertion fails instead of the test hanging.
			event = forwarded.poll(10, TimeUnit.SECONDS);
		} while (event != null && skipped.isInstance(event));
		return event;
	}

	/**
	 * Checks every 20 ms for up to 15 seconds and throws an AssertionError once the deadline
	 * passes with the condition still false.
	 */
	static void awaitTrue(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			Thread.sleep(20);
		}
	}
}
