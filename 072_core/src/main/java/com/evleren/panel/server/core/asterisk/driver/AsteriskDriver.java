/*
 * Builds the Asterisk side of the panel: it registers queue statistic, agent statistic and
 * conference room property descriptors in the core server PBX model, then creates twelve component
 * drivers and hands each one a reference back to this object. Component drivers can reach the
 * manager, its action handler and each other through the getters here, so this object is the hub
 * they share. All state is fixed in the constructor, and the order there matters: the manager is
 * stored first, descriptors are registered next, and the drivers are created last, one after
 * another.
 */
package com.evleren.panel.server.core.asterisk.driver;

import com.evleren.panel.lib.pbx.model.DateAndTimeStatistic;
import com.evleren.panel.lib.pbx.model.DoubleStatistic;
import com.evleren.panel.lib.pbx.model.IntegerStatistic;
import com.evleren.panel.lib.pbx.model.PBXModel;
import com.evleren.panel.lib.pbx.model.PercentageStatistic;
import com.evleren.panel.lib.pbx.model.PropertyDescriptor;
import com.evleren.panel.lib.pbx.model.QueueStatisticDescriptor;
import com.evleren.panel.lib.pbx.model.StringStatistic;
import com.evleren.panel.lib.pbx.model.TimeStatistic;
import com.evleren.panel.server.core.asterisk.AsteriskManager;
import com.evleren.panel.server.core.asterisk.action.ActionHandler;

/**
 * This is the driver implementation for Asterisk. It creates and provides the component drivers, among them:
 * <ul>
 * <li>{@link DeviceDriver}</li>
 * <li>{@link UserDriver}</li>
 * <li>{@link VoiceMailDriver}</li>
 * <li>{@link CallSegmentDriver}</li>
 * </ul>
 */
public class AsteriskDriver {

	/**
	 * Set first in the constructor and never replaced; the PBX model, the task executor, the
	 * configuration manager and the action handler are all reached through it.
	 */
	private final AsteriskManager asteriskManager;
	/**
	 * The component drivers are final and set only in the constructor, so each getter returns the
	 * same instance for the life of this object.
	 */
	private final DeviceDriver deviceDriver;
	private final CallSegmentDriver callSegmentDriver;
	private final ParkingLotDriver parkingLotDriver;
	private final ConferenceRoomDriver conferenceRoomDriver;
	private final QueueDriver queueDriver;
	private final VoiceMailDriver voiceMailDriver;
	private final UserDriver userDriver;
	private final PhoneNumberDriver phoneNumberDriver;
	private final CDRDriver cdrDriver;
	private final RecordingDriver recordingDriver;
	private final CallSettingsConfigDriver callSettingsConfigDriver;
	private final PresenceDriver presenceDriver;

	/**
	 * Registers the property descriptors and creates the component drivers.
	 * 
	 * @param asteriskManager
	 *            - the AsteriskManager instance which provides the context in which it is used
	 */
	public AsteriskDriver(AsteriskManager asteriskManager) {
		// Assigned before anything else because initializePropertyDescriptors and component
		// constructors such as CDRDriver's read it through getPbxModel or getAsteriskManager; any
		// later assignment would leave those calls with a null manager.
		this.asteriskManager = asteriskManager;
		// Descriptors are registered before any component driver exists, so a driver constructor
		// can already find them in the PBX model.
		initializePropertyDescriptors();
		// Drivers are built in this order while this object is still under construction; a driver
		// constructor that called the getter of a driver created later in this list, such as
		// getCdrDriver from DeviceDriver, would get null.
		deviceDriver = new DeviceDriver(this);
		callSegmentDriver = new CallSegmentDriver(this);
		parkingLotDriver = new ParkingLotDriver(this);
		conferenceRoomDriver = new ConferenceRoomDriver(this);
		queueDriver = new QueueDriver(this);
		voiceMailDriver = new VoiceMailDriver(this);
		userDriver = new UserDriver(this);
		phoneNumberDriver = new PhoneNumberDriver(this);
		cdrDriver = new CDRDriver(this);
		recordingDriver = new RecordingDriver(this);
		callSettingsConfigDriver = new CallSettingsConfigDriver(this);
		presenceDriver = new PresenceDriver(this);
	}

	/**
	 * Exposes the manager to the component drivers; CDRDriver uses it for the configuration model
	 * and the task executor.
	 */
	public AsteriskManager getAsteriskManager() {
		return asteriskManager;
	}

	/**
	 * Gets the core server PBX model
	 * 
	 * @return the {@link PBXModel} which represents the PBX
	 */
	private PBXModel getPbxModel() {
		// Resolved anew on each call, with no caching, so every registration below goes to
		// whatever model the service returns at that moment.
		return asteriskManager.getPbxModelService().getCoreServerPbxModel();
	}

	/**
	 * Gets the device driver
	 * 
	 * @return the device driver implementation
	 */
	public DeviceDriver getDeviceDriver() {
		return deviceDriver;
	}

	/**
	 * Gets the call segment driver
	 * 
	 * @return the call segment driver implementation
	 */
	public CallSegmentDriver getCallSegmentDriver() {
		return callSegmentDriver;
	}

	/**
	 * Gets the parking lot driver
	 * 
	 * @return the parking lot driver implementation
	 */
	public ParkingLotDriver getParkingLotDriver() {
		return parkingLotDriver;
	}

	/**
	 * Gets the conference room driver
	 * 
	 * @return the conference room driver implementation
	 */
	public ConferenceRoomDriver getConferenceRoomDriver() {
		return conferenceRoomDriver;
	}

	/**
	 * Gets the queue driver
	 * 
	 * @return the queue driver implementation for interacting with queues
	 */
	public QueueDriver getQueueDriver() {
		return queueDriver;
	}

	/**
	 * Gets the voice mail driver
	 * 
	 * @return the voice mail driver implementation
	 */
	public VoiceMailDriver getVoiceMailDriver() {
		return voiceMailDriver;
	}

	/**
	 * Gets the user driver
	 * 
	 * @return the user driver implementation
	 */
	public UserDriver getUserDriver() {
		return userDriver;
	}

	/**
	 * Gets the phone number driver
	 * 
	 * @return the phone number driver implementation
	 */
	public PhoneNumberDriver getPhoneNumberDriver() {
		return phoneNumberDriver;
	}

	/**
	 * Gets the CDR driver
	 * 
	 * @return the call detail record driver implementation
	 */
	public CDRDriver getCdrDriver() {
		return cdrDriver;
	}

	public RecordingDriver getRecordingDriver() {
		return recordingDriver;
	}

	public CallSettingsConfigDriver getCallSettingsConfigDriver() {
		return callSettingsConfigDriver;
	}

	public PresenceDriver getPresenceDriver() {
		return presenceDriver;
	}

	/**
	 * Registers the Asterisk related queue statistic, agent statistic and conference room property descriptors with the PBX model.
	 */
	private void initializePropertyDescriptors() {

		/** QUEUE STATISTIC DESCRIPTORS **/
		getPbxModel().addQueueStatisticDescriptor(
				new PropertyDescriptor("max",
						IntegerStatistic.class,
						"Max Calls",
						"com_evleren_panel_server_core_asterisk_model_AsteriskQueue_MaxCalls",
						0));
		// The last constructor argument counts up from 0 within each group: these plain queue
		// descriptors run 0 to 3, the QueueStatisticDescriptor entries restart at 0 and run to 5,
		// agent descriptors run 0 to 2 and conference room descriptors run 0 to 6.
		getPbxModel().addQueueStatisticDescriptor(
				new PropertyDescriptor("strategy", StringStatistic.class,
						"Strategy",
						"com_evleren_panel_server_core_asterisk_model_AsteriskQueue_Strategy",
						1));
		getPbxModel().addQueueStatisticDescriptor(
				new PropertyDescriptor("weight", IntegerStatistic.class,
						"Weight",
						"com_evleren_panel_server_core_asterisk_model_AsteriskQueue_Weight",
						2));
		getPbxModel().addQueueStatisticDescriptor(
				new PropertyDescriptor("serviceLevel",
						IntegerStatistic.class,
						"Service Level", "com_evleren_panel_server_core_asterisk_model_AsteriskQueue_ServiceLevel", 3));

		// QueueStatisticDescriptor takes a trailing boolean; only totalCalls, completed and
		// abandoned pass true, and those same three are the only descriptors given an overview
		// i18n key.
		QueueStatisticDescriptor totalCallDescriptor = new QueueStatisticDescriptor("totalCalls",
				IntegerStatistic.class,
				"Total Calls",
				"com_evleren_panel_server_core_asterisk_model_AsteriskQueue_TotalCalls",
				0,
				true);
		// Set before the add call, so the descriptor already carries the key when the model
		// receives it.
		totalCallDescriptor.setI18nOverviewKey("com.evleren.panel.client.pbx.dashboard.QueueDashboardWidget.TotalOverviewLabel");
		getPbxModel().addQueueStatisticDescriptor(totalCallDescriptor);
		QueueStatisticDescriptor completedStatDescriptor = new QueueStatisticDescriptor("completed",
				PercentageStatistic.class,
				"Completed",
				"com_evleren_panel_server_core_asterisk_model_AsteriskQueue_Completed",
				1,
				true);
		completedStatDescriptor.setI18nOverviewKey("com.evleren.panel.client.pbx.dashboard.QueueDashboardWidget.CompletedOverviewLabel");
		getPbxModel().addQueueStatisticDescriptor(completedStatDescriptor);
		QueueStatisticDescriptor abandonedQueueDescriptor = new QueueStatisticDescriptor("abandoned",
				PercentageStatistic.class,
				"Abandoned",
				"com_evleren_panel_server_core_asterisk_model_AsteriskQueue_Abandoned",
				2,
				true);
		abandonedQueueDescriptor.setI18nOverviewKey("com.evleren.panel.client.pbx.dashboard.QueueDashboardWidget.AbandondOverviewLabel");
		getPbxModel().addQueueStatisticDescriptor(abandonedQueueDescriptor);
		// The remaining three queue statistics pass false and get no overview key; the two
		// averages use TimeStatistic and the service level performance uses DoubleStatistic.
		getPbxModel().addQueueStatisticDescriptor(
				new QueueStatisticDescriptor("averageHoldTime",
						TimeStatistic.class,
						"Average Hold Time",
						"com_evleren_panel_server_core_asterisk_model_AsteriskQueue_AverageHoldTime",
						3,
						false));
		getPbxModel().addQueueStatisticDescriptor(
				new QueueStatisticDescriptor("averageTalkTime",
						TimeStatistic.class,
						"Average Talk Time",
						"com_evleren_panel_server_core_asterisk_model_AsteriskQueue_AverageTalkTime",
						4,
						false));
		getPbxModel().addQueueStatisticDescriptor(
				new QueueStatisticDescriptor("serviceLevelPerf",
						DoubleStatistic.class,
						"Service Level Perf.",
						"com_evleren_panel_server_core_asterisk_model_AsteriskQueue_ServiceLevelPerf",
						5,
						false));

		/** AGENT STATISTIC DESCRIPTORS **/
		getPbxModel().addAgentStatisticDescriptor(
				new PropertyDescriptor("callsTaken",
						IntegerStatistic.class,
						"Calls Taken",
						"com_evleren_panel_server_core_asterisk_model_AsteriskQueueMember_CallsTaken",
						0));
		// Agent statistics go to their own list in the model; lastCallTime is the only one typed
		// as DateAndTimeStatistic, while the other two are IntegerStatistic.
		getPbxModel().addAgentStatisticDescriptor(
				new PropertyDescriptor("lastCallTime",
						DateAndTimeStatistic.class,
						"Last Call Time",
						"com_evleren_panel_server_core_asterisk_model_AsteriskQueueMember_LastCallTime",
						1));
		getPbxModel().addAgentStatisticDescriptor(
				new PropertyDescriptor("penalty",
						IntegerStatistic.class,
						"Penalty",
						"com_evleren_panel_server_core_asterisk_model_AsteriskQueueMember_Penalty",
						2));

		/** CONFERENCE ROOM PROPERTY DESCRIPTORS **/
		getPbxModel().addConfRoomPropertyDescriptor(
				new PropertyDescriptor("announceUserCount",
						Boolean.class,
						"Announce User Count",
						"com_evleren_panel_server_core_asterisk_model_AsteriskConferenceRoom_AnnounceUserCount",
						0));
		// Every conference room property is typed as Boolean rather than a statistic class.
		getPbxModel().addConfRoomPropertyDescriptor(
				new PropertyDescriptor("announceUserJoin",
						Boolean.class,
						"Announce User Join",
						"com_evleren_panel_server_core_asterisk_model_AsteriskConferenceRoom_AnnounceUserJoin",
						1));
		getPbxModel().addConfRoomPropertyDescriptor(
				new PropertyDescriptor("disableJoinNotification",
						Boolean.class,
						"Disable Join Notification",
						"com_evleren_panel_server_core_asterisk_model_AsteriskConferenceRoom_DisableJoinNotification",
						2));
		getPbxModel().addConfRoomPropertyDescriptor(
				new PropertyDescriptor("exitRoomViaPoundKey",
						Boolean.class,
						"Allow Exit Via # key",
						"com_evleren_panel_server_core_asterisk_model_AsteriskConferenceRoom_AllowExitViaPoundkey",
						3));
		getPbxModel().addConfRoomPropertyDescriptor(
				new PropertyDescriptor("musicOnHold",
						Boolean.class,
						"Music On Hold For One User", "com_evleren_panel_server_core_asterisk_model_AsteriskConferenceRoom_MusicOnHoldForOneUser", 4));
		getPbxModel().addConfRoomPropertyDescriptor(
				new PropertyDescriptor("presentMenuViaStarKey",
						Boolean.class,
						"Present Menu Via * Key",
						"com_evleren_panel_server_core_asterisk_model_AsteriskConferenceRoom_PresentMenuViaStarKey",
						5));
		getPbxModel().addConfRoomPropertyDescriptor(
				new PropertyDescriptor("record", Boolean.class,
						"Record",
						"com_evleren_panel_server_core_asterisk_model_AsteriskConferenceRoom_Record",
						6));
	}

	/********************** ACTIONS **********************/

	public ActionHandler getActionHandler() {
		// Delegates on each call rather than caching, so callers get whatever handler the manager
		// holds at that time.
		return asteriskManager.getActionHandler();
	}
}
