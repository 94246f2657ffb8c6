/*
 * Counts the permission listeners a UserCallSelectionPresenter registers at init for a user with
 * one extension, and checks that destroy removes every one. A permissions proxy tracks the
 * listener objects.
 */
package com.evleren.panel.client.pbx.action.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.pbx.ClientRootUIFixture;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.PbxConstants;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.Extension;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Destroying the presenter unregisters the permission listeners its extension containers registered.
 */
public class UserCallSelectionPresenterTest {

	@Test
	public void destroyRemovesTheContainersPermissionListeners() {
		// Holds the third argument of each add and remove call, the listener object, so a leftover
		// registration stays visible.
		final Set<Object> registered = new HashSet<Object>();
		// Single-element array so the lambda can increment it.
		final int[] added = new int[1];
		final PermissionsClientModule permissions = (PermissionsClientModule) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { PermissionsClientModule.class }, (proxy, method, args) -> {
					if (method.getName().equals("addPermissionListener")) {
						added[0]++;
						registered.add(args[2]);
					} else if (method.getName().equals("removePermissionListener")) {
						registered.remove(args[2]);
					}
					return method.getReturnType() == boolean.class ? true : null;
				});
		final User user = new User("u1");
		final User.UserCollection<Extension> extensions = new User.UserCollection<Extension>(user,
				PbxConstants.USER_PARAM_EXT_COLLECTION, Extension.class);
		user.addCollection(extensions);
		// One extension is expected to yield one container and so one listener.
		extensions.addElement(new Extension("e1", "201"));
		// Every module lookup returns the permissions proxy.
		final ClientRootUI rootUI = new ClientRootUIFixture(user, clazz -> permissions);

		final UserCallSelectionPresenter presenter = new UserCallSelectionPresenter();
		// The discriminator binds every call segment and watches no properties; the filter keeps
		// segments for the "callHangup" action.
		presenter.init(rootUI, new UserCallSelectionPresenter.BoundCallSegmentDiscriminator() {
			public Set<String> getCallSegmentPropertyKeys() { return Collections.<String> emptySet(); }
			public boolean isBound(CallSegment callSegment) { return true; }
		}, new UserCallSelectionPresenter.CallSelectionFilter(user, Collections.singleton("callHangup"), permissions));
		// init registered exactly one listener for the single extension.
		assertEquals(1, added[0]);

		presenter.destroy();

		// destroy removed the same listener object it added.
		assertTrue(registered.isEmpty());
	}
}
