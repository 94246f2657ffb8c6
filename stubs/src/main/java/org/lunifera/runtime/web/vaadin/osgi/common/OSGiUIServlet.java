/*
 * Stand-in for the Vaadin servlet of lunifera's OSGi bridge for Vaadin, which no registry serves.
 * Own code written from this program's callers: each UI instance is made by the root UI's
 * Declarative Services factory (so the runtime hands it its bundle context and services) and
 * disposed of when the UI is detached.
 */
package org.lunifera.runtime.web.vaadin.osgi.common;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;

import com.vaadin.server.ClientConnector;
import com.vaadin.server.SessionInitEvent;
import com.vaadin.server.SessionInitListener;
import com.vaadin.server.UIClassSelectionEvent;
import com.vaadin.server.UICreateEvent;
import com.vaadin.server.UIProvider;
import com.vaadin.server.VaadinServlet;
import com.vaadin.ui.UI;

/** A Vaadin servlet whose sessions get their UIs from one factory component. */
public class OSGiUIServlet extends VaadinServlet {
	private static final long serialVersionUID = 1L;

	private final transient ComponentFactory factory;
	private final Class<? extends OSGiUI> uiClass;

	public OSGiUIServlet(ComponentFactory factory, Class<? extends OSGiUI> uiClass) {
		this.factory = factory;
		this.uiClass = uiClass;
	}

	/**
	 * Vaadin and its push library look classes up by the thread's context class loader: during init
	 * and requests that is Vaadin's bundle, not the server's class path around the framework.
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		thread.setContextClassLoader(VaadinServlet.class.getClassLoader());
		try {
			super.init(config);
		} finally {
			thread.setContextClassLoader(previous);
		}
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		thread.setContextClassLoader(VaadinServlet.class.getClassLoader());
		try {
			super.service(request, response);
		} finally {
			thread.setContextClassLoader(previous);
		}
	}

	@Override
	protected void servletInitialized() throws ServletException {
		super.servletInitialized();
		getService().addSessionInitListener(new SessionInitListener() {
			private static final long serialVersionUID = 1L;

			@Override
			public void sessionInit(SessionInitEvent event) {
				event.getSession().addUIProvider(new FactoryUIProvider());
			}
		});
	}

	/** Names the UI class (its annotations choose theme and push) and has the factory make each UI. */
	private final class FactoryUIProvider extends UIProvider {
		private static final long serialVersionUID = 1L;

		@Override
		public Class<? extends UI> getUIClass(UIClassSelectionEvent event) {
			return uiClass;
		}

		@Override
		public UI createInstance(UICreateEvent event) {
			final ComponentInstance instance = factory.newInstance(new Hashtable<String, Object>());
			UI ui = (UI) instance.getInstance();
			ui.addDetachListener(new ClientConnector.DetachListener() {
				private static final long serialVersionUID = 1L;

				@Override
				public void detach(ClientConnector.DetachEvent detached) {
					instance.dispose();
				}
			});
			return ui;
		}
	}
}
