/*
 * Checks that unregistering a provider factory does not throw when a logged-in user has no
 * provider from that factory.
 */
package com.evleren.panel.client.account;

import com.evleren.panel.lib.core.model.User;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;

import org.junit.Test;

/**
 * Factories come and go while users are logged in; each user keeps one provider per factory.
 */
public class UserAccountProviderManagerTest {

	@Test
	public void unregisteringAFactoryThatAUserHasNoProviderFromSucceeds() {
		// A proxy listener that answers every call with null, so the manager can call it without
		// side effects.
		final UserAccountListener listener = (UserAccountListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { UserAccountListener.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						return null;
					}
				});
		UserAccountProviderManager.registerListener(new User("user-1"), listener);
		// The test passes if this call returns normally; the reference is null and only
		// "component.name" is set.
		new UserAccountProviderManager().providerFactoryUnregistered(null,
				Collections.<String, Object> singletonMap("component.name", "account.factory"));
	}
}
