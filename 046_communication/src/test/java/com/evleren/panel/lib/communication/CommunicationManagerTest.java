package com.evleren.panel.lib.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evleren.panel.lib.communication.api.MessageException;
import com.evleren.panel.lib.communication.event.Event;
import com.evleren.panel.lib.communication.event.manager.IEventListener;
import com.evleren.panel.lib.communication.jms.IJMSConnection;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.api.Action;
import com.evleren.panel.lib.communication.request.api.Request;
import com.evleren.panel.lib.communication.request.manager.IRequestListener;
import com.evleren.panel.lib.communication.util.CommunicationManager;
import com.evleren.panel.lib.communication.util.DefaultCommunicationManagerService;

import java.io.File;
import java.io.FileWriter;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Requests, events and models sent through a CommunicationManager over an embedded broker, with
 * every message serialized as between two processes.
 */
public class CommunicationManagerTest {

	private static BrokerService broker;
	private static CommunicationManager manager;

	public static class Ping extends com.evleren.panel.lib.communication.request.Request {
		private static final long serialVersionUID = 1L;
		String text;
	}

	public static class Pong extends Reply {
		private static final long serialVersionUID = 1L;
		String text;
	}

	public static class Note extends Event {
		private static final long serialVersionUID = 1L;
		String text;
	}

	public static class Board extends Model {
		private static final long serialVersionUID = 1L;
		private String title;

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			getPropertyChangeSupport().firePropertyChange("title", this.title, this.title = title);
		}
	}

	@BeforeClass
	public static void startBroker() throws Exception {
		broker = new BrokerService();
		broker.setBrokerName("com.evleren.panel.broker");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.start();
		manager = new CommunicationManager(CommunicationManager.TransportType.VM, "localhost", 0, "test",
				IJMSConnection.Type.SERVER, null);
		manager.setForceSerialization(true);
		manager.start();
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		manager.stop();
		broker.stop();
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String servletXml(String brokerConnection) throws Exception {
		File file = folder.newFile("servlet.xml");
		FileWriter writer = new FileWriter(file);
		writer.write("<Configuration>" + brokerConnection + "</Configuration>");
		writer.close();
		return file.getPath();
	}

	@Test
	public void servletXmlNamesTheBrokerToConnectTo() throws Exception {
		DefaultCommunicationManagerService service = new DefaultCommunicationManagerService();
		service.loadCommunicationManager(servletXml("<BrokerConnection host='localhost' port='61616' transport='vm'/>"),
				"test.service", IJMSConnection.Type.CLIENT, null);
		try {
			assertTrue(service.getCommunicationManager().isConnected());
		} finally {
			service.unloadCommunicationManager();
		}
	}

	@Test(expected = javax.naming.CommunicationException.class)
	public void servletXmlWithoutBrokerPortIsRefused() throws Exception {
		new DefaultCommunicationManagerService().loadCommunicationManager(
				servletXml("<BrokerConnection host='localhost' transport='vm'/>"), "test.service", IJMSConnection.Type.CLIENT, null);
	}

	private static Ping ping(String text) {
		Ping ping = new Ping();
		ping.text = text;
		return ping;
	}

	private static IRequestListener listener(final Object answer) {
		return new IRequestListener() {
			public com.evleren.panel.lib.communication.request.api.Reply handleRequest(String clientId, Request request) {
				if (answer instanceof RuntimeException) {
					throw (RuntimeException) answer;
				}
				if (answer == null) {
					return null;
				}
				Pong pong = new Pong();
				pong.text = answer + ((Ping) request).text;
				return pong;
			}

			public void handleAction(String clientId, Action action) {
			}
		};
	}

	@Test
	public void requestReachesItsListenerAndTheReplyComesBack() throws Exception {
		manager.getRequestManager().registerRequestListener("test.ping", listener("pong:"));
		manager.getRequestManager().registerRequestListener("test.other", listener("other:"));

		assertEquals("pong:a", ((Pong) manager.getRequestConnection().send("test.ping", ping("a"))).text);
		assertEquals("other:b", ((Pong) manager.getRequestConnection().send("test.other", ping("b"))).text);
	}

	@Test
	public void requestWithoutReplyTimesOut() {
		manager.getRequestManager().registerRequestListener("test.silent", listener(null));
		long start = System.currentTimeMillis();
		try {
			manager.getRequestConnection().send("test.silent", ping("a"), 300);
			fail("no reply expected");
		} catch (MessageException e) {
			assertTrue(System.currentTimeMillis() - start >= 300);
		}
	}

	@Test
	public void exceptionOfTheListenerComesBackInTheReply() throws Exception {
		manager.getRequestManager().registerRequestListener("test.failing", listener(new IllegalStateException("no such user")));

		com.evleren.panel.lib.communication.request.api.Reply reply = manager.getRequestConnection().send("test.failing", ping("a"));

		assertTrue(reply.getException() instanceof IllegalStateException);
		assertEquals("no such user", reply.getException().getMessage());
	}

	@Test
	public void eventReachesTheListenersOfItsIdOnly() throws Exception {
		final LinkedBlockingQueue<Event> received = new LinkedBlockingQueue<Event>();
		IEventListener eventListener = new IEventListener() {
			public void handleEvent(String clientId, String baseClientId, com.evleren.panel.lib.communication.event.api.Event event) {
				received.add((Event) event);
			}
		};
		manager.getEventConnection().addEventListener("test.note", eventListener);
		Note other = new Note();
		other.text = "other";
		Note note = new Note();
		note.text = "hello";

		manager.getEventManager().sendMessage("test.unheard", other);
		manager.getEventManager().sendMessage("test.note", note);

		assertEquals("hello", ((Note) received.poll(5, TimeUnit.SECONDS)).text);
		assertNull(received.poll(200, TimeUnit.MILLISECONDS));
		manager.getEventConnection().removeEventListener("test.note", eventListener);
	}

	@Test
	public void registeredModelReachesTheConnectionAndFollowsItsChanges() throws Exception {
		Board board = new Board();
		board.setTitle("first");
		manager.getModelTransportManager().registerModel("test.board", board);

		Board copy = (Board) manager.getModelTransportConnection().getModelSync("test.board", 5000);
		assertEquals("first", copy.getTitle());
		assertTrue(copy != board);

		board.setTitle("second");
		long end = System.currentTimeMillis() + 5000;
		while (!"second".equals(copy.getTitle()) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals("second", copy.getTitle());
		manager.getModelTransportManager().unregisterModel("test.board", board);
	}
}
