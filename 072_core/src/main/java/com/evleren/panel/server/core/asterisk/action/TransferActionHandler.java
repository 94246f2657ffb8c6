/*
 * Turns operator-panel transfer, hold and barge requests into ordered lists of Asterisk manager
 * requests for one call segment. The public handle method dispatches on the request's runtime type
 * to a private overload. Each overload looks up the call segment, the destination and the
 * requesting user in the shared PBX and core models, runs permission checks and resolves the
 * destination's Asterisk configuration. Every overload then calls redirectToDestination, which
 * picks the channel to move through getTransferringCallSegment and emits SetVar requests followed
 * by one redirect or attended-transfer request. The requests are only built and returned to the
 * caller; the park, attended and barge paths also change variables or the talk type on model
 * objects directly.
 */
package com.evleren.panel.server.core.asterisk.action;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfRoomConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskParkingLotConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskQueueConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskUserConfRoomConfiguration;
import com.evleren.panel.lib.asterisk.model.AsteriskChannel;
import com.evleren.panel.lib.asterisk.request.ManagerMessageRequest;
import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.core.model.CoreServerModel;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.BargerCallSegment;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.ConferenceRoom;
import com.evleren.panel.lib.pbx.model.Device;
import com.evleren.panel.lib.pbx.model.ExtendedCallSegment;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.PBXModel;
import com.evleren.panel.lib.pbx.model.ParkingLot;
import com.evleren.panel.lib.pbx.model.Queue;
import com.evleren.panel.lib.pbx.model.Variable;
import com.evleren.panel.lib.pbx.request.ActionException;
import com.evleren.panel.lib.pbx.request.transfer.HoldToggleRequest;
import com.evleren.panel.lib.pbx.request.transfer.SetBargeTalkTypeRequest;
import com.evleren.panel.lib.pbx.request.transfer.TransferRequest;
import com.evleren.panel.lib.pbx.request.transfer.TransferToConferenceRoomRequest;
import com.evleren.panel.lib.pbx.request.transfer.TransferToExtensionRequest;
import com.evleren.panel.lib.pbx.request.transfer.TransferToNumberRequest;
import com.evleren.panel.lib.pbx.request.transfer.TransferToParkingLotRequest;
import com.evleren.panel.lib.pbx.request.transfer.TransferToQueueRequest;
import com.evleren.panel.lib.pbx.request.transfer.TransferToVoiceMailRequest;
import com.evleren.panel.server.core.api.framework.permission.CoreServerPermissionService;
import com.evleren.panel.server.core.asterisk.driver.AsteriskDriver;

import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.asteriskjava.manager.action.AtxferAction;
import org.asteriskjava.manager.action.RedirectAction;
import org.asteriskjava.manager.action.SetVarAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-request state; its three fields are set once in the constructor and only read
 * afterwards.
 */
public class TransferActionHandler {
	/**
	 * Source of the Asterisk manager and of the device, parking lot, queue, conference room and
	 * call segment drivers that map model objects to configurations and channels.
	 */
	private final AsteriskDriver mainAsteriskDriver;
	/**
	 * Cached at construction and used only to look up the requesting user by id.
	 */
	private final CoreServerModel coreServerModel;
	/**
	 * Cached at construction; it answers every can(user, permission, target) check in this class.
	 */
	private final CoreServerPermissionService permissionService;
	
	private static final Logger logger = 
		LoggerFactory.getLogger(TransferActionHandler.class);
	
	/**
	 * The driver's Asterisk manager must already expose its core model and permission services,
	 * because both are fetched here once and kept for the life of the handler.
	 */
	public TransferActionHandler(AsteriskDriver mainAsteriskDriver) {
		this.mainAsteriskDriver = mainAsteriskDriver;
		this.coreServerModel = this.mainAsteriskDriver
			.getAsteriskManager()
			.getCoreServerModelService()
			.getCoreServerModel();
		this.permissionService = this.mainAsteriskDriver
			.getAsteriskManager()
			.getPermissionEngineService();
	}
	
	/**
	 * Fetched on every call rather than cached like the core model, so each lookup sees whatever
	 * PBX model the service holds at that moment.
	 */
	private PBXModel getPbxModel() {
		return this.mainAsteriskDriver
			.getAsteriskManager()
			.getPbxModelService()
			.getCoreServerPbxModel();
	}
	
	/**
	 * The casts select the private overloads at compile time, so these calls do not recurse back
	 * into this method. Any TransferRequest subtype not listed here yields null rather than an
	 * exception, so callers must handle a null list.
	 */
	public List<ManagerMessageRequest> handle(final TransferRequest request) throws ActionException {
		if (request instanceof TransferToExtensionRequest) {
			return this.handle((TransferToExtensionRequest)request);
		} else if (request instanceof TransferToNumberRequest) {
			return this.handle((TransferToNumberRequest)request);
		} else if (request instanceof TransferToParkingLotRequest) {
			return this.handle((TransferToParkingLotRequest)request);
		} else if (request instanceof TransferToQueueRequest) {
			return this.handle((TransferToQueueRequest)request);
		} else if (request instanceof TransferToConferenceRoomRequest) {
			return this.handle((TransferToConferenceRoomRequest)request);
		} else if (request instanceof TransferToVoiceMailRequest) {
			return this.handle((TransferToVoiceMailRequest)request);
		} else if (request instanceof HoldToggleRequest) {
			return this.handle((HoldToggleRequest)request);
		} else if (request instanceof SetBargeTalkTypeRequest) {
			return this.handle((SetBargeTalkTypeRequest)request);
		} else {
			return null;
		}
	}

	/**
	 * Transfers to an extension, blind or attended according to request.isAttended(). Checks run
	 * in this order: call segment, destination extension, user, source permission, destination
	 * permission 'extensionTransferTo', then the extension's Asterisk configuration. The first
	 * failure throws and nothing is returned.
	 */
	private List<ManagerMessageRequest> handle(TransferToExtensionRequest request) throws ActionException {
		/* Get call segment */
		final CallSegment callSegment = this.getLocalCallSegment(request);
		if (callSegment == null)
			throw new ActionException("Could not find call segment.");

		/* Get destination extension */
		final Extension extension = this.getPbxModel()
			.getExtensions()
			.get("id", request.getDestinationExtensionId());
		if (extension == null)
			throw new ActionException("Failed to locate extension");
		
		/* Get the requesting user */
		final User requestingUser = this.coreServerModel
			.getUsers()
			.get("id", request.getRequestingUserId());
		if (requestingUser == null)
			throw new ActionException(new StringBuilder()
				.append("Failed to locate user with id ")
				.append(request.getRequestingUserId())
				.toString());
		
		/* Check permission */
		this.checkCallSegmentContainerPermission(request.getCallSegmentId(), requestingUser, "extensionTransferFrom");
		// The source check goes through checkCallSegmentContainerPermission and throws on its own;
		// this destination check is made against the extension object itself.
		if (!this.permissionService.can(requestingUser, "extensionTransferTo", extension))
			throw new AccessControlException("You don't have permission to transfer calls to that extension.");
		
		/* Get the extension configuration */
		AsteriskExtensionConfiguration asteriskDestinationExtensionConfiguration = null;
		// The assignment inside the condition both stores the configuration and rejects a null
		// one.
		if ((asteriskDestinationExtensionConfiguration = 
			this.mainAsteriskDriver.getDeviceDriver().getAsteriskExtensionConfigurationFromExtension(extension)) == null)
			throw new ActionException("Failed to locate the destination extension configuration");
		
		/* See if this extension uses auto-answer... */
		IndexedCollection<Extension> userExtensions = requestingUser.getCollection(
			"com.evleren.panel.pbx.user.param.ext_collection",
			Extension.class);
		// Auto-answer is requested only when the destination peer name does not start with
		// 'PJSIP', its configuration enables auto-answer, and the destination is one of the
		// requesting user's own extensions. For example, a non-PJSIP peer set to auto-answer that
		// belongs to the user gives true, while the same extension owned by someone else gives
		// false. Because PJSIP peers are excluded here, the PJSIP branch in redirectToDestination
		// is reached only from the hold toggle.
		boolean autoAnswer = !asteriskDestinationExtensionConfiguration.getPeer().startsWith("PJSIP")
			&& 	asteriskDestinationExtensionConfiguration.isAutoAnswer()
			&& userExtensions != null
			&& userExtensions.containsIndex("id", extension.getId());
		
		/* Perform redirect request */
		return this.redirectToDestination(callSegment,
			this.getRedirectingContext(asteriskDestinationExtensionConfiguration),
			asteriskDestinationExtensionConfiguration.getExtension(),
			request.isAttended(),
			null,
			autoAnswer,
			asteriskDestinationExtensionConfiguration.getPeer());
	}
	
	/**
	 * Transfers to an arbitrary dialled number. The requesting user is optional: with no user id,
	 * neither the user lookup nor the source permission check runs, and no destination permission
	 * is checked at all. The number is sent unchanged as the extension in the configuration's
	 * originating context, with auto-answer off.
	 */
	private List<ManagerMessageRequest> handle(TransferToNumberRequest request) throws ActionException {
		/* Get call segment */
		final CallSegment callSegment = this.getLocalCallSegment(request);
		if (callSegment == null)
			throw new ActionException("Could not find call segment.");
		
		/* Check permission, if user was provided... */
		if (request.getRequestingUserId() != null) {
			/* Get the requesting user */
			final User requestingUser = this.coreServerModel
				.getUsers()
				.get("id", request.getRequestingUserId());
			if (requestingUser == null)
				throw new ActionException(new StringBuilder()
					.append("Failed to locate user with id ")
					.append(request.getRequestingUserId())
					.toString());
			
			/* Check permission */
			this.checkCallSegmentContainerPermission(request.getCallSegmentId(), requestingUser, "extensionTransferFrom");
		}
		
		/* Get the context */
		final String context = this.mainAsteriskDriver
			.getAsteriskManager()
			.getAsteriskConfigurationManager()
			.getConfigurationModel()
			.getOriginatingContext();
		
		/* Perform redirect request */
		return this.redirectToDestination(callSegment,
			context,
			request.getDestinationNumber(),
			request.isAttended(),
			null,
			false,
			null);
	}
	
	/**
	 * Parks the call in a parking lot as a blind transfer. It uses the same call, user and source
	 * checks as the other transfers, plus 'parkingLotTransferTo' on the lot.
	 */
	private List<ManagerMessageRequest> handle(final TransferToParkingLotRequest request) throws ActionException {
		/* Get call segment */
		final CallSegment callSegment = this.getLocalCallSegment(request);
		if (callSegment == null)
			throw new ActionException("Could not find call segment.");
		
		/* Get destination parking lot */
		final ParkingLot parkingLot = this.getPbxModel()
			.getParkingLots()
			.get("id", request.getDestinationParkingLotId());
		if (parkingLot == null)
			throw new ActionException("Failed to locate parking lot");

		/* Get the requesting user */
		final User requestingUser = this.coreServerModel
			.getUsers()
			.get("id", request.getRequestingUserId());
		if (requestingUser == null)
			throw new ActionException(new StringBuilder()
				.append("Failed to locate user with id ")
				.append(request.getRequestingUserId())
				.toString());
		
		/* Check permission */
		this.checkCallSegmentContainerPermission(request.getCallSegmentId(), requestingUser, "extensionTransferFrom");
		if (!this.permissionService.can(requestingUser, "parkingLotTransferTo", parkingLot))
			throw new AccessControlException("You don't have permission to transfer calls to that parking lot.");
		
		/* Get the parking lot configuration */
		final AsteriskParkingLotConfiguration asteriskDestinationParkingLotConfiguration = 
			this.mainAsteriskDriver.getParkingLotDriver().getAsteriskParkingLotConfigurationFromParkingLot(parkingLot);
		if (asteriskDestinationParkingLotConfiguration == null)
			throw new ActionException("Failed to locate the parking lot configuration");
		
		/* Set park variables */
		final CallSegment transferingCallSegment = this.getTransferringCallSegment(callSegment);
		if (transferingCallSegment != null) {
			// Existing parked-by name and number variables are removed first, so the segment
			// carries the values from this park and not from an earlier one.
			Variable variable = transferingCallSegment
				.getVariables()
				.get("key", "c-x-3-operator-panel-parked-by-name");
			if (variable != null)
				transferingCallSegment.removeVariable(variable);
			
			variable = transferingCallSegment
				.getVariables()
				.get("key", "c-x-3-operator-panel-parked-by-number");
			if (variable != null)
				transferingCallSegment.removeVariable(variable);
			
			// The parker is the extension on the far side of the moved segment, as found by
			// getBoundExtension.
			final Extension parkedByExtension = this.getBoundExtension(transferingCallSegment);
			final IndexedCollection<Extension> userExtensions = getUserExtensions(requestingUser);
			// getUserExtensions never returns null, so containsIndex needs no null check; when
			// there is no bound extension the result is false.
			final boolean isParkerBound = (parkedByExtension != null) ?
				userExtensions.containsIndex("id", parkedByExtension.getId()) : false; 
			
			// If the bound extension belongs to the requesting user, its display name and number
			// are recorded. Otherwise the user's displayed name is recorded with an empty number.
			// For example, an operator parking from their own extension 201 records that
			// extension's name and 201.
			if (isParkerBound) {
				transferingCallSegment.addVariable(new Variable(
					"c-x-3-operator-panel-parked-by-name",
					parkedByExtension.getDisplayName()));
				transferingCallSegment.addVariable(new Variable(
					"c-x-3-operator-panel-parked-by-number",
					parkedByExtension.getExtensionNumber()));
			}
			else {
				transferingCallSegment.addVariable(new Variable(
					"c-x-3-operator-panel-parked-by-name",
					requestingUser.getDisplayedName()));
				transferingCallSegment.addVariable(new Variable(
					"c-x-3-operator-panel-parked-by-number",
					""));
			}
		}
		
		/* Perform redirect request */
		return this.redirectToDestination(callSegment,
			asteriskDestinationParkingLotConfiguration.getDestinationContext(),
			asteriskDestinationParkingLotConfiguration.getDestinationExtension(),
			false,
			null,
			false,
			null);
	}
	
	/**
	 * Sends the call to a queue as a blind transfer. After the common checks it needs
	 * 'queueTransferTo' on the queue and a queue configuration, whose destination context and
	 * extension become the redirect target.
	 */
	private List<ManagerMessageRequest> handle(final TransferToQueueRequest request) throws ActionException {
		/* Get call segment */
		final CallSegment callSegment = this.getLocalCallSegment(request);
		if (callSegment == null)
			throw new ActionException("Could not find call segment.");
		
		/* Get destination queue */
		final Queue queue = this.getPbxModel()
			.getQueues()
			.get("id", request.getDestinationQueueId());
		if (queue == null)
			throw new ActionException("Failed to locate queue");
		
		/* Get the requesting user */
		final User requestingUser = this.coreServerModel
			.getUsers()
			.get("id", request.getRequestingUserId());
		if (requestingUser == null)
			throw new ActionException(new StringBuilder()
				.append("Failed to locate user with id ")
				.append(request.getRequestingUserId())
				.toString());
		
		/* Check permission */
		this.checkCallSegmentContainerPermission(request.getCallSegmentId(), requestingUser, "extensionTransferFrom");
		if (!this.permissionService.can(requestingUser, "queueTransferTo", queue))
			throw new AccessControlException("You don't have permission to transfer calls to that queue.");
		
		/* Get the queue configuration */
		final AsteriskQueueConfiguration asteriskDestinationQueueConfiguration = 
			this.mainAsteriskDriver.getQueueDriver().getAsteriskQueueConfigurationFromQueue(queue);
		if (asteriskDestinationQueueConfiguration == null)
			throw new ActionException("Failed to locate the queue configuration");
		
		/* Perform transfer request */
		return this.redirectToDestination(callSegment,
			asteriskDestinationQueueConfiguration.getDestinationContext(),
			asteriskDestinationQueueConfiguration.getDestinationExtension(),
			false,
			null,
			false,
			null);
	}
	
	/**
	 * Sends the call into a conference room through the room configuration's destination context
	 * and extension, once 'confRoomTransferTo' is granted on the room.
	 */
	private List<ManagerMessageRequest> handle(final TransferToConferenceRoomRequest request) throws ActionException {
		/* Get call segment */
		final CallSegment callSegment = this.getLocalCallSegment(request);
		if (callSegment == null)
			throw new ActionException("Could not find call segment.");
		
		/* Get destination conferenceRoom */
		final ConferenceRoom conferenceRoom = this.getPbxModel()
			.getConferenceRooms()
			.get("id", request.getDestinationConferenceRoomId());
		if (conferenceRoom == null)
			throw new ActionException("Failed to locate conference room");
		
		/* Get the requesting user */
		final User requestingUser = this.coreServerModel
			.getUsers()
			.get("id", request.getRequestingUserId());
		if (requestingUser == null)
			throw new ActionException(new StringBuilder()
				.append("Failed to locate user with id ")
				.append(request.getRequestingUserId())
				.toString());
		
		/* Check permission */
		this.checkCallSegmentContainerPermission(request.getCallSegmentId(), requestingUser, "extensionTransferFrom");
		if (!this.permissionService.can(requestingUser, "confRoomTransferTo", conferenceRoom))
			throw new AccessControlException("You don't have permission to transfer calls to that conference room.");
		
		/* Get the conference room configuration */
		final AsteriskConfRoomConfiguration asteriskDestinationConfRoomConfiguration = 
			this.mainAsteriskDriver.getConferenceRoomDriver().getAsteriskConfRoomConfigurationFromConferenceRoom(conferenceRoom);
		if (asteriskDestinationConfRoomConfiguration == null)
			throw new ActionException("Failed to locate the conference room configuration");
		
		/* Get conference room variables */
		Map<String, String> variables = null;
		// Only user conference-room configurations set the room number and room option variables.
		// For any other configuration type, variables stays null and the redirect carries no
		// SetVar requests.
		if (asteriskDestinationConfRoomConfiguration instanceof AsteriskUserConfRoomConfiguration) {
			AsteriskUserConfRoomConfiguration aconfig = (AsteriskUserConfRoomConfiguration)asteriskDestinationConfRoomConfiguration; 
			
			variables = new HashMap<String, String>();
			variables.put("XMLNamespaceMeetMeRoomNumber", aconfig.getIdentifier());
			variables.put("XMLNamespaceMeetMeRoomOptions", aconfig.getRoomOptionsString());
		}
		
		/* Perform redirect request */
		return this.redirectToDestination(callSegment,
			asteriskDestinationConfRoomConfiguration.getDestinationContext(),
			asteriskDestinationConfRoomConfiguration.getDestinationExtension(),
			false,
			variables,
			false,
			null);
	}
	
	/**
	 * Sends the call to the destination extension's voicemail box. Unlike the extension transfer,
	 * the configuration is looked up by the extension's configuration id in the configuration
	 * model rather than through the device driver, and it is required before the user is looked
	 * up.
	 */
	private List<ManagerMessageRequest> handle(final TransferToVoiceMailRequest request) throws ActionException {
		/* Get call segment */
		final CallSegment callSegment = this.getLocalCallSegment(request);
		if (callSegment == null)
			throw new ActionException("Could not find call segment.");
		
		/* Get destination extension */
		final Extension destinationExtension = this.getPbxModel()
			.getExtensions()
			.get("id", request.getDestinationExtensionId());
		if (destinationExtension == null)
			throw new ActionException("Failed to locate the destination extension");
		
		final AsteriskExtensionConfiguration destinationExtensionConfiguration =
			this.mainAsteriskDriver.getAsteriskManager()
			.getAsteriskConfigurationManager()
			.getConfigurationModel()
			.getExtensions()
			.get("id", destinationExtension.getConfigurationId());
		if (destinationExtensionConfiguration == null)
			throw new ActionException("Failed to locate the destination extension's configuration");
		
		/* Get the requesting user */
		final User requestingUser = this.coreServerModel
			.getUsers()
			.get("id", request.getRequestingUserId());
		if (requestingUser == null)
			throw new ActionException(new StringBuilder()
				.append("Failed to locate user with id ")
				.append(request.getRequestingUserId())
				.toString());
		
		/* Check permission */
		this.checkCallSegmentContainerPermission(request.getCallSegmentId(), requestingUser, "extensionTransferFrom");
		if (!this.permissionService.can(requestingUser, "voicemailTransferTo", destinationExtension))
			throw new AccessControlException("You don't have permission to transfer calls to that extension's voicemail.");
		
		// The voicemail context and box must both be non-null and non-empty. If not, the request
		// fails only after the permission checks have passed, and no requests are built.
		if (destinationExtensionConfiguration.getVoiceMailContext() == null ||
			destinationExtensionConfiguration.getVoiceMailContext().equals("") ||
			destinationExtensionConfiguration.getVoiceMailBox() == null ||
			destinationExtensionConfiguration.getVoiceMailBox().equals(""))
			throw new ActionException("Extension does not have a voicemail box configured");
		
		// The box and its context travel as channel variables, while the redirect itself goes to a
		// fixed context and extension.
		Map<String, String> variables = new HashMap<String, String>();
		variables.put("XMLNamespaceVoiceMailBox",
			destinationExtensionConfiguration.getVoiceMailBox());
		variables.put("XMLNamespaceVoiceMailBoxContext",
			destinationExtensionConfiguration.getVoiceMailContext());
		
		/* Perform transfer request */
		return this.redirectToDestination(callSegment,
			"c-x-3-operator-panel-voice-mail",
			"432112",
			false,
			variables,
			false,
			null);
	}
	
	/**
	 * Toggles hold for the far end of a call. If the linked segment is not on hold, the moved
	 * channel goes to the fixed hold context; otherwise it is sent back to this segment's
	 * extension. It needs a channel, device, extension, user, 'callHold' on that extension, the
	 * extension's configuration and a linked segment, checked in that order.
	 */
	private List<ManagerMessageRequest> handle(final HoldToggleRequest request) throws ActionException {
		/* Get call segment */
		final CallSegment callSegment = this.getLocalCallSegment(request);
		if (callSegment == null)
			throw new ActionException("Could not find call segment.");
		
		/* Get asterisk channel */
		final AsteriskChannel channel = this.mainAsteriskDriver.getCallSegmentDriver().getAsteriskChannelFromCallSegment(callSegment);
		if (channel == null)
			throw new ActionException("Failed to locate the asterisk channel for call segment");
		
		/* Get device */
		final Device device = callSegment.getDevice();
		if (device == null)
			throw new ActionException("Failed to locate the device for call segment");
		
		/* Get extension */
		final Extension extension = device.getExtension();
		if (extension == null)
			throw new ActionException("Failed to locate the extension for call segment");
		
		/* Get the requesting user */
		final User requestingUser = this.coreServerModel
			.getUsers()
			.get("id", request.getRequestingUserId());
		if (requestingUser == null)
			throw new ActionException(new StringBuilder()
				.append("Failed to locate user with id ")
				.append(request.getRequestingUserId())
				.toString());
		
		/* Check permission */
		if (!this.permissionService.can(requestingUser, "callHold", extension))
			throw new AccessControlException("You don't have permission to place calls on hold from that extension.");
		
		/* Get extension configuration */
		final AsteriskExtensionConfiguration asteriskExtensionConfiguration = 
			this.mainAsteriskDriver.getDeviceDriver().getAsteriskExtensionConfigurationFromExtension(extension);
		if (asteriskExtensionConfiguration == null)
			throw new ActionException("Failed to locate the extension's configuration");
	
		/* Get other end of call */
		final CallSegment linkedCallSegment = callSegment.getLinkedCallSegment();
		if (linkedCallSegment == null)
			throw new ActionException("Failed to locate linked call segment");
		
		// The hold state is read from the linked segment, but redirectToDestination moves the
		// segment chosen by getTransferringCallSegment, which is the linked one unless this
		// segment has an extended segment. On the way back, auto-answer follows the extension
		// configuration alone, without checking that the extension belongs to the user. A PJSIP
		// peer then takes the PJSIP auto-answer path.
		if (!linkedCallSegment.isOnHold()) {
			/* Set variables */
			Map<String, String> variables = new HashMap<String, String>();
			// These variables put the host's peer, display name, number and the segment's last
			// timer event time on the moved channel before it enters the hold context.
			variables.put("c-x-3-operator-panel-hold-peer",
				channel.getAsteriskPeer().getPeerName());
			variables.put("c-x-3-operator-panel-hold-peer-name",
				extension.getDisplayName());
			variables.put("c-x-3-operator-panel-hold-peer-number",
				extension.getExtensionNumber());
			variables.put("c-x-3-operator-panel-hold-last-event-time",
				String.valueOf(callSegment.getLastTimerEventTime()));
			
			/* Transfer call into hold queue */
			return this.redirectToDestination(callSegment,
				"c-x-3-operator-panel-hold",
				"432111",
				false,
				variables,
				false,
				null);
		} else {
			/* Transfer back to host */
			return this.redirectToDestination(callSegment,
				this.getRedirectingContext(asteriskExtensionConfiguration),
				extension.getExtensionNumber(),
				false,
				null,
				asteriskExtensionConfiguration.isAutoAnswer(),
				asteriskExtensionConfiguration.getPeer());
		}
	}
	
	/**
	 * Changes a barge session's talk type by sending the call back into the spy context with new
	 * ChanSpy options. The segment must have an extended segment that is a BargerCallSegment with
	 * a bargee extension set.
	 */
	private List<ManagerMessageRequest> handle(final SetBargeTalkTypeRequest request) throws ActionException {
		/* Get call segment */
		final CallSegment callSegment = this.getLocalCallSegment(request);
		if (callSegment == null)
			throw new ActionException("Could not find call segment.");
		
		/* Get extended call segment */
		final ExtendedCallSegment extendedCallSegment = callSegment.getExtendedCallSegment();
		if (extendedCallSegment == null)
			throw new ActionException("Call segment has no extended call segment");
		else if (!(extendedCallSegment instanceof BargerCallSegment))
			throw new ActionException("Extended call segment is of invalid type");
		
		/* Get bargee */
		final BargerCallSegment bargerCallSegment = (BargerCallSegment)extendedCallSegment;
		final Extension extension = bargerCallSegment.getBargie();
		if (extension == null)
			throw new ActionException("Extended call segment has no bargee set");
		
		/* Get requesting user */
		final User requestingUser = this.coreServerModel
			.getUsers()
			.get("id", request.getRequestingUserId());
		if (requestingUser == null)
			throw new ActionException(new StringBuilder()
				.append("Failed to locate user with id ")
				.append(request.getRequestingUserId())
				.toString());
		
		/* Check permissions */
		if (request.getType() == BargerCallSegment.Type.WHISPER &&
				!this.permissionService.can(requestingUser, "callBargeAgentOnly", extension))
			throw new AccessControlException("You don't have permission to set your talk status to agent only.");
		// Each talk type needs its own permission on the bargee's extension: WHISPER needs
		// 'callBargeAgentOnly' (checked just above) and BROADCAST needs 'callBargeUnmute'. Any
		// other type needs no permission.
		if (request.getType() == BargerCallSegment.Type.BROADCAST &&
				!this.permissionService.can(requestingUser, "callBargeUnmute", extension))
			throw new AccessControlException("You don't have permission to set your talk status to unmuted.");
		
		/* Process the request's talk type option */
		String options = "q";
		// Options always start with 'q': WHISPER gives 'qw', BROADCAST gives 'qwB' and any other
		// type stays 'q'. The model's talk type is updated next, before the redirect is built, so
		// it stays changed even if redirectToDestination throws.
		switch(request.getType()) {
			case WHISPER:
				options += "w";
				break;
			case BROADCAST:
				options += "wB";
				break;
			default:
				break;
		}
		
		/* Reset the barge call segment's type to the new value */
		bargerCallSegment.setType(request.getType());
		
		/* Redirect into the ChanSpy script with the new options */
		final Map<String, String> variables = new HashMap<String, String>();
		// The options travel as a channel variable on the moved channel.
		variables.put("XMLNamespaceChanSpyOptions", options);
		return this.redirectToDestination(callSegment,
			"c-x-3-operator-panel-spy",
			"432117",
			false,
			variables,
			false,
			null);
	}
	
	/**
	 * Looks the segment up by the request's call segment id and returns null when it is absent;
	 * every handler turns that null into an ActionException.
	 */
	private CallSegment getLocalCallSegment(final TransferRequest request) {
		return this.getPbxModel()
			.getCallSegments()
			.get("id", request.getCallSegmentId());
	}
	
	/**
	 * Builds the manager requests that move a call. The channel moved belongs to the segment
	 * returned by getTransferringCallSegment, which is not always the given one. The list holds
	 * one SetVar per map entry, then any auto-answer SetVars, then exactly one redirect (blind) or
	 * Atxfer (attended) request as its last element. For example, two variables with non-PJSIP
	 * auto-answer give 2 + 4 + 1 = 7 requests.
	 */
	private List<ManagerMessageRequest> redirectToDestination(
			final CallSegment callSegment,
			String destinationContext,
			final String destinationExtension,
			final boolean attended,
			final Map<String, String> variables,
			final boolean autoAnswer,
			final String autoAnswerRedirectPeer) throws ActionException {
		/* Get the call segment to be transferred */
		final CallSegment transferingCallSegment = this.getTransferringCallSegment(callSegment);
		if (transferingCallSegment == null)
			throw new ActionException("Call of this type cannot be transfered");
		
		/* Get the transferred call segment's asterisk channel */
		AsteriskChannel asteriskChannel = null;
		if ((asteriskChannel = this.mainAsteriskDriver
				.getCallSegmentDriver()
				.getAsteriskChannelFromCallSegment(transferingCallSegment)) == null)
			throw new ActionException("Failed to locate the asterisk channel for call segment");
		
		/* Initialize the return value */
		int len = 1 +
			((variables == null) ? 0 : variables.size());
		// The size is only an initial capacity; auto-answer entries beyond it make the list grow.
		List<ManagerMessageRequest> result = new ArrayList<ManagerMessageRequest>(len);
		
		/* Add variables */
		if (variables != null)
			for (Map.Entry<String, String> variable : variables.entrySet())
				result.add(this.sendAsteriskSetVarAction(
						asteriskChannel.getAsteriskServerHashId(),
						asteriskChannel.getName(),
						variable.getKey(),
						variable.getValue()));

		// For a peer whose name starts with 'PJSIP', the destination context is replaced by a
		// fixed auto-answer redirect context and the target peer is passed in a variable, which is
		// why destinationContext is not final. Otherwise four SIP header variables are set.
		// Asterisk's double-underscore prefix makes these inherited by channels created from this
		// one.
		if (autoAnswer) {
			/* See if the destination peer is a PJSIP peer */
			if (autoAnswerRedirectPeer != null && autoAnswerRedirectPeer.startsWith("PJSIP")) {
				/* Switch to auto-answer variant of context */
				destinationContext = "c-x-3-operator-panel-pjsip-auto-answer-redirect";
				
			    result.add(this.sendAsteriskSetVarAction(
			    	asteriskChannel.getAsteriskServerHashId(),
			    	asteriskChannel.getName(),
			    	"CX_AUTOANSWER_REDIRECT_PEER",
			    	autoAnswerRedirectPeer));
			} else {
				result.add(this.sendAsteriskSetVarAction(
					asteriskChannel.getAsteriskServerHashId(),
					asteriskChannel.getName(),
					"__SIPADDHEADER01",
					"Alert-Info: Ring Answer"));
				result.add(this.sendAsteriskSetVarAction(
					asteriskChannel.getAsteriskServerHashId(),
					asteriskChannel.getName(),
					"__SIPADDHEADER02",
					"Alert-Info: ring-answer"));
				result.add(this.sendAsteriskSetVarAction(
					asteriskChannel.getAsteriskServerHashId(),
					asteriskChannel.getName(),
					"__SIPADDHEADER03",
					"Alert-Info: <http://www.notused.com>\\;info=alert-autoanswer\\;delay=0"));
				result.add(this.sendAsteriskSetVarAction(
					asteriskChannel.getAsteriskServerHashId(),
					asteriskChannel.getName(),
					"__SIPADDHEADER04",
					"Call-Info: \\;answer-after=0"));
			}
		}
		
		// Blind transfer: a single Redirect of the moved channel to priority 1 of the destination,
		// with no extra channel.
		if (!attended) {
			/* Send the redirect action to the call segment */
		    result.add(this.sendAsteriskRedirectAction(
				asteriskChannel.getAsteriskServerHashId(),
				asteriskChannel.getName(),
				null,
				destinationContext,
				destinationExtension,
				1));
		} else {
			/* Do ATTENDED transfer */
			callSegment.addVariable(new Variable("ATTENDED", "true"));
			
			// For an attended transfer, the ATTENDED flag is set on the given segment's model, and
			// the Atxfer is issued on the given segment's own channel with '#' appended to the
			// extension, so '2001' becomes '2001#'. The flag is added before this lookup, so it
			// stays set even if the lookup throws.
			AsteriskChannel transferersAsteriskChannel = null;
			if ((transferersAsteriskChannel = this.mainAsteriskDriver
					.getCallSegmentDriver()
					.getAsteriskChannelFromCallSegment(callSegment)) == null)
				throw new ActionException("Failed to locate the asterisk channel for the transferer's call segment");
			
		    result.add(this.sendAtxferAction(
		    	asteriskChannel.getAsteriskServerHashId(),
		    	transferersAsteriskChannel.getName(),
		    	destinationContext,
		    	new StringBuilder()
		    		.append(destinationExtension)
		    		.append("#")
		    		.toString(),
		    	1));
		}
		
		// Never empty: the last element is always the redirect or Atxfer request.
		return result;
	}
	
	/**
	 * For a plain segment, or one whose extended segment is a barge, the permission is checked
	 * against the extension of the segment's device; any other extended segment is checked against
	 * its container. It throws ActionException when the segment, its device or the container is
	 * missing, and AccessControlException when the check fails.
	 */
	public void checkCallSegmentContainerPermission(
		final String callSegmentId,
		final User user,
		final String permission) throws ActionException, AccessControlException {
		final CallSegment localCallSegment = this.getPbxModel()
			.getCallSegments()
			.get("id", callSegmentId);
		if (localCallSegment == null)
			throw new ActionException("Failed to locate call segment");

		final ExtendedCallSegment extendedCallSegment =
			localCallSegment.getExtendedCallSegment();

		if (extendedCallSegment == null ||
			extendedCallSegment instanceof BargerCallSegment) {
			final Device device = localCallSegment.getDevice();
			if (device == null)
				throw new ActionException("Call segment has no device");
			final Extension extension = device.getExtension();
			// A device without an extension is allowed: only a warning is logged and no permission
			// check runs.
			if (extension == null) {
				logger.warn("Failed to check permission call segment container" +
					" permission: Call segment has no extension. Defaulting to" +
					" allow.");
				return;
			}
			
			if (!this.permissionService.can(user,
				permission,
				extension))
				throw new AccessControlException("You don't have permission to perform that action on that call.");
		} else {
			if (extendedCallSegment.getContainer() == null)
				throw new ActionException("Extended call segment does not have a container");
			
			if (!this.permissionService.can(user,
				permission,
				extendedCallSegment.getContainer()))
				throw new AccessControlException("You don't have permission to perform that action on that call.");
		}
	}
	
	/**
	 * Only builds the request and sends nothing. Each redirect gets a random number as its action
	 * id, and the action is paired with the server hash id in the returned request.
	 */
	private ManagerMessageRequest sendAsteriskRedirectAction(
			final String asteriskServerHashId,
			final String channelName,
			final String extraChannelName,
			final String context,
			final String extension,
		    final int priority) {
		final RedirectAction redirectAction = new RedirectAction();
		redirectAction.setActionId(String.valueOf(Math.random()));
		redirectAction.setChannel(channelName);
		redirectAction.setExtraChannel(extraChannelName);
        redirectAction.setContext(context);
        redirectAction.setExten(extension);
        redirectAction.setPriority(priority);
        
        return new ManagerMessageRequest(asteriskServerHashId, redirectAction);
	}
	
	/**
	 * Builds an attended transfer request without sending it; unlike the redirect, no action id is
	 * set.
	 */
	private ManagerMessageRequest sendAtxferAction(
			final String asteriskServerHashId,
			final String channelName,
			final String context,
			final String extension,
		    final int priority) {
		final AtxferAction atxferAction = new AtxferAction();
		atxferAction.setChannel(channelName);
		atxferAction.setContext(context);
		atxferAction.setExten(extension);
		atxferAction.setPriority(priority);
		
		return new ManagerMessageRequest(asteriskServerHashId, atxferAction);
	}
	
	/**
	 * Builds, without sending, a request that sets one variable on the named channel.
	 */
	private ManagerMessageRequest sendAsteriskSetVarAction(
			final String asteriskServerHashId,
			final String channelName,
			final String variable,
			final String value) {
		final SetVarAction setVarAction = new SetVarAction();
        setVarAction.setChannel(channelName);
        setVarAction.setVariable(variable);
        setVarAction.setValue(value);
        
        return new ManagerMessageRequest(asteriskServerHashId, setVarAction);
	}
	
	/**
	 * An empty per-extension override falls back to the global redirecting context from the
	 * configuration model; any other value is used unchanged.
	 */
	private String getRedirectingContext(AsteriskExtensionConfiguration asteriskExtensionConfiguration) {
		return asteriskExtensionConfiguration.getRedirectingContextOverride().equals("") ?
			this.mainAsteriskDriver
				.getAsteriskManager()
				.getAsteriskConfigurationManager()
				.getConfigurationModel()
				.getRedirectingContext() :
			asteriskExtensionConfiguration.getRedirectingContextOverride();
	}
	
	/**
	 * Finds the extension on the far side, first through the linked segment's device and then
	 * through the segment this one was dialled from. If a linked segment with a device exists, its
	 * extension is returned even when null, without trying the dialling segment.
	 */
	private Extension getBoundExtension(CallSegment callSegment) {
		CallSegment boundCallSegment = null;
		Device device = null;
		
		/* Get our link channel to the PBX */
		if ((boundCallSegment = callSegment.getLinkedCallSegment()) != null &&
			(device = boundCallSegment.getDevice()) != null)
			return device.getExtension();
		
		/* See if we've initiated a call */
		if ((boundCallSegment = callSegment.getDialingFromCallSegment()) != null &&
			(device = boundCallSegment.getDevice()) != null)
			return device.getExtension();
		
		return null;
	}
	
	/**
	 * Returns the elements of the user's collection stored under the extension collection key, or
	 * a new empty collection when the user has none, so callers never get null.
	 */
	public static IndexedCollection<Extension> getUserExtensions(User user) {
		/* Look up the user's extension collection, falling back to an empty one */
		final User.UserCollection<Extension> extensions = (User.UserCollection<Extension>)user
			.getCollections()
			.get("key", "com.evleren.panel.pbx.user.param.ext_collection");
		if (extensions != null)
			return extensions.getElements();
		
		return new BaseIndexedCollection<Extension>(Extension.class);
	}
	
	/**
	 * Picks the segment whose channel a transfer moves. A segment with an extended segment moves
	 * itself; otherwise its linked segment is used; otherwise the segment it was dialled from.
	 * With none of these it returns null. For example, an operator's plain segment linked to a
	 * caller yields the caller's segment.
	 */
	public CallSegment getTransferringCallSegment(CallSegment callSegment) {
		/* See if we are a linkage end point (for transferring or conferencing) */
		if (callSegment.getExtendedCallSegment() != null) {
			return callSegment;
		}
		
		/* See if this is a normal call segment */
		else if (callSegment.getLinkedCallSegment() != null) {
			return callSegment.getLinkedCallSegment();
		}
		
		/* See if this is a newly dialed call segment */
		else if (callSegment.getDialingFromCallSegment() != null) {
			return callSegment.getDialingFromCallSegment();
		}
		
		return null;
	}
}
