package com.evleren.panel.client.pbx.dashboard;

import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.DefaultItemSorter;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.event.dd.acceptcriteria.ServerSideCriterion;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.client.dashboard.DashboardClientModule;
import com.evleren.panel.client.dashboard.DashboardWidget;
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
import com.evleren.panel.lib.pbx.model.ConferenceRoom;
import com.evleren.panel.lib.pbx.model.ConferenceRoomCallSegment;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.request.confroom.ConferenceRoomKickRequest;
import com.evleren.panel.lib.pbx.request.confroom.ConferenceRoomMuteRequest;
import com.evleren.panel.lib.pbx.request.originate.OriginateToConferenceRoomRequest;
import com.evleren.panel.lib.pbx.request.transfer.TransferToConferenceRoomRequest;
import com.evleren.panel.lib.util.BPConcurrentHashMap;
import com.evleren.panel.lib.vaadin.ITablePropertyFormatter;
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

/**
 * Dashboard widget for one conference room. It lists the room's call segments, accepts dropped
 * calls and extensions, offers mute and kick per caller, and shows an error layout instead of the
 * table when the licence, conference setting, room or view permission is missing.
 */
public class ConferenceRoomDashboardWidget extends
		DashboardWidget implements DropHandler, CollectionChangeListener, Table.ColumnReorderListener, Table.ColumnResizeListener {

	private static final long	serialVersionUID	= 2626101175282119537L;
	
	private static final Logger logger = LoggerFactory.getLogger(ConferenceRoomDashboardWidget.class);

	private static final String I18N_KEY_UNLICENSED = "com.evleren.panel.client.pbx.dashboard.confroom.unlicensed";
	private static final String I18N_KEY_CONF_UNLICENSED = "com.evleren.panel.client.pbx.dashboard.confroom.conf.unlicensed";
	
	private static final String I18N_KEY_PERMISSION_ERROR_MESSAGE = "com.evleren.panel.client.pbx.dashboard.confroom.permission_error_message";
	
	private static final String I18N_KEY_ACTIONS_COL_LABEL = "com.evleren.panel.client.pbx.dashboard.confroom.actions_col_label";
	private static final String I18N_KEY_CALLERID_COL_LABEL = "com.evleren.panel.client.pbx.dashboard.confroom.callerid_col_label";
	private static final String I18N_KEY_TITLE = "com.evleren.panel.client.pbx.dashboard.confroom.title";
	private static final String I18N_KEY_DURATION_COL_LABEL = "com.evleren.panel.client.pbx.dashboard.confroom.duration_col_label";
	private static final String I18N_KEY_KICK_BUTTON_DESC = "com.evleren.panel.client.pbx.dashboard.confroom.kick_button_desc";
	private static final String I18N_KEY_UNMUTE_BUTTON_DESC = "com.evleren.panel.client.pbx.dashboard.confroom.unmute_button_desc";
	private static final String I18N_KEY_MUTE_BUTTON_DESC = "com.evleren.panel.client.pbx.dashboard.confroom.mute_button_desc";
	
	private static final String I18N_KEY_ERROR_TITLE = "com.evleren.panel.client.pbx.dashboard.confroom.error_title";
	private static final String I18N_KEY_ERROR_MESSAGE = "com.evleren.panel.client.pbx.dashboard.confroom.error_message";

	/**
	 * Returned by getName.
	 */
	public final static String NAME = "com.evleren.panel.client.pbx.dashboard.ConferenceRoomDashboardWidget";

	/**
	 * Static theme resources shared by every instance of the widget.
	 */
	private final static ThemeResource talkingImage = new ThemeResource("images/talking.png");
	private final static ThemeResource mutedImage = new ThemeResource("images/conf_muted.png");
	private final static ThemeResource unmutedImage = new ThemeResource("images/conf_unmuted.png");
	private final static ThemeResource kickImage = new ThemeResource("images/delete.png");
	
	private User currentUser;
	
	/**
	 * Reference to the pbx model client module
	 */
	private PbxModelClientModule pbxModel;
	
	/**
	 * Table of call segments
	 */
	private Table table;
	
	/**
	 * Currently displayed conference
	 */
	private ConferenceRoom conferenceRoom;
	
	/**
	 * Error laout
	 */
	private VerticalLayout errorComponent;
	
	/**
	 * Error label
	 */
	private Label errorLabel;
	
	/**
	 * Data source
	 */
	private BeanItemContainer<CallSegment> data;
		
	/**
	 * User licensed listener
	 */
	private final UserLicensedListener userLicensedListener = new UserLicensedListener();
	
	/**
	 * Conferences enabled
	 */
	private final ConfLicensedListener confLicensedListener = new ConfLicensedListener();

	/**
	 * Call segment added or removed listener
	 */
	private final CallSegmentCollectionListener callSegmentCollectionListener = new CallSegmentCollectionListener();
	
	/**
	 * Add the talking and mute property listener
	 */
	private final ExtendedCallSegmentPropertyListener extendedCallSegmentPropertyListener = new ExtendedCallSegmentPropertyListener();

	/**
	 * Conference room view permission listener
	 */
	private final ConferenceRoomDisplayPermissionListener confRoomDisplayPermissionListener = new ConferenceRoomDisplayPermissionListener();
	
	/**
	 * Conference room mute and kick permission listener
	 */
	private final ConferenceRoomButtonPermissionListener conferenceRoomButtonPermissionListener = new ConferenceRoomButtonPermissionListener();
	
	/**
	 * Keep track of the generated stuff
	 */
	private final Map<CallSegment, CallSegmentGeneratedComponentTracker> callSegmentGeneratedComponentTrackers = new BPConcurrentHashMap<CallSegment, CallSegmentGeneratedComponentTracker>();

	/**
	 * Configuration ID
	 */
	private String confId;
	
	/**
	 * Reference to the permissions client module
	 */
	private PermissionsClientModule permissions;
	
	/* (non-Javadoc)
	 * @see com.evleren.panel.client.dashboard.DashboardWidget#startup(java.util.Map)
	 */
	@Override
	public void startup(Map<String, Object> properties) {
		super.startup(properties);
		// Current user
		this.currentUser = rootUI.getCurrentUser();

		// Get the permissions
		this.permissions = this.rootUI.getModule(PermissionsClientModule.class);
		
		// Set the pbx model
		this.pbxModel = this.rootUI.getModule(PbxModelClientModule.class);
		
		// A missing model is logged with a new Exception to record the calling stack. startup
		// continues, and applyConfig skips the room lookup.
		if (this.pbxModel == null)
		{
			ConferenceRoomDashboardWidget.logger.error("No pbx model: ", new Exception());
		}
		
		// Setup the error component
		this.errorComponent = new VerticalLayout();
		this.errorComponent.setSizeFull();
		this.errorLabel = new Label();
		this.errorLabel.setSizeUndefined();
		this.errorComponent.addComponent(this.errorLabel);
		this.errorComponent.setComponentAlignment(this.errorLabel, Alignment.MIDDLE_CENTER);
		
		// Setup the data source
		this.data = new BeanItemContainer<CallSegment>(CallSegment.class);
		// The item sorter passes each sorted column's property values to
		// CallSegmentItemComparator, which handles only CallerId and Long values.
		this.data.setItemSorter(new DefaultItemSorter(new CallSegmentItemComparator()));
		
		// Setup the table
		this.table = new FormattedTable();
		this.table.setSizeFull();
		this.table.setImmediate(true);
		this.table.setSelectable(false);
		this.table.setMultiSelect(false);
		this.table.setColumnReorderingAllowed(true);
		this.table.setColumnCollapsingAllowed(true);
		this.table.addStyleName("borderless");
		
		// Drop handling
		this.table.setDragMode(Table.TableDragMode.ROW);
		this.table.setDropHandler(this);
		this.table.addStyleName("no-vertical-drag-hints");
		this.table.addStyleName("no-horizontal-drag-hints");
		
		// The container is set before the generated columns are added, and before the visible
		// columns that refer to its "callerId" property.
		this.table.setContainerDataSource(this.data);
		
		this.table.addGeneratedColumn("talking", new TalkingColumnGenerator());

		// This generated column reuses the bean property id, so the duration cell renders a
		// TimerLabel instead of the raw value.
		this.table.addGeneratedColumn("lastTimerEventTime", new DurationColumnGenerator());
		
		this.table.addGeneratedColumn("actions", new ActionColumnGenerator());
		
		// Every id here must already be a container property or a generated column, so this call
		// must follow setContainerDataSource and the addGeneratedColumn calls. The order given is
		// also the initial column order.
		this.table.setVisibleColumns(new Object[] { "talking", "callerId", "lastTimerEventTime", "actions" });

		// Headers match the visible columns by position. The talking column gets an empty header,
		// so the column order and header order must change together.
		this.table.setColumnHeaders(new String[] { "", this.rootUI.__(I18N_KEY_CALLERID_COL_LABEL), this.rootUI.__(I18N_KEY_DURATION_COL_LABEL), this.rootUI.__(I18N_KEY_ACTIONS_COL_LABEL) });

		// Widths are in pixels.
		this.table.setColumnWidth("actions", 80);
		this.table.setColumnWidth("talking", 20);
		
		// Column reorder
		this.table.addColumnReorderListener(this);
		
		// Column resize
		this.table.addColumnResizeListener(this);
		
		// The table is added first; updateError later replaces it with the error layout when
		// needed.
		this.addComponent(this.table);
		
		// Apply config
		this.applyConfig();
	}
	
	/* (non-Javadoc)
	 * @see com.evleren.panel.client.dashboard.DashboardWidget#applyConfig()
	 */
	@Override
	protected void applyConfig() {
		// The room lookup runs only when the pbx model is present. The tableConfig step runs
		// whenever the table exists.
		super.applyConfig();
		// Ensure the model is available
		if (this.pbxModel != null)
		{
			// Set the conference room
			this.confId = this.configuration.get("configurationId");
			
			// The configuration ID is present and we can use that to look up the conference room
			if (this.confId != null && this.pbxModel.getPbxModel().getConferenceRooms().containsIndex("configurationId", this.confId) )
			{
				// We should have a reference to the conference room by now, set it
				this.conferenceRoom = this.pbxModel.getPbxModel().getConferenceRooms().get("configurationId", this.confId);

				// The title is computed on the calling thread; only the caption change runs inside
				// rootUI.access.
				final String title = this.getTitle();
				this.rootUI.access(new Runnable() {
					public void run() {
						ConferenceRoomDashboardWidget.this.setCaption(title);
					}
				});
				// On this path updateError does not run from applyConfig. attach() calls updateError
				// itself.
			}
			else
			{
				// Try the old identifier if present
				String identifier = this.configuration.get("identifier");
				
				// Falls back to the older "identifier" key when no room matches "configurationId".
				if (identifier != null && this.pbxModel.getPbxModel().getConferenceRooms().containsIndex("identifier", identifier) )
				{
					// Found, update
					this.conferenceRoom = this.pbxModel.getPbxModel().getConferenceRooms().get("identifier", identifier);
					this.confId = this.conferenceRoom.getConfigurationId();
					// The configuration is rewritten to the room's configurationId, so later
					// applyConfig runs take the first branch.
					this.configuration.put("configurationId", this.confId);
					
					final String title = this.getTitle();
					this.rootUI.access(new Runnable() {
						public void run() {
							ConferenceRoomDashboardWidget.this.setCaption(title);
						}
					});
				}

				// Now update whether the user should see the table or not
				this.updateError();
			}
		}
		// Check for table
		if(this.table != null && this.configuration.containsKey("tableConfig"))
		{
			// This string is produced by columnReorder and columnResize through
			// generateTableConfiguration.
			String tableConfig = this.configuration.get("tableConfig");
			Utilities.parseTableConfiguration(tableConfig, this.table);
		}
		
	}
	
	public String getName() {
		return ConferenceRoomDashboardWidget.NAME;
	}
	
	public String getTitle() {
		// With no room resolved, the error title is shown instead.
		if (this.conferenceRoom == null)
		{
			return this.rootUI.__(I18N_KEY_ERROR_TITLE);
		}
		// The "%name%" placeholder in the translated title is replaced by the room's display name.
		// For example, "Conference %name%" becomes "Conference Sales".
		return this.rootUI.__(I18N_KEY_TITLE).replace("%name%", this.conferenceRoom.getDisplayName());
	}
	
	/* (non-Javadoc)
	 * @see com.evleren.panel.client.dashboard.DashboardWidget#attach()
	 */
	@Override
	public void attach() {
		super.attach();		
		// Add the conference room if we have it
		if (this.conferenceRoom != null)
		{
			// Segments already in the room are added before the collection listener is registered.
			// Later additions and removals arrive through CallSegmentCollectionListener.
			for (CallSegment callSegment : this.conferenceRoom.getCallSegments())
			{
				this.addCallSegment(callSegment);
			}
			// Listen to changes to the call segments
			this.conferenceRoom.addCollectionChangeListener("callSegment", this.callSegmentCollectionListener);
			// One listener per permission key. The mute and kick keys share
			// conferenceRoomButtonPermissionListener, which re-evaluates all buttons.
			this.permissions.addPermissionListener(this.currentUser, "confRoomView", this.confRoomDisplayPermissionListener, this.conferenceRoom);
			this.permissions.addPermissionListener(this.currentUser, "confRoomMuteUser", this.conferenceRoomButtonPermissionListener, this.conferenceRoom);
			this.permissions.addPermissionListener(this.currentUser, "confRoomKickUser", this.conferenceRoomButtonPermissionListener, this.conferenceRoom);
		}
		// Listen to changes to the user
		this.currentUser.addPropertyChangeListener("full", this.userLicensedListener);
		
		// See if conference rooms get added or removed
		this.pbxModel.getPbxModel().addCollectionChangeListener("conferenceRoom", this);
		
		// See if conferences get enabled
		this.pbxModel.getPbxModel().addPropertyChangeListener("enableConferenceRooms", this.confLicensedListener);
		
		// Update whether the user should see the table or not
		this.updateError();
	}
	
	/* (non-Javadoc)
	 * @see com.evleren.panel.client.dashboard.DashboardWidget#detach()
	 */
	@Override
	public void detach() {
		// Mirrors attach(). Every listener registered there is removed here, and the room's
		// segments are taken out of the table and tracker map.
		super.detach();
		// Remove the conference room if we have it
		if (this.conferenceRoom != null)
		{
			// Remove the permission listeners
			this.permissions.removePermissionListener(this.currentUser, "confRoomView", this.confRoomDisplayPermissionListener, this.conferenceRoom);
			this.permissions.removePermissionListener(this.currentUser, "confRoomMuteUser", this.conferenceRoomButtonPermissionListener, this.conferenceRoom);
			this.permissions.removePermissionListener(this.currentUser, "confRoomKickUser", this.conferenceRoomButtonPermissionListener, this.conferenceRoom);
			// Remove the listener
			this.conferenceRoom.removeCollectionChangeListener("callSegment", this.callSegmentCollectionListener);
			
			// removeCallSegment also drops each tracker, so after detach the map holds no entries
			// for this room.
			for (CallSegment callSegment : this.conferenceRoom.getCallSegments())
			{
				this.removeCallSegment(callSegment);
			}
		}
		// Stop listening to changes to the user
		this.currentUser.removePropertyChangeListener("full", this.userLicensedListener);
		
		// Stop listening to conference rooms being added or removed
		this.pbxModel.getPbxModel().removeCollectionChangeListener("conferenceRoom", this);
		
		// Conferences license listener
		this.pbxModel.getPbxModel().removePropertyChangeListener("enableConferenceRooms", this.confLicensedListener);
	}
	
	/**
	 * Update the error layout or table depending on the license and whether we can find our conference room
	 */
	private void updateError()
	{
		// Default to showing the table
		Component setComponent = ConferenceRoomDashboardWidget.this.table;
		// Default to table
		String title = ConferenceRoomDashboardWidget.this.getTitle();
		// Stays empty when the table is shown, so a stale message never remains in the error
		// label.
		String errorLabelVal = "";
		
		// If the user is unlicensed, show the error
		if (!this.currentUser.isFull())
		{
			// Checks run in a fixed precedence: the user's "full" licence, then the PBX conference
			// setting, then a missing room, then the "confRoomView" permission. The first failing
			// check decides the message.
			errorLabelVal = ConferenceRoomDashboardWidget.this.rootUI.__(I18N_KEY_UNLICENSED);
			setComponent = errorComponent;
		}
		// If the PBX conferences are disabled, show the error
		else if (!this.pbxModel.getPbxModel().isEnableConferenceRooms())
		{
			errorLabelVal = ConferenceRoomDashboardWidget.this.rootUI.__(I18N_KEY_CONF_UNLICENSED);
			setComponent = errorComponent;
		}
		// If the conferenceRoom does not exist, show the error
		else if(this.conferenceRoom == null)
		{
			errorLabelVal = ConferenceRoomDashboardWidget.this.rootUI.__(I18N_KEY_ERROR_MESSAGE);
			setComponent = errorComponent;
			// Only the missing-room case also replaces the caption with the error title.
			title = ConferenceRoomDashboardWidget.this.rootUI.__(I18N_KEY_ERROR_TITLE);
		}
		// If the user may not view the conferenceRoom, then show the error
		else if (! ConferenceRoomDashboardWidget.this.rootUI.getModule(PermissionsClientModule.class).can("confRoomView", this.conferenceRoom) )
		{
			errorLabelVal = ConferenceRoomDashboardWidget.this.rootUI.__(I18N_KEY_PERMISSION_ERROR_MESSAGE);
			setComponent = errorComponent;
		}
		// Final copies let the Runnable capture the values decided above.
		final Component fsetComponent = setComponent;
		final String ftitle = title;
		final String ferrorLabelVal = errorLabelVal;
		
		// The whole swap runs under rootUI.access. The widget is emptied, the label is set, and
		// exactly one of the table or the error layout is added back.
		ConferenceRoomDashboardWidget.this.rootUI.access(new Runnable() {
			public void run() {
				// Removing everything first ensures the table and the error layout are never shown
				// together.
				ConferenceRoomDashboardWidget.this.removeAllComponents();
				ConferenceRoomDashboardWidget.this.errorLabel.setValue(ferrorLabelVal);
				ConferenceRoomDashboardWidget.this.addComponent(fsetComponent);
				ConferenceRoomDashboardWidget.this.setCaption(ftitle);
			}
		});
	}
	
	/**
	 * Accept dropping when we can figure out what to do with it
	 * @param event the drop event
	 */
	public void drop(DragAndDropEvent event) {
		// Get the data which is probably a CallSegment or Extension
		Object object = Utilities.getDataFromDragAndDropEvent(event);
		// If it is a call segment, transfer it
		if (object instanceof CallSegment)
		{
			// A dropped CallSegment is an existing call and is transferred into this room.
			Request request = new TransferToConferenceRoomRequest(this.currentUser, (CallSegment) object, this.conferenceRoom);
			this.rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest( new UIRequest()
			{
				public boolean notifyOnSuccess()
				{
					return false;
				}
				public String getSuccessMessage()
				{
					return null;
				}
				public String getRequestId()
				{
					// Mute, kick, transfer and originate requests all build this same id from the
					// current core server's id.
					return "com.evleren.panel.server.core.pbx.action-" + ConferenceRoomDashboardWidget.this.rootUI.getCurrentCoreServer().getId();
				}
				public Request getRequest()
				{
					return request;
				}
				public String getErrorMessage()
				{
					return "There was a problem transferring the call to the conference room.";
				}
			});
		}
		// If it is an extension, call it into the conference room
		else if (object instanceof Extension)
		{
			// A dropped Extension is not yet in a call, so it is originated into this room.
			Request request = new OriginateToConferenceRoomRequest(this.currentUser, (Extension) object, this.conferenceRoom);
			this.rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest( new UIRequest()
			{
				public boolean notifyOnSuccess()
				{
					return false;
				}
				public String getSuccessMessage()
				{
					return null;
				}
				public String getRequestId()
				{
					return "com.evleren.panel.server.core.pbx.action-" + ConferenceRoomDashboardWidget.this.rootUI.getCurrentCoreServer().getId();
				}
				public Request getRequest()
				{
					return request;
				}
				public String getErrorMessage()
				{
					return "There was a problem calling into the conference room.";
				}
			});
		}
	}

	/**
	 * Add drop ability when the user is dragging any object
	 */
	@Override
	public AcceptCriterion getAcceptCriterion() {
		// A new ClassTypeCriterion is returned on every call. Being server side, it evaluates each
		// drag on the server.
		return new ClassTypeCriterion();
    }
	
	/**
	 * Add a call segment
	 * @param callSegment the call segment
	 */
	private void addCallSegment(final CallSegment callSegment)
	{
		// Add the call segment
		ConferenceRoomDashboardWidget.logger.debug("Adding call segment {}", callSegment);
		
		// The tracker must be in the map before the item reaches the container. The talking and
		// actions column generators look it up by call segment and call its setters without a null
		// check.
		this.callSegmentGeneratedComponentTrackers.put(callSegment, new CallSegmentGeneratedComponentTracker());

		this.rootUI.access(new Runnable() {
			public void run() {
				ConferenceRoomDashboardWidget.this.data.addItem(callSegment);
			}
		});
		
		// Listen for if the call segment is muted or talking
		callSegment.getExtendedCallSegment().addPropertyChangeListener("talking", this.extendedCallSegmentPropertyListener);

		// Listen for if the call segment is muted or talking
		callSegment.getExtendedCallSegment().addPropertyChangeListener("muted", this.extendedCallSegmentPropertyListener);
	}
	
	/**
	 * Remove a call segment
	 * @param callSegment the call segment
	 */
	private void removeCallSegment(final CallSegment callSegment)
	{
		// Remove the call segment
		ConferenceRoomDashboardWidget.logger.debug("Removing call segment {}", callSegment);
		
		// Remove the listener for if the call segment is muted or talking
		callSegment.getExtendedCallSegment().removePropertyChangeListener("talking", this.extendedCallSegmentPropertyListener);

		// Remove the listener for if the call segment is muted or talking
		callSegment.getExtendedCallSegment().removePropertyChangeListener("muted", this.extendedCallSegmentPropertyListener);
		
		// The two property listeners are removed first, and only then the tracker.
		// ExtendedCallSegmentPropertyListener dereferences the tracker without a null check, so a
		// late "talking" or "muted" event must never find it missing.
		this.callSegmentGeneratedComponentTrackers.remove(callSegment);
		
		this.rootUI.access(new Runnable() {
			public void run() {
				// Remove
				ConferenceRoomDashboardWidget.this.data.removeItem(callSegment);
			}
		});
	}
	
	/**
	 * Mute a user
	 * @param callSegment the call segment to mute or unmute
	 * @param muteValue whether to mute or unmute
	 */
	private void setMute(final CallSegment callSegment, boolean muteValue)
	{
		// The desired mute state is sent explicitly instead of a toggle.
		Request request = new ConferenceRoomMuteRequest(this.currentUser, this.conferenceRoom, callSegment, muteValue);
		this.rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest( new UIRequest()
		{
			public boolean notifyOnSuccess()
			{
				return false;
			}
			public String getSuccessMessage()
			{
				return null;
			}
			public String getRequestId()
			{
				return "com.evleren.panel.server.core.pbx.action-" + ConferenceRoomDashboardWidget.this.rootUI.getCurrentCoreServer().getId();
			}
			public Request getRequest()
			{
				return request;
			}
			public String getErrorMessage()
			{
				return "There was a problem muting the caller.";
			}
		});
	}
	
	/**
	 * Kick a user
	 * @param callSegment the call segment to kick
	 */
	private void kick(final CallSegment callSegment)
	{
		Request request = new ConferenceRoomKickRequest(this.currentUser, this.conferenceRoom, callSegment);
		this.rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest( new UIRequest()
		{
			public boolean notifyOnSuccess()
			{
				return false;
			}
			public String getSuccessMessage()
			{
				return null;
			}
			public String getRequestId()
			{
				return "com.evleren.panel.server.core.pbx.action-" + ConferenceRoomDashboardWidget.this.rootUI.getCurrentCoreServer().getId();
			}
			public Request getRequest()
			{
				return request;
			}
			public String getErrorMessage()
			{
				return "There was a problem kicking the caller from the conference room.";
			}
		});
	}
	
	/**
	 * Update the talking button
	 */
	private void updateTalkingButton(final CallSegment callSegment, final Button button)
	{
		ConferenceRoomCallSegment conferenceRoomCallSegment = (ConferenceRoomCallSegment) callSegment.getExtendedCallSegment();
		// When the caller is not talking the icon is set to null, which clears it.
		final ThemeResource image = conferenceRoomCallSegment.isTalking() ? talkingImage : null;
		this.rootUI.access(new Runnable() {
			public void run() {
				button.setIcon(image);
			}
		});
	}
	
	/**
	 * Update the mute button
	 */
	private void updateMuteButton(final CallSegment callSegment, final Button button)
	{
		ConferenceRoomCallSegment conferenceRoomCallSegment = (ConferenceRoomCallSegment) callSegment.getExtendedCallSegment();
		// The icon shows the current state; the description names what a click will do. A muted
		// caller gets the unmute description.
		final ThemeResource image = conferenceRoomCallSegment.isMuted() ? mutedImage : unmutedImage;
		final String description = conferenceRoomCallSegment.isMuted() ? this.rootUI.__(I18N_KEY_UNMUTE_BUTTON_DESC) : this.rootUI.__(I18N_KEY_MUTE_BUTTON_DESC);
		this.rootUI.access(new Runnable() {
			public void run() {
				button.setIcon(image);
				button.setDescription(description);
			}
		});
	}
	
	/**
	 * Update the button visibility for all buttons
	 */
	private void updateButtonVisibility()
	{
		// Only rows whose cells have been generated have buttons in their trackers.
		for (CallSegmentGeneratedComponentTracker tracker : this.callSegmentGeneratedComponentTrackers.values())
		{
			final Button muteButton = tracker.getMuteButton();
			final Button kickButton = tracker.getKickButton();
			
			// Permission values are read on the calling thread; only the setVisible calls run
			// under rootUI.access.
			final boolean muteVisible = this.rootUI.getModule(PermissionsClientModule.class).can("confRoomMuteUser", this.conferenceRoom);
			final boolean kickVisible = this.rootUI.getModule(PermissionsClientModule.class).can("confRoomKickUser", this.conferenceRoom);
			
			this.rootUI.access(new Runnable() {
				public void run() {
					if (muteButton != null)
					{
						muteButton.setVisible(muteVisible);
					}
					if (kickButton != null)
					{
						kickButton.setVisible(kickVisible);
					}
				}
			});
			
		}
	}
	
	/**
	 * Save the new config
	 */
	public void columnReorder(Table.ColumnReorderEvent event) {
		// The full column layout is stored under "tableConfig" and the dashboard is saved.
		// applyConfig reads the same key back.
		this.configuration.put("tableConfig", Utilities.generateTableConfiguration(this.table));
		this.rootUI.getModule(DashboardClientModule.class).save();
	}

	/**
	 * Save the new config
	 */
	public void columnResize(Table.ColumnResizeEvent event) {
		// Same as columnReorder, so a width change survives a reload.
		this.configuration.put("tableConfig", Utilities.generateTableConfiguration(this.table));
		this.rootUI.getModule(DashboardClientModule.class).save();
	}
	
	/**
	 * Reacts only to ConferenceRoom events whose configurationId equals the configured confId. A
	 * null confId never matches.
	 */
	public void collectionChange(CollectionChangeEvent event)
	{
		if (event.getValue() instanceof ConferenceRoom)
		{
			ConferenceRoom room = (ConferenceRoom) event.getValue();
			
			if (room.getConfigurationId().equals(this.confId))
			{
				// If it was added, the config update should take care of it
				if (event.getType() == CollectionChangeEvent.Type.REMOVE)
				{
					// Listeners are detached and the segments are removed while conferenceRoom
					// still refers to the removed room. The field is cleared only afterwards, and
					// updateError then shows the missing-room error.
					this.permissions.removePermissionListener(this.currentUser, "confRoomView", this.confRoomDisplayPermissionListener, this.conferenceRoom);
					this.permissions.removePermissionListener(this.currentUser, "confRoomMuteUser", this.conferenceRoomButtonPermissionListener, this.conferenceRoom);
					this.permissions.removePermissionListener(this.currentUser, "confRoomKickUser", this.conferenceRoomButtonPermissionListener, this.conferenceRoom);
					this.conferenceRoom.removeCollectionChangeListener("callSegment", this.callSegmentCollectionListener);
					
					// Remove all the call segments
					for (CallSegment callSegment : this.conferenceRoom.getCallSegments())
					{
						// Each call drops the segment's tracker and its table row.
						this.removeCallSegment(callSegment);
					}
					// Make it null
					this.conferenceRoom = null;
				}
				
				// Match, update the error state
				this.updateError();
			}
		}
	}
	
	/**
	 * Formats the caller ID column
	 */
	private class FormattedTable extends Table
	{
		private static final long	serialVersionUID	= 1L;

		@Override
		protected String formatPropertyValue(Object rowId, Object colId, Property<?> property) {
			// Only the "callerId" column is formatted here. The rowId is the CallSegment itself,
			// because the container is a BeanItemContainer of segments.
			if (colId.equals("callerId"))
			{
				return new CallerIdPropertyFormatter().format(rowId);
			}

			return super.formatPropertyValue(rowId, colId, property);
		}
	}
	
	/**
	 * Generates the talking column
	 */
	private class TalkingColumnGenerator implements Table.ColumnGenerator
	{
		private static final long	serialVersionUID	= 1L;

		public Object generateCell(Table source, Object itemId, Object columnId) {
			// Get the call segment and tracker
			final CallSegment callSegment = (CallSegment) itemId;
			// The tracker was stored by addCallSegment before the row was added to the container.
			final CallSegmentGeneratedComponentTracker tracker = ConferenceRoomDashboardWidget.this.callSegmentGeneratedComponentTrackers.get(callSegment);
			// Create the talking button
			final Button talkingButton = new Button();
			// A 16px icon-only button inside the 20px "talking" column.
			talkingButton.setWidth("16px");
			talkingButton.setHeight("16px");
			talkingButton.addStyleName("link");
			
			// Update the talking button
			ConferenceRoomDashboardWidget.this.updateTalkingButton(callSegment, talkingButton);
			
			// Update to the tracker
			tracker.setTalkingButton(talkingButton);
			
			// Return the talking button
			return talkingButton;
		}
	};

	/**
	 * Generates the duration column
	 */
	private class DurationColumnGenerator implements Table.ColumnGenerator
	{
		private static final long	serialVersionUID	= 1L;

		public Object generateCell(Table source, Object itemId, Object columnId) {
			// Get the call segment
			final CallSegment callSegment = (CallSegment) itemId;

			// The label starts from the segment's last timer event time, so the duration counts
			// from that moment.
			return new TimerLabel(callSegment.getLastTimerEventTime());
		}
	};
	
	/**
	 * Generates the actions column
	 */
	private class ActionColumnGenerator implements Table.ColumnGenerator
	{
		private static final long	serialVersionUID	= 1L;

		public Object generateCell(Table source, Object itemId, Object columnId) {

			// Get the call segment and tracker
			final CallSegment callSegment = (CallSegment) itemId;
			final CallSegmentGeneratedComponentTracker tracker = ConferenceRoomDashboardWidget.this.callSegmentGeneratedComponentTrackers.get(callSegment);
			// Create the horizontal layout
			HorizontalLayout actionLayout = new HorizontalLayout();
			actionLayout.setMargin(false);
			actionLayout.setSpacing(true);
			actionLayout.setSizeUndefined();

			// Create the mute button
			final Button muteButton = new Button();
			// Visibility is fixed when the cell is generated. Later permission changes reach the
			// button through the tracker in updateButtonVisibility.
			muteButton.setVisible(ConferenceRoomDashboardWidget.this.rootUI.getModule(PermissionsClientModule.class).can("confRoomMuteUser", ConferenceRoomDashboardWidget.this.conferenceRoom));
			muteButton.setWidth("20px");
			muteButton.setHeight("20px");
			muteButton.addStyleName("action-button");
			muteButton.addStyleName("link");
			
			// Update the mute button
			ConferenceRoomDashboardWidget.this.updateMuteButton(callSegment, muteButton);
			
			actionLayout.addComponent(muteButton);
			
			muteButton.addClickListener(new Button.ClickListener() {
				private static final long	serialVersionUID	= 1L;

				// The muted state is read at click time, so the request always asks for the
				// opposite of the current state.
				public void buttonClick(Button.ClickEvent event) {
					// Get the current caller muting status
					ConferenceRoomCallSegment conferenceRoomCallSegment = (ConferenceRoomCallSegment) callSegment.getExtendedCallSegment();
					
					// Mute or unmute based on current settings
					ConferenceRoomDashboardWidget.this.setMute(callSegment, !conferenceRoomCallSegment.isMuted());
				}
			});
			
			// Save for later update
			tracker.setMuteButton(muteButton);
			
			// Kick the user button
			final Button kickButton = new Button();
			kickButton.setDescription(ConferenceRoomDashboardWidget.this.rootUI.__(I18N_KEY_KICK_BUTTON_DESC));
			kickButton.setVisible(ConferenceRoomDashboardWidget.this.rootUI.getModule(PermissionsClientModule.class).can("confRoomKickUser", ConferenceRoomDashboardWidget.this.conferenceRoom));
			kickButton.setWidth("20px");
			kickButton.setHeight("20px");
			kickButton.addStyleName("action-button");
			kickButton.addStyleName("link");
			kickButton.setIcon(kickImage);
			
			actionLayout.addComponent(kickButton);
			
			kickButton.addClickListener(new Button.ClickListener() {
				private static final long	serialVersionUID	= 1L;

				public void buttonClick(Button.ClickEvent event) {
					// Kick
					ConferenceRoomDashboardWidget.this.kick(callSegment);
				}
			});
			
			// Save for later update
			tracker.setKickButton(kickButton);
			
			// Return the layout
			return actionLayout;
		}
	};

	/**
	 * Listens to license changes
	 */
	private class UserLicensedListener implements PropertyChangeListener
	{
		/* (non-Javadoc)
		 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
		 */
		public void propertyChange(PropertyChangeEvent evt) {
			// Update the error state
			ConferenceRoomDashboardWidget.this.updateError();
		}
	}

	/**
	 * Listens to license changes
	 */
	private class ConfLicensedListener implements PropertyChangeListener
	{
		/* (non-Javadoc)
		 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
		 */
		public void propertyChange(PropertyChangeEvent evt) {
			// Update the error state
			ConferenceRoomDashboardWidget.this.updateError();
		}
	}
	
	
	/**
	 * Listens to call segment added or removed
	 */
	private class CallSegmentCollectionListener implements CollectionChangeListener
	{
		/* (non-Javadoc)
		 * @see com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener#collectionChange(com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent)
		 */
		public void collectionChange(CollectionChangeEvent event) {
			// Add or remove
			if (event.getType() == CollectionChangeEvent.Type.ADD)
			{
				// Add the call segment
				ConferenceRoomDashboardWidget.this.addCallSegment((CallSegment) event.getValue());
			}
			else
			{
				// Remove the call segment
				ConferenceRoomDashboardWidget.this.removeCallSegment((CallSegment) event.getValue());
			}
		}
	};
	
	/**
	 * Listens for call segment talking or muted changes
	 */
	private class ExtendedCallSegmentPropertyListener implements PropertyChangeListener
	{
		/* (non-Javadoc)
		 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
		 */
		public void propertyChange(PropertyChangeEvent event) {
			// Get the conference room call segment from the extended segment
			ConferenceRoomCallSegment conferenceRoomCallSegment = (ConferenceRoomCallSegment) event.getSource();
			
			// Keep track of the call segment
			final CallSegment callSegment = conferenceRoomCallSegment.getParent();
			
			// Get the tracker
			final CallSegmentGeneratedComponentTracker tracker = ConferenceRoomDashboardWidget.this.callSegmentGeneratedComponentTrackers.get(callSegment);

			// If the talking changed
			if (event.getPropertyName().equals("talking") && tracker.getTalkingButton() != null)
			{
				// Update the talking button
				ConferenceRoomDashboardWidget.this.updateTalkingButton(callSegment, tracker.getTalkingButton());
			}
			// If the muted changed
			else if (event.getPropertyName().equals("muted") && tracker.getMuteButton() != null)
			{
				// Update the muted button
				ConferenceRoomDashboardWidget.this.updateMuteButton(callSegment, tracker.getMuteButton());
			}
		}
	};
	
	/**
	 * Listens to conferenceRoom view permission changes
	 */
	private class ConferenceRoomDisplayPermissionListener implements PermissionService.PermissionListener
	{
		/**
		 * The arguments are ignored; any change to the view permission re-runs the full error
		 * evaluation.
		 */
		public void permissionModified(User user, String key,
				boolean allowed, LivePermissionTarget target) {
			// Update the table
			ConferenceRoomDashboardWidget.this.updateError();
		}
	}
	
	/**
	 * Listens to conferenceRoom permission changes for mute or kick
	 */
	private class ConferenceRoomButtonPermissionListener implements PermissionService.PermissionListener
	{
		public void permissionModified(User user, String key,
				boolean allowed, LivePermissionTarget target) {
			// The arguments are ignored; any mute or kick permission change recomputes visibility
			// for every row.
			ConferenceRoomDashboardWidget.this.updateButtonVisibility();	
		}
	}
	
	/**
	 * Caller Id formatter
	 */
	private class CallerIdPropertyFormatter implements ITablePropertyFormatter
	{
		/**
		 * Formats a CallSegment as name plus the number in guillemets. Name "Front Desk" with
		 * number "201" gives "Front Desk «201»". A name alone gives "Front Desk". A number alone
		 * gives " «201»" with a leading space. When both are empty the result is "".
		 */
		public String format(Object obj)
		{
			// Cast to a call segment
			CallSegment callSegment = (CallSegment) obj;
			
			// Get the ID
			CallerId callerId = callSegment.getCallerId();

			// No presentation if empty
			return callerId.getName().isEmpty() && callerId.getNumber().isEmpty() ? "" : callerId.getName() + (!callerId.getNumber().isEmpty() ? " «" + callerId.getNumber() + "»" : "");
		}
	}

	/**
	 * Class type criterion
	 */
	private class ClassTypeCriterion extends ServerSideCriterion
	{
		private static final long	serialVersionUID	= 1L;

		@Override
		public boolean accept(DragAndDropEvent dragEvent) {
			// Drags that start in this widget's own table are refused. Otherwise a row dropped
			// back here would send a transfer of a call into the room it is already in.
			Object data = null;
			
			// If the source component is the table, don't accept it
			if (((Object) dragEvent.getTransferable().getSourceComponent()).equals(ConferenceRoomDashboardWidget.this.table))
			{
				return false;
			}
			
			// Attempt getting the data
			try
			{
				// Any exception while extracting the drag data counts as an unacceptable drop
				// rather than an error.
				data = Utilities.getDataFromDragAndDropEvent(dragEvent);
			}
			catch (Exception e)
			{
				// If it throws an exception, it isn't the right type
				return false;
			}
			// If it is a call segment or an extension, it is right
			if (data instanceof Extension || data instanceof CallSegment)
			{
				// Only an Extension or a CallSegment is accepted, which matches the two branches
				// handled in drop().
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Compare call segment items in the table
	 */
	private class CallSegmentItemComparator implements Comparator<Object>
	{
		/* (non-Javadoc)
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		public int compare(Object o1, Object o2) {
			// If both items are CallerId objects
			if (o1 instanceof CallerId && o2 instanceof CallerId)
			{
				// Receives property values, not rows. CallerId pairs sort by their own order, but
				// Long pairs compare o2 against o1, so Longs sort descending: 200 comes before
				// 100. Any other pair of types throws InvalidParameterException, so a sortable
				// column must hold only CallerId or Long values.
				return ((CallerId) o1).compareTo((CallerId) o2 );
			}
			// If both objects are long objects
			else if (o1 instanceof Long && o2 instanceof Long)
			{
				// Long has a compareTo as well
				return ((Long) o2).compareTo((Long) o1);
			}
			else
			{
				// We can't compare these objects
				throw new InvalidParameterException("Compare objects are of unknown type o1:" + o1.getClass() + " o2:" + o2.getClass() );
			}
		}
	}
	
	/**
	 * Generated components for the call segments
	 */
	private class CallSegmentGeneratedComponentTracker
	{
		/**
		 * Talking button
		 */
		private Button talkingButton;

		/**
		 * Mute button
		 */
		private Button muteButton;
		
		/**
		 * Kick button
		 */
		private Button kickButton;

		/**
		 * @return the talkingButton
		 */
		public Button getTalkingButton() {
			return talkingButton;
		}

		/**
		 * @param talkingButton the talkingButton to set
		 */
		public void setTalkingButton(Button talkingButton) {
			this.talkingButton = talkingButton;
		}

		/**
		 * @return the muteButton
		 */
		public Button getMuteButton() {
			return muteButton;
		}

		/**
		 * @param muteButton the muteButton to set
		 */
		public void setMuteButton(Button muteButton) {
			this.muteButton = muteButton;
		}

		/**
		 * @return the kickButton
		 */
		public Button getKickButton() {
			return kickButton;
		}

		/**
		 * @param kickButton the kickButton to set
		 */
		public void setKickButton(Button kickButton) {
			this.kickButton = kickButton;
		}
	}
}
