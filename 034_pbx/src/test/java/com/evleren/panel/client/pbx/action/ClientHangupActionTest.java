package com.evleren.panel.client.pbx.action;

import static org.junit.Assert.assertEquals;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.module.BaseClientModule;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.vaadin.module.UIModule;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.concurrent.Future;

import org.junit.Test;
import org.osgi.service.component.ComponentContext;

/**
 * Without the client action module, which startup tolerates, shutdown still destroys the presenter and runs
 * the base shutdown.
 */
public class ClientHangupActionTest {

	@Test
	public void shutdownWithoutActionModuleReleasesTheUser() {
		final User user = new User("u1");
		final PermissionsClientModule permissions = (PermissionsClientModule) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { PermissionsClientModule.class },
				(proxy, method, args) -> method.getReturnType() == boolean.class ? true : null);
		final ClientRootUI rootUI = new ClientRootUI() {
			private static final long serialVersionUID = 1L;

			@SuppressWarnings("unchecked")
			@Override
			public <T extends UIModule> T getModule(Class<T> clazz) {
				return clazz == PermissionsClientModule.class ? (T) permissions : null;
			}

			public String __(String key) { return key; }
			public User getCurrentUser() { return user; }

			@Override
			public Future<Void> access(Runnable runnable) {
				runnable.run();
				return null;
			}
		};
		final Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put(BaseClientModule.PARAM_ROOT_UI, rootUI);
		final ComponentContext context = (ComponentContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ComponentContext.class }, (proxy, method, args) -> properties);

		final ClientHangupAction action = new ClientHangupAction();
		action.startup(context);
		action.shutdown(context);

		assertEquals(0, user.getPropertyChangeSupport().getPropertyChangeListeners("full").length);
		assertEquals(0, user.getCollectionChangeSupport().getCollectionChangeListeners().length);
	}
}
