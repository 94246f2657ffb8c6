/*
 * Checks that AMIProxy follows the configuration model of each core server named in the main
 * server's configuration. Registering, unregistering and re-registering the main model must leave
 * exactly one listener on the core's key, and stop() must remove it. The model client records
 * listeners in a list; the other services are interface proxies.
 */
package com.evleren.panel.proxy.asterisk;

import static org.junit.Assert.assertEquals;

import com.evleren.panel.lib.admin.model.ConfigurationModel;
import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.communication.jms.IJMSConnection;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.ModelServer;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.communication.util.CommunicationManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The proxy follows each core server of the main server's configuration while that configuration
 * is loaded.
 */
public class AMIProxyTest {

	private final List<ModelClient.ModelListener> coreListeners = new ArrayList<ModelClient.ModelListener>();

	@Test
	public void eachCoreServerIsFollowedOnceAndNotAfterStop() throws Exception {
		CommunicationManager manager = new CommunicationManager(CommunicationManager.TransportType.TCP, "127.0.0.1", 1, "test", IJMSConnection.Type.PROXY, "");
		Activator activator = new Activator();
		activator.bindCommunicationManagerService(() -> manager);
		activator.bindModelClient(new ModelClient() {
			public void addModelListener(String key, ModelListener listener) {
				// The key is built from the core server id "core1" in the main model.
				assertEquals("com.evleren.panel.server.core.config.model-core1", key);
				coreListeners.add(listener);
			}

			public void removeModelListener(String key, ModelListener listener) {
				coreListeners.remove(listener);
			}
		});
		// Model and request servers are not needed for following models, so these proxies do
		// nothing.
		activator.bindModelServer(fake(ModelServer.class));
		activator.bindRequestServer(fake(RequestServer.class));
		ConfigurationModel main = new ConfigurationModel(0, 0, null, "127.0.0.1", 0, true, false, false, true, true);
		main.addCoreServerInstance(new CoreServerInstance("core1", "core1", "Core", "", ""));
		AMIProxy proxy = new AMIProxy(null);

		// the main server's configuration goes away and comes back
		proxy.modelRegistered(main);
		proxy.modelUnregistered(main);
		proxy.modelRegistered(main);
		// One listener after the register, unregister, register sequence shows the unregister
		// removed the first one.
		assertEquals(1, coreListeners.size());

		proxy.stop();
		assertEquals(0, coreListeners.size());
	}

	/**
	 * Implements the interface with a handler that returns null for every call.
	 */
	private static <T> T fake(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(AMIProxyTest.class.getClassLoader(), new Class<?>[] {type}, (object, method, args) -> null));
	}
}
