/*
 * Runs the core's AsteriskManager, the AMI proxy's Activator and, in one test, the recording agent
 * against one in-process ActiveMQ broker and a FakeAmiPeer speaking AMI. The fixture is built once
 * for the class: start() brings up the broker, three TCP communication managers and three JMS
 * communication managers, publishes the main and core configuration, then starts the proxy and the
 * core. stop() shuts them down in reverse order. Services the tests do not exercise are interface
 * proxies built by fake(), which answer from the shared static maps and record recording calls in
 * a queue.
 */
package com.evleren.panel.proxy.asterisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import com.evleren.panel.agent.asterisk.recording.AsteriskRecordingAgentController;
import com.evleren.panel.agent.asterisk.recording.AsteriskRecordingConfigManager;
import com.evleren.panel.framework.TaskExecutorServiceImpl;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskPbxServerConfiguration;
import com.evleren.panel.lib.admin.model.ConfigurationModel;
import com.evleren.panel.lib.admin.model.ConfigurationModelCollection;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.admin.model.CoreServerLicenseModel;
import com.evleren.panel.lib.admin.model.RemoteAgent;
import com.evleren.panel.lib.asterisk.event.ManagerMessageEvent;
import com.evleren.panel.lib.asterisk.request.ManagerMessageAction;
import com.evleren.panel.lib.communication.jms.IJMSConnection;
import com.evleren.panel.lib.communication.jms.JMSCommunicationManager;
import com.evleren.panel.lib.communication.jms.JMSConnectionServiceImpl;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.communication.request.api.Action;
import com.evleren.panel.lib.communication.request.api.Reply;
import com.evleren.panel.lib.communication.request.api.Request;
import com.evleren.panel.lib.communication.request.manager.IRequestListener;
import com.evleren.panel.lib.communication.service.AbstractCommunicationService;
import com.evleren.panel.lib.communication.util.CommunicationManager;
import com.evleren.panel.lib.core.model.CoreServerModel;
import com.evleren.panel.lib.pbx.model.PBXModel;
import com.evleren.panel.server.core.asterisk.AsteriskManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.broker.BrokerService;
import org.asteriskjava.manager.action.HangupAction;
import org.asteriskjava.manager.event.PeerStatusEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.service.component.ComponentContext;

/**
 * The core's asterisk driver with the AMI proxy and the recording agent over one broker, each with
 * the messaging its framework gives it: the main server's configuration model on the communication
 * managers; the proxy model, the manager actions and events and the recording events on the JMS
 * communication managers.
 */
public class AsteriskCoreMessagingTest {

	/**
	 * Used without a JUnit rule, so start() and stop() call create and delete themselves.
	 */
	private static final TemporaryFolder config = new TemporaryFolder();
	/**
	 * Filled by the proxies' addConfigurationModel calls, and published whole by coreJms under the
	 * core's configuration key.
	 */
	private static final ConfigurationModelCollection coreConfiguration = new ConfigurationModelCollection();
	/**
	 * The answer fake() gives for a method by its return type; for example, a method returning
	 * PBXModel gets this PBXModel, and one returning Collection gets an empty list.
	 */
	private static final Map<Class<?>, Object> coreModels = new HashMap<Class<?>, Object>();
	private static final Map<String, String> properties = new HashMap<String, String>();
	/**
	 * Gets both the names of requests the main server receives and the addRecording and
	 * deleteRecording calls made on proxies.
	 */
	private static final BlockingQueue<String> recordingCalls = new LinkedBlockingQueue<String>();
	private static BrokerService broker;
	private static CommunicationManager server, core, proxy;
	private static JMSConnectionServiceImpl sessionService;
	private static JMSCommunicationManager coreJms, proxyJms, agentJms;
	private static FakeAmiPeer peer;
	private static Activator activator;
	private static AsteriskManager asteriskManager;

	@BeforeClass
	public static void start() throws Exception {
		config.create();
		coreModels.put(CoreServerConfigurationModel.class, new CoreServerConfigurationModel("core1"));
		coreModels.put(CoreServerLicenseModel.class, new CoreServerLicenseModel());
		coreModels.put(CoreServerModel.class, new CoreServerModel());
		coreModels.put(PBXModel.class, new PBXModel());
		coreModels.put(Collection.class, Collections.emptyList());
		properties.put("com.evleren.panel.server.id", "core1");
		properties.put("com.evleren.panel.config.path", config.getRoot().getAbsolutePath());
		properties.put("com.evleren.panel.agent.webPort", "0");
		properties.put("com.evleren.panel.agent.sslWebPort", "0");
		// The JMS communication managers reach the broker in the JVM (their models are shared, not
		// copied), the communication managers over TCP.
		broker = new BrokerService();
		broker.setBrokerName("com.evleren.panel.broker");
		// No persistence and no JMX keep the broker in memory for the run.
		broker.setPersistent(false);
		broker.setUseJmx(false);
		// Port 0 lets the connector bind a free port; the port read back is the one the three
		// communication managers connect to.
		int port = broker.addConnector("tcp://127.0.0.1:0").getConnectUri().getPort();
		broker.start();
		// Each manager joins with its own client id and type, plus a selector suffix passed as
		// given.
		server = manager(port, "com.evleren.panel.server", IJMSConnection.Type.SERVER, " AND (event_filter = 'all' OR event_filter LIKE '%server%')");
		core = manager(port, "com.evleren.panel.server.core-core1", IJMSConnection.Type.CORE_SERVER, " AND event_filter = 'all' OR event_filter LIKE '%core-core1%'");
		proxy = manager(port, "com.evleren.panel.proxy", IJMSConnection.Type.PROXY, " AND (event_filter = 'all' OR event_filter LIKE '%proxy%')");
		sessionService = new JMSConnectionServiceImpl();
		// Started before jms() builds the three JMS managers, each of which gets this service
		// before its own startup.
		sessionService.startup();
		coreJms = jms();
		proxyJms = jms();
		agentJms = jms();

		// The main server's configuration model names the core server and the recording and
		// voicemail agents; the core server's configuration collection is what its model service
		// registers.
		ConfigurationModel main = new ConfigurationModel(0, 0, null, "127.0.0.1", 0, true, false, false, true, true);
		main.addCoreServerInstance(new CoreServerInstance("core1", "core1", "Core", "", ""));
		main.addRemoteAgent(new RemoteAgent("rec1", "com.evleren.panel.asterisk.recording"));
		main.addRemoteAgent(new RemoteAgent("vm1", "com.evleren.panel.asterisk.voicemail"));
		// Registered on the main server's manager, so the core and proxy managers receive it over
		// TCP.
		server.getModelTransportManager().registerModel("com.evleren.panel.server.model.config", main);
		// The same key AMIProxyTest expects the proxy to follow for core "core1".
		coreJms.publishModel("com.evleren.panel.server.core.config.model-core1", coreConfiguration);

		peer = new FakeAmiPeer();
		activator = new Activator();
		// The proxy's TCP messaging uses the proxy manager; all its JMS services come from
		// proxyJms.
		activator.bindCommunicationManagerService(() -> proxy);
		activator.bindModelClient(proxyJms);
		activator.bindModelServer(proxyJms);
		activator.bindRequestServer(proxyJms);
		activator.bindEventPublisher(proxyJms);
		// The fake context's getBundleContext returns another fake, whose getProperty answers from
		// properties.
		activator.activate(fake(ComponentContext.class));

		asteriskManager = new AsteriskManager();
		asteriskManager.bindCoreServerModelService(fake(com.evleren.panel.server.core.model.CoreServerModelService.class));
		asteriskManager.bindCoreServerPbxModelService(fake(com.evleren.panel.lib.pbx.service.model.CoreServerPbxModelService.class));
		asteriskManager.bindCoreServerConfigurationService(fake(com.evleren.panel.server.core.configuration.CoreServerConfigurationService.class));
		asteriskManager.setLicenseService(fake(com.evleren.panel.server.core.model.service.CoreServerLicenseService.class));
		asteriskManager.bindUserService(fake(com.evleren.panel.server.core.model.service.UserService.class));
		asteriskManager.bindPermissionEngineService(fake(com.evleren.panel.server.core.api.framework.permission.CoreServerPermissionService.class));
		asteriskManager.setRecordingService(fake(com.evleren.panel.server.core.recording.service.RecordingService.class));
		asteriskManager.setLicenseActivationPropertyService(fake(com.evleren.panel.server.core.license.activation.LicenseActivationPropertyService.class));
		asteriskManager.setTaskExecutor(new TaskExecutorServiceImpl());
		asteriskManager.setEventPublisher(coreJms);
		asteriskManager.setEventSubscriber(coreJms);
		asteriskManager.setModelClient(coreJms);
		asteriskManager.setModelServer(coreJms);
		asteriskManager.setRequestClient(coreJms);
		asteriskManager.setRequestServer(coreJms);
		// The initializer sets the inherited manager field, so this service speaks through the
		// core manager.
		asteriskManager.bindCommunicationService(new AbstractCommunicationService() {
			{
				manager = core;
			}
		});
		// Started last, after every service it uses has been bound.
		asteriskManager.startup(fake(ComponentContext.class));
	}

	@AfterClass
	public static void stop() throws Exception {
		// The PBX goes first, so the proxy's queries to it end at once.
		peer.close();
		asteriskManager.shutdown();
		activator.deactivate(null);
		// The JMS managers go down before the TCP managers, and the broker they all use stops
		// after both.
		for (JMSCommunicationManager manager : new JMSCommunicationManager[] {coreJms, proxyJms, agentJms}) {
			manager.shutdown();
		}
		for (CommunicationManager manager : new CommunicationManager[] {server, core, proxy}) {
			manager.stop();
		}
		broker.stop();
		config.delete();
	}

	@Test
	public void aPbxServerOfTheCoreIsDrivenThroughTheProxy() throws Exception {
		BlockingQueue<ManagerMessageEvent> events = new LinkedBlockingQueue<ManagerMessageEvent>();
		// Collects every manager event; the loop below skips all but the first PeerStatusEvent.
		asteriskManager.addAsteriskManagerMessageEventListener(events::add);
		AsteriskPbxServerConfiguration pbx = new AsteriskPbxServerConfiguration("pbx1", "PBX", "127.0.0.1", peer.getPort(), "admin", "secret");
		// Enabled so the core reaches this PBX through the proxy rather than directly.
		pbx.setProxyEnabled(true);
		pbx.setRecordingAgentIdentifier("rec1");
		// The voicemail agent is named before the PBX is added, alongside the recording agent set
		// on the PBX itself.
		asteriskManager.getAsteriskConfigurationModel().addVoiceMailAgentIdentifier("vm1");
		asteriskManager.getAsteriskConfigurationModel().addPbxServer(pbx);

		// Both drivers have the main server's model, so they bind the agents it names.
		assertEquals("rec1", asteriskManager.getAsteriskDriver().getRecordingDriver().getBoundRemoteAgents().iterator().next().getIdentifier());
		assertEquals("vm1", asteriskManager.getAsteriskDriver().getVoiceMailDriver().getBoundRemoteAgents().iterator().next().getIdentifier());

		// The proxy logs in to the PBX it finds in the core's configuration; the core finds the
		// connection in the proxy model and queries the PBX through the proxy, and a user's action
		// goes the same way.
		AsteriskServerConnectionHandlerTest.awaitTrue(() -> peer.count("login") == 1 && peer.count("sippeers") > 0);
		// The action is addressed by the PBX's hash id and must reach the peer as one hangup
		// command.
		asteriskManager.getActionHandler().handleAction(new ManagerMessageAction(pbx.getHashId(), new HangupAction("SIP/100-00000001")));
		AsteriskServerConnectionHandlerTest.awaitTrue(() -> peer.count("hangup") == 1);

		peer.send("Event: PeerStatus\r\nPeer: SIP/100\r\nPeerStatus: Registered\r\n");
		ManagerMessageEvent event;
		// Each poll waits up to 10 seconds; if nothing arrives, event is null and the test fails
		// below.
		do {
			event = events.poll(10, TimeUnit.SECONDS);
		} while (event != null && !(event.getManagerEvent() instanceof PeerStatusEvent));
		// The event carries the hash of the PBX it came from.
		assertEquals(pbx.getHashId(), event.getAsteriskServerHash());
		assertEquals("SIP/100", ((PeerStatusEvent) event.getManagerEvent()).getPeer());
	}

	@Test
	public void theRecordingsTheAgentFindsReachTheCore() throws Exception {
		// jnotify ships its inotify library for x86 Linux only
		assumeTrue(System.getProperty("os.name").equals("Linux") && System.getProperty("os.arch").equals("amd64"));
		// "100-200.wav" fits the mask below with source extension 100, destination extension 200
		// and resource extension wav.
		File recording = new File(config.newFolder("recordings"), "100-200.wav");
		recording.createNewFile();
		AsteriskRecordingConfigManager configManager = new AsteriskRecordingConfigManager();
		// "rec1" is the remote agent named in the main model and set as the PBX's recording agent.
		configManager.getConfigModel().setIdentifier("rec1");
		configManager.getConfigModel().setRootPath(recording.getParent());
		configManager.getConfigModel().setFileNameMask("${SrcExtension}-${DstExtension}");
		configManager.getConfigModel().setResourceExtension("wav");
		AsteriskRecordingAgentController agent = new AsteriskRecordingAgentController();
		agent.setConnectionStatus(sessionService);
		agent.setAsteriskRecordingConfigManager(configManager);
		agent.setModelServer(agentJms);
		agent.setRequestClient(agentJms);
		agent.setEventPublisher(agentJms);
		agent.setCommunicationManagerService(() -> proxy);
		// Records the simple class name of each request the main server gets.
		server.getRequestManager().registerRequestListener("com.evleren.panel.server", new IRequestListener() {
			public Reply handleRequest(String clientId, Request request) {
				recordingCalls.add(request.getClass().getSimpleName());
				return new Reply();
			}

			public void handleAction(String clientId, Action action) {
			}
		});
		agent.startup(fake(ComponentContext.class));
		try {
			// the agent registers with the main server and reports the recording it finds, in either order
			assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList("RemoteAgentRegisterRequest", "addRecording")),
					new java.util.HashSet<String>(java.util.Arrays.asList(recordingCalls.poll(10, TimeUnit.SECONDS), recordingCalls.poll(10, TimeUnit.SECONDS))));
			// Removing the file must lead to one deleteRecording call.
			recording.delete();
			assertEquals("deleteRecording", recordingCalls.poll(10, TimeUnit.SECONDS));
		} finally {
			// Shuts the agent down even when an assertion fails, so later tests keep a quiet
			// broker.
			agent.shutdown();
		}
	}

	/**
	 * Each JMS manager is built on the shared session service and started before it is returned.
	 */
	private static JMSCommunicationManager jms() throws Exception {
		JMSCommunicationManager manager = new JMSCommunicationManager();
		manager.setJMSSessionService(sessionService);
		manager.startup();
		return manager;
	}

	/**
	 * The manager is started before it is returned, so callers get a connected manager.
	 */
	private static CommunicationManager manager(int port, String id, IJMSConnection.Type type, String filter) throws Exception {
		CommunicationManager manager = new CommunicationManager(CommunicationManager.TransportType.TCP, "127.0.0.1", port, id, type, filter);
		manager.start();
		return manager;
	}

	/**
	 * The framework's and the core's other services: the bundle properties, the core's models, its
	 * configuration collection and the recordings it stores; everything else does nothing.
	 */
	private static <T> T fake(Class<T> type) {
		// Every call is answered by method name: each getBundleContext returns a new fake,
		// getProperty reads properties, recording calls go to recordingCalls, and
		// addConfigurationModel fills coreConfiguration.
		return type.cast(Proxy.newProxyInstance(AsteriskCoreMessagingTest.class.getClassLoader(), new Class<?>[] {type}, (object, method, args) -> {
			switch (method.getName()) {
			case "getBundleContext":
				return fake(org.osgi.framework.BundleContext.class);
			case "getProperty":
				return properties.get(args[0]);
			case "addRecording":
			case "deleteRecording":
				recordingCalls.add(method.getName());
				return null;
			case "addConfigurationModel":
				coreConfiguration.addModel((Model) args[0]);
				return null;
			default:
				// Boolean methods get false; any other method gets the coreModels entry for its
				// return type, or null when there is none.
				return method.getReturnType() == boolean.class ? Boolean.FALSE : coreModels.get(method.getReturnType());
			}
		}));
	}
}
