/*
 * Supplies PBX dashboard widget types to each listener that attaches, keeping one bundle of type
 * objects per listener. Adding a listener builds a SingleListenerWidgetTypeProvider, which
 * announces one parking lot type and one conference room type for each item the user may view. It
 * also announces single queue, voicemail, recording and CRM types. Removing the listener withdraws
 * those same objects. Each type returns a factory name constant and a configuration string; the
 * queue type builds its string from the options component it creates in getOptionsComponent, so
 * that method must run before getFactoryConfiguration.
 */
package com.evleren.panel.client.pbx.dashboard.widget.type;

import com.vaadin.data.Container;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.ItemSorter;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.dashboard.widget.type.WidgetType;
import com.evleren.panel.client.dashboard.widget.type.WidgetTypeListener;
import com.evleren.panel.client.dashboard.widget.type.WidgetTypeProvider;
import com.evleren.panel.client.dashboard.widget.type.WidgetTypeRegistry;
import com.evleren.panel.client.pbx.model.PbxModelClientModule;
import com.evleren.panel.client.pbx.queuegroup.QueueWidgetGroupClientModule;
import com.evleren.panel.client.pbx.queuegroup.QueueWidgetGroupClientModule.QueueWidgetGroup;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.lib.pbx.model.ConferenceRoom;
import com.evleren.panel.lib.pbx.model.ParkingLot;
import com.evleren.panel.lib.pbx.model.Queue;

import java.util.HashMap;
import java.util.Map;

/**
 * Supplies the list of widget types contributed by the PBX package.
 */
public class PbxDashboardWidgetTypeProvider implements WidgetTypeProvider {

	/**
	 * Each constant is returned unchanged by getFactoryName of one type class below; every parking
	 * lot type shares one constant and every conference room type shares another.
	 */
	private final static String QueueDashboardWidget = "com.evleren.panel.client.pbx.dashboard.QueueDashboardWidget";
	private final static String ParkingLotDashboardWidget = "com.evleren.panel.client.pbx.dashboard.ParkingLotDashboardWidget";
	private final static String ConferenceRoomDashboardWidget = "com.evleren.panel.client.pbx.dashboard.ConferenceRoomDashboardWidget";
	private final static String VoiceMailDashboardWidget = "com.evleren.panel.client.pbx.dashboard.VoiceMailDashboardWidget";
	private final static String RecordingDashboardWidget = "com.evleren.panel.client.pbx.dashboard.RecordingDashboardWidget";
	private final static String CRMPopupWidget = "com.evleren.panel.client.pbx.dashboard.CRMPopupWidget";
	/**
	 * One entry per attached listener, found through the listener's equals and hashCode; add and
	 * remove are synchronized on this provider, so only one thread at a time touches the map.
	 */
	private final Map<WidgetTypeListener, SingleListenerWidgetTypeProvider> singleProviders = new HashMap<WidgetTypeListener, SingleListenerWidgetTypeProvider>();

	/**
	 * Registers this same instance with the registry so it can be handed listeners;
	 * unbindWidgetTypeRegistry passes the same instance back to undo it.
	 */
	public void bindWidgetTypeRegistry(final WidgetTypeRegistry registry) {
		registry.registerWidgetTypeProvider(this);
	}

	public void unbindWidgetTypeRegistry(final WidgetTypeRegistry registry) {
		registry.unregisterWidgetTypeProvider(this);
	}

	/**
	 * @see com.evleren.panel.client.dashboard.widget.type.WidgetTypeProvider#addWidgetTypeListener(WidgetTypeListener)
	 */
	@Override
	public synchronized void addWidgetTypeListener(final WidgetTypeListener listener) {
		// The constructor already sends every permitted widget type to the listener, so those
		// callbacks run while this method holds the provider's lock.
		final SingleListenerWidgetTypeProvider provider = new SingleListenerWidgetTypeProvider(listener);
		this.singleProviders.put(listener, provider);
	}

	/**
	 * @see com.evleren.panel.client.dashboard.widget.type.WidgetTypeProvider#removeWidgetTypeListener(WidgetTypeListener)
	 */
	@Override
	public synchronized void removeWidgetTypeListener(final WidgetTypeListener listener) {
		// A listener that was never added makes remove return null, and the shutdown call on the
		// next line then throws a NullPointerException.
		final SingleListenerWidgetTypeProvider provider = this.singleProviders.remove(listener);
		// Shutdown hands back the exact objects announced at construction, so the listener can
		// match them to what it received.
		provider.shutdown(listener);
	}

	/**
	 * A class that handle details needed for each widget type listerer, like tracking the widget types
	 * that need to be delivered to that listener, allowables etc.
	 */
	private class SingleListenerWidgetTypeProvider {

		/**
		 * All of these are fixed at construction; the two maps keep the per-item types so that
		 * shutdown can remove each one later.
		 */
		private final ClientRootUI rootUI;
		private final Map<ParkingLot, ParkingLotWidgetType> parkingLotWidgetTypes;
		private final Map<ConferenceRoom, ConferenceRoomWidgetType> conferenceRoomWidgetTypes;
		private final VoicemailWidgetType voicemailWidgetType;
		private final RecordingWidgetType recordingWidgetType;
		private final CRMWidgetType crmWidgetType;
		private final QueueWidgetType queueWidgetType;

		public SingleListenerWidgetTypeProvider(final WidgetTypeListener listener) {

			this.parkingLotWidgetTypes = new HashMap<ParkingLot, ParkingLotWidgetType>();
			this.conferenceRoomWidgetTypes = new HashMap<ConferenceRoom, ConferenceRoomWidgetType>();

			// Module and permission lookups all go through this listener's UI, so each listener
			// gets types built from its own UI's modules and permissions.
			this.rootUI = listener.getApp();

			final PbxModelClientModule pbxModel = this.rootUI.getModule(PbxModelClientModule.class);

			// The lots are read once here; this code announces no lot that appears in the model
			// afterwards.
			for (final ParkingLot lot : pbxModel.getPbxModel().getParkingLots()) {

				//
				// Skip anything we don't have permission to view
				//
				final PermissionsClientModule permissionsModule = rootUI
						.getModule(PermissionsClientModule.class);
				// A lot that fails the "parkingLotView" check gets no type and no map entry, so
				// shutdown skips it as well.
				if (permissionsModule.can("parkingLotView", lot)) {
					final ParkingLotWidgetType widgetType = new ParkingLotWidgetType(this.rootUI, lot);
					this.parkingLotWidgetTypes.put(lot, widgetType);
					listener.widgetTypeAdded(widgetType);
				}
			}

			// Same pattern as the parking lots, using the "confRoomView" permission and the
			// conference room map.
			for (final ConferenceRoom room : pbxModel.getPbxModel().getConferenceRooms()) {

				//
				// Skip anything we don't have permission to view
				//
				final PermissionsClientModule permissionsModule = rootUI
						.getModule(PermissionsClientModule.class);
				if (permissionsModule.can("confRoomView", room)) {
					final ConferenceRoomWidgetType widgetType = new ConferenceRoomWidgetType(this.rootUI, room);
					this.conferenceRoomWidgetTypes.put(room, widgetType);
					listener.widgetTypeAdded(widgetType);
				}
			}

			// These four types are created and announced with no permission check, after all item
			// types, and the listener receives them in this order.
			this.queueWidgetType = new QueueWidgetType(this.rootUI);
			listener.widgetTypeAdded(this.queueWidgetType);

			this.voicemailWidgetType = new VoicemailWidgetType(this.rootUI);
			listener.widgetTypeAdded(this.voicemailWidgetType);

			this.recordingWidgetType = new RecordingWidgetType(this.rootUI);
			listener.widgetTypeAdded(this.recordingWidgetType);

			this.crmWidgetType = new CRMWidgetType(this.rootUI);
			listener.widgetTypeAdded(this.crmWidgetType);

		}

		/**
		 * Sends a remove for each type the constructor announced, in the same order: parking lots,
		 * conference rooms, then queue, voicemail, recording and CRM.
		 */
		public void shutdown(final WidgetTypeListener listener) {

			// Remove all of the widget types
			for (final ParkingLotWidgetType widgetType : this.parkingLotWidgetTypes.values()) {
				listener.widgetTypeRemove(widgetType);
			}

			for (final ConferenceRoomWidgetType widgetType : this.conferenceRoomWidgetTypes.values()) {
				listener.widgetTypeRemove(widgetType);
			}

			listener.widgetTypeRemove(this.queueWidgetType);

			listener.widgetTypeRemove(this.voicemailWidgetType);

			listener.widgetTypeRemove(this.recordingWidgetType);

			listener.widgetTypeRemove(this.crmWidgetType);
		}

	}

	/**
	 * One instance per listener; its configuration string depends on which queue or group and
	 * which panels the user picks in its options component.
	 */
	private class QueueWidgetType implements WidgetType {

		private final ClientRootUI app;
		/**
		 * Null until getOptionsComponent runs, then replaced on every call, so
		 * getFactoryConfiguration reads whichever component was built last.
		 */
		private QueueWidgetOptionsComponent options;

		public QueueWidgetType(final ClientRootUI app) {
			super();
			this.app = app;
		}

		/**
		 * @see com.evleren.panel.client.dashboard.widget.type.WidgetType#getName()
		 */
		@Override
		public String getName() {
			// Name, description and category are looked up through the UI's __ translation method
			// with fixed keys, so they follow that UI's language.
			return this.app.__("com.evleren.panel.client.pbx.dashboard.widget.type."
					+ "PbxDashboardWidgetTypeProvider.QueueAgentsWidgetType.Name");
		}

		/**
		 * @see com.evleren.panel.client.dashboard.widget.type.WidgetType#getDescription()
		 */
		@Override
		public String getDescription() {
			return this.app.__("com.evleren.panel.client.pbx.dashboard.widget.type."
					+ "PbxDashboardWidgetTypeProvider.QueueAgentsWidgetType.Description");
		}

		/**
		 * @see com.evleren.panel.client.dashboard.widget.type.WidgetType#getCategory()
		 */
		@Override
		public String getCategory() {
			return this.app
					.__("com_evleren_panel_client_pbx_dashboard_widget_type_PbxDashboardWidgetTypeProvider_QueuesLabel");
		}

		/**
		 * @see com.evleren.panel.client.dashboard.widget.type.WidgetType#getFactoryName()
		 */
		@Override
		public String getFactoryName() {
			return QueueDashboardWidget;
		}

		/**
		 * @see com.evleren.panel.client.dashboard.widget.type.WidgetType#getFactoryConfiguration()
		 */
		@Override
		public String getFactoryConfiguration() {

			String configString = "";
			// The combo box holds QueueListObjectWrapper items only; its value is null when the
			// container was empty and nothing could be selected.
			final QueueListObjectWrapper value = (QueueListObjectWrapper) this.options.getQueueList().getValue();

			if (value != null) {
				// For a queue with configuration id 12 this appends "selectedQueue=12;"; for a
				// group it is the same field taken from the group's queue, when it has one.
				if (value.getObj() instanceof Queue) {
					configString += "selectedQueue=" + ((Queue) value.getObj()).getConfigurationId() + ";";
				} else if (value.getObj() instanceof QueueWidgetGroup) {
					final QueueWidgetGroup group = (QueueWidgetGroup) value.getObj();
					if (group.getQueue() != null) {
						configString += "selectedQueue=" + group.getQueue().getConfigurationId() + ";";
					}
					// A group with id 3 named Sales whose queue has id 12 gives
					// "selectedQueue=12;queueWidgetGroup=3;queueWidgetGroupName=Sales;".
					configString += "queueWidgetGroup=" + group.getId() + ";";
					configString += "queueWidgetGroupName=" + group.getName() + ";";
				}
			}

			// The four panel flags are appended whatever is selected, e.g.
			// "queueListEnabled=true;statPanelEnabled=true;agentPanelEnabled=false;callPanelEnabled=true;",
			// each pair ending in ';'.
			configString += "queueListEnabled=" + this.options.getQueueListCheckBox().getValue() + ";";
			configString += "statPanelEnabled=" + this.options.getStatisticsCheckBox().getValue() + ";";
			configString += "agentPanelEnabled=" + this.options.getAgentsCheckBox().getValue() + ";";
			configString += "callPanelEnabled=" + this.options.getCallsCheckBox().getValue() + ";";

			return configString;
		}

		/**
		 * @see com.evleren.panel.client.dashboard.widget.type.WidgetType#getOptionsComponent()
		 */
		@Override
		public Component getOptionsComponent() {
			// A new component is built on each call and kept in the field that
			// getFactoryConfiguration reads.
			this.options = new QueueWidgetOptionsComponent(this.app);
			return this.options;
		}

	}

	/**
	 * Describes a widget with fixed translated texts, no configuration and no options component.
	 */
	private class VoicemailWidgetType implements WidgetType {

		private final ClientRootUI app;

		public VoicemailWidgetType(final ClientRootUI app) {
			this.app = app;
		}

		/**
		 * @see com.evleren.panel.client.dashboard.widget.type.WidgetType#getName()
		 */
		@Override
		public String getName() {
			return this.app
					.__("com_evleren_panel_client_pbx_dashboard_widget_type_PbxDashboardWidgetTypeProvider_MyVoiceMailLabel");
		}

		/**
		 * @see com.evleren.panel.client.dashboard.widget.type.WidgetType#getDescription()
		 */
		@Override
		public String getDescription() {
			return this.app
					.__("com_evleren_panel_client_pbx_dashboard_widget_type_PbxDashboardWidgetTypeProvider_MyVoiceMailDescriptionLabel");
		}

		/**
		 * @see com.evleren.panel.client.dashboard.widget.type.WidgetType#getCategory()
		 */
		@Override
		public String getCategory() {
			return this.app
					.__("com_evleren_panel_client_pbx_dashboard_widget_type_PbxDashboardWidgetTypeProvider_VoiceMailLabel");
		}

		/**
		 * @see com.evleren.panel.client.dashboard.widget.type.WidgetType#getFactoryName()
		 */
		@Override
		public String getFactoryName() {
			return VoiceMailDashboardWidget;
		}

		/**
		 * @see com.evleren.panel.client.dashboard.widget.type.WidgetType#getFactoryConfiguration()
		 */
		@Override
		public String getFactoryConfiguration() {
			// An empty configuration string means the widget gets no settings from this type.
			return "";
		}

		/**
		 * @see com.evleren.panel.client.dashboard.widget.type.WidgetType#getOptionsComponent()
		 */
		@Override
		public Component getOptionsComponent() {
			// No options
			return null;
		}
	}

	/**
	 * Same shape as the voicemail type, with recording keys and the recording factory name.
	 */
	private class RecordingWidgetType implements WidgetType {

		private final ClientRootUI app;

		public RecordingWidgetType(final ClientRootUI app) {
			this.app = app;
		}

		/**
		 * @see com.evleren.panel.client.dashboard.widget.type.WidgetType#getName()
		 */
		@Override
		public String getName() {
			return this.app
					.__("com_evleren_panel_client_pbx_dashboard_widget_type_PbxDashboardWidgetTypeProvider_MyRecordingsLabel");
		}

		/**
		 * @see com.evleren.panel.client.dashboard.widget.type.WidgetType#getDescription()
		 */
		@Override
		public String getDescription() {
			return this.app
					.__("com_evleren_panel_client_pbx_dashboard_widget_type_PbxDashboardWidgetTypeProvider_MyRecordingsDescriptionLabel");
		}

		/**
		 * @see com.evleren.panel.client.dashboard.widget.type.WidgetType#getCategory()
		 */
		@Override
		public String getCategory() {
			return this.app
					.__("com_evleren_panel_client_pbx_dashboard_widget_type_PbxDashboardWidgetTypeProvider_RecordingsLabel");
		}

		/**
		 * @see com.evleren.panel.client.dashboard.widget.type.WidgetType#getFactoryName()
		 */
		@Override
		public String getFactoryName() {
			return RecordingDashboardWidget;
		}

		/**
		 * @see com.evleren.panel.client.dashboard.widget.type.WidgetType#getFactoryConfiguration()
		 */
		@Override
		public String getFactoryConfiguration() {
			return "";
		}

		/**
		 * @see com.evleren.panel.client.dashboard.widget.type.WidgetType#getOptionsComponent()
		 */
		@Override
		public Component getOptionsComponent() {
			// No options
			return null;
		}
	}

	/**
	 * Same shape as the voicemail type, with its own translation keys and the CRM popup factory
	 * name.
	 */
	private class CRMWidgetType implements WidgetType {

		private final ClientRootUI app;

		public CRMWidgetType(final ClientRootUI app) {
			this.app = app;
		}

		/**
		 * @see com.evleren.panel.client.dashboard.widget.type.WidgetType#getName()
		 */
		@Override
		public String getName() {
			return this.app.__("com.evleren.panel.client.pbx.dashboard.widget.type."
					+ "PbxDashboardWidgetTypeProvider.CRMWidgetType.name");
		}

		/**
		 * @see com.evleren.panel.client.dashboard.widget.type.WidgetType#getDescription()
		 */
		@Override
		public String getDescription() {
			return this.app.__("com.evleren.panel.client.pbx.dashboard.widget.type."
					+ "PbxDashboardWidgetTypeProvider.CRMWidgetType.description");
		}

		/**
		 * @see com.evleren.panel.client.dashboard.widget.type.WidgetType#getCategory()
		 */
		@Override
		public String getCategory() {
			return this.app.__("com.evleren.panel.client.pbx.dashboard.widget.type."
					+ "PbxDashboardWidgetTypeProvider.CRMWidgetType.category");
		}

		/**
		 * @see com.evleren.panel.client.dashboard.widget.type.WidgetType#getFactoryName()
		 */
		@Override
		public String getFactoryName() {
			return CRMPopupWidget;
		}

		/**
		 * @see com.evleren.panel.client.dashboard.widget.type.WidgetType#getFactoryConfiguration()
		 */
		@Override
		public String getFactoryConfiguration() {
			return "";
		}

		/**
		 * @see com.evleren.panel.client.dashboard.widget.type.WidgetType#getOptionsComponent()
		 */
		@Override
		public Component getOptionsComponent() {
			// No options
			return null;
		}
	}

	/**
	 * One instance per parking lot the user may view; the lot it wraps decides its name and
	 * configuration.
	 */
	private class ParkingLotWidgetType implements WidgetType {

		private final ParkingLot parkingLot;
		private final ClientRootUI app;

		public ParkingLotWidgetType(final ClientRootUI app, final ParkingLot parkingLot) {
			this.app = app;
			this.parkingLot = parkingLot;
		}

		/**
		 * @see com.evleren.panel.client.dashboard.widget.type.WidgetType#getName()
		 */
		@Override
		public String getName() {
			// The translated label is followed directly by the lot's display name and a literal
			// ']'; no separator is added here.
			return this.app
					.__("com_evleren_panel_client_pbx_dashboard_widget_type_PbxDashboardWidgetTypeProvider_ParkingLotLabel")
					+ this.parkingLot.getDisplayName() + "]";
		}

		/**
		 * @see com.evleren.panel.client.dashboard.widget.type.WidgetType#getDescription()
		 */
		@Override
		public String getDescription() {
			return this.app
					.__("com_evleren_panel_client_pbx_dashboard_widget_type_PbxDashboardWidgetTypeProvider_ParkingLotDescriptionLabel");
		}

		/**
		 * @see com.evleren.panel.client.dashboard.widget.type.WidgetType#getCategory()
		 */
		@Override
		public String getCategory() {
			return this.app
					.__("com_evleren_panel_client_pbx_dashboard_widget_type_PbxDashboardWidgetTypeProvider_ParkingLotsLabel");
		}

		/**
		 * @see com.evleren.panel.client.dashboard.widget.type.WidgetType#getFactoryName()
		 */
		@Override
		public String getFactoryName() {
			return ParkingLotDashboardWidget;
		}

		/**
		 * @see com.evleren.panel.client.dashboard.widget.type.WidgetType#getFactoryConfiguration()
		 */
		@Override
		public String getFactoryConfiguration() {
			// For a lot whose identifier is 700 this gives "identifier=700"; unlike the queue
			// string there is no trailing ';'.
			return "identifier=" + this.parkingLot.getIdentifier();
		}

		/**
		 * @see com.evleren.panel.client.dashboard.widget.type.WidgetType#getOptionsComponent()
		 */
		@Override
		public Component getOptionsComponent() {
			// No options
			return null;
		}
	}

	/**
	 * One instance per conference room the user may view; built the same way as the parking lot
	 * type.
	 */
	private class ConferenceRoomWidgetType implements WidgetType {

		private final ClientRootUI app;
		private final ConferenceRoom conferenceRoom;

		public ConferenceRoomWidgetType(final ClientRootUI app, final ConferenceRoom conferenceRoom) {
			this.app = app;
			this.conferenceRoom = conferenceRoom;

		}

		/**
		 * @see com.evleren.panel.client.dashboard.widget.type.WidgetType#getName()
		 */
		@Override
		public String getName() {
			// Translated label, then the room's display name, then a literal ']', with no
			// separator added here.
			return this.app
					.__("com_evleren_panel_client_pbx_dashboard_widget_type_PbxDashboardWidgetTypeProvider_ConferenceRoomLabel")
					+ this.conferenceRoom.getDisplayName() + "]";
		}

		/**
		 * @see com.evleren.panel.client.dashboard.widget.type.WidgetType#getDescription()
		 */
		@Override
		public String getDescription() {
			return this.app
					.__("com_evleren_panel_client_pbx_dashboard_widget_type_PbxDashboardWidgetTypeProvider_ConferenceRoomDescriptionLabel");
		}

		/**
		 * @see com.evleren.panel.client.dashboard.widget.type.WidgetType#getCategory()
		 */
		@Override
		public String getCategory() {
			return this.app
					.__("com_evleren_panel_client_pbx_dashboard_widget_type_PbxDashboardWidgetTypeProvider_ConferenceRoomsLabel");
		}

		/**
		 * @see com.evleren.panel.client.dashboard.widget.type.WidgetType#getFactoryName()
		 */
		@Override
		public String getFactoryName() {
			return ConferenceRoomDashboardWidget;
		}

		/**
		 * @see com.evleren.panel.client.dashboard.widget.type.WidgetType#getFactoryConfiguration()
		 */
		@Override
		public String getFactoryConfiguration() {
			// For a room whose identifier is 800 this gives "identifier=800".
			return "identifier=" + this.conferenceRoom.getIdentifier();
		}

		/**
		 * @see com.evleren.panel.client.dashboard.widget.type.WidgetType#getOptionsComponent()
		 */
		@Override
		public Component getOptionsComponent() {
			// No options
			return null;
		}
	}

	/**
	 * Lays out a queue or group combo box next to a 2x2 grid of panel checkboxes; it also acts as
	 * the ItemSorter of its own combo box container.
	 */
	@SuppressWarnings("unchecked")
	private class QueueWidgetOptionsComponent extends HorizontalLayout implements ItemSorter {

		private static final long serialVersionUID = 6138399303678772961L;
		private final ComboBox queueList;
		private final CheckBox queueListCheckBox;
		private final CheckBox statisticsCheckBox;
		private final CheckBox agentsCheckBox;
		private final CheckBox callsCheckBox;

		public QueueWidgetOptionsComponent(final ClientRootUI rootUI) {
			super();
			this.setSizeUndefined();
			this.setMargin(true);
			this.setSpacing(true);

			// The bean container exposes the wrapper's getters as properties, so getDisplayName
			// becomes the "displayName" property used as the caption.
			final BeanItemContainer<QueueListObjectWrapper> data = new BeanItemContainer<QueueListObjectWrapper>(
					QueueListObjectWrapper.class);
			// The sorter is installed before the items are added, so the sort call below orders
			// them with compare.
			data.setItemSorter(this);

			//
			// Populate the list of queues
			//
			final PbxModelClientModule pbxModule = rootUI
					.getModule(PbxModelClientModule.class);

			// A queue is listed only if it is enabled and passes the "queueView" check; queue
			// groups below are added with no such check.
			for (final Queue queue : pbxModule.getPbxModel().getQueues().values()) {
				if (queue.isEnabled()) {
					//
					// Skip anything we don't have permission to view
					//
					final PermissionsClientModule permissionsModule = rootUI
							.getModule(PermissionsClientModule.class);
					if (permissionsModule.can("queueView", queue)) {
						data.addItem(new QueueListObjectWrapper(rootUI, queue));
					}
				}
			}

			//
			// Populate list of queue groups
			//
			final QueueWidgetGroupClientModule groupModule = rootUI
					.getModule(QueueWidgetGroupClientModule.class);

			for (final QueueWidgetGroup group : groupModule.getGroups()) {
				data.addItem(new QueueListObjectWrapper(rootUI, group));
			}

			// The property id and direction reach setSortProperties, which ignores them, so
			// compare sets the order: queues first, then groups, each by display name.
			data.sort(new Object[] { "displayName" }, new boolean[] { true });

			//
			// Setup the queue/queue group selection
			//
			this.queueList = new ComboBox(
					rootUI.__("com.evleren.panel.client.pbx.dashboard.widget.type."
							+ "PbxDashboardWidgetTypeProvider.QueueAgentsWidgetType.QueueGroupLable"));
			this.queueList.setDescription(rootUI
					.__("com.evleren.panel.client.pbx.dashboard.widget.type."
							+ "PbxDashboardWidgetTypeProvider.QueueAgentsWidgetType.QueueGroupDescription"));

			this.queueList.setItemCaptionPropertyId("displayName");
			this.queueList.setSizeUndefined();
			// No new items, no null choice and no typing, so once something is selected the value
			// is always one of the listed wrappers.
			this.queueList.setNewItemsAllowed(false);
			this.queueList.setNullSelectionAllowed(false);
			this.queueList.setTextInputAllowed(false);
			this.queueList.setContainerDataSource(data);
			this.addComponent(this.queueList);
			// After the sort the first item is the alphabetically first queue, or the first group
			// when no queue is listed; an empty container yields a null id and no selection.
			this.queueList.select(data.firstItemId());

			// The grid holds exactly the four checkboxes, placed row by row as each is added.
			final GridLayout sectionCheckboxLayout = new GridLayout(2, 2);
			sectionCheckboxLayout.setSizeUndefined();
			sectionCheckboxLayout.setMargin(false);
			sectionCheckboxLayout.setSpacing(true);
			this.addComponent(sectionCheckboxLayout);

			this.queueListCheckBox = new CheckBox(rootUI
					.__("com.evleren.panel.client.pbx.dashboard.widget.type."
							+ "PbxDashboardWidgetTypeProvider.QueueAgentsWidgetType.ShowQueueListLabel"));
			this.queueListCheckBox.setDescription(rootUI
					.__("com.evleren.panel.client.pbx.dashboard.widget.type."
							+ "PbxDashboardWidgetTypeProvider.QueueAgentsWidgetType.ShowQueueListDescription"));
			this.queueListCheckBox.setSizeUndefined();
			// All four checkboxes start checked, so an untouched form makes every panel flag in
			// the configuration string true.
			this.queueListCheckBox.setValue(true);
			sectionCheckboxLayout.addComponent(this.queueListCheckBox);

			this.statisticsCheckBox = new CheckBox(rootUI
					.__("com.evleren.panel.client.pbx.dashboard.widget.type."
							+ "PbxDashboardWidgetTypeProvider.QueueAgentsWidgetType.ShowStatisticsLabel"));
			this.statisticsCheckBox.setDescription(rootUI
					.__("com.evleren.panel.client.pbx.dashboard.widget.type."
							+ "PbxDashboardWidgetTypeProvider.QueueAgentsWidgetType.ShowStatisticsDescription"));
			this.statisticsCheckBox.setSizeUndefined();
			this.statisticsCheckBox.setValue(true);
			sectionCheckboxLayout.addComponent(this.statisticsCheckBox);

			this.agentsCheckBox = new CheckBox(rootUI
					.__("com.evleren.panel.client.pbx.dashboard.widget.type."
							+ "PbxDashboardWidgetTypeProvider.QueueAgentsWidgetType.ShowAgentsLabel"));
			this.agentsCheckBox.setDescription(rootUI
					.__("com.evleren.panel.client.pbx.dashboard.widget.type."
							+ "PbxDashboardWidgetTypeProvider.QueueAgentsWidgetType.ShowAgentsDescription"));
			this.agentsCheckBox.setSizeUndefined();
			this.agentsCheckBox.setValue(true);
			sectionCheckboxLayout.addComponent(this.agentsCheckBox);

			this.callsCheckBox = new CheckBox(rootUI
					.__("com.evleren.panel.client.pbx.dashboard.widget.type."
							+ "PbxDashboardWidgetTypeProvider.QueueAgentsWidgetType.ShowCallsLabel"));
			this.callsCheckBox.setDescription(rootUI
					.__("com.evleren.panel.client.pbx.dashboard.widget.type."
							+ "PbxDashboardWidgetTypeProvider.QueueAgentsWidgetType.ShowCallsDescription"));
			this.callsCheckBox.setSizeUndefined();
			this.callsCheckBox.setValue(true);
			sectionCheckboxLayout.addComponent(this.callsCheckBox);
		}

		/**
		 * @return the queueList
		 */
		public ComboBox getQueueList() {
			return this.queueList;
		}

		/**
		 * @return the queueListCheckBox
		 */
		public CheckBox getQueueListCheckBox() {
			return this.queueListCheckBox;
		}

		/**
		 * @return the statisticsCheckBox
		 */
		public CheckBox getStatisticsCheckBox() {
			return this.statisticsCheckBox;
		}

		/**
		 * @return the agentsCheckBox
		 */
		public CheckBox getAgentsCheckBox() {
			return this.agentsCheckBox;
		}

		/**
		 * @return the callsCheckBox
		 */
		public CheckBox getCallsCheckBox() {
			return this.callsCheckBox;
		}

		/**
		 * Ignored on purpose, because compare alone decides the order.
		 */
		@Override
		public void setSortProperties(final Container.Sortable container, final Object[] propertyId, final boolean[] ascending) {
			// No need to implement this
		}

		/**
		 * Any queue sorts before any group whatever their names, e.g. a queue wrapper against a
		 * group wrapper returns -1; two items of the same kind compare by full display name, using
		 * case-sensitive String ordering.
		 */
		@Override
		public int compare(final Object itemId1, final Object itemId2) {
			final QueueListObjectWrapper w1 = (QueueListObjectWrapper) itemId1;
			final QueueListObjectWrapper w2 = (QueueListObjectWrapper) itemId2;

			if (w1.getObj() instanceof Queue && w2.getObj() instanceof QueueWidgetGroup) {
				return -1;
			} else if (w1.getObj() instanceof QueueWidgetGroup && w2.getObj() instanceof Queue) {
				return 1;
			} else {
				return w1.getDisplayName().compareTo(w2.getDisplayName());
			}
		}

	}

	/**
	 * Wrapper for the items in the Queue List on the Queue widget configuration.
	 */
	public class QueueListObjectWrapper {

		private final Object obj;
		private final ClientRootUI rootUI;

		/**
		 * Constructor
		 * 
		 * @param rootUI
		 *          The ClientRootUi of the object.
		 * @param obj
		 *          The object to be wrapped.
		 */

		public QueueListObjectWrapper(final ClientRootUI rootUI, final Object obj) {
			this.rootUI = rootUI;
			this.obj = obj;
		}

		/**
		 * Returns the object in the wrapper.
		 * 
		 * @return The object in the wrapper.
		 */
		public Object getObj() {
			return this.obj;
		}

		/**
		 * Returns the display name for list.
		 * 
		 * @return The display name.
		 */
		public String getDisplayName() {
			// The translated prefix tells queues and groups apart in the list; an object of any
			// other type ends up as a single space.
			String prefix = "";
			String name = "";
			if (this.obj instanceof Queue) {
				prefix = this.rootUI
						.__("com.evleren.panel.client.pbx.dashboard.widget.type.PbxDashboardWidgetTypeProvider.QueueAgentsWidgetType.QueueListItem.QueueLabel");
				name = ((Queue) this.obj).getDisplayName();
			} else if (this.obj instanceof QueueWidgetGroup) {
				prefix = this.rootUI
						.__("com.evleren.panel.client.pbx.dashboard.widget.type.PbxDashboardWidgetTypeProvider.QueueAgentsWidgetType.QueueListItem.GroupLabel");
				name = ((QueueWidgetGroup) this.obj).getName();
			}

			// With a prefix translated as "Queue" and a queue named Support, the caption is "Queue
			// Support".
			return prefix + " " + name;
		}
	}

}
