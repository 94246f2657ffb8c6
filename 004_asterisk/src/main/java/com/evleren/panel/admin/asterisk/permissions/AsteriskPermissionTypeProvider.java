/*
 * Registers the telephony permission model with a PermissionConfigurationService and removes it
 * again. Static anonymous BaseGroup instances supply each group's title key and sort order, and
 * static sets list which target classes a permission may point at. startup() builds every
 * permission type from a name, a group, an integer and, for most of them, a target set. It stores
 * each type in a field and registers it right away. shutdown() hands those same stored instances
 * back for removal. The service must be set before startup(), and startup() must run before
 * shutdown(), or the calls see null fields.
 */
package com.evleren.panel.admin.asterisk.permissions;

import com.evleren.panel.admin.service.permissions.BaseOwnedPermissionType;
import com.evleren.panel.admin.service.permissions.BasePermissionType;
import com.evleren.panel.admin.service.permissions.BaseSelfPermissionType;
import com.evleren.panel.admin.service.permissions.PermissionConfigurationService;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfRoomConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskParkingLotConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskQueueConfiguration;
import com.evleren.panel.lib.admin.model.PermissionTarget;
import com.evleren.panel.lib.admin.model.PermissionType;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserGroupConfiguration;

import java.util.HashSet;
import java.util.Set;

/**
 * Groups and target sets are static and shared by every instance of this provider; the permission
 * type objects are per instance and exist only after startup().
 */
public class AsteriskPermissionTypeProvider {

	/**
	 * I18n key for the extension target display name.
	 */
	private static final String I18N_KEY_EXT_TARGET_DISPLAY_NAME = "com.evleren.panel.admin.permissions.target.type.extension.display_name";
	
	/**
	 * I18n key for the queue target display name.
	 */
	private static final String I18N_KEY_QUEUE_TARGET_DISPLAY_NAME = "com.evleren.panel.admin.permissions.target.type.queue.display_name";
	
	/**
	 * I18n key for the parking lot target display name.
	 */
	private static final String I18N_KEY_PARKING_LOT_TARGET_DISPLAY_NAME = "com.evleren.panel.admin.permissions.target.type.parking_lot.display_name";
	
	/**
	 * I18n key for the conf. room target display name.
	 */
	private static final String I18N_KEY_CONF_ROOM_TARGET_DISPLAY_NAME = "com.evleren.panel.admin.permissions.target.type.conf_room.display_name";
	
	/**
	 * Permission configuration service. 
	 */
	private PermissionConfigurationService configurationService;

	/**
	 * Set the permission configuration service.
	 * 
	 * @param service Permission configuration service.
	 */
	public void setPermissionConfigurationService(PermissionConfigurationService service) {
		// Must be called before startup() or shutdown(), which dereference this field directly and
		// would throw NullPointerException while it is null. Swapping the service between
		// startup() and shutdown() would send the removals to a different service than the one
		// that received the registrations.
		configurationService = service;
	}
	
	/**
	 * Miscellaneous permission group.
	 */
	public static final PermissionType.Group MISC = new PermissionType.BaseGroup() {

		/**
		 * @return {@inheritDoc}
		 * 
		 * @see com.evleren.panel.lib.admin.model.PermissionType.Group#getTitleI18nKey()
		 */
		@Override
		public String getTitleI18nKey() {
			// Only the key is returned; turning it into display text happens wherever the group
			// title is resolved.
			return "com.evleren.panel.admin.permissions.group.pbx_general.title";
		}

		/**
		 * @return {@inheritDoc}
		 * 
		 * @see com.evleren.panel.lib.admin.model.PermissionType.Group#getSortOrder()
		 */
		@Override
		public int getSortOrder() {
			// 100 is the largest group sort order in this class. The full set is CALLING 20,
			// CALL_STATE 30, TRANSFER 40, CALL_OPS 50, EXT_OPS 55, VOICEMAIL 60, RECORDING 70,
			// CONF_ROOM 80, AGENT 90, MISC 100.
			return 100;
		}		
	};
	
	/**
	 * Call state permission group.
	 */
	public static final PermissionType.Group CALL_STATE = new PermissionType.BaseGroup() {

		/**
		 * @return {@inheritDoc}
		 * 
		 * @see com.evleren.panel.lib.admin.model.PermissionType.Group#getTitleI18nKey()
		 */
		@Override
		public String getTitleI18nKey() {
			return "com.evleren.panel.admin.permissions.group.pbx_call_state.title";
		}

		/**
		 * @return {@inheritDoc}
		 * 
		 * @see com.evleren.panel.lib.admin.model.PermissionType.Group#getSortOrder()
		 */
		@Override
		public int getSortOrder() {
			// Group ordering comes from this number, not from declaration order: CALL_STATE is
			// declared after MISC yet has 30, next to CALLING's 20.
			return 30;
		}
	};
	
	/**
	 * Calling permission group.
	 */
	public static final PermissionType.Group CALLING = new PermissionType.BaseGroup() {

		/**
		 * @return {@inheritDoc}
		 * 
		 * @see com.evleren.panel.lib.admin.model.PermissionType.Group#getTitleI18nKey()
		 */
		@Override
		public String getTitleI18nKey() {			
			return "com.evleren.panel.admin.permissions.group.pbx_call.title";
		}

		/**
		 * @return {@inheritDoc}
		 * 
		 * @see com.evleren.panel.lib.admin.model.PermissionType.Group#getSortOrder()
		 */
		@Override
		public int getSortOrder() {
			// 20 is the smallest group sort order defined here.
			return 20;
		}
	};
	
	/**
	 * Transfer permission group.
	 */
	public static final PermissionType.Group TRANSFER = new PermissionType.BaseGroup() {

		/**
		 * @return {@inheritDoc}
		 * 
		 * @see com.evleren.panel.lib.admin.model.PermissionType.Group#getTitleI18nKey()
		 */
		@Override
		public String getTitleI18nKey() {			
			return "com.evleren.panel.admin.permissions.group.pbx_transfer.title";		
		}

		/**
		 * @return {@inheritDoc}
		 * 
		 * @see com.evleren.panel.lib.admin.model.PermissionType.Group#getSortOrder()
		 */
		@Override
		public int getSortOrder() {
			// TRANSFER holds both the "to" and the "from" transfer types, which are told apart by
			// their type sort numbers in startup().
			return 40;
		}
	};
	
	/**
	 * Call operations permission group.
	 */
	public static final PermissionType.Group CALL_OPS = new PermissionType.BaseGroup() {

		/**
		 * @return {@inheritDoc}
		 * 
		 * @see com.evleren.panel.lib.admin.model.PermissionType.Group#getTitleI18nKey()
		 */
		@Override
		public String getTitleI18nKey() {			
			return "com.evleren.panel.admin.permissions.group.pbx_callops.title";
		}

		/**
		 * @return {@inheritDoc}
		 * 
		 * @see com.evleren.panel.lib.admin.model.PermissionType.Group#getSortOrder()
		 */
		@Override
		public int getSortOrder() {
			// The value 50 leaves a gap of 5 that EXT_OPS uses.
			return 50;
		}
	};
	
	/**
	 * Extension operations permission group.
	 */
	public static final PermissionType.Group EXT_OPS = new PermissionType.BaseGroup() {

		/**
		 * @return {@inheritDoc}
		 * 
		 * @see com.evleren.panel.lib.admin.model.PermissionType.Group#getTitleI18nKey()
		 */
		@Override
		public String getTitleI18nKey() {			
			return "com.evleren.panel.admin.permissions.group.pbx_extops.title";
		}

		/**
		 * @return {@inheritDoc}
		 * 
		 * @see com.evleren.panel.lib.admin.model.PermissionType.Group#getSortOrder()
		 */
		@Override
		public int getSortOrder() {
			// 55 places this group between CALL_OPS (50) and VOICEMAIL (60) without renumbering
			// either neighbour.
			return 55;
		}
	};
	
	/**
	 * Voicemail permission group.
	 */
	public static final PermissionType.Group VOICEMAIL = new PermissionType.BaseGroup() {

		/**
		 * @return {@inheritDoc}
		 * 
		 * @see com.evleren.panel.lib.admin.model.PermissionType.Group#getTitleI18nKey()
		 */
		@Override
		public String getTitleI18nKey() {			
			return "com.evleren.panel.admin.permissions.group.pbx_voicemail.title";
		}

		/**
		 * @return {@inheritDoc}
		 * 
		 * @see com.evleren.panel.lib.admin.model.PermissionType.Group#getSortOrder()
		 */
		@Override
		public int getSortOrder() {
			// VOICEMAIL gets types targeting extTargets and one self type, voicemailNotify.
			return 60;
		}
	};
	
	/**
	 * Recording permission group.
	 */
	public static final PermissionType.Group RECORDING = new PermissionType.BaseGroup() {

		/**
		 * @return {@inheritDoc}
		 * 
		 * @see com.evleren.panel.lib.admin.model.PermissionType.Group#getTitleI18nKey()
		 */
		@Override
		public String getTitleI18nKey() {			
			return "com.evleren.panel.admin.permissions.group.pbx_recording.title";
		}
		
		/**
		 * @return {@inheritDoc}
		 * 
		 * @see com.evleren.panel.lib.admin.model.PermissionType.Group#getSortOrder()
		 */
		@Override
		public int getSortOrder() {
			// RECORDING gets four types, all using extTargets.
			return 70;
		}
	};
	
	/**
	 * Conference room permission group.
	 */
	public static final PermissionType.Group CONF_ROOM = new PermissionType.BaseGroup() {
	
		/**
		 * @return {@inheritDoc}
		 * 
		 * @see com.evleren.panel.lib.admin.model.PermissionType.Group#getTitleI18nKey()
		 */
		@Override
		public String getTitleI18nKey() {
			return "com.evleren.panel.admin.permissions.group.pbx_confroom.title";
		}
	
		/**
		 * @return {@inheritDoc}
		 * 
		 * @see com.evleren.panel.lib.admin.model.PermissionType.Group#getSortOrder()
		 */
		@Override
		public int getSortOrder() {
			// CONF_ROOM mixes one self type (confRoomCreate) with types limited to roomTargets.
			return 80;
		}
	};
	
	/**
	 * Agent permission group.
	 */
	public static final PermissionType.Group AGENT = new PermissionType.BaseGroup() {
		
		/**
		 * @return {@inheritDoc}
		 * 
		 * @see com.evleren.panel.lib.admin.model.PermissionType.Group#getTitleI18nKey()
		 */
		@Override
		public String getTitleI18nKey() {
			return "com.evleren.panel.admin.permissions.group.pbx_agent.title";
		}
		
		/**
		 * @return {@inheritDoc}
		 * 
		 * @see com.evleren.panel.lib.admin.model.PermissionType.Group#getSortOrder()
		 */
		@Override
		public int getSortOrder() {
			// 90 places AGENT last before MISC.
			return 90;
		}
	};
	
	/**
	 * Targets for extension-scoped permissions: extension configurations plus users and user
	 * groups. It is built as an anonymous HashSet subclass filled in an instance initializer, and
	 * the same set instance is passed to many permission types in startup().
	 */
	private static final Set<Class<? extends PermissionTarget>> extTargets = new HashSet<Class<? extends PermissionTarget>>() {

		{
			add(AsteriskExtensionConfiguration.class);
			add(UserConfiguration.class);
			add(UserGroupConfiguration.class);
		}
		
		// The anonymous subclass inherits Serializable from HashSet, so it declares its own
		// serialVersionUID.
		private static final long serialVersionUID = -861366466617306724L;
	};
	
	/**
	 * Users and user groups only, without extension configurations; the cell phone originate and
	 * transfer types use it.
	 */
	private static final Set<Class<? extends PermissionTarget>> userTargets = new HashSet<Class<? extends PermissionTarget>>() {

		{
			add(UserConfiguration.class);
			add(UserGroupConfiguration.class);
		}
		
		private static final long serialVersionUID = -6012130185023779586L;
	};	
	
	/**
	 * Only parking lot configurations; every parking lot type uses it with BasePermissionType.
	 */
	private static final Set<Class<? extends PermissionTarget>> lotTargets = new HashSet<Class<? extends PermissionTarget>>() {

		{
			add(AsteriskParkingLotConfiguration.class);
		}
		
		private static final long serialVersionUID = -4427948736555121693L;
	};
	
	/**
	 * Only conference room configurations; it is used by the view, originate and transfer types
	 * and by the mute and kick types.
	 */
	private static final Set<Class<? extends PermissionTarget>> roomTargets = new HashSet<Class<? extends PermissionTarget>>() {

		{
			add(AsteriskConfRoomConfiguration.class);
		}
		
		private static final long serialVersionUID = -8910310434157018637L;
	};
	
	/**
	 * Only queue configurations; the queue view, originate and transfer types use it.
	 */
	private static final Set<Class<? extends PermissionTarget>> queueTargets = new HashSet<Class<? extends PermissionTarget>>() {

		{
			add(AsteriskQueueConfiguration.class);
		}
		
		private static final long serialVersionUID = 8633624199394943787L;
	};
	
	/**
	 * The union of extTargets and queueTargets: AsteriskExtensionConfiguration, UserConfiguration,
	 * UserGroupConfiguration and AsteriskQueueConfiguration. Static fields initialize in textual
	 * order, so this declaration must stay below both sets it copies; moved above them, addAll
	 * would get null and class initialization would fail.
	 */
	private static final Set<Class<? extends PermissionTarget>> agentTargets = new HashSet<Class<? extends PermissionTarget>>() {

		{
			addAll(extTargets);
			addAll(queueTargets);
		}
		
		private static final long serialVersionUID = -861366466617306724L;
	};
	
	/**
	 * All PermissionType fields stay null until startup() assigns them. They exist so shutdown()
	 * can pass the exact instances that were registered.
	 */
	private PermissionType createExtensionGroup;
	
	/**
	 * Types for starting calls, all in the CALLING group.
	 */
	private PermissionType extensionOriginateTo;
	private PermissionType extensionOriginateFrom;
	private PermissionType voicemailOriginateTo;
	private PermissionType parkingLotOriginateTo;
	private PermissionType confRoomOriginateTo;
	private PermissionType queueOriginateTo;
	private PermissionType cellPhoneOriginateTo;
	
	/**
	 * Types for seeing call state, all in the CALL_STATE group.
	 */
	private PermissionType extensionView;
	private PermissionType extensionViewCallerId;
	private PermissionType parkingLotView;
	private PermissionType confRoomView;
	private PermissionType queueView;
	
	/**
	 * Transfer destinations; their "from" counterparts follow, and voicemailTransferTo has none.
	 */
	private PermissionType extensionTransferTo;
	private PermissionType cellPhoneTransferTo;
	private PermissionType parkingLotTransferTo;
	private PermissionType confRoomTransferTo;
	private PermissionType queueTransferTo;
	
	private PermissionType extensionTransferFrom;
	private PermissionType cellPhoneTransferFrom;
	private PermissionType parkingLotTransferFrom;
	private PermissionType confRoomTransferFrom;
	private PermissionType queueTransferFrom;
	
	private PermissionType voicemailTransferTo;
	
	/**
	 * callHangup is created last in CALL_OPS (60), although it is declared here first.
	 */
	private PermissionType callHangup;
	
	private PermissionType callHold;
	
	private PermissionType callRecord;
	
	/**
	 * Three barge variants, registered with CALL_OPS numbers 30, 40 and 50.
	 */
	private PermissionType callBarge;
	private PermissionType callBargeAgentOnly;
	private PermissionType callBargeUnmute;
	
	private PermissionType extSetDefault;
	private PermissionType extSetDnd;
	
	/**
	 * voicemailNotify is a self type, while the other six voicemail fields get owned types over
	 * extTargets.
	 */
	private PermissionType voicemailListen;
	private PermissionType voicemailCallBack;
	private PermissionType voicemailDelete;
	private PermissionType voicemailDownload;
	private PermissionType voicemailMove;
	private PermissionType voicemailForwardFrom;
	private PermissionType voicemailNotify;
	
	private PermissionType recordingView;
	private PermissionType recordingListen;
	private PermissionType recordingDelete;
	private PermissionType recordingDownload;
	
	private PermissionType confRoomCreate;
	private PermissionType confRoomMuteUser;
	private PermissionType confRoomKickUser;
	
	/**
	 * agentLogin is built with agentTargets; agentPause and agentSetPenalty are built with the
	 * narrower extTargets.
	 */
	private PermissionType agentLogin;
	private PermissionType agentPause;
	private PermissionType agentSetPenalty;	
	
	/**
	 * Register the permission target classes and all permission types.
	 */
	public void startup() {
		
		// Target classes are registered before any permission type. Each takes its display-name
		// i18n key and null as the third argument. UserConfiguration and UserGroupConfiguration
		// appear in the target sets but are not registered here.
		configurationService.addPermissionTargetClass(AsteriskExtensionConfiguration.class, I18N_KEY_EXT_TARGET_DISPLAY_NAME, null);
		configurationService.addPermissionTargetClass(AsteriskQueueConfiguration.class, I18N_KEY_QUEUE_TARGET_DISPLAY_NAME, null);
		configurationService.addPermissionTargetClass(AsteriskParkingLotConfiguration.class, I18N_KEY_PARKING_LOT_TARGET_DISPLAY_NAME, null);
		configurationService.addPermissionTargetClass(AsteriskConfRoomConfiguration.class, I18N_KEY_CONF_ROOM_TARGET_DISPLAY_NAME, null);
		
		// Each type is constructed, kept in its field, then registered. Extension, user-facing,
		// call, voicemail, recording and agent permissions use BaseOwnedPermissionType; parking
		// lot, conference room and queue ones use BasePermissionType with the matching
		// single-class set. Within CALLING the integer steps 10, 20, ... 70 in the order the types
		// are built.
		extensionOriginateTo = new BaseOwnedPermissionType("extensionOriginateTo", CALLING, 10, extTargets);
		configurationService.addPermissionType(extensionOriginateTo);
		
		extensionOriginateFrom = new BaseOwnedPermissionType("extensionOriginateFrom", CALLING, 20, extTargets);
		configurationService.addPermissionType(extensionOriginateFrom);
		
		// Voicemail originate is scoped with extTargets; no separate voicemail target class is
		// registered.
		voicemailOriginateTo = new BaseOwnedPermissionType("voicemailOriginateTo", CALLING, 30, extTargets);
		configurationService.addPermissionType(voicemailOriginateTo);
		
		// Parking lot, conference room and queue originate types accept only their own single
		// target class.
		parkingLotOriginateTo = new BasePermissionType("parkingLotOriginateTo", CALLING, 40, lotTargets);
		configurationService.addPermissionType(parkingLotOriginateTo);
		
		confRoomOriginateTo = new BasePermissionType("confRoomOriginateTo", CALLING, 50, roomTargets);
		configurationService.addPermissionType(confRoomOriginateTo);
		
		queueOriginateTo = new BasePermissionType("queueOriginateTo", CALLING, 60, queueTargets);
		configurationService.addPermissionType(queueOriginateTo);
		
		// Uses userTargets, so an extension configuration cannot be chosen as its target.
		cellPhoneOriginateTo = new BaseOwnedPermissionType("cellPhoneOriginateTo", CALLING, 70, userTargets);
		configurationService.addPermissionType(cellPhoneOriginateTo);
		
		// CALL_STATE numbering restarts at 10; the integer only needs to be distinct within a
		// group.
		extensionView = new BaseOwnedPermissionType("extensionView", CALL_STATE, 10, extTargets);
		configurationService.addPermissionType(extensionView);

		extensionViewCallerId = new BaseOwnedPermissionType("extensionViewCallerId", CALL_STATE, 20, extTargets);
		configurationService.addPermissionType(extensionViewCallerId);
		
		parkingLotView = new BasePermissionType("parkingLotView", CALL_STATE, 30, lotTargets);
		configurationService.addPermissionType(parkingLotView);
		
		confRoomView = new BasePermissionType("confRoomView", CALL_STATE, 40, roomTargets);
		configurationService.addPermissionType(confRoomView);
		
		queueView = new BasePermissionType("queueView", CALL_STATE, 50, queueTargets);
		configurationService.addPermissionType(queueView);
		
		// The "to" transfer types use 10, 20, 30, 40, 50, and voicemailTransferTo takes 60.
		extensionTransferTo = new BaseOwnedPermissionType("extensionTransferTo", TRANSFER, 10, extTargets);
		configurationService.addPermissionType(extensionTransferTo);
		
		cellPhoneTransferTo = new BaseOwnedPermissionType("cellPhoneTransferTo", TRANSFER, 20, userTargets);
		configurationService.addPermissionType(cellPhoneTransferTo);
		
		parkingLotTransferTo = new BasePermissionType("parkingLotTransferTo", TRANSFER, 30, lotTargets);
		configurationService.addPermissionType(parkingLotTransferTo);
		
		confRoomTransferTo = new BasePermissionType("confRoomTransferTo", TRANSFER, 40, roomTargets);
		configurationService.addPermissionType(confRoomTransferTo);
		
		queueTransferTo = new BasePermissionType("queueTransferTo", TRANSFER, 50, queueTargets);
		configurationService.addPermissionType(queueTransferTo);
		
		voicemailTransferTo = new BaseOwnedPermissionType("voicemailTransferTo", TRANSFER, 60, extTargets);
		configurationService.addPermissionType(voicemailTransferTo);
		
		// Each "from" type takes its "to" partner's number plus one. For example,
		// extensionTransferFrom at 11 falls between extensionTransferTo at 10 and
		// cellPhoneTransferTo at 20, so each pair sits together when sorted by number.
		extensionTransferFrom = new BaseOwnedPermissionType("extensionTransferFrom", TRANSFER, 11, extTargets);
		configurationService.addPermissionType(extensionTransferFrom);
		
		// Same target set as cellPhoneTransferTo: users and user groups only.
		cellPhoneTransferFrom = new BaseOwnedPermissionType("cellPhoneTransferFrom", TRANSFER, 21, userTargets);
		configurationService.addPermissionType(cellPhoneTransferFrom);
		
		parkingLotTransferFrom = new BasePermissionType("parkingLotTransferFrom", TRANSFER, 31, lotTargets);
		configurationService.addPermissionType(parkingLotTransferFrom);
		
		confRoomTransferFrom = new BasePermissionType("confRoomTransferFrom", TRANSFER, 41, roomTargets);
		configurationService.addPermissionType(confRoomTransferFrom);
		
		queueTransferFrom = new BasePermissionType("queueTransferFrom", TRANSFER, 51, queueTargets);
		configurationService.addPermissionType(queueTransferFrom);
		
		// CALL_OPS types are all owned types over extTargets, numbered 10 to 60; callHangup gets
		// 60 here.
		callHold = new BaseOwnedPermissionType("callHold", CALL_OPS, 10, extTargets);
		configurationService.addPermissionType(callHold);
		
		callRecord = new BaseOwnedPermissionType("callRecord", CALL_OPS, 20, extTargets);
		configurationService.addPermissionType(callRecord);
		
		callBarge = new BaseOwnedPermissionType("callBarge", CALL_OPS, 30, extTargets);
		configurationService.addPermissionType(callBarge);

		callBargeAgentOnly = new BaseOwnedPermissionType("callBargeAgentOnly", CALL_OPS, 40, extTargets);
		configurationService.addPermissionType(callBargeAgentOnly);
		
		callBargeUnmute = new BaseOwnedPermissionType("callBargeUnmute", CALL_OPS, 50, extTargets);
		configurationService.addPermissionType(callBargeUnmute);
		
		callHangup = new BaseOwnedPermissionType("callHangup", CALL_OPS, 60, extTargets);
		configurationService.addPermissionType(callHangup);
		
		// The registered name is "extensionSetDefault", not the field name, and the same spelling
		// applies to "extensionSetDnd". BaseSelfPermissionType takes no target set.
		extSetDefault = new BaseSelfPermissionType("extensionSetDefault", EXT_OPS, 10);
		configurationService.addPermissionType(extSetDefault);
		
		// Do-not-disturb is scoped per extension, user or group, unlike the self-only set-default
		// type.
		extSetDnd = new BaseOwnedPermissionType("extensionSetDnd", EXT_OPS, 20, extTargets);
		configurationService.addPermissionType(extSetDnd);
		
		// VOICEMAIL types 10 to 60 are owned types over extTargets; voicemailNotify at 70 is the
		// only self type in the group.
		voicemailListen = new BaseOwnedPermissionType("voicemailListen", VOICEMAIL, 10, extTargets);
		configurationService.addPermissionType(voicemailListen);
		
		voicemailDownload = new BaseOwnedPermissionType("voicemailDownload", VOICEMAIL, 20, extTargets);
		configurationService.addPermissionType(voicemailDownload);
		
		voicemailMove = new BaseOwnedPermissionType("voicemailMove", VOICEMAIL, 30, extTargets);
		configurationService.addPermissionType(voicemailMove);
		
		voicemailDelete = new BaseOwnedPermissionType("voicemailDelete", VOICEMAIL, 40, extTargets);
		configurationService.addPermissionType(voicemailDelete);
		
		voicemailForwardFrom = new BaseOwnedPermissionType("voicemailForwardFrom", VOICEMAIL, 50, extTargets);
		configurationService.addPermissionType(voicemailForwardFrom);
		
		voicemailCallBack = new BaseOwnedPermissionType("voicemailCallBack", VOICEMAIL, 60, extTargets);
		configurationService.addPermissionType(voicemailCallBack);
		
		voicemailNotify = new BaseSelfPermissionType("voicemailNotify", VOICEMAIL, 70);
		configurationService.addPermissionType(voicemailNotify);
		
		// All four recording types share extTargets and number 10 to 40.
		recordingView = new BaseOwnedPermissionType("recordingView", RECORDING, 10, extTargets);
		configurationService.addPermissionType(recordingView);
		
		recordingListen = new BaseOwnedPermissionType("recordingListen", RECORDING, 20, extTargets);
		configurationService.addPermissionType(recordingListen);
		
		recordingDownload = new BaseOwnedPermissionType("recordingDownload", RECORDING, 30, extTargets);
		configurationService.addPermissionType(recordingDownload);
		
		recordingDelete = new BaseOwnedPermissionType("recordingDelete", RECORDING, 40, extTargets);
		configurationService.addPermissionType(recordingDelete);
		
		// Creating a conference room has no target set, while muting and kicking are limited to
		// conference room configurations.
		confRoomCreate = new BaseSelfPermissionType("confRoomCreate", CONF_ROOM, 10);
		configurationService.addPermissionType(confRoomCreate);
		
		confRoomMuteUser = new BasePermissionType("confRoomMuteUser", CONF_ROOM, 20, roomTargets);
		configurationService.addPermissionType(confRoomMuteUser);
		
		confRoomKickUser = new BasePermissionType("confRoomKickUser", CONF_ROOM, 30, roomTargets);
		configurationService.addPermissionType(confRoomKickUser);
		
		// The only type built with agentTargets, so it alone can point at queue configurations as
		// well as extensions, users and groups.
		agentLogin = new BaseOwnedPermissionType("agentLogin", AGENT, 10, agentTargets);
		configurationService.addPermissionType(agentLogin);
		
		// Pause and penalty use extTargets, so queue configurations cannot be chosen as their
		// targets.
		agentPause = new BaseOwnedPermissionType("agentPause", AGENT, 20, extTargets);
		configurationService.addPermissionType(agentPause);
		
		agentSetPenalty = new BaseOwnedPermissionType("agentSetPenalty", AGENT, 30, extTargets);
		configurationService.addPermissionType(agentSetPenalty);		
		
		// Registered last and the only MISC type here; its integer is 70 even though it has no
		// siblings in MISC.
		createExtensionGroup = new BaseSelfPermissionType("createExtensionGroup", MISC, 70);
		configurationService.addPermissionType(createExtensionGroup);		
	}
	
	/**
	 * Unregister all permission types and permission target classes.
	 */
	public void shutdown() {
	
		// Removes the instances stored by startup(). Called without a prior startup(), every
		// argument here is null.
		configurationService.removePermissionType(createExtensionGroup);
		
		// Removal order follows the field groupings rather than startup()'s creation order. Every
		// type created in startup() appears once below.
		configurationService.removePermissionType(extensionOriginateTo);
		configurationService.removePermissionType(extensionOriginateFrom);
		configurationService.removePermissionType(voicemailOriginateTo);
		configurationService.removePermissionType(parkingLotOriginateTo);
		configurationService.removePermissionType(confRoomOriginateTo);
		configurationService.removePermissionType(queueOriginateTo);
		configurationService.removePermissionType(cellPhoneOriginateTo);
		
		configurationService.removePermissionType(extensionView);
		configurationService.removePermissionType(extensionViewCallerId);
		configurationService.removePermissionType(parkingLotView);
		configurationService.removePermissionType(confRoomView);
		configurationService.removePermissionType(queueView);
		
		// All twelve transfer types, "to" and "from", are removed together.
		configurationService.removePermissionType(extensionTransferTo);
		configurationService.removePermissionType(cellPhoneTransferTo);
		configurationService.removePermissionType(parkingLotTransferTo);
		configurationService.removePermissionType(confRoomTransferTo);
		configurationService.removePermissionType(queueTransferTo);
		configurationService.removePermissionType(voicemailTransferTo);
		configurationService.removePermissionType(extensionTransferFrom);
		configurationService.removePermissionType(cellPhoneTransferFrom);
		configurationService.removePermissionType(parkingLotTransferFrom);
		configurationService.removePermissionType(confRoomTransferFrom);
		configurationService.removePermissionType(queueTransferFrom);
		
		// callHangup, callHold, callRecord and the three barge types are the six CALL_OPS types
		// built in startup().
		configurationService.removePermissionType(callHangup);
		
		configurationService.removePermissionType(callHold);
		configurationService.removePermissionType(callRecord);
		
		configurationService.removePermissionType(callBarge);
		configurationService.removePermissionType(callBargeAgentOnly);
		configurationService.removePermissionType(callBargeUnmute);

		// The registered types for "extensionSetDefault" and "extensionSetDnd" are removed through
		// their fields.
		configurationService.removePermissionType(extSetDefault);
		configurationService.removePermissionType(extSetDnd);
		
		// All seven voicemail types, including the self type voicemailNotify.
		configurationService.removePermissionType(voicemailListen);
		configurationService.removePermissionType(voicemailDownload);
		configurationService.removePermissionType(voicemailDelete);
		configurationService.removePermissionType(voicemailMove);
		configurationService.removePermissionType(voicemailForwardFrom);
		configurationService.removePermissionType(voicemailNotify);
		configurationService.removePermissionType(voicemailCallBack);
		
		// The four recording types.
		configurationService.removePermissionType(recordingView);
		configurationService.removePermissionType(recordingListen);
		configurationService.removePermissionType(recordingDownload);
		configurationService.removePermissionType(recordingDelete);
		
		// The conference room self, mute and kick types.
		configurationService.removePermissionType(confRoomCreate);
		configurationService.removePermissionType(confRoomMuteUser);
		configurationService.removePermissionType(confRoomKickUser);
		
		// The three agent types, including agentLogin with its wider target set.
		configurationService.removePermissionType(agentLogin);
		configurationService.removePermissionType(agentPause);
		configurationService.removePermissionType(agentSetPenalty);		
		
		// Target classes are removed only after every type that lists them, reversing startup(),
		// where the classes were added before any type.
		configurationService.removePermissionTargetClass(AsteriskExtensionConfiguration.class);
		configurationService.removePermissionTargetClass(AsteriskQueueConfiguration.class);
		configurationService.removePermissionTargetClass(AsteriskParkingLotConfiguration.class);
		configurationService.removePermissionTargetClass(AsteriskConfRoomConfiguration.class);	
	}
}
