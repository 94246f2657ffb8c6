/*
 * Offers a contact widget type to dashboard listeners, with a separate permission check for each
 * listener. The bind and unbind methods register this provider with a widget type registry and
 * remove it again. Each added listener gets its own inner provider. That provider checks the
 * "accessContactWidget" permission for the current user of the listener's root UI and, if it is
 * granted, announces a ContactWidgetType. Removing the listener withdraws the type only if it was
 * announced. The listener map is shared state, guarded by the synchronized add and remove methods.
 */
package com.evleren.panel.client.contact.dashboard.widget.type;

import com.vaadin.ui.Component;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.dashboard.widget.type.WidgetType;
import com.evleren.panel.client.dashboard.widget.type.WidgetTypeListener;
import com.evleren.panel.client.dashboard.widget.type.WidgetTypeProvider;
import com.evleren.panel.client.dashboard.widget.type.WidgetTypeRegistry;
import com.evleren.panel.client.permissions.PermissionsClientModule;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("serial")
public class ContactDashboardWidgetTypeProvider implements WidgetTypeProvider {

	private static final String I18N_KEY_CONTACT_WIDGET_TYPE_TITLE = "com.evleren.panel.client.contact.dashboard.widget.type.ContactDashboardWidgetTypeProvider.title";
	private static final String I18N_KEY_CONTACT_WIDGET_TYPE_DESCRIPTION = "com.evleren.panel.client.contact.dashboard.widget.type.ContactDashboardWidgetTypeProvider.description";
	private static final String I18N_KEY_CONTACT_WIDGET_TYPE_CATEGORY = "com.evleren.panel.client.contact.dashboard.widget.type.ContactDashboardWidgetTypeProvider.category";

	/**
	 * Keyed by listener so that removal can find the same inner provider, and so its announced
	 * type, that was created when the listener was added.
	 */
	private final Map<WidgetTypeListener, SingleListenerWidgetTypeProvider> singleProviders = new HashMap<>();

	@SuppressWarnings("unused")
	public void bindWidgetTypeRegistry(WidgetTypeRegistry registry) {
		registry.registerWidgetTypeProvider(this);
	}

	@SuppressWarnings("unused")
	public void unbindWidgetTypeRegistry(WidgetTypeRegistry registry) {
		registry.unregisterWidgetTypeProvider(this);
	}

	@Override
	public synchronized void addWidgetTypeListener(WidgetTypeListener listener) {
		// The constructor runs the permission check and notifies the listener at once, while this
		// provider's lock is held.
		final SingleListenerWidgetTypeProvider provider = new SingleListenerWidgetTypeProvider(listener);
		singleProviders.put(listener, provider);
	}

	@Override
	public synchronized void removeWidgetTypeListener(WidgetTypeListener listener) {
		final SingleListenerWidgetTypeProvider provider = singleProviders.remove(listener);
		provider.shutdown(listener);
	}

	private class SingleListenerWidgetTypeProvider {
		private final ClientRootUI rootUI;
		/**
		 * Stays null when the permission is denied; shutdown relies on this to skip the removal
		 * callback.
		 */
		private ContactWidgetType contactWidgetType;

		public SingleListenerWidgetTypeProvider(WidgetTypeListener listener) {
			rootUI = listener.getApp();
			final PermissionsClientModule permissionsModule = rootUI.getModule(PermissionsClientModule.class);
			if (permissionsModule.can(rootUI.getCurrentUser(), "accessContactWidget")) {
				contactWidgetType = new ContactWidgetType(rootUI);
				listener.widgetTypeAdded(contactWidgetType);
			}
		}

		public void shutdown(WidgetTypeListener listener) {
			if (contactWidgetType != null) {
				listener.widgetTypeRemove(contactWidgetType);
			}
		}
	}

	/**
	 * Name, description and category are looked up through the root UI's __ method on every call
	 * rather than cached. The factory name is fixed, the configuration is an empty string, and
	 * there is no options component.
	 */
	private class ContactWidgetType implements WidgetType {
		private final ClientRootUI app;

		public ContactWidgetType(ClientRootUI app) {
			this.app = app;
		}

		@Override
		public String getName() {
			return app.__(I18N_KEY_CONTACT_WIDGET_TYPE_TITLE);
		}

		@Override
		public String getDescription() {
			return app.__(I18N_KEY_CONTACT_WIDGET_TYPE_DESCRIPTION);
		}

		@Override
		public String getCategory() {
			return app.__(I18N_KEY_CONTACT_WIDGET_TYPE_CATEGORY);
		}

		@Override
		public String getFactoryName() {
			return "com.evleren.panel.client.contact.dashboard.ContactWidget";
		}

		@Override
		public String getFactoryConfiguration() {
			return "";
		}

		@Override
		public Component getOptionsComponent() {
			return null;
		}
	}

}
