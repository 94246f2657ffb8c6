/*
 * Shows the calls parked in one PBX parking lot as a sortable table, parks calls dropped onto it
 * and unparks a row to the user's default extension on double-click. startup builds the table and
 * an error panel, then applyConfig resolves the lot from the widget configuration. attach loads
 * the lot's current call segments into the container and registers listeners, and detach undoes
 * this in reverse. Every listener callback runs inside rootUI.access and ends in addCallSegment,
 * removeCallSegment or updateError; updateError decides whether the table or the error panel is
 * shown. Column reorder and resize events write the table layout back into the configuration and
 * save the dashboard.
 */
package com.evleren.panel.client.pbx.dashboard;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.DefaultItemSorter;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.event.dd.acceptcriteria.ServerSideCriterion;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.client.dashboard.DashboardClientModule;
import com.evleren.panel.client.dashboard.DashboardWidget;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.client.pbx.model.PbxModelClientModule;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.core.model.LivePermissionTarget;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.service.permissions.PermissionService;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.CallerId;
import com.evleren.panel.lib.pbx.model.Device;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.ParkedCallSegment;
import com.evleren.panel.lib.pbx.model.ParkingLot;
import com.evleren.panel.lib.pbx.request.transfer.TransferToExtensionRequest;
import com.evleren.panel.lib.pbx.request.transfer.TransferToParkingLotRequest;
import com.evleren.panel.lib.util.BPConcurrentHashMap;
import com.evleren.panel.lib.vaadin.Utilities;
import com.evleren.panel.lib.vaadin.request.UIRequest;
import com.evleren.panel.vaadin.ui.TimerLabel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.security.InvalidParameterException;
import java.util.Comparator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParkingLotDashboardWidget extends DashboardWidget implements DropHandler, CollectionChangeListener, Table.ColumnReorderListener, Table.ColumnResizeListener {
	private static final long serialVersionUID = -6677927899915867612L;

	private final static Logger logger = LoggerFactory.getLogger(ParkingLotDashboardWidget.class);

	private static final String I18N_KEY_COLUMN_LABEL_DURATION = "com.evleren.panel.client.pbx.dashboard.parkinglot.duration_column_label";
	private static final String I18N_KEY_COLUMN_LABEL_PARKED_BY = "com.evleren.panel.client.pbx.dashboard.parkinglot.parked_by_column_label";
	private static final String I18N_KEY_COLUMN_LABEL_CALLER_ID = "com.evleren.panel.client.pbx.dashboard.parkinglot.caller_id_column_label";
	private static final String I18N_KEY_COLUMN_LABEL_LOT_NUMBER = "com.evleren.panel.client.pbx.dashboard.parkinglot.lot_number_column_label";
	private static final String I18N_KEY_TITLE = "com.evleren.panel.client.pbx.dashboard.parkinglot.title";
	private static final String I18N_KEY_PARKING_LOT_TITLE_MISSING = "com.evleren.panel.client.pbx.dashboard.parkinglot.title_lot_missing";
	private static final String I18N_KEY_PARKING_LOT_ERROR_MISSING = "com.evleren.panel.client.pbx.dashboard.parkinglot.error_lot_missing";
	private static final String I18N_KEY_PERMISSION_ERROR_MESSAGE = "com.evleren.panel.client.pbx.dashboard.parkinglot.permission_error_message";
	private static final String I18N_KEY_UNLICENSED = "com.evleren.panel.client.pbx.dashboard.parkinglot.unlicensed";

	public static final String NAME = "com.evleren.panel.client.pbx.dashboard.ParkingLotDashboardWidget";

	private PbxModelClientModule pbxModel;

	private User currentUser;

	private ParkingLot parkingLot;
	private BeanItemContainer<ParkedCallSegmentWrapper> data;
	private Table table;
	private VerticalLayout errorComponent;
	private Label errorLabel;

	private final UserLicensedListener userLicensedListener = new UserLicensedListener();
	private final ParkingLotDisplayPermissionListener parkingLotDisplayPermissionListener = new ParkingLotDisplayPermissionListener();
	/**
	 * Links each CallSegment to the wrapper placed in the container, so removeCallSegment can find
	 * the exact container item again; a new wrapper is created on every add.
	 */
	private final Map<CallSegment, ParkedCallSegmentWrapper> parkedCallSegmentWrappers = new BPConcurrentHashMap<CallSegment, ParkedCallSegmentWrapper>();
	private final CallSegmentCollectionListener callSegmentCollectionListener = new CallSegmentCollectionListener();

	/**
	 * The configurationId of the resolved lot; collectionChange compares removed or added lots
	 * against it.
	 */
	private String confId;

	public ParkingLotDashboardWidget() {
	}

	@Override
	public void startup(Map<String, Object> configuration) {
		super.startup(configuration);
		currentUser = rootUI.getCurrentUser();

		pbxModel = rootUI.getModule(PbxModelClientModule.class);

		errorComponent = new VerticalLayout();
		errorComponent.setSizeFull();

		errorLabel = new Label();
		errorLabel.setSizeUndefined();
		errorComponent.addComponent(errorLabel);
		errorComponent.setComponentAlignment(errorLabel, Alignment.MIDDLE_CENTER);

		data = new BeanItemContainer<ParkedCallSegmentWrapper>(ParkedCallSegmentWrapper.class);
		// Sorting goes through CallSegmentItemComparator, so string columns sort ascending and
		// Long values descending unless the user reverses the order.
		data.setItemSorter(new DefaultItemSorter(new CallSegmentItemComparator()));
		table = new ParkingLotTable();
		table.setSizeFull();
		table.setImmediate(true);
		table.setSelectable(false);
		table.setMultiSelect(false);

		table.setColumnReorderingAllowed(true);
		table.setColumnCollapsingAllowed(true);
		table.addStyleName("borderless");
		// Rows can be dragged out of this table, and drops onto it are handled by this widget's
		// drop method.
		table.setDragMode(Table.TableDragMode.ROW);
		table.setDropHandler(this);
		table.addItemClickListener(new ItemDoubleClickListener());

		table.addStyleName("no-vertical-drag-hints");
		table.addStyleName("no-horizontal-drag-hints");
		table.setContainerDataSource(data);

		// The generated column has the same id as the wrapper's duration property, so the table
		// shows a TimerLabel instead of the raw long.
		table.addGeneratedColumn("duration", new DurationColumnGenerator());

		// Column ids match the wrapper's getters; the header array must keep the same order as
		// this array.
		table.setVisibleColumns(new Object[] { "lotNumber", "callerId", "parkedBy", "duration" });
		table.setColumnHeaders(new String[] { rootUI.__(I18N_KEY_COLUMN_LABEL_LOT_NUMBER), rootUI.__(I18N_KEY_COLUMN_LABEL_CALLER_ID), rootUI.__(I18N_KEY_COLUMN_LABEL_PARKED_BY), rootUI.__(I18N_KEY_COLUMN_LABEL_DURATION) });

		table.addColumnReorderListener(this);
		table.addColumnResizeListener(this);

		addComponent(table);

		// Runs only after pbxModel and table are set, because applyConfig needs both to resolve
		// the lot and restore column layout.
		applyConfig();
	}

	@Override
	protected void applyConfig() {
		super.applyConfig();
		if (pbxModel != null) {
			// The lot is looked up by configurationId first; the identifier is only a fallback. If
			// neither matches, parkingLot keeps whatever value it already had.
			confId = configuration.get("configurationId");

			if (confId != null && pbxModel.getPbxModel().getParkingLots().containsIndex("configurationId", confId)) {
				parkingLot = pbxModel.getPbxModel().getParkingLots().get("configurationId", confId);
				setCaption(getTitle());
			} else {
				String identifier = configuration.get("identifier");

				if (identifier != null && pbxModel.getPbxModel().getParkingLots().containsIndex("identifier", identifier)) {
					parkingLot = pbxModel.getPbxModel().getParkingLots().get("identifier", identifier);
					confId = parkingLot.getConfigurationId();
					// Writing the resolved configurationId back means later loads of this
					// configuration find the lot by the first lookup.
					configuration.put("configurationId", confId);
					setCaption(getTitle());
				}
				updateError();
			}
		}

		// The table check matters because applyConfig can also run before startup has built the
		// table.
		if (table != null && configuration.containsKey("tableConfig")) {
			Utilities.parseTableConfiguration(configuration.get("tableConfig"), table);
		}
	}

	public String getName() {
		return NAME;
	}

	public String getTitle() {
		if (parkingLot != null) {
			// The translated title holds a %name% placeholder that is replaced with the lot's
			// display name.
			return rootUI.__(I18N_KEY_TITLE).replace("%name%", parkingLot.getDisplayName());
		}
		return rootUI.__(I18N_KEY_PARKING_LOT_TITLE_MISSING);
	}

	@Override
	public void attach() {
		super.attach();

		if (parkingLot != null) {
			// Existing segments are loaded before the listener is registered, so the table starts
			// with the lot's current contents.
			for (CallSegment callSegment : parkingLot.getCallSegments()) {
				addCallSegment(callSegment);
			}
			parkingLot.addCollectionChangeListener("callSegment", callSegmentCollectionListener);
			rootUI.getModule(PermissionsClientModule.class).addPermissionListener(currentUser, "parkingLotView", parkingLotDisplayPermissionListener, parkingLot);
		}
		// Listening on the model's parkingLot collection is how the widget notices its own lot
		// being removed or added again.
		pbxModel.getPbxModel().addCollectionChangeListener("parkingLot", this);

		currentUser.addPropertyChangeListener("full", userLicensedListener);

		updateError();
	}

	@Override
	public void detach() {
		super.detach();

		if (parkingLot != null) {
			rootUI.getModule(PermissionsClientModule.class).removePermissionListener(currentUser, "parkingLotView", parkingLotDisplayPermissionListener, parkingLot);
			parkingLot.removeCollectionChangeListener("callSegment", callSegmentCollectionListener);
			// Clearing the rows is needed because attach creates new wrappers each time; without
			// this, a second attach would show every call twice.
			for (CallSegment callSegment : parkingLot.getCallSegments()) {
				removeCallSegment(callSegment);
			}
		}
		pbxModel.getPbxModel().removeCollectionChangeListener("parkingLot", this);

		currentUser.removePropertyChangeListener("full", userLicensedListener);
	}

	/**
	 * Checks run in a fixed order (user not full, missing lot, missing parkingLotView permission),
	 * and the first failing check decides the message. Removing all components first makes sure
	 * only the table or the error panel is shown, never both.
	 */
	private void updateError() {
		removeAllComponents();
		if (!currentUser.isFull()) {
			errorLabel.setValue(rootUI.__(I18N_KEY_UNLICENSED));
			setCaption(getTitle());
			addComponent(errorComponent);
			return;
		}

		if (parkingLot == null) {
			errorLabel.setValue(rootUI.__(I18N_KEY_PARKING_LOT_ERROR_MISSING));
			setCaption(rootUI.__(I18N_KEY_PARKING_LOT_TITLE_MISSING));
			addComponent(errorComponent);
			return;
		}

		if (!rootUI.getModule(PermissionsClientModule.class).can("parkingLotView", parkingLot)) {
			errorLabel.setValue(rootUI.__(I18N_KEY_PERMISSION_ERROR_MESSAGE));
			setCaption(getTitle());
			addComponent(errorComponent);
			return;
		}
		addComponent(table);
		setCaption(getTitle());
	}

	public void drop(DragAndDropEvent event) {
		// The cast is expected to hold because ClassTypeCriterion only accepts drops whose data is
		// a CallSegment.
		final CallSegment callSegment = (CallSegment) Utilities.getDataFromDragAndDropEvent(event);
		final Request request = new TransferToParkingLotRequest(currentUser, callSegment, parkingLot);
		rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(new UIRequest() {
			public boolean notifyOnSuccess() {
				return false;
			}

			public String getSuccessMessage() {
				return null;
			}

			public String getRequestId() {
				// The request id is built from the current core server's id, so it differs when
				// the user switches servers.
				return "com.evleren.panel.server.core.pbx.action-" + ParkingLotDashboardWidget.this.rootUI.getCurrentCoreServer().getId();
			}

			public Request getRequest() {
				return request;
			}

			public String getErrorMessage() {
				return "There was a problem parking the call.";
			}
		});
	}

	public AcceptCriterion getAcceptCriterion() {
		// A new criterion is created on each call; its accept method runs on the server for each
		// drop attempt.
		return new ClassTypeCriterion();
	}

	private void addCallSegment(CallSegment callSegment) {
		logger.debug("Adding call segment {}", callSegment);
		// The wrapper constructor throws InvalidParameterException if the segment's extended
		// segment is not a ParkedCallSegment, and in that case nothing is stored.
		ParkedCallSegmentWrapper wrapper = new ParkedCallSegmentWrapper(callSegment);
		parkedCallSegmentWrappers.put(callSegment, wrapper);
		data.addItem(wrapper);
	}

	private void removeCallSegment(CallSegment callSegment) {
		logger.debug("Removing call segment {}", callSegment);
		ParkedCallSegmentWrapper wrapper = parkedCallSegmentWrappers.remove(callSegment);
		data.removeItem(wrapper);
	}

	public void columnReorder(Table.ColumnReorderEvent event) {
		// Both column events regenerate the whole table configuration and save the dashboard, so
		// the layout is kept across sessions.
		configuration.put("tableConfig", Utilities.generateTableConfiguration(table));
		rootUI.getModule(DashboardClientModule.class).save();
	}

	public void columnResize(Table.ColumnResizeEvent event) {
		configuration.put("tableConfig", Utilities.generateTableConfiguration(table));
		rootUI.getModule(DashboardClientModule.class).save();
	}

	@Override
	public void collectionChange(final CollectionChangeEvent event) {
		rootUI.access(new Runnable() {
			@Override
			public void run() {
				if (event.getValue() instanceof ParkingLot) {
					ParkingLot lot = (ParkingLot) event.getValue();
					if (lot.getConfigurationId().equals(confId)) {
						// On removal, the permission listener, the call segment listener and all
						// rows are released before parkingLot is cleared, so nothing stays
						// registered on the old lot. On an add with the same confId, only
						// updateError runs; parkingLot is not looked up again here.
						if (event.getType() == CollectionChangeEvent.Type.REMOVE) {
							rootUI.getModule(PermissionsClientModule.class).removePermissionListener(currentUser, "parkingLotView", parkingLotDisplayPermissionListener, parkingLot);
							parkingLot.removeCollectionChangeListener("callSegment", callSegmentCollectionListener);
							for (CallSegment callSegment : parkingLot.getCallSegments()) {
								removeCallSegment(callSegment);
							}

							parkingLot = null;
						}
						// After a removal parkingLot is null, so updateError shows the missing-lot
						// message.
						updateError();
					}
				}
			}
		});
	}

	/**
	 * Overrides getTransferable so a row dragged out of this table carries a CallSegment rather
	 * than the table's wrapper.
	 */
	private class ParkingLotTable extends Table {
		private static final long serialVersionUID = 1L;

		@Override
		public com.vaadin.ui.Table.TableTransferable getTransferable(Map<String, Object> rawVariables) {
			return new CallSegmentTransferable(rawVariables);
		}
	}

	/**
	 * Runs updateError again whenever the user's "full" property changes, which switches between
	 * the table and the unlicensed message.
	 */
	private class UserLicensedListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			rootUI.access(new Runnable() {
				@Override
				public void run() {
					updateError();
				}
			});
		}
	}

	private class ItemDoubleClickListener implements ItemClickEvent.ItemClickListener {
		private static final long serialVersionUID = 1L;

		@Override
		public void itemClick(ItemClickEvent event) {
			// Single clicks are ignored. A double-click is also dropped silently if the user has
			// no default extension.
			if (!event.isDoubleClick()) {
				return;
			}
			Extension extension = ClientPbxUtilities.findDefaultExtension(currentUser);
			if (extension == null) {
				return;
			}
			final CallSegment callSegment = ((ParkedCallSegmentWrapper) event.getItemId()).getCallSegment();
			final Request request = new TransferToExtensionRequest(currentUser, callSegment, extension, false);
			rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(new UIRequest() {
				public boolean notifyOnSuccess() {
					return false;
				}

				public String getSuccessMessage() {
					return null;
				}

				public String getRequestId() {
					return "com.evleren.panel.server.core.pbx.action-" + ParkingLotDashboardWidget.this.rootUI.getCurrentCoreServer().getId();
				}

				public Request getRequest() {
					return request;
				}

				public String getErrorMessage() {
					return "There was a problem unparking the call.";
				}
			});
		}
	}

	/**
	 * An ADD event adds a row, and any other event type is treated as a removal of that segment.
	 */
	private class CallSegmentCollectionListener implements CollectionChangeListener {
		@Override
		public void collectionChange(final CollectionChangeEvent event) {
			rootUI.access(new Runnable() {
				@Override
				public void run() {
					if (event.getType() == CollectionChangeEvent.Type.ADD) {
						addCallSegment((CallSegment) event.getValue());
					} else {
						removeCallSegment((CallSegment) event.getValue());
					}
				}
			});
		}
	}

	private class ParkingLotDisplayPermissionListener implements PermissionService.PermissionListener {
		@Override
		public void permissionModified(User user, String permission, boolean granted, LivePermissionTarget resource) {
			rootUI.access(new Runnable() {
				@Override
				public void run() {
					updateError();
				}
			});
		}
	}

	private class DurationColumnGenerator implements Table.ColumnGenerator {
		private static final long serialVersionUID = 1L;

		@Override
		public Object generateCell(Table source, Object itemId, Object columnId) {
			ParkedCallSegmentWrapper callSegment = (ParkedCallSegmentWrapper) itemId;
			// Each cell gets its own TimerLabel, built from the segment's last timer event time.
			return new TimerLabel(callSegment.getDuration());
		}
	}

	private class CallSegmentItemComparator implements Comparator<Object> {
		@Override
		public int compare(Object o1, Object o2) {
			// Strings compare ascending. Longs compare reversed: compare(5L, 9L) returns a
			// positive value, so 9 sorts before 5. Any other pair of types, including mixed ones,
			// throws.
			if (o1 instanceof String && o2 instanceof String) {
				return ((String) o1).compareTo((String) o2);
			} else if (o1 instanceof Long && o2 instanceof Long) {
				return ((Long) o2).compareTo((Long) o1); // Descending by default
			}

			throw new InvalidParameterException(new StringBuilder().append("Compare objects are of unknown type o1:").append(o1.getClass()).append(" o2:").append(o2.getClass()).toString());
		}
	}

	private class ClassTypeCriterion extends ServerSideCriterion {
		private static final long serialVersionUID = 1L;

		public boolean accept(DragAndDropEvent dragEvent) {
			// A drag that starts in this same table is rejected, so a parked call cannot be
			// dropped back onto its own lot.
			if (dragEvent.getTransferable().getSourceComponent().equals(table)) {
				return false;
			}
			Object data = null;
			// If the drag data cannot be read, the exception is swallowed and the drop is rejected
			// instead of failing.
			try {
				data = Utilities.getDataFromDragAndDropEvent(dragEvent);
			} catch (Exception e) {
				return false;
			}
			return data instanceof CallSegment;
		}
	}

	private class CallSegmentTransferable extends Table.TableTransferable {
		private static final long serialVersionUID = 1L;

		protected CallSegmentTransferable(Map<String, Object> rawVariables) {
			// The qualified superclass call is needed because TableTransferable is an inner class
			// of Table and needs a Table instance as its enclosing object.
			table.super(rawVariables);
		}

		public Object getItemId() {
			// Unwraps the row's item id, so drop targets receive the underlying CallSegment
			// instead of the wrapper.
			return ((ParkedCallSegmentWrapper) getData("itemId")).getCallSegment();
		}
	}

	/**
	 * Bean shown as one table row; its getters provide the lotNumber, callerId and parkedBy
	 * columns.
	 */
	public class ParkedCallSegmentWrapper {
		private final CallSegment callSegment;
		private final ParkedCallSegment parkedCallSegment;

		public ParkedCallSegmentWrapper(CallSegment callSegment) {
			if (!(callSegment.getExtendedCallSegment() instanceof ParkedCallSegment)) {
				throw new InvalidParameterException("Extended call segment not of type ParkedCallSegment");
			}
			this.callSegment = callSegment;
			parkedCallSegment = (ParkedCallSegment) callSegment.getExtendedCallSegment();
		}

		public String getLotNumber() {
			return parkedCallSegment.getLotNumber();
		}

		public String getCallerId() {
			CallerId callerId = callSegment.getCallerId();
			// The number is added in guillemets only when it is non-empty: name "Reception" with
			// number "200" gives "Reception «200»", and with an empty number gives "Reception".
			return callerId.getName() + (callerId.getNumber().isEmpty() ? "" : " «" + callerId.getNumber() + "»");
		}

		public String getParkedBy() {
			// Uses the parked-by caller id when one exists. Otherwise it uses the parking device's
			// extension name and number, and returns an empty string when there is no device or no
			// extension.
			if (parkedCallSegment.getParkedByCallerId() != null)
				return parkedCallSegment.getParkedByCallerId().getName() + (parkedCallSegment.getParkedByCallerId().getNumber().isEmpty() ? "" : " «" + parkedCallSegment.getParkedByCallerId().getNumber() + "»");
			else {
				Device device = parkedCallSegment.getParkedByDevice();
				if (device == null) {
					return "";
				} else {
					Extension extension = device.getExtension();
					if (extension == null) {
						return "";
					} else {
						return extension.getDisplayName() + " «" + extension.getExtensionNumber() + "»";
					}
				}
			}
		}

		public long getDuration() {
			// The value passed to TimerLabel is the segment's last timer event time, not a length
			// of time already worked out.
			return callSegment.getLastTimerEventTime();
		}

		public CallSegment getCallSegment() {
			return callSegment;
		}
	}
}
