/*
 * Checks that the user group users form section offers, in its token field's combo box, a user
 * added to the configuration model after a startup, shutdown and second startup. The session sits
 * in a one-slot array because each side needs the other. The root UI's session manager must return
 * the session, and the session must return that same UI, so the UI is built first and the slot is
 * filled afterwards. The root UI's access method runs each task at once on the calling thread, so
 * a model change can reach the picker before the assertion runs.
 */
package com.evleren.panel.admin.ui.usergroup.forms;

import static org.junit.Assert.assertTrue;

import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.CssLayout;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.admin.session.AdministrationSession;
import com.evleren.panel.admin.session.AdministrationSessionManager;
import com.evleren.panel.admin.session.CoreAdministrationSession;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserGroupConfiguration;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.concurrent.Future;

import org.junit.Test;
import org.osgi.service.component.ComponentContext;
import org.vaadin.tokenfield.TokenField;

/**
 * The group's user picker follows the config model's users.
 */
public class UserGroupUsersFormSectionTest {

	@SuppressWarnings("serial")
	@Test
	public void aUserAddedAfterARestartCanBePicked() {
		final CoreServerConfigurationModel model = new CoreServerConfigurationModel("core-1");
		final CoreAdministrationSession[] session = new CoreAdministrationSession[1];
		final AdministrationRootUI ui = new AdministrationRootUI() {
			public String __(String key) { return key; }
			// Runs the task inline instead of queueing it for a UI session; the returned future is
			// null.
			public Future<Void> access(Runnable runnable) { runnable.run(); return null; }
			public AdministrationSessionManager getSessionManager() {
				return new AdministrationSessionManager(this) {
					public AdministrationSession getSession(String name) { return session[0]; }
				};
			}
		};
		session[0] = new CoreAdministrationSession() {
			public CoreServerConfigurationModel getConfigModel() { return model; }
			public AdministrationRootUI getRootUI() { return ui; }
		};
		final Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put("rootUI", ui);
		// An unbound field group is enough here because this section's picker is fed from the
		// model, not from bean properties.
		properties.put("fieldGroup", new FieldGroup());
		properties.put("userGroup", new UserGroupConfiguration("g1", "Sales"));
		ComponentContext context = (ComponentContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {ComponentContext.class}, (proxy, method, args) -> properties);
		UserGroupUsersFormSection section = new UserGroupUsersFormSection();
		section.startup(context);
		section.shutdown(context);
		section.startup(context);

		UserConfiguration anna = new UserConfiguration("u1", "anna", "secret");
		// The user is added only after the restart, so the picker must follow the model's user
		// list and not a list copied at startup.
		model.addUser(anna);

		// The token field is taken as the section's second component, and the layout holding the
		// combo box as its first child. The test therefore depends on the section's component
		// order.
		CssLayout tokens = (CssLayout) ((TokenField) section.getComponent().get(1)).iterator().next();
		assertTrue(((ComboBox) tokens.getComponent(0)).containsId(anna));
	}
}
