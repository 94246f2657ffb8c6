/*
 * Checks that CxPanelRootUI merges pushes that come close together. The test attaches an anonymous
 * subclass with automatic push mode and a push connection that records timestamps to a session
 * built on a plain lock and a minimal service. It then calls access four times, 40 ms apart, and
 * waits. Exactly one push must arrive, at least 100 ms after the last access and before 450 ms
 * from the start.
 */
package com.evleren.panel.lib.vaadin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evleren.panel.lib.util.execute.TaskExecutorService;
import com.vaadin.server.DefaultDeploymentConfiguration;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinService;
import com.vaadin.server.VaadinSession;
import com.vaadin.server.communication.PushConnection;
import com.vaadin.shared.communication.PushMode;
import com.vaadin.ui.UI;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.Test;

public class CxPanelRootUITest {

	/**
	 * A concurrent list, so the test thread reads a consistent view whichever thread records the
	 * pushes.
	 */
	private final List<Long> pushes = new CopyOnWriteArrayList<Long>();

	@Test
	public void pushesArrivingWithinTheDelayBecomeOnePushAfterTheLast() throws Exception {
		final Lock lock = new ReentrantLock();
		final VaadinSession session = new VaadinSession(new Service()) {
			private static final long serialVersionUID = 1L;
			// Session locking and ui.access use this one ReentrantLock, so no servlet environment
			// is needed.
			@Override public Lock getLockInstance() { return lock; }
		};
		final CxPanelRootUI ui = new CxPanelRootUI() {
			private static final long serialVersionUID = 1L;
			{
				getState(false).pushConfiguration.mode = PushMode.AUTOMATIC;
				// Records the time of each push instead of sending anything; isConnected returns
				// true so the connection counts as usable.
				setPushConnection(new PushConnection() {
					private static final long serialVersionUID = 1L;
					public void push() { pushes.add(System.currentTimeMillis()); }
					public void disconnect() {}
					public boolean isConnected() { return true; }
				});
			}
			@Override public int getUIId() { return 1; }
			public String __(String key) { return key; }
			public void openErrorDialog(String message, Throwable exception) {}
			public void openNotification(String message) {}
			public VaadinRequest getRequest() { return null; }
			public TaskExecutorService getExecutorService() { return null; }
		};
		// The UI is attached with the session lock held, as VaadinSession.addUI expects.
		session.lock();
		try {
			ui.setSession(session);
			session.addUI(ui);
		} finally {
			session.unlock();
		}

		// Every 40 ms (PUSH_DELAY is 100): the session pushes the UI each time an access releases it.
		final long first = System.currentTimeMillis();
		long last = first;
		for (int i = 0; i < 4; i++) {
			// Each sleep is measured from first, so accesses fall near 0, 40, 80 and 120 ms
			// without drift adding up.
			Thread.sleep(Math.max(0, first + 40 * i - System.currentTimeMillis()));
			last = System.currentTimeMillis();
			ui.access(() -> {});
		}
		// Waiting until 700 ms gives time for any second push to show up before the count is
		// checked.
		Thread.sleep(Math.max(0, first + 700 - System.currentTimeMillis()));

		assertEquals(1, pushes.size());
		// With the last access near 120 ms, the single push must come no earlier than about 220
		// ms; the 450 ms bound leaves room for scheduling delay.
		assertTrue(pushes.get(0) >= last + 100);
		assertTrue(pushes.get(0) < first + 450);
	}

	/**
	 * A minimal VaadinService whose abstract methods return null or false; it only exists so a
	 * session can be constructed.
	 */
	private static final class Service extends VaadinService {
		private static final long serialVersionUID = 1L;
		Service() { super(new DefaultDeploymentConfiguration(Service.class, new Properties())); }
		public String getStaticFileLocation(VaadinRequest request) { return null; }
		public String getConfiguredWidgetset(VaadinRequest request) { return null; }
		public String getConfiguredTheme(VaadinRequest request) { return null; }
		public boolean isStandalone(VaadinRequest request) { return false; }
		public String getMimeType(String resourceName) { return null; }
		public File getBaseDirectory() { return null; }
		protected boolean requestCanCreateSession(VaadinRequest request) { return false; }
		public String getServiceName() { return null; }
		public InputStream getThemeResourceAsStream(UI ui, String theme, String resource) { return null; }
		public String getMainDivId(VaadinSession session, VaadinRequest request, Class<? extends UI> uiClass) { return null; }
	}
}
