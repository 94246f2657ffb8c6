/*
 * Tests that PermissionsEditPresenter follows the permission configuration service only while its
 * view is the UI's content. The constructor builds a root UI around a core session and model, with
 * synchronous access and a session whose lock reports as held. It also adds a service that records
 * listeners in a list and an OSGi ComponentContext proxy carrying the root UI, then starts the
 * presenter. The tests swap the UI content and count the listeners left on the service, the
 * model's "user" collection and a user's displayName.
 */
package com.evleren.panel.admin.ui.permissions;

import static org.junit.Assert.assertEquals;

import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Label;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.admin.module.AdministrationModule;
import com.evleren.panel.admin.service.permissions.impl.PermissionConfigurationServiceImpl;
import com.evleren.panel.admin.session.AdministrationSession;
import com.evleren.panel.admin.session.AdministrationSessionManager;
import com.evleren.panel.admin.session.CoreAdministrationSession;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.admin.model.UserConfiguration;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Future;

import org.junit.Test;
import org.osgi.service.component.ComponentContext;

/**
 * The permissions screen follows the permission types only while it is shown.
 */
public class PermissionsEditPresenterTest {

	/**
	 * Listeners the presenter registers with the service; its size is the number still registered.
	 */
	private final List<Object> listeners = new ArrayList<Object>();
	private final CoreServerConfigurationModel model = new CoreServerConfigurationModel("core-1");
	private final PermissionsEditPresenter presenter = new PermissionsEditPresenter();
	private final ComponentContext context;
	private final AdministrationRootUI ui;

	@SuppressWarnings("serial")
	public PermissionsEditPresenterTest() {
		final CoreAdministrationSession session = new CoreAdministrationSession() {
			public CoreServerConfigurationModel getConfigModel() { return model; }
		};
		ui = new AdministrationRootUI() {
			public String __(String key) { return key; }
			public Future<Void> access(Runnable runnable) { runnable.run(); return null; }
			// No admin module is available to the presenter in these tests, whatever type it asks
			// for.
			public <T extends AdministrationModule> T getAdminModule(Class<T> type) { return null; }
			// The active core server shares the id "core-1" with the model.
			public CoreServerInstance getActiveCoreServer() { return new CoreServerInstance("core-1", "core-1", "Core", "", ""); }
			// Each call builds a new session manager, but every one of them returns the same
			// session for any name.
			public AdministrationSessionManager getSessionManager() {
				return new AdministrationSessionManager(this) {
					public AdministrationSession getSession(String name) { return session; }
				};
			}
		};
		// A session with no service whose lock always reports as held, so lock checks pass outside
		// a request.
		ui.setSession(new VaadinSession(null) {
			public boolean hasLock() { return true; }
		});
		// Only the listener methods are overridden, which lets the test count subscriptions.
		presenter.setPermissionConfigurationService(new PermissionConfigurationServiceImpl() {
			public void addListener(Listener listener) { listeners.add(listener); }
			public void removeListener(Listener listener) { listeners.remove(listener); }
		});
		final Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put("rootUI", ui);
		// The proxy returns the properties table for every method call. Only calls whose return
		// type accepts a Hashtable work; any other method would fail with a ClassCastException.
		context = (ComponentContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {ComponentContext.class}, (proxy, method, args) -> properties);
		// Startup runs in the constructor, so each test begins with a started presenter.
		presenter.startup(context);
	}

	@Test
	public void showingTheScreenAgainListensOnce() {
		// The view is shown, replaced and shown again; two showings must not leave two
		// subscriptions.
		ui.setContent(presenter.getView());
		ui.setContent(new Label());
		ui.setContent(presenter.getView());

		assertEquals(1, listeners.size());
	}

	@Test
	public void leavingTheScreenStopsListening() {
		// A user in the model gives the presenter something whose collection and property
		// listeners can be counted after shutdown.
		final UserConfiguration anna = new UserConfiguration("u1", "anna", "secret");
		model.addUser(anna);
		ui.setContent(presenter.getView());
		// Opening another screen disposes the presenter before its view is replaced.
		presenter.shutdown(context);
		ui.setContent(new Label());

		// After shutdown, no listener may remain on the service, the model's "user" collection or
		// anna's displayName.
		assertEquals(0, listeners.size());
		assertEquals(0, model.getCollectionChangeSupport().getCollectionChangeListeners("user").length);
		assertEquals(0, anna.getPropertyChangeSupport().getPropertyChangeListeners("displayName").length);
	}
}
