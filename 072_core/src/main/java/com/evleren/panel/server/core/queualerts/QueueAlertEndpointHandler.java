/*
 * Keeps an in-memory queue alert service in step with the Asterisk and core-server configuration
 * models, and publishes a change event for each affected user and alert. startup must run after
 * the setters. It reads the server id, builds the service and the trackers, binds the service for
 * remote calls, attaches the model listeners, and then registers with the request server.
 * Collection-level listeners on queues, user groups and queue alert configs add or drop
 * per-element listeners through CollectionTracker as elements come and go. Each per-element
 * handler asks the service which users and alerts an edit touches, and hands every pair to
 * notifyUser. shutdown undoes the same registrations.
 */
package com.evleren.panel.server.core.queualerts;

import com.evleren.panel.lib.admin.asterisk.model.config.AlertConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskQueueAlertConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskQueueConfiguration;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserGroupConfiguration;
import com.evleren.panel.lib.communication.event.EventPublisher;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent.Type;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;
import com.evleren.panel.lib.communication.request.RemoteRequestInvocationListener;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.contact.database.model.ChangeEventType;
import com.evleren.panel.lib.pbx.event.QueueAlertSetChangeEvent;
import com.evleren.panel.lib.pbx.service.model.queuealerts.QueueAlert;
import com.evleren.panel.server.core.asterisk.service.AsteriskConfigurationService;
import com.evleren.panel.server.core.asterisk.service.QueueAlertsEndpointService;
import com.evleren.panel.server.core.model.CoreServerModelService;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueAlertEndpointHandler extends RemoteRequestInvocationListener<QueueAlertsService>
		implements QueueAlertsEndpointService {

	private static final Logger LOGGER = LoggerFactory.getLogger(QueueAlertEndpointHandler.class);

	/**
	 * Read from a bundle property in startup. It suffixes the request listener name, and shutdown
	 * rebuilds the same name from it.
	 */
	private String coreServerId;
	/**
	 * Created in startup, so getQueueAlertsService returns null before then.
	 */
	private InMemoryQueueAlertsService service;
	private RequestServer requestServer;
	private EventPublisher eventPub;
	private AsteriskConfigurationService asteriskConfigService;
	private CoreServerModelService coreServerModelService;
	/**
	 * Per-queue listeners on each queue's "alert" sub-collection, whose values are alert set
	 * config ids.
	 */
	private CollectionTracker<AsteriskQueueConfiguration, String> queueListeners;
	/**
	 * Per-group listeners on each group's "user" sub-collection, whose values are user
	 * configurations.
	 */
	private CollectionTracker<UserGroupConfiguration, UserConfiguration> userGroupListeners;

	/**
	 * Both trackers walk the same queue alert configs but watch different sub-collections, so each
	 * config gets two independent listeners.
	 */
	private CollectionTracker<AsteriskQueueAlertConfiguration, String> includedListeners;
	private CollectionTracker<AsteriskQueueAlertConfiguration, String> excludedListeners;

	/**
	 * Its values are alert configurations, unlike the string-valued trackers around it.
	 */
	private CollectionTracker<AsteriskQueueAlertConfiguration, AlertConfiguration> alertListeners;
	private CollectionTracker<AsteriskQueueAlertConfiguration, String> includedUserGroupsListeners;

	public void setEventPub(EventPublisher eventPub) {
		this.eventPub = eventPub;
	}

	public void setCoreServerModelService(CoreServerModelService service) {
		this.coreServerModelService = service;
	}

	public void setRequestServer(RequestServer requestServer) {
		this.requestServer = requestServer;
	}

	public void setAsteriskConfigurationService(AsteriskConfigurationService asteriskConfigService) {
		this.asteriskConfigService = asteriskConfigService;
	}

	/**
	 * A missing server id throws before anything is built or registered. Trackers are created
	 * before registerMtlListeners because it calls addToAll on them. The service is bound before
	 * the request listener is registered, so requests reach it from the start.
	 */
	public void startup(ComponentContext ctx) {
		LOGGER.info("QueueAlertEndpoint Starting up.");

		final BundleContext bundleContext = ctx.getBundleContext();
		coreServerId = bundleContext.getProperty("com.evleren.panel.server.id");
		if (coreServerId == null) {
			throw new IllegalStateException("Failed to load core server id.");
		}
		service = new InMemoryQueueAlertsService(coreServerModelService.getCoreServerConfigurationModel(),
				asteriskConfigService.getAsteriskConfigurationModel());

		// A tracker keeps the collection itself and walks it only when addToAll or removeAll runs.
		// Elements added later are covered only through addToOne in the collection listeners.
		queueListeners = new CollectionTracker<>("alert",
				asteriskConfigService.getAsteriskConfigurationModel().getQueues());
		userGroupListeners = new CollectionTracker<>("user",
				coreServerModelService.getCoreServerConfigurationModel().getUserGroups());

		includedListeners = new CollectionTracker<>("includedUsers",
				asteriskConfigService.getAsteriskConfigurationModel().getQueueAlerts().values());

		excludedListeners = new CollectionTracker<>("excludedUsers",
				asteriskConfigService.getAsteriskConfigurationModel().getQueueAlerts().values());

		alertListeners = new CollectionTracker<>("alert",
				asteriskConfigService.getAsteriskConfigurationModel().getQueueAlerts().values());

		includedUserGroupsListeners = new CollectionTracker<>("includedUserGroups",
				asteriskConfigService.getAsteriskConfigurationModel().getQueueAlerts().values());

		super.bindInstance(service);

		registerMtlListeners();

		requestServer.registerRequestListener(
				"com.evleren.panel.server.core.queualerts.QueueAlerts.RRI-" + coreServerId, this);
	}

	/**
	 * In each group, the collection-level listener is attached first and the per-element listeners
	 * after it.
	 */
	private void registerMtlListeners() {

		asteriskConfigService.getAsteriskConfigurationModel().addCollectionChangeListener("queue",
				queueChangeListener);
		queueListeners.addToAll(this::queueConfigChange);

		coreServerModelService.getCoreServerConfigurationModel().addCollectionChangeListener("userGroup",
				userGroupChangeListener);
		userGroupListeners.addToAll(this::userGroupConfigChange);

		asteriskConfigService.getAsteriskConfigurationModel().addCollectionChangeListener("queueAlert",
				queueAlertChangeListener);

		includedListeners.addToAll(this::includedUserChange);

		excludedListeners.addToAll(this::excludedUserChange);

		includedUserGroupsListeners.addToAll(this::includedGroupChange);

		alertListeners.addToAll(this::alertChange);
	}

	/**
	 * Runs when an alert set id is added to or removed from a queue. The service returns user id
	 * to affected alerts, and each pair is sent as UPDATE whether the id was added or removed.
	 * Other event types return without sending anything.
	 */
	private void queueConfigChange(Type type, AsteriskQueueConfiguration queue, String alertCfgId) {
		Map<String, Set<QueueAlert>> affectedUserMap = Collections.emptyMap();
		switch (type) {
		case ADD:
			affectedUserMap = service.bindAlertSetToQueue(alertCfgId, queue.getId());
			break;
		case REMOVE:
			affectedUserMap = service.unbindAlertSetAndQueue(alertCfgId, queue.getId());
			break;
		default:
			return;
		}

		affectedUserMap.forEach((key, value) -> value.forEach(alert -> notifyUser(ChangeEventType.UPDATE, alert, key)));
	}

	/**
	 * A user joining a group gets NEW for every alert tied to that group, and a user leaving gets
	 * DELETE. For example, a group with three alerts yields three events for that one user.
	 */
	private void userGroupConfigChange(Type type, UserGroupConfiguration userGroupCfg, UserConfiguration userConfig) {

		switch (type) {
		case ADD:
			service.getAlertsForGroup(userGroupCfg.getId())
					.forEach(alert -> notifyUser(ChangeEventType.NEW, alert, userConfig.getId()));
			break;
		case REMOVE:
			service.getAlertsForGroup(userGroupCfg.getId())
					.forEach(alert -> notifyUser(ChangeEventType.DELETE, alert, userConfig.getId()));
			break;
		default:
			break;
		}
	}

	/**
	 * Only the alerts the service reports for this set and user are sent. UPDATE events change
	 * nothing.
	 */
	private void includedUserChange(Type type, AsteriskQueueAlertConfiguration cfg, String userUUID) {
		switch (type) {
		case ADD:
			service.addUserToAlertSet(cfg.getId(), userUUID)
					.forEach(alert -> notifyUser(ChangeEventType.NEW, alert, userUUID));
			break;
		case REMOVE:
			service.removeUserfromAlertSet(cfg.getId(), userUUID)
					.forEach(alert -> notifyUser(ChangeEventType.DELETE, alert, userUUID));
			break;
		case UPDATE:
			break;
		default:
			break;
		}
	}

	/**
	 * For UPDATE the affected set stays empty, so the loop below sends nothing. The alerts are
	 * loaded once, after the service has changed, and every affected user gets every alert. Two
	 * users and three alerts give six events: DELETE on REMOVE, otherwise NEW.
	 */
	private void includedGroupChange(Type type, AsteriskQueueAlertConfiguration cfg, String includedUserGroupId) {
		Set<String> affectedUserIds = Collections.emptySet();
		switch (type) {
		case ADD:
			affectedUserIds = service.addUserGroupToAlertSet(cfg.getId(), includedUserGroupId);
			break;
		case REMOVE:
			affectedUserIds = service.removeUserGroupfromAlertSet(cfg.getId(), includedUserGroupId);
			break;
		default:
			break;
		}

		Set<QueueAlert> alerts = service.loadAlertSetForConfig(cfg.getId());
		affectedUserIds.forEach(userId -> alerts.forEach(alert -> notifyUser(
				type == CollectionChangeEvent.Type.REMOVE ? ChangeEventType.DELETE : ChangeEventType.NEW, alert, userId)));
	}

	/**
	 * Mirrors includedUserChange. Excluding a user removes them from the set (DELETE), and
	 * removing the exclusion adds them back (NEW).
	 */
	private void excludedUserChange(Type type, AsteriskQueueAlertConfiguration cfg, String userUUID) {
		switch (type) {
		case ADD:
			service.removeUserfromAlertSet(cfg.getId(), userUUID)
					.forEach(alert -> notifyUser(ChangeEventType.DELETE, alert, userUUID));
			break;
		case REMOVE:
			service.addUserToAlertSet(cfg.getId(), userUUID)
					.forEach(alert -> notifyUser(ChangeEventType.NEW, alert, userUUID));
			break;
		case UPDATE:
			break;
		default:
			break;
		}
	}

	/**
	 * The switch has no default. For any other type, ctype stays null and the affected set stays
	 * empty, so no event is sent.
	 */
	private void alertChange(Type type, AsteriskQueueAlertConfiguration cfg, AlertConfiguration alert) {
		Set<String> affectedUserIds = Collections.emptySet();
		ChangeEventType ctype = null;
		switch (type) {
		case ADD:
			affectedUserIds = service.addAlertToConfigutation(cfg.getId(), alert);
			ctype = ChangeEventType.NEW;
			break;
		case REMOVE:
			affectedUserIds = service.removeAlertToConfigutation(cfg.getId(), alert);
			ctype = ChangeEventType.DELETE;
			break;
		case UPDATE:
			affectedUserIds = service.createOrUpdateAlert(cfg.getId(), alert);
			ctype = ChangeEventType.UPDATE;
		}

		ChangeEventType finalCtype = ctype;
		affectedUserIds.forEach(userId -> {
			// Looked up per user after the service call, so each event carries the alert as it
			// stands after the change.
			QueueAlert qAlert = service.getAlert(cfg.getId(), alert);
			notifyUser(finalCtype, qAlert, userId);
		});
	}

	/**
	 * When a queue is removed, its listener is dropped before each alert set it lists is unbound,
	 * and users get DELETE. When a queue is added, the listener is attached before binding, and
	 * users get NEW. This differs from queueConfigChange, which sends UPDATE.
	 */
	private final CollectionChangeListener queueChangeListener = (e) -> {

		final Type type = e.getType();
		final AsteriskQueueConfiguration queue = (AsteriskQueueConfiguration) e.getValue();
		if (type == Type.REMOVE) {
			LOGGER.debug(new StringBuilder().append("Queue with id: ").append(queue.getId())
					.append(" removed. checking for alerts").toString());

			queueListeners.remove(queue);

			queue.getAlerts().stream().forEach(queueAlertCfgID -> service
					.unbindAlertSetAndQueue(queueAlertCfgID, queue.getId()).entrySet().forEach(
							entry -> entry.getValue().forEach(alert -> notifyUser(ChangeEventType.DELETE, alert, entry.getKey()))));
		} else if (type == Type.ADD) {
			LOGGER.debug(new StringBuilder().append("Queue with id: ").append(queue.getId())
					.append(" added. checking for alerts").toString());

			queueListeners.addToOne(queue, this::queueConfigChange);

			queue.getAlerts().stream().forEach(queueAlertCfgID -> service
					.bindAlertSetToQueue(queueAlertCfgID, queue.getId()).entrySet().forEach(entry -> {
						entry.getValue().forEach(alert -> notifyUser(ChangeEventType.NEW, alert, entry.getKey()));
					}));
		}

	};

	/**
	 * Removing a group sends DELETE for each of its alerts to each user still listed in the group.
	 * Adding a group only attaches its listener and sends no events.
	 */
	private final CollectionChangeListener userGroupChangeListener = (e) -> {

		final Type type = e.getType();
		final UserGroupConfiguration userGroup = (UserGroupConfiguration) e.getValue();

		if (type == Type.REMOVE) {
			userGroupListeners.remove(userGroup);

			service.getAlertsForGroup(userGroup.getId())
					.forEach(alert -> userGroup.getUsers()
							.forEach(user -> notifyUser(ChangeEventType.DELETE, alert, user.getId())));
		} else if (type == Type.ADD) {
			userGroupListeners.addToOne(userGroup, this::userGroupConfigChange);
		}
	};

	/**
	 * Removal drops all four per-config listeners and then unbinds the set, sending DELETE to
	 * every user it returns. Adding a config only attaches the listeners and sends no events.
	 */
	private final CollectionChangeListener queueAlertChangeListener = (e) -> {

		final Type type = e.getType();
		final AsteriskQueueAlertConfiguration queueAlert = (AsteriskQueueAlertConfiguration) e.getValue();

		if (type == Type.REMOVE) {

			includedListeners.remove(queueAlert);
			excludedListeners.remove(queueAlert);
			includedUserGroupsListeners.remove(queueAlert);
			alertListeners.remove(queueAlert);

			service.unbindAlertSet(queueAlert.getId()).entrySet().forEach(entry -> {
				entry.getValue().forEach(alert -> notifyUser(ChangeEventType.DELETE, alert, entry.getKey()));
			});
		} else if (type == Type.ADD) {

			includedListeners.addToOne(queueAlert, this::includedUserChange);
			excludedListeners.addToOne(queueAlert, this::excludedUserChange);
			includedUserGroupsListeners.addToOne(queueAlert, this::includedGroupChange);
			alertListeners.addToOne(queueAlert, this::alertChange);
		}
	};

	/**
	 * The request listener is unregistered first, then each model listener is removed before the
	 * per-element listeners it manages.
	 */
	public void shutdown() {
		LOGGER.info("Shutting down...");

		requestServer.unregisterRequestListener(
				"com.evleren.panel.server.core.queualerts.QueueAlerts.RRI-" + coreServerId);

		asteriskConfigService.getAsteriskConfigurationModel().removeCollectionChangeListener("queue",
				queueChangeListener);
		queueListeners.removeAll();

		coreServerModelService.getCoreServerConfigurationModel().removeCollectionChangeListener("userGroup",
				userGroupChangeListener);
		userGroupListeners.removeAll();

		asteriskConfigService.getAsteriskConfigurationModel().removeCollectionChangeListener("queueAlert",
				queueAlertChangeListener);
		includedListeners.removeAll();
		excludedListeners.removeAll();
		includedUserGroupsListeners.removeAll();
		alertListeners.removeAll();
	}

	/**
	 * Returns the instance created in startup, which is also the one bound for remote calls.
	 */
	@Override
	public QueueAlertsService getQueueAlertsService() {
		return service;
	}

	/**
	 * Nothing is done after a remote call completes.
	 */
	@Override
	protected void afterRequestInvocation(String methodName, Object[] arguments, Object result) {
	}

	/**
	 * Holds one wrapper listener per element id and attaches it to the named sub-collection of
	 * that element. Exactly one of iCollection and collection is set, depending on the constructor
	 * used.
	 */
	private static final class CollectionTracker<T extends ModelObject, E> {

		private final IndexedCollection<T> iCollection;
		private final Collection<T> collection;
		private final String subCollectionName;
		private final Map<String, CollectionChangeListener> listeners;

		public CollectionTracker(String subCollectionName, IndexedCollection<T> collection) {
			this.listeners = new ConcurrentHashMap<>();
			this.subCollectionName = subCollectionName;
			this.iCollection = collection;
			this.collection = null;
		}

		public CollectionTracker(String subCollectionName, Collection<T> collection) {
			this.listeners = new ConcurrentHashMap<>();
			this.subCollectionName = subCollectionName;
			this.collection = collection;
			this.iCollection = null;
		}

		/**
		 * Streams whichever collection was supplied, sequentially.
		 */
		private Stream<T> collection() {
			if (collection == null) {
				return StreamSupport.stream(iCollection.spliterator(), false);
			}

			return collection.stream();
		}

		/**
		 * If a wrapper already exists for the id, it is reused and the new handler is ignored, so
		 * the first handler registered for an element stays in effect. The wrapper passes the
		 * event type, the owning element and the changed value to the handler.
		 */
		private CollectionChangeListener addListener(T object, CollectionChangeHandler<T, E> listener) {
			CollectionChangeListener result = listeners.get(object.getId());

			if (result == null) {
				result = (e) -> {
					final Type type = e.getType();
					listener.accept(type, object, (E) e.getValue());
				};
				listeners.put(object.getId(), result);
			}
			return result;
		}

		void addToAll(CollectionChangeHandler<T, E> listener) {
			collection()
					.forEach(elem -> elem.addCollectionChangeListener(subCollectionName, addListener(elem, listener)));
		}

		void addToOne(T object, CollectionChangeHandler<T, E> listener) {
			object.addCollectionChangeListener(subCollectionName, addListener(object, listener));
		}

		/**
		 * The wrapper leaves the map before it is detached, so a later addToOne for the same id
		 * builds a new wrapper.
		 */
		void remove(T elem) {
			final CollectionChangeListener target = listeners.remove(elem.getId());
			elem.removeCollectionChangeListener(target);
		}

		/**
		 * Detaches wrappers only from the elements currently in the collection, then clears the
		 * whole map.
		 */
		void removeAll() {
			collection().forEach(target -> target.removeCollectionChangeListener(subCollectionName,
					listeners.get(target.getId())));
			listeners.clear();
		}

	}

	/**
	 * Builds one event per alert and user and sends it straight away through the event publisher.
	 */
	private void notifyUser(ChangeEventType type, QueueAlert alert, String userUUID) {

		QueueAlertSetChangeEvent event = new QueueAlertSetChangeEvent(alert, type, userUUID);
		eventPub.send(event);
	}

	/**
	 * Called with the change type, the element that owns the sub-collection, and the value that
	 * changed.
	 */
	@FunctionalInterface
	private static interface CollectionChangeHandler<T extends ModelObject, E> {

		public void accept(CollectionChangeEvent.Type type, T queueConfig, E value);
	}

}
