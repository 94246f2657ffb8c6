/*
 * Starts a non-persistent embedded ActiveMQ broker without JMX, a VM-transport
 * CommunicationManager for a core server, and a JMS communication manager. A request listener on
 * the core's permission request destination queues each request and answers with an empty
 * PermissionEditReply. The test then wires CoreRestResourceProvider to the communication service
 * and the request client, activates it, and calls updatePermissable. It passes when the listener
 * receives a PermissionEditRequest within five seconds. The finally block shuts everything down in
 * roughly the reverse order of starting.
 */
package com.evleren.panel.rest.core.providers.permission;

import static org.junit.Assert.assertEquals;

import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.request.permission.PermissionEditReply;
import com.evleren.panel.lib.admin.request.permission.PermissionEditRequest;
import com.evleren.panel.lib.communication.jms.IJMSConnection;
import com.evleren.panel.lib.communication.jms.JMSCommunicationManager;
import com.evleren.panel.lib.communication.jms.JMSConnectionServiceImpl;
import com.evleren.panel.lib.communication.request.Action;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.communication.util.CommunicationManager;
import com.evleren.panel.rest.core.CoreRestResourceProvider;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

/**
 * A permission edit through the REST API goes to the core's permission request listener on the JMS
 * request server, where the core's permission engine listens.
 */
public class PermissibleProviderTest {

	@Test
	public void permissionEditReachesTheCoresPermissionListener() throws Exception {
		BrokerService broker = new BrokerService();
		broker.setBrokerName("com.evleren.panel.broker");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.start();
		CommunicationManager comm = new CommunicationManager(CommunicationManager.TransportType.VM, "localhost", 0,
				"com.evleren.panel.server.core-core1", IJMSConnection.Type.CORE_SERVER, "");
		JMSConnectionServiceImpl sessionService = new JMSConnectionServiceImpl();
		sessionService.startup();
		JMSCommunicationManager jms = new JMSCommunicationManager();
		jms.setJMSSessionService(sessionService);
		jms.startup();
		final LinkedBlockingQueue<Request> received = new LinkedBlockingQueue<Request>();
		// The destination name ends with the server id core1, the same id given to the
		// configuration model below, so the edit for that server lands on this listener.
		jms.registerRequestListener("com.evleren.panel.server.core.config.permission.request-core1", new RequestServer.RequestListener() {
			public Reply handleRequest(Request request) {
				received.add(request);
				return new PermissionEditReply();
			}

			public void handleAction(Action action) {
			}
		});
		CoreRestResourceProvider provider = new CoreRestResourceProvider();
		try {
			comm.start();
			// The communication service is given as a lambda that returns the started manager.
			provider.bindComService(() -> comm);
			provider.bindRequestClient(jms);
			provider.activate(null);

			PermissibleProvider.updatePermissable(new CoreServerConfigurationModel("core1"), new UserConfiguration("u1", "user", "pw"));

			// If nothing arrives in five seconds, poll yields null and the test fails with an
			// exception instead of hanging.
			assertEquals(PermissionEditRequest.class, received.poll(5, TimeUnit.SECONDS).getClass());
		} finally {
			// The provider is deactivated first so it stops using the JMS side before the session,
			// communication manager and broker go down.
			provider.deactivate(null);
			jms.shutdown();
			comm.stop();
			broker.stop();
		}
	}
}
