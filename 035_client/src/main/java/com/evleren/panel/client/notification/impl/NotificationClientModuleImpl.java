/*
 * Shows the current user's notifications as pop-ups, finds notification view factories and sends
 * notification requests to the core server. startup opens a ServiceTracker over
 * ClientNotificationViewFactory services, builds the PopupNotificationManager and then subscribes
 * to the user's "notification" collection; shutdown undoes these steps in reverse order.
 * Collection changes drive the pop-ups: an added Notification adds a pop-up and a removed one
 * removes it. The desktop notification methods delegate to the pop-up manager, so they need
 * startup to have run first.
 */
package com.evleren.panel.client.notification.impl;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.core.notification.PopupNotificationManager;
import com.evleren.panel.client.module.BaseClientModule;
import com.evleren.panel.client.notification.ClientNotificationViewFactory;
import com.evleren.panel.client.notification.NotificationClientModule;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.core.model.Notification;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the current user's new notifications as pop-ups, finds the view factory a notification
 * names among the registered ClientNotificationViewFactory services (by component name), and sends
 * the notification requests to the core server.
 */
public class NotificationClientModuleImpl extends BaseClientModule implements NotificationClientModule, CollectionChangeListener {
	private static final Logger logger = LoggerFactory.getLogger(NotificationClientModuleImpl.class);

	/**
	 * Created in startup; null before then, so the delegating desktop notification methods must
	 * not be called earlier.
	 */
	private PopupNotificationManager popupManager;

	/**
	 * Left null when the class has no bundle or bundle context, for example outside an OSGi
	 * framework; getViewFactory then always answers null.
	 */
	private ServiceTracker<ClientNotificationViewFactory, ClientNotificationViewFactory> viewFactoryTracker;

	@Override
	public void startup(ComponentContext context) {
		super.startup(context);
		final Bundle bundle = FrameworkUtil.getBundle(getClass());
		if (bundle != null && bundle.getBundleContext() != null) {
			// A null customizer makes the tracker keep the service objects themselves; open() must
			// come before any lookup, or getServiceReferences yields nothing.
			viewFactoryTracker = new ServiceTracker<ClientNotificationViewFactory, ClientNotificationViewFactory>(
					bundle.getBundleContext(), ClientNotificationViewFactory.class, null);
			viewFactoryTracker.open();
		}
		popupManager = new PopupNotificationManager(rootUI, this);
		// Subscribing last means any change event finds popupManager already built.
		rootUI.getCurrentUser().addCollectionChangeListener("notification", this);
	}

	@Override
	public void shutdown(ComponentContext context) {
		// Unsubscribing first keeps change events from reaching a pop-up manager that is already
		// shut down.
		rootUI.getCurrentUser().removeCollectionChangeListener("notification", this);
		popupManager.shutdown();
		if (viewFactoryTracker != null) {
			viewFactoryTracker.close();
		}
		super.shutdown(context);
	}

	@Override
	public void collectionChange(CollectionChangeEvent event) {
		// Values that are not Notifications, including null, are ignored; event types other than
		// ADD and REMOVE fall through both branches and do nothing.
		if (!(event.getValue() instanceof Notification)) {
			return;
		}
		final Notification notification = (Notification) event.getValue();
		if (event.getType() == CollectionChangeEvent.Type.ADD) {
			popupManager.addPopupNotification(notification);
		} else if (event.getType() == CollectionChangeEvent.Type.REMOVE) {
			popupManager.removePopupNotification(notification);
		}
	}

	public ClientRootUI getRootUI() {
		return rootUI;
	}

	@Override
	public ClientNotificationViewFactory getViewFactory(String name) {
		if (viewFactoryTracker == null || name == null) {
			return null;
		}
		// Linear scan of the tracked references, matching name against each service's
		// "component.name" property; a service registered as "x.factory" is found by
		// getViewFactory("x.factory"). The first match wins, and a null name or no match gives
		// null.
		final ServiceReference<ClientNotificationViewFactory>[] refs = viewFactoryTracker.getServiceReferences();
		if (refs != null) {
			for (ServiceReference<ClientNotificationViewFactory> ref : refs) {
				if (name.equals(ref.getProperty("component.name"))) {
					return viewFactoryTracker.getService(ref);
				}
			}
		}
		return null;
	}

	@Override
	public void sendNotificationRequest(final Request request) {
		// The channel carries the current core server's id, so an id of "7" sends on
		// "com.evleren.panel.server.core.notification.request-7". A successful reply is discarded;
		// a failure is only logged, with the request.
		rootUI.getModule(CommunicationModule.class).send(
				"com.evleren.panel.server.core.notification.request-" + rootUI.getCurrentCoreServer().getId(), request,
				new RequestClient.Callback() {
					@Override
					public void onSuccess(Reply reply) {
					}

					@Override
					public void onException(Exception exception) {
						logger.error("Exception sending notification request: {}", request, exception);
					}
				});
	}

	@Override
	public boolean areDesktopNotificationsEnabled() {
		return popupManager.areDesktopNotificationsEnabled();
	}

	@Override
	public boolean areDesktopNotificationsDisallowed() {
		return popupManager.areDesktopNotificationsDisallowed();
	}

	@Override
	public void setDesktopNotificationsAllowed() {
		popupManager.setDesktopNotificationsAllowed();
	}

	@Override
	public String getFactoryName() {
		return FACTORY_NAME;
	}

	@Override
	public Class<?> getClassReference() {
		// Returns the interface rather than this implementation class.
		return NotificationClientModule.class;
	}
}
