/*
 * Shows the queue configurations of the Asterisk configuration model in a filterable table. The
 * columns are name, identifier, destination extension and context, an enabled check box, and
 * edit/delete links. Add and edit open a QueuePropertiesComposite in the main composite. Deletes
 * and enable toggles are sent as requests to the active core server, and replies or exceptions are
 * shown through rootUI.access. A license watcher runs between this table's attach and detach. It
 * follows the server's licenseInfo, the queue collection and queue enabled flags, and pushes each
 * change to the check boxes attached at that moment.
 */
package com.evleren.panel.admin.asterisk.ui.queue;

import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.admin.asterisk.session.AsteriskAdministrationSession;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskQueueConfiguration;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskQueueConfigurationDeleteRequest;
import com.evleren.panel.lib.admin.asterisk.request.DisableQueueRequest;
import com.evleren.panel.lib.admin.asterisk.request.EnableQueueRequest;
import com.evleren.panel.lib.admin.model.LicenseInfo;
import com.evleren.panel.lib.admin.model.ModuleLicenseInfo;
import com.evleren.panel.lib.admin.model.ModuleLicensePropertyInfo;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.vaadin.ConfirmationDialog;
import com.evleren.panel.lib.vaadin.GeneratedTableProperty;
import com.evleren.panel.lib.vaadin.ModelCollectionTable;
import com.evleren.panel.lib.vaadin.ModelCollectionTableProperty;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueListComposite extends ModelCollectionTable<AsteriskQueueConfiguration> {

	private static final long serialVersionUID = -3221682022573972453L;

	private static final Logger logger = LoggerFactory.getLogger(QueueListComposite.class);

	//I18N_KEYS
	private static final String I18N_KEY_NAME_HEADER = "com_evleren_panel_admin_asterisk_QueueListComposite_Name";
	private static final String I18N_KEY_IDENTIFIER_HEADER = "com_evleren_panel_admin_asterisk_QueueListComposite_PBXQueueIdentifierLabel";
	private static final String I18N_KEY_DEST_EXT_HEADER = "com_evleren_panel_admin_asterisk_QueueListComposite_DestinationExtensionLabel";
	private static final String I18N_KEY_DEST_CONTEXT_HEADER = "com_evleren_panel_admin_asterisk_QueueListComposite_DestinationContexLabel";
	private static final String I18N_KEY_DELETE_SUCCESS = "com_evleren_panel_admin_asterisk_QueueListComposite_DeletedQueuesNotification1";
	private static final String I18N_KEY_ENABLED_HEADER = "com_evleren_panel_admin_asterisk_QueueListComposite_EnabledLabel";
	private static final String I18N_KEY_NO_LICENSES_DESCRIPTION = "com_evleren_panel_admin_asterisk_QueueListComposite_NoLicensesLabel";
	private static final String I18N_KEY_ENABLED_DESCRIPTION = "com_evleren_panel_admin_asterisk_QueuePropertiesComposite_EnabledDescriptionLabel";
	private static final String I18N_KEY_ACTIONS_HEADER = "com_evleren_panel_admin_asterisk_QueueListComposite_ActionsLabel";
	private static final String I18N_KEY_EDIT_CAPTION = "com_evleren_panel_admin_asterisk_QueueListComposite_EditLabel";
	private static final String I18N_KEY_DELETE_CAPTION = "com_evleren_panel_admin_asterisk_QueueListComposite_DeleteLabel";
	private static final String I18N_KEY_CONFIRM_DELETE = "com_evleren_panel_admin_asterisk_QueueListComposite_DeleteQueueLabel";

	private final AdministrationRootUI rootUI;
	private final AsteriskAdministrationSession session;
	/**
	 * One watcher is shared by every row's check box; each check box adds itself on attach and
	 * removes itself on detach.
	 */
	private final QueueLicenseAvialableWatcher queueLicenseAvialableWatcher = new QueueLicenseAvialableWatcher();
	public QueueListComposite(AsteriskAdministrationSession session) {
		// The container is filled from the queues present at construction; the configuration
		// model, the collection name "queue" and the queue collection itself go to the base table,
		// with null as the last argument.
		super(session.getRootUI(), session.getRootUI().getMainComposite(), new BeanItemContainer<AsteriskQueueConfiguration>(
				AsteriskQueueConfiguration.class, session.getConfigurationModel().getQueues().values()), session
				.getConfigurationModel(), "queue",
				session.getConfigurationModel().getQueues(), null);

		rootUI = session.getRootUI();
		this.session = session;
	}

	@Override
	protected ModelCollectionTableProperty[] generateVisibleProperies() {
		// application is an inherited field, cast here to reach the translation lookup __.
		final AdministrationRootUI app = (AdministrationRootUI) application;

		final List<ModelCollectionTableProperty> visibleProperties = new ArrayList<ModelCollectionTableProperty>();

		visibleProperties.add(new ModelCollectionTableProperty("displayName", app.__(I18N_KEY_NAME_HEADER), true,
				ModelCollectionTableProperty.FilterType.STRING));
		visibleProperties.add(new ModelCollectionTableProperty("identifier", app.__(I18N_KEY_IDENTIFIER_HEADER),
				true, ModelCollectionTableProperty.FilterType.STRING));
		visibleProperties.add(new ModelCollectionTableProperty("destinationExtension", app
				.__(I18N_KEY_DEST_EXT_HEADER), true, ModelCollectionTableProperty.FilterType.STRING));
		visibleProperties.add(new ModelCollectionTableProperty("destinationContext", app
				.__(I18N_KEY_DEST_CONTEXT_HEADER), true, ModelCollectionTableProperty.FilterType.STRING));
		// These two generated columns build a component per row instead of reading a bean
		// property.
		visibleProperties.add(new EnabledColunmGenerator());
		visibleProperties.add(new ActionsColunmGenerator());

		return visibleProperties.toArray(new ModelCollectionTableProperty[visibleProperties.size()]);
	}

	@Override
	protected boolean allowAdd() {
		return true;
	}

	@Override
	protected boolean allowEdit() {
		return true;
	}

	@Override
	protected boolean allowDelete() {
		return true;
	}

	@Override
	protected void performAdd() {
		// Passing null gives the properties composite no existing queue; its newObject builds one
		// with empty strings and enabled set to true.
		rootUI.getMainComposite().openContentComposite(new QueuePropertiesComposite(rootUI, null));
	}

	@Override
	protected void performEdit(AsteriskQueueConfiguration selectedObject) {
		rootUI.getMainComposite().openContentComposite(new QueuePropertiesComposite(rootUI, selectedObject));
	}

	@Override
	protected void performDelete(Set<AsteriskQueueConfiguration> selectedObjects) {
		// One request carries every queue in the set, whether it comes from the table selection or
		// is the single queue from a row's delete link.
		AsteriskQueueConfigurationDeleteRequest request = new AsteriskQueueConfigurationDeleteRequest(
				selectedObjects);

		CommunicationModule communicationModule = rootUI.getModule(CommunicationModule.class);
		// The channel name ends with the id of the core server active at the time of the call, so
		// the request goes to that server.
		communicationModule.send(
				"com.evleren.panel.server.core.asterisk.config.request-"
						+ session.getRootUI().getActiveCoreServer().getId(), request,
				new RequestClient.Callback() {

					@Override
					public void onSuccess(Reply reply) {
						// A reply without a message shows nothing; otherwise the message is
						// appended to the translated deletion text and shown as a warning.
						if (reply.getMessage() != null) {
							// Callbacks may run outside a UI request, so UI work is wrapped in
							// rootUI.access, which runs it under the session lock.
							rootUI.access(() -> Notification.show(
									rootUI.__(I18N_KEY_DELETE_SUCCESS) + reply.getMessage(),
									Notification.Type.WARNING_MESSAGE));
						}

					}

					@Override
					public void onException(Exception exception) {
						rootUI.access(() -> {
							logger.error("Exception deleting asterisk queue: ", exception);
							rootUI.openErrorDialog("There was a problem deleting the queues: "
									+ exception.getMessage(), exception);
						});

					}
				}

		);
	}

	/**
	 * Column "enabled" with a boolean filter; each cell is a new EnabledCheckBox bound to that
	 * row's queue.
	 */
	private class EnabledColunmGenerator extends GeneratedTableProperty {

		public EnabledColunmGenerator() {
			super("enabled", ((AdministrationRootUI) application).__(I18N_KEY_ENABLED_HEADER), true,
					ModelCollectionTableProperty.FilterType.BOOLEAN);
		}

		@Override
		public Object build(Object itemId) {

			return new EnabledCheckBox((AsteriskQueueConfiguration) itemId);
		}
	}

	/**
	 * Mirrors the queue's enabled flag. A user click sends an enable or disable request instead of
	 * changing the queue directly. It listens to the queue and the watcher only while attached.
	 */
	private class EnabledCheckBox extends CheckBox implements PropertyChangeListener {

		private static final long serialVersionUID = 1L;
		private final AsteriskQueueConfiguration queue;
		private final ChangedListener changedListener = new ChangedListener();

		public EnabledCheckBox(AsteriskQueueConfiguration queue) {
			super();
			this.queue = queue;
		}

		@Override
		public void attach() {
			super.attach();
			// The box is synced to the model before the user-change listener is added, so the
			// initial setValue sends no request.
			updateValue();
			addValueChangeListener(changedListener);

			// Both the queue's enabled flag and the watcher's license events arrive in
			// propertyChange and lead to updateValue.
			queue.addPropertyChangeListener("enabled", this);
			queueLicenseAvialableWatcher.addListener(this);
		}

		@Override
		public void detach() {
			super.detach();

			// Undoes the three registrations made in attach, so a removed row is no longer called
			// by the queue or the watcher.
			queue.removePropertyChangeListener("enabled", this);
			removeValueChangeListener(changedListener);
			queueLicenseAvialableWatcher.removeListener(this);
		}

		// A disabled queue can only be enabled while queue licenses are left
		private void updateValue() {
			// An enabled queue stays clickable so it can always be disabled. A disabled queue with
			// 5 licenses and 5 enabled queues gives 5 < 5 false, so the box is greyed out and
			// shows the no-licenses description.
			if(queue.isEnabled() || queueLicenseAvialableWatcher.hasAvailableQueueLicenses()) {
				setDescription(((AdministrationRootUI) application).__(I18N_KEY_ENABLED_DESCRIPTION));
				setEnabled(true);
			} else {
				setDescription(((AdministrationRootUI) application).__(I18N_KEY_NO_LICENSES_DESCRIPTION));
				setEnabled(false);
			}
			// The listener is removed around setValue so that syncing from the model is not taken
			// for a user click, which would send a request.
			removeValueChangeListener(changedListener);
			setValue(queue.isEnabled());
			addValueChangeListener(changedListener);
		}

		/**
		 * Model and watcher events can fire on any thread, so the update runs through access under
		 * the session lock.
		 */
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			((AdministrationRootUI) application).access(() -> updateValue());
		}

		/**
		 * Turns a user click into a request to the active core server.
		 */
		private class ChangedListener implements Property.ValueChangeListener {

			private static final long serialVersionUID = 1L;

			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				Request request;

				// Determine the request to send
				if (queue.isEnabled()) {
					request = new DisableQueueRequest(queue);
				} else {
					request = new EnableQueueRequest(queue);
				}

				// Send the request
				CommunicationModule communicationModule = rootUI.getModule(CommunicationModule.class);
				communicationModule.send(
						"com.evleren.panel.server.core.asterisk.config.request-"
								+ session.getRootUI().getActiveCoreServer().getId(), request,
						new RequestClient.Callback() {

							@Override
							public void onSuccess(Reply reply) {
								// A reply message is shown as a warning as it stands; no message
								// shows nothing.
								if (reply.getMessage() != null) {
									rootUI.access(() -> Notification.show(reply.getMessage(),
											Notification.Type.WARNING_MESSAGE));
								}
							}

							@Override
							public void onException(Exception exception) {
								rootUI.access(() -> {
									logger.error("Exception enabling or disabling asterisk queue: ", exception);
									rootUI.openErrorDialog(
											"There was a problem toggling the enabled status of the queue: "
													+ exception.getMessage(), exception);
								});

							}
						});
			}
		}
	}

	/**
	 * Column "__actions" has false and no filter type, unlike the data columns; each cell is a new
	 * button pair for that row's queue.
	 */
	private class ActionsColunmGenerator extends GeneratedTableProperty {

		public ActionsColunmGenerator() {
			super("__actions", ((AdministrationRootUI) application).__(I18N_KEY_ACTIONS_HEADER), false, null);
		}

		@Override
		public Object build(Object itemId) {

			return new QueueActionButtonComposite((AsteriskQueueConfiguration) itemId);
		}
	}

	/**
	 * Edit and delete link buttons for one queue.
	 */
	private class QueueActionButtonComposite extends HorizontalLayout {

		private static final long serialVersionUID = 1L;

		public QueueActionButtonComposite(AsteriskQueueConfiguration queue) {

			final AdministrationRootUI app = (AdministrationRootUI) application;

			setSpacing(true);
			Button edit = new Button(app.__(I18N_KEY_EDIT_CAPTION));
			edit.addClickListener(new Button.ClickListener() {
				private static final long serialVersionUID = -7026446473642261712L;

				@Override
				public void buttonClick(Button.ClickEvent event) {

					// Goes through the same performEdit as the table's own edit action.
					performEdit(queue);
				}
			});
			edit.addStyleName("link");
			addComponent(edit);

			Button delete = new Button(app.__(I18N_KEY_DELETE_CAPTION));
			delete.addClickListener(new Button.ClickListener() {
				private static final long serialVersionUID = -7026446473642261712L;

				@Override
				public void buttonClick(Button.ClickEvent event) {
					// Deletion waits for confirmation; the question is the translated text
					// followed by the queue's display name and "?".
					ConfirmationDialog dialog = new ConfirmationDialog(app, app.__(I18N_KEY_CONFIRM_DELETE)
							+ queue.getDisplayName() + "?");
					dialog.setConfirmationListener(() -> {
						// A one-element set lets a row's delete reuse performDelete.
						Set<AsteriskQueueConfiguration> selectedObjects = new HashSet<AsteriskQueueConfiguration>();
						selectedObjects.add(queue);

						performDelete(selectedObjects);
					});
					session.getRootUI().addWindow(dialog);
				}
			});
			delete.addStyleName("link");
			addComponent(delete);
		}
	}

	@Override
	protected AsteriskQueueConfiguration getTopLevelObject(ModelObject modelObject) {
		// Only queue configurations map to themselves; any other model object gives null.
		if (modelObject instanceof AsteriskQueueConfiguration)
			return (AsteriskQueueConfiguration) modelObject;
		return null;
	}

	@Override
	public void attach() {
		super.attach();

		// The watcher's subscriptions live exactly as long as the table is attached.
		queueLicenseAvialableWatcher.startup();
	}

	@Override
	public void detach() {
		super.detach();

		queueLicenseAvialableWatcher.shutdown();
	}
	/**
	 * Recomputes whether another queue may be enabled whenever license info, the queue collection
	 * or a queue's enabled flag changes. It passes the result to its registered listeners.
	 */
	private class QueueLicenseAvialableWatcher implements PropertyChangeListener, CollectionChangeListener {

		/**
		 * A copy-on-write set lets check boxes add or remove themselves while fireListeners
		 * iterates; adding the same listener twice keeps one entry.
		 */
		private final Set<PropertyChangeListener> listeners = new CopyOnWriteArraySet<PropertyChangeListener>();

		public void startup() {
			// Subscribes to the enabled flag of each queue present at startup.
			for (AsteriskQueueConfiguration queue : session.getConfigurationModel().getQueues()) {
				addQueue(queue);
			}
			session.getRootUI().getActiveCoreServer()
					.addPropertyChangeListener("licenseInfo", this);

			session.getConfigurationModel().addCollectionChangeListener("queue",
					this);

		}

		public void shutdown() {
			session.getRootUI().getActiveCoreServer()
					.removePropertyChangeListener("licenseInfo", this);

			session.getConfigurationModel().removeCollectionChangeListener(
					"queue", this);

			// Unsubscribes from the queues in the collection at shutdown time.
			for (AsteriskQueueConfiguration queue : session.getConfigurationModel().getQueues()) {
				removeQueue(queue);
			}
		}

		private void addQueue(AsteriskQueueConfiguration queue) {
			queue.addPropertyChangeListener("enabled", this);

		}

		private void removeQueue(AsteriskQueueConfiguration queue) {
			queue.removePropertyChangeListener("enabled", this);

		}

		public void addListener(PropertyChangeListener listener) {
			listeners.add(listener);
		}

		public void removeListener(PropertyChangeListener listener) {
			listeners.remove(listener);
		}

		private void fireListeners(boolean hasAvailableQueueLicenses) {
			for (PropertyChangeListener listener : listeners) {
				// The old value is always false; the check boxes ignore the event's values and
				// recompute through updateValue.
				listener.propertyChange(new PropertyChangeEvent(this,
						"hasAvailableQueueLicenses", false,
						hasAvailableQueueLicenses));
			}
		}

		public boolean hasAvailableQueueLicenses() {
			// Starting at 0 means missing license info, a missing asterisk module or a missing
			// "queues" property all count as no licenses, so no disabled queue can be enabled.
			int queueLicenses = 0;
			LicenseInfo licenseInfo = session.getRootUI().getActiveCoreServer().getLicenseInfo();
			if (licenseInfo != null) {
				ModuleLicenseInfo asteriskModuleLicense = licenseInfo.getModuleLicenses().<String> get(
						"moduleId", "asterisk");
				if (asteriskModuleLicense != null) {
					ModuleLicensePropertyInfo queueLicenseProperty = asteriskModuleLicense.getProperties()
							.<String> get("key",
									"queues");
					if (queueLicenseProperty != null) {
						// A value that is not an integer makes parseInt throw
						// NumberFormatException.
						queueLicenses = Integer.parseInt(queueLicenseProperty.getValue());
					}
				}
			}

			// A license count of -1 means unlimited queues
			return (queueLicenses == -1 || session.getConfigurationModel().getQueues()
					.getAll("enabled", true).size() < queueLicenses);
		}

		@Override
		public void collectionChange(CollectionChangeEvent event) {
			// Any change to the queue collection is reported to every attached check box with the
			// recomputed result.
			fireListeners(hasAvailableQueueLicenses());
		}

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			// Fires for licenseInfo changes on the server and enabled changes on watched queues.
			fireListeners(hasAvailableQueueLicenses());
		}
	}
}
