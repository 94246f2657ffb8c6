/*
 * Builds a CustomCallComponent on a fixture root UI whose modules are proxies recording
 * loadPbxModel and unloadPbxModel calls. Then it sets the component as UI content and clears it,
 * checking the registered listeners after each step.
 */
package com.evleren.panel.client.pbx.account.conversation.ui;

import static org.junit.Assert.assertEquals;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.pbx.ClientRootUIFixture;
import com.evleren.panel.client.pbx.account.conversation.PBXAccountCallConversation;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.vaadin.server.VaadinSession;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The call widget follows the PBX model only while it is attached.
 */
public class CustomCallComponentTest {

	@Test
	public void detachingStopsListeningToThePbxModel() {
		final Set<Object> modelListeners = new HashSet<Object>();
		// Every module lookup gets a proxy of the asked-for interface that tracks the first
		// argument of load and unload calls in modelListeners. Other calls return an empty set,
		// false or null, so methods with Set or boolean results do not fail.
		final ClientRootUI rootUI = new ClientRootUIFixture(new User("u1"), clazz -> Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { clazz }, (proxy, method, args) -> {
					if (method.getName().equals("loadPbxModel")) {
						modelListeners.add(args[0]);
					} else if (method.getName().equals("unloadPbxModel")) {
						modelListeners.remove(args[0]);
					}
					return method.getReturnType() == Set.class ? Collections.emptySet()
							: method.getReturnType() == boolean.class ? false : null;
				}));
		// A session that always reports holding its lock lets setContent attach and detach
		// components without a running Vaadin service.
		rootUI.setSession(new VaadinSession(null) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean hasLock() { return true; }
		});
		final CustomCallComponent component = new CustomCallComponent(rootUI,
				new PBXAccountCallConversation(null, null, new CallSegment()));

		rootUI.setContent(component);
		// Attaching registers exactly the component.
		assertEquals(Collections.singleton(component), modelListeners);
		rootUI.setContent(null);
		// Detaching unregisters it again.
		assertEquals(Collections.emptySet(), modelListeners);
	}
}
