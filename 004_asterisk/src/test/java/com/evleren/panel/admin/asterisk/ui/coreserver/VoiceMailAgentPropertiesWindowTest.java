/*
 * Runs a voicemail agent and the admin UI against one embedded ActiveMQ broker. It checks that
 * committing the voicemail agent properties window makes the agent's config manager take the
 * edited root path in memory. It also checks that the agent's failure to write its file reaches
 * the window's error dialog as an IOException. The agent's Activator holds the static config path
 * and communication manager that the config manager reads. The window reaches the broker through
 * the root UI's communication service and hands its send to an executor that runs it at once. The
 * finally block stops everything in reverse start order.
 */
package com.evleren.panel.admin.asterisk.ui.coreserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.agent.asterisk.voicemail.Activator;
import com.evleren.panel.agent.asterisk.voicemail.AsteriskVoicemailConfigManager;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskVoicemailAgentConfigModel;
import com.evleren.panel.lib.communication.jms.IJMSConnection;
import com.evleren.panel.lib.communication.service.AbstractCommunicationService;
import com.evleren.panel.lib.communication.util.CommunicationManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.concurrent.Future;

import org.apache.activemq.broker.BrokerService;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

/**
 * The admin's voicemail agent window reaches the agent's config manager over the 046 request topic,
 * and the agent's failure to save comes back to the window's error dialog.
 */
public class VoiceMailAgentPropertiesWindowTest {

	@Rule
	public TemporaryFolder config = new TemporaryFolder();

	@Test
	public void editReachesTheAgentAndItsFailureTheErrorDialog() throws Exception {
		// The agent's configuration file holds the identifier, root directory and resource
		// settings that the config manager loads into its model.
		File xml = config.newFile("voicemail.xml");
		Files.write(xml.toPath(), ("<Configuration><VoicemailAgent identifier=\"vm\" rootDirectory=\"/var/vm\"/>"
				+ "<Resource host=\"localhost\" extension=\"wav\"/></Configuration>").getBytes("UTF-8"));
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		// Port 0 asks for a free port; the port read back from the connector's URI is the one both
		// communication managers connect to.
		int port = broker.addConnector("tcp://127.0.0.1:0").getConnectUri().getPort();
		broker.start();
		// set up as the agent framework's and the admin servlet's communication services set up theirs
		final CommunicationManager agent = new CommunicationManager(CommunicationManager.TransportType.TCP, "127.0.0.1", port,
				"com.evleren.panel.agent", IJMSConnection.Type.PROXY, " AND (event_filter = 'all' OR event_filter LIKE '%agent%')");
		final CommunicationManager admin = new CommunicationManager(CommunicationManager.TransportType.TCP, "127.0.0.1", port,
				"com.evleren.panel.admin", IJMSConnection.Type.ADMINISTRATOR, " AND (event_filter = 'all' OR event_filter LIKE '%admin%')");
		// activated before the broker connection, then detached from it, so only the config manager starts
		final BundleContext bundle = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {BundleContext.class}, (proxy, method, args) -> config.getRoot().getPath());
		// The bundle proxy answers every call, including the config path property lookup, with the
		// temporary folder's path. This component context hands out that bundle for every call, so
		// activate sees the temporary folder as its config path.
		ComponentContext component = (ComponentContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {ComponentContext.class}, (proxy, method, args) -> bundle);
		Activator activator = new Activator();
		// This binding must come first, because activate registers its listener on this manager
		// and asks whether it is connected.
		activator.bindCommunicationManagerService(() -> agent);
		activator.activate(component);
		agent.removeConnectionListener(activator);
		AsteriskVoicemailConfigManager configManager = new AsteriskVoicemailConfigManager();
		try {
			agent.start();
			admin.start();
			// Started by hand after both connections are up; it reads the config path that
			// activate stored.
			configManager.start();
			// the agent cannot write its configuration back
			xml.delete();
			// A directory where the file was makes the agent's write-back fail, while the model it
			// already loaded stays in memory.
			xml.mkdir();
			// A one-slot array lets the anonymous UI record the exception handed to the error
			// dialog.
			final Throwable[] shown = new Throwable[1];
			AdministrationRootUI rootUI = new AdministrationRootUI() {
				public String __(String key) { return key; }
				public Future<Void> access(Runnable runnable) { runnable.run(); return null; }
				public void openErrorDialog(String message, Throwable exception) { shown[0] = exception; }
			};
			// The instance initializer points the service's manager field at the admin-side
			// communication manager.
			rootUI.setCommunicationService(new AbstractCommunicationService() {{ manager = admin; }});
			// the screen's executor runs the send at once
			rootUI.setTaskExecutorService((com.evleren.panel.lib.util.execute.TaskExecutorService) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] {com.evleren.panel.lib.util.execute.TaskExecutorService.class}, (proxy, method, args) -> {
						((Runnable) args[0]).run();
						return null;
					}));
			// The window edits a copy, so the config manager's own model can change only through
			// the request.
			AsteriskVoicemailAgentConfigModel edited = configManager.getConfigModel().copy();
			edited.setRootPath("/var/other");

			new VoiceMailAgentPropertiesWindow(rootUI, edited).postCommit(null);

			// The new root path is applied in memory even though saving the file failed.
			assertEquals("/var/other", configManager.getConfigModel().getRootPath());
			assertTrue(shown[0] instanceof IOException);
		} finally {
			configManager.stop();
			// deactivate removes the Activator's listener again and shuts its executor. Its
			// null-guarded stop skips the managers it never started itself.
			activator.deactivate(component);
			admin.stop();
			agent.stop();
			broker.stop();
		}
	}
}
