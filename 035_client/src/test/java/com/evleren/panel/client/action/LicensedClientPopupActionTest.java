/*
 * Checks that a licensed popup action's button is enabled and holds the licensed panel only while
 * the user has a full license, and that it follows later license changes. The action is started
 * against a stub root UI that returns a fixed user and runs access callbacks inline.
 */
package com.evleren.panel.client.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.lib.core.model.User;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.concurrent.Future;

import org.junit.Test;
import org.osgi.service.component.ComponentContext;
import org.vaadin.popupbutton.PopupButton;

/**
 * A licensed popup action offers its panel only to a user with a full license, and follows
 * changes of the license.
 */
public class LicensedClientPopupActionTest {

	private final User user = new User("u1");

	/**
	 * access runs the runnable at once on the caller's thread and returns null. No waiting happens
	 * between setFull and the asserts, so this is what lets the button be checked straight after
	 * each license change.
	 */
	private final ClientRootUI rootUI = new ClientRootUI() {
		private static final long serialVersionUID = 1L;

		@Override
		public User getCurrentUser() {
			return user;
		}

		@Override
		public Future<Void> access(Runnable runnable) {
			runnable.run();
			return null;
		}
	};

	private final Label licensedComponent = new Label();

	private final LicensedClientPopupAction action = new LicensedClientPopupAction() {
		public String getFactoryName() { return null; }
		public Class<?> getClassReference() { return getClass(); }
		public int getSortOrder() { return 0; }
		public Action getActionHotKey() { return new ShortcutAction("T", null, ShortcutAction.KeyCode.T, null); }
		public String getDisplayName() { return "Test"; }
		public String getDescription() { return "Test (T)"; }
		// The panel the button must carry while the user is licensed; assertSame checks this exact
		// instance.
		protected Component getLicensedComponent() { return licensedComponent; }
	};

	private void startup() {
		final Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put("rootUI", rootUI);
		// The ComponentContext proxy answers getProperties with the table holding the root UI
		// under "rootUI" and answers null to every other call.
		action.startup((ComponentContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ComponentContext.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						return "getProperties".equals(method.getName()) ? properties : null;
					}
				}));
	}

	@Test
	public void unlicensedUserGetsNoPanelUntilLicensed() {
		// The license is set before startup, so the first state checked is the one built at
		// startup.
		user.setFull(false);
		startup();
		final PopupButton button = (PopupButton) action.getComponent();
		assertFalse(button.isEnabled());
		assertNull(button.getContent());

		// Turning the license on and then off checks both directions of the change.
		user.setFull(true);
		assertTrue(button.isEnabled());
		assertSame(licensedComponent, button.getContent());

		user.setFull(false);
		assertFalse(button.isEnabled());
		assertNull(button.getContent());
	}
}
