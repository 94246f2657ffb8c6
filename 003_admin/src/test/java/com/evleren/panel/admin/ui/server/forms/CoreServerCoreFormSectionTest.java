/*
 * Integration test that runs an embedded ActiveMQ broker without persistence or JMX on a free
 * local port and connects two CommunicationManagers to it, one as server and one as administrator.
 * A request listener on the server channel records the edit request and answers with a failed
 * reply. The form section posts that request in postCommit through a UI whose communication
 * service wraps the admin manager. The UI's error dialog override captures the failure so the test
 * can check it. Everything is stopped in finally, in the reverse order of starting.
 */
package com.evleren.panel.admin.ui.server.forms;

import static org.junit.Assert.assertEquals;

import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.lib.admin.exception.ConfigurationException;
import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.admin.request.coreserver.CoreServerEditReply;
import com.evleren.panel.lib.admin.request.coreserver.CoreServerEditRequest;
import com.evleren.panel.lib.communication.jms.IJMSConnection;
import com.evleren.panel.lib.communication.request.api.Action;
import com.evleren.panel.lib.communication.request.api.Reply;
import com.evleren.panel.lib.communication.request.api.Request;
import com.evleren.panel.lib.communication.request.manager.IRequestListener;
import com.evleren.panel.lib.communication.service.AbstractCommunicationService;
import com.evleren.panel.lib.communication.util.CommunicationManager;

import java.util.concurrent.Future;

import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

/**
 * The admin's core server form reaches the main server's request listener over the 046 request
 * topic that both communication managers share, and the reply's failure comes back to its dialog.
 */
public class CoreServerCoreFormSectionTest {

	@Test
	public void editRequestReachesTheMainServerAndItsFailureTheErrorDialog() throws Exception {
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		// Port 0 requests any free port; the port read back is the one both managers connect to.
		int port = broker.addConnector("tcp://127.0.0.1:0").getConnectUri().getPort();
		broker.start();
		// set up as the main server and the admin servlet's communication service set up theirs
		CommunicationManager server = new CommunicationManager(CommunicationManager.TransportType.TCP, "127.0.0.1", port,
				"com.evleren.panel.server", IJMSConnection.Type.SERVER, " AND (event_filter = 'all' OR event_filter LIKE '%server%')");
		// Each manager passes its own client prefix, JMS connection type and event-filter clause.
		final CommunicationManager admin = new CommunicationManager(CommunicationManager.TransportType.TCP, "127.0.0.1", port,
				"com.evleren.panel.admin", IJMSConnection.Type.ADMINISTRATOR, " AND (event_filter = 'all' OR event_filter LIKE '%admin%')");
		try {
			// The broker is already running, so both managers can connect when they start.
			server.start();
			admin.start();
			// One-element arrays let the anonymous classes hand values back, since captured locals
			// cannot be reassigned.
			final Request[] received = new Request[1];
			server.getRequestManager().registerRequestListener("com.evleren.panel.server.core.manager", new IRequestListener() {
				public Reply handleRequest(String clientId, Request request) {
					received[0] = request;
					// The reply carries a ConfigurationException, whose message should reach the
					// admin's error dialog.
					return new CoreServerEditReply(new ConfigurationException("slug taken"));
				}
				public void handleAction(String clientId, Action action) {}
			});
			final Throwable[] shown = new Throwable[1];
			final AdministrationRootUI ui = new AdministrationRootUI() {
				// Work passed to access runs on the calling thread, and the dialog only records
				// the exception.
				public Future<Void> access(Runnable runnable) { runnable.run(); return null; }
				public void openErrorDialog(String message, Throwable exception) { shown[0] = exception; }
			};
			// The instance initializer sets manager to the admin connection, so UI requests travel
			// over it.
			ui.setCommunicationService(new AbstractCommunicationService() {{ manager = admin; }});
			final CoreServerInstance instance = new CoreServerInstance("core-1", "Core 1", "conf", "log");

			// postCommit is called with a null event, isNew set to false and the instance above as
			// coreServer.
			new CoreServerCoreFormSection() {{ rootUI = ui; coreServer = instance; isNew = false; }}.postCommit(null);

			// The server must have received an edit request for the same instance id.
			assertEquals(instance.getId(), ((CoreServerEditRequest) received[0]).getCoreServerInstance().getId());
			assertEquals("slug taken", shown[0].getMessage());
		} finally {
			// Shutdown runs even when an assertion fails, stopping the managers before the broker
			// they use.
			admin.stop();
			server.stop();
			broker.stop();
		}
	}
}
