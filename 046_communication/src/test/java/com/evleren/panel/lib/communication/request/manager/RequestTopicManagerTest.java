/*
 * A broker, an executor, a manager and a connection are created once for all tests. Each test
 * registers its listeners on the shared manager under a request name no other test uses, because
 * registrations are never removed. Tests send through the connection in three ways: blocking for
 * the reply, blocking with a timeout, or with a callback. The last test instead loads a servlet
 * XML file through DefaultCommunicationManagerService.
 */
package com.evleren.panel.lib.communication.request.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evleren.panel.lib.communication.api.MessageException;
import com.evleren.panel.lib.communication.jms.IJMSConnection;
import com.evleren.panel.lib.communication.request.api.Action;
import com.evleren.panel.lib.communication.request.api.Reply;
import com.evleren.panel.lib.communication.request.api.Request;
import com.evleren.panel.lib.communication.util.CommunicationManager;
import com.evleren.panel.lib.communication.util.DefaultCommunicationManagerService;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Requests sent through a request topic manager connection to a request topic manager over an
 * embedded broker, set up as the communication manager sets them up, with every message
 * serialized as between two processes.
 */
public class RequestTopicManagerTest {

	/**
	 * Static so that one setup serves every test in the class, and teardown runs once after all of
	 * them.
	 */
	private static BrokerService broker;
	private static ExecutorService executor;
	private static RequestTopicManager requestManager;
	private static RequestTopicManagerConnection requestConnection;

	public static class Ping extends com.evleren.panel.lib.communication.request.Request {
		private static final long serialVersionUID = 1L;
		String text;
	}

	public static class Pong extends com.evleren.panel.lib.communication.request.Reply {
		private static final long serialVersionUID = 1L;
		String text;
	}

	@BeforeClass
	public static void start() throws Exception {
		broker = new BrokerService();
		broker.setBrokerName("com.evleren.panel.broker");
		// The broker runs in memory, with no persistence and no JMX.
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.start();
		executor = Executors.newCachedThreadPool();
		// Manager and connection use the same request topic name, so requests sent by the
		// connection reach the manager. Both also share one executor.
		requestManager = new RequestTopicManager(CommunicationManager.TransportType.VM, "localhost", 0, "com.evleren.panel.request",
				"test.request.manager", IJMSConnection.Type.SERVER, "", "", executor);
		requestConnection = new RequestTopicManagerConnection(CommunicationManager.TransportType.VM, "localhost", 0,
				"com.evleren.panel.request", "test.request.connection", IJMSConnection.Type.SERVER, "", "", executor);
		// Both ends are set to force serialization before connect is called.
		requestManager.setForceSerialization(true);
		requestConnection.setForceSerialization(true);
		requestManager.connect();
		requestConnection.connect();
	}

	@AfterClass
	public static void stop() throws Exception {
		// Teardown runs in reverse order of setup, so both ends disconnect while the broker is
		// still running and the executor is shut down only after them.
		requestConnection.disconnect();
		requestManager.disconnect();
		executor.shutdown();
		broker.stop();
	}

	private static Ping ping(String text) {
		Ping ping = new Ping();
		ping.text = text;
		return ping;
	}

	/**
	 * Builds a listener from answer. A RuntimeException is thrown, null yields no reply, and
	 * anything else yields a Pong whose text is answer followed by the ping's text. For example,
	 * "pong:" and "a" give "pong:a".
	 */
	private static IRequestListener listener(final Object answer) {
		return new IRequestListener() {
			public Reply handleRequest(String clientId, Request request) {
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
		requestManager.registerRequestListener("test.ping", listener("pong:"));
		requestManager.registerRequestListener("test.other", listener("other:"));

		// Two names registered on one manager each answer with their own prefix, which shows that
		// requests are routed by name.
		assertEquals("pong:a", ((Pong) requestConnection.send("test.ping", ping("a"))).text);
		assertEquals("other:b", ((Pong) requestConnection.send("test.other", ping("b"))).text);
	}

	@Test
	public void actionReachesItsListener() throws Exception {
		final java.util.concurrent.LinkedBlockingQueue<Action> actions = new java.util.concurrent.LinkedBlockingQueue<Action>();
		requestManager.registerRequestListener("test.act", new IRequestListener() {
			public Reply handleRequest(String clientId, Request request) {
				return null;
			}

			public void handleAction(String clientId, Action action) {
				actions.add(action);
			}
		});

		// A plain Action goes to handleAction, and the test waits up to five seconds for it to
		// arrive in the queue.
		requestConnection.send("test.act", new com.evleren.panel.lib.communication.request.Action());

		assertTrue(actions.poll(5, java.util.concurrent.TimeUnit.SECONDS) != null);
	}

	@Test
	public void requestWithoutReplyTimesOut() {
		requestManager.registerRequestListener("test.silent", listener(null));
		long start = System.currentTimeMillis();
		try {
			// The third argument is a timeout in milliseconds. The listener returns null, so no
			// reply comes, and send must throw MessageException no sooner than 300 ms after the
			// start.
			requestConnection.send("test.silent", ping("a"), 300);
			fail("no reply expected");
		} catch (MessageException e) {
			assertTrue(System.currentTimeMillis() - start >= 300);
		}
	}

	@Test
	public void exceptionOfTheListenerComesBackInTheReply() throws Exception {
		requestManager.registerRequestListener("test.failing", listener(new IllegalStateException("no such user")));

		// send does not throw the listener's exception. It comes back as the Reply's exception,
		// with its type and message intact after serialization.
		Reply reply = requestConnection.send("test.failing", ping("a"));

		assertTrue(reply.getException() instanceof IllegalStateException);
		assertEquals("no such user", reply.getException().getMessage());
	}

	@Test
	public void plainReplyOfTheListenerReachesTheCallback() throws Exception {
		requestManager.registerRequestListener("test.refusing", new IRequestListener() {
			public Reply handleRequest(String clientId, Request request) {
				return new Reply("refused");
			}

			public void handleAction(String clientId, Action action) {
			}
		});
		final java.util.concurrent.LinkedBlockingQueue<Object> answers = new java.util.concurrent.LinkedBlockingQueue<Object>();
		requestConnection.send("test.refusing", ping("a"), new com.evleren.panel.lib.communication.request.RequestClient.Callback() {
			public void onSuccess(com.evleren.panel.lib.communication.request.Reply reply) {
				answers.add(reply.getMessage());
			}

			public void onException(Exception exception) {
				answers.add(exception);
			}
		});

		// poll is called without a wait, so the test expects the callback to have already run by
		// the time send returns.
		assertEquals("refused", answers.poll());
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test(expected = javax.naming.CommunicationException.class)
	public void servletXmlWithoutBrokerPortIsRefused() throws Exception {
		File file = folder.newFile("servlet.xml");
		FileWriter writer = new FileWriter(file);
		// The BrokerConnection element has a host and a transport but no port, and loading the
		// file must fail with javax.naming.CommunicationException.
		writer.write("<Servlet><BrokerConnection host='localhost' transport='vm'/></Servlet>");
		writer.close();

		new DefaultCommunicationManagerService().loadCommunicationManager(file.getPath(), "test.service", IJMSConnection.Type.CLIENT, null);
	}
}
