/*
 * Starts and shuts down a ClientHangupAction through a proxy ComponentContext whose properties
 * carry a fixture root UI. That UI supplies only a permissions module. The check is that no
 * property or collection listener is left on the user afterwards.
 */
package com.evleren.panel.client.pbx.action;

import static org.junit.Assert.assertEquals;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.module.BaseClientModule;
import com.evleren.panel.client.pbx.ClientRootUIFixture;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.lib.core.model.User;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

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
		// Every boolean permission query answers true and every other call returns null.
		final PermissionsClientModule permissions = (PermissionsClientModule) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { PermissionsClientModule.class },
				(proxy, method, args) -> method.getReturnType() == boolean.class ? true : null);
		// Any module other than permissions, the client action module included, comes back null.
		final ClientRootUI rootUI = new ClientRootUIFixture(user, clazz -> clazz == PermissionsClientModule.class ? permissions : null);
		final Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put(BaseClientModule.PARAM_ROOT_UI, rootUI);
		// Whatever method is called, the proxy returns the Hashtable, which as a Dictionary
		// satisfies getProperties.
		final ComponentContext context = (ComponentContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ComponentContext.class }, (proxy, method, args) -> properties);

		final ClientHangupAction action = new ClientHangupAction();
		// Startup must get through without the action module before shutdown can be checked.
		action.startup(context);
		action.shutdown(context);

		// No listener may remain on the user's "full" property or on its collections after
		// shutdown.
		assertEquals(0, user.getPropertyChangeSupport().getPropertyChangeListeners("full").length);
		assertEquals(0, user.getCollectionChangeSupport().getCollectionChangeListeners().length);
	}
}
