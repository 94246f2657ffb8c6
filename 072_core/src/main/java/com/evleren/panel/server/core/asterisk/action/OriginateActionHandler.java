/*
 * Builds Asterisk Manager Originate actions for the panel's call requests, such as calls to
 * extensions, numbers, parking lots, queues, conference rooms and voicemail, or listening to
 * voicemail and recordings, or barging in on a call. The public handle method picks a private
 * handler by the request's runtime type. Each handler resolves ids against the PBX and core
 * models, checks the requesting user's permissions, and reads the Asterisk configuration of the
 * target. It then gathers dialplan variables and passes everything to originateToDestination,
 * which builds the OriginateAction from the source extension's configuration and peer. The result
 * is a ManagerMessageRequest aimed at that peer's Asterisk server.
 */
package com.evleren.panel.server.core.asterisk.action;

import com.google.common.collect.HashMultimap;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfRoomConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskParkingLotConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskQueueConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskUserConfRoomConfiguration;
import com.evleren.panel.lib.asterisk.model.AsteriskChannel;
import com.evleren.panel.lib.asterisk.model.AsteriskPeer;
import com.evleren.panel.lib.asterisk.model.voicemail.AsteriskVoiceMail;
import com.evleren.panel.lib.asterisk.request.ManagerMessageRequest;
import com.evleren.panel.lib.core.model.CoreServerModel;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.ConferenceRoom;
import com.evleren.panel.lib.pbx.model.Device;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.PBXModel;
import com.evleren.panel.lib.pbx.model.ParkingLot;
import com.evleren.panel.lib.pbx.model.Queue;
import com.evleren.panel.lib.pbx.model.Recording;
import com.evleren.panel.lib.pbx.model.VoiceMail;
import com.evleren.panel.lib.pbx.request.ActionException;
import com.evleren.panel.lib.pbx.request.originate.BargeOriginateRequest;
import com.evleren.panel.lib.pbx.request.originate.OriginateRequest;
import com.evleren.panel.lib.pbx.request.originate.OriginateToConferenceRoomRequest;
import com.evleren.panel.lib.pbx.request.originate.OriginateToExtensionRequest;
import com.evleren.panel.lib.pbx.request.originate.OriginateToNumberRequest;
import com.evleren.panel.lib.pbx.request.originate.OriginateToParkingLotRequest;
import com.evleren.panel.lib.pbx.request.originate.OriginateToQueueRequest;
import com.evleren.panel.lib.pbx.request.originate.OriginateToVoiceMailRequest;
import com.evleren.panel.lib.pbx.request.originate.RecordingListenRequest;
import com.evleren.panel.lib.pbx.request.originate.VoiceMailListenRequest;
import com.evleren.panel.server.core.api.framework.permission.CoreServerPermissionService;
import com.evleren.panel.server.core.asterisk.driver.AsteriskDriver;
import com.evleren.panel.server.core.recording.service.RecordingService;

import java.security.AccessControlException;
import java.util.UUID;

import org.asteriskjava.live.CallerId;
import org.asteriskjava.manager.action.OriginateAction;

/**
 *
 * The originate handler
 *
 *
 */
public class OriginateActionHandler {

  /**
   * Driver that every lookup goes through: the device, parking lot, queue, conference room,
   * voicemail and call segment drivers, plus the manager with its configuration model.
   */
  private final AsteriskDriver mainAsteriskDriver;
  /**
   * These three are read once in the constructor and kept for the handler's lifetime, while the
   * PBX model is fetched again on every call through getPbxModel.
   */
  private final CoreServerModel coreServerModel;
  private final CoreServerPermissionService permissionService;
  private final RecordingService recordingService;

  /**
   * The driver's manager must already expose its core model, permission and recording services
   * here, because they are read eagerly and stored in final fields.
   */
  public OriginateActionHandler(AsteriskDriver mainAsteriskDriver) {
    this.mainAsteriskDriver = mainAsteriskDriver;
    this.coreServerModel = mainAsteriskDriver.getAsteriskManager().getCoreServerModelService().getCoreServerModel();
    this.permissionService = mainAsteriskDriver.getAsteriskManager().getPermissionEngineService();
    this.recordingService = mainAsteriskDriver.getAsteriskManager().getRecordingService();
  }

  /**
   * Fetched on each use instead of cached, so every lookup sees the PBX model the service holds at
   * the time of the request.
   */
  private PBXModel getPbxModel() {
    return this.mainAsteriskDriver.getAsteriskManager().getPbxModelService().getCoreServerPbxModel();
  }

  /**
   * Dispatches the originate request to the handler for its type.
   * @param request
   * @return the manager message to send, or null for an unknown request type
   * @throws ActionException
   */
  public ManagerMessageRequest handle(OriginateRequest request) throws ActionException {
    // The instanceof checks run in this order and the first match wins, so a request type that
    // extends another request type must be tested before its parent.
    if(request instanceof OriginateToExtensionRequest) return handle((OriginateToExtensionRequest)request);
    if(request instanceof OriginateToNumberRequest) return handle((OriginateToNumberRequest)request);
    if(request instanceof OriginateToParkingLotRequest) return handle((OriginateToParkingLotRequest)request);
    if(request instanceof OriginateToQueueRequest) return handle((OriginateToQueueRequest)request);
    if(request instanceof OriginateToConferenceRoomRequest) return handle((OriginateToConferenceRoomRequest)request);
    if(request instanceof OriginateToVoiceMailRequest) return handle((OriginateToVoiceMailRequest)request);
    if(request instanceof VoiceMailListenRequest) return handle((VoiceMailListenRequest)request);
    if(request instanceof RecordingListenRequest) return handle((RecordingListenRequest)request);
    if(request instanceof BargeOriginateRequest) return handle((BargeOriginateRequest)request);

    // Any request type not listed above falls through to null, so callers must handle a null
    // result instead of expecting an exception.
    return null;
  }

  /**
   * Looks up both extensions, then the user, then checks permissions, so a missing entity is
   * reported as ActionException before any permission failure; the destination is dialled by its
   * configured extension number.
   */
  private ManagerMessageRequest handle(OriginateToExtensionRequest request) throws ActionException {
    // Locate the source extension
    Extension sourceExtension = null;
    if((sourceExtension = this.getPbxModel().getExtensions().get("id", request.getSourceExtensionId())) == null) {
      throw new ActionException("Failed to locate the source extension");
    }

    // Locate the destination extension
    Extension destinationExtension = null;
    if((destinationExtension = this.getPbxModel().getExtensions().get("id", request.getDestinationExtensionId())) == null) {
      throw new ActionException("Failed to locate the destination extension");
    }

    // Locate the user making the request
    User requestingUser = null;
    if((requestingUser = this.coreServerModel.getUsers().get("id", request.getRequestingUserId())) == null) {
      throw new ActionException("Failed to locate user with id " + request.getRequestingUserId());
    }

    // Has permissions?
    if(!this.permissionService.can(requestingUser, "extensionOriginateFrom", sourceExtension)) {
      // AccessControlException is an unchecked SecurityException, so permission failures pass
      // through the ActionException clause and reach the caller as a different exception type.
      throw new AccessControlException("You don't have permission to call from that extension.");
    }
    if(!this.permissionService.can(requestingUser, "extensionOriginateTo", destinationExtension)) {
      throw new AccessControlException("You don't have permission to call that extension.");
    }

    // Get the asterisk configuration for the destination extension
    AsteriskExtensionConfiguration asteriskDestinationExtensionConfiguration = null;
    if((asteriskDestinationExtensionConfiguration = this.mainAsteriskDriver.getDeviceDriver().getAsteriskExtensionConfigurationFromExtension(destinationExtension)) == null) {
      throw new ActionException("Failed to locate the destination extension configuration");
    }

    // The context comes from the destination's override when one is set, otherwise from the global
    // originating context; see getOriginatingContext.
    return this.originateToDestination(
      sourceExtension,
      this.getOriginatingContext(asteriskDestinationExtensionConfiguration),
      asteriskDestinationExtensionConfiguration.getExtension(),
      true,
      null
    );
  }

  /**
   * Dials a free-form number in the global originating context; the number is passed through
   * unchanged as the dialplan extension.
   */
  private ManagerMessageRequest handle(OriginateToNumberRequest request) throws ActionException {
    // Locate the source extension
    Extension sourceExtension = null;
    if((sourceExtension = this.getPbxModel().getExtensions().get("id", request.getSourceExtensionId())) == null) {
      throw new ActionException("Failed to locate the source extension");
    }

    // The user lookup and the extensionOriginateFrom check run only when a requesting user id is
    // present; with a null id both are skipped and the call is originated directly.
    if(request.getRequestingUserId() != null) {
      // Locate the user making the request
      User requestingUser = null;
      if((requestingUser = this.coreServerModel.getUsers().get("id", request.getRequestingUserId())) == null) {
        throw new ActionException("Failed to locate user with id " + request.getRequestingUserId());
      }

      // Has permissions?
      if(!this.permissionService.can(requestingUser, "extensionOriginateFrom", sourceExtension)) {
        throw new AccessControlException("You don't have permission to call from that extension.");
      }
    }

    return this.originateToDestination(
      sourceExtension,
      this.mainAsteriskDriver.getAsteriskManager().getAsteriskConfigurationManager().getConfigurationModel().getOriginatingContext(),
      request.getDestinationNumber(),
      true,
      null
    );
  }

  /**
   * Same sequence as the other handlers: source extension, target, user, then the two permission
   * checks, then the Asterisk configuration of the target.
   */
  private ManagerMessageRequest handle(OriginateToParkingLotRequest request) throws ActionException {
    // Locate the source extension
    Extension sourceExtension = null;
    if((sourceExtension = this.getPbxModel().getExtensions().get("id", request.getSourceExtensionId())) == null) {
      throw new ActionException("Failed to locate the source extension");
    }

    // Locate the associated parking lot
    ParkingLot parkingLot = null;
    if((parkingLot = this.getPbxModel().getParkingLots().get("id", request.getDestinationParkingLotId())) == null) {
      throw new ActionException("Failed to locate the destination parking lot");
    }

    // Locate the user making the request
    User requestingUser = null;
    if((requestingUser = this.coreServerModel.getUsers().get("id", request.getRequestingUserId())) == null) {
      throw new ActionException("Failed to locate user with id " + request.getRequestingUserId());
    }

    // Has permissions?
    if(!this.permissionService.can(requestingUser, "extensionOriginateFrom", sourceExtension)) {
      throw new AccessControlException("You don't have permission to call from that extension.");
    }
    if(!this.permissionService.can(requestingUser, "parkingLotOriginateTo", parkingLot)) {
      throw new AccessControlException("You don't have permission to call that parking lot.");
    }

    // Get the asterisk configuration for the destination parking lot
    AsteriskParkingLotConfiguration asteriskDestinationParkingLotConfiguration = null;
    if((asteriskDestinationParkingLotConfiguration = this.mainAsteriskDriver.getParkingLotDriver().getAsteriskParkingLotConfigurationFromParkingLot(parkingLot)) == null) {
      throw new ActionException("Failed to locate the parking lot configuration");
    }

    // Parking lots, queues and conference rooms each supply their own destination context and
    // extension from their configuration, instead of using the originating context.
    return this.originateToDestination(
      sourceExtension,
      asteriskDestinationParkingLotConfiguration.getDestinationContext(),
      asteriskDestinationParkingLotConfiguration.getDestinationExtension(),
      true,
      null
    );
  }

  /**
   * Mirrors the parking lot handler, using the queue driver and the queueOriginateTo permission.
   */
  private ManagerMessageRequest handle(OriginateToQueueRequest request) throws ActionException {
    // Locate the source extension
    Extension sourceExtension = null;
    if((sourceExtension = this.getPbxModel().getExtensions().get("id", request.getSourceExtensionId())) == null) {
      throw new ActionException("Failed to locate the source extension");
    }

    // Locate the associated queue
    Queue queue = null;
    if((queue = this.getPbxModel().getQueues().get("id", request.getDestinationQueueId())) == null) {
      throw new ActionException("Failed to locate the destination queue");
    }

    // Locate the user making the request
    User requestingUser = null;
    if((requestingUser = this.coreServerModel.getUsers().get("id", request.getRequestingUserId())) == null) {
      throw new ActionException("Failed to locate user with id " + request.getRequestingUserId());
    }

    // Has permissions?
    if(!this.permissionService.can(requestingUser, "extensionOriginateFrom", sourceExtension)) {
      throw new AccessControlException("You don't have permission to call from that extension.");
    }
    if(!this.permissionService.can(requestingUser, "queueOriginateTo", queue)) {
      throw new AccessControlException("You don't have permission to call that queue.");
    }

    // Get the asterisk configuration for the destination queue
    AsteriskQueueConfiguration asteriskDestinationQueueConfiguration = null;
    if((asteriskDestinationQueueConfiguration = this.mainAsteriskDriver.getQueueDriver().getAsteriskQueueConfigurationFromQueue(queue)) == null) {
      throw new ActionException("Failed to locate the queue configuration");
    }

    return this.originateToDestination(
      sourceExtension,
      asteriskDestinationQueueConfiguration.getDestinationContext(),
      asteriskDestinationQueueConfiguration.getDestinationExtension(),
      true,
      null
    );
  }

  /**
   * Conference room calls may add meet-me variables, depending on which kind of configuration the
   * conference room driver returns.
   */
  private ManagerMessageRequest handle(OriginateToConferenceRoomRequest request) throws ActionException {
    // Locate the source extension
    Extension sourceExtension = null;
    if((sourceExtension = this.getPbxModel().getExtensions().get("id", request.getSourceExtensionId())) == null) {
      throw new ActionException("Failed to locate the source extension");
    }

    // Locate the associated conference room
    ConferenceRoom conferenceRoom = null;
    if((conferenceRoom = this.getPbxModel().getConferenceRooms().get("id", request.getDestinationConferenceRoomId())) == null) {
      throw new ActionException("Failed to locate the destination conference room");
    }

    // Locate the user making the request
    User requestingUser = null;
    if((requestingUser = this.coreServerModel.getUsers().get("id", request.getRequestingUserId())) == null) {
      throw new ActionException("Failed to locate user with id " + request.getRequestingUserId());
    }

    // Has permissions?
    if(!this.permissionService.can(requestingUser, "extensionOriginateFrom", sourceExtension)) {
      throw new AccessControlException("You don't have permission to call from that extension.");
    }
    if(!this.permissionService.can(requestingUser, "confRoomOriginateTo", conferenceRoom)) {
      throw new AccessControlException("You don't have permission to call that conference room.");
    }

    // Get the asterisk configuration for the destination conference room
    AsteriskConfRoomConfiguration asteriskDestinationConfRoomConfiguration = null;
    if((asteriskDestinationConfRoomConfiguration = this.mainAsteriskDriver.getConferenceRoomDriver().getAsteriskConfRoomConfigurationFromConferenceRoom(conferenceRoom)) == null) {
      throw new ActionException("Failed to locate the conference room configuration");
    }

    // See if we have any specific parameters to set.
    HashMultimap<String, String> variables = null;
    // Only user conference room configurations carry an identifier and room options, so only they
    // add variables; for other types variables stays null and originateToDestination creates an
    // empty map.
    if(asteriskDestinationConfRoomConfiguration instanceof AsteriskUserConfRoomConfiguration) {
      // Cast the configuration
      AsteriskUserConfRoomConfiguration aconfig = (AsteriskUserConfRoomConfiguration)asteriskDestinationConfRoomConfiguration;
      variables = HashMultimap.create();
      // Set the meet-me room number and options
      variables.put("XMLNamespaceMeetMeRoomNumber", aconfig.getIdentifier());
      variables.put("XMLNamespaceMeetMeRoomOptions", aconfig.getRoomOptionsString());
    }

    return this.originateToDestination(
      sourceExtension,
      asteriskDestinationConfRoomConfiguration.getDestinationContext(),
      asteriskDestinationConfRoomConfiguration.getDestinationExtension(),
      true,
      variables
    );
  }

  /**
   * Sends the caller into a fixed panel voicemail context, with the target mailbox and its context
   * passed as channel variables instead of being dialled directly.
   */
  private ManagerMessageRequest handle(OriginateToVoiceMailRequest request) throws ActionException {
    // Locate the source extension
    Extension sourceExtension = null;
    if((sourceExtension = this.getPbxModel().getExtensions().get("id", request.getSourceExtensionId())) == null) {
      throw new ActionException("Failed to locate the source extension");
    }

    // Locate the destination extension
    Extension destinationExtension = null;
    if((destinationExtension = this.getPbxModel().getExtensions().get("id", request.getDestinationExtensionId())) == null) {
      throw new ActionException("Failed to locate the destination extension");
    }

    // Locate the destination extension's configuration
    AsteriskExtensionConfiguration destinationExtensionConfiguration = null;
    // Unlike the other handlers, this reads the extension configuration straight from the
    // configuration model by the extension's configuration id, not through the device driver.
    if((destinationExtensionConfiguration = this.mainAsteriskDriver.getAsteriskManager().getAsteriskConfigurationManager().getConfigurationModel().getExtensions().get("id", destinationExtension.getConfigurationId())) == null) {
      throw new ActionException("Failed to locate the destination extension's configuration");
    }

    // Locate the user making the request
    User requestingUser = null;
    if((requestingUser = this.coreServerModel.getUsers().get("id", request.getRequestingUserId())) == null) {
      throw new ActionException("Failed to locate user with id " + request.getRequestingUserId());
    }

    // Has permissions?
    if(!this.permissionService.can(requestingUser, "extensionOriginateFrom", sourceExtension)) {
      throw new AccessControlException("You don't have permission to call from that extension.");
    }
    if(!this.permissionService.can(requestingUser, "voicemailOriginateTo", destinationExtension)) {
      throw new AccessControlException("You don't have permission to call that extension's voicemail.");
    }

    // Both the mailbox and its context must be non-null and non-empty, because the voicemail
    // context reads them from the two variables set below.
    if(destinationExtensionConfiguration.getVoiceMailContext() == null || destinationExtensionConfiguration.getVoiceMailContext().equals("") || destinationExtensionConfiguration.getVoiceMailBox() == null || destinationExtensionConfiguration.getVoiceMailBox().equals("")) {
      throw new ActionException("Extension does not have a voicemail box configured");
    }

    HashMultimap<String, String> variables = HashMultimap.create();
    variables.put("XMLNamespaceVoiceMailBox", destinationExtensionConfiguration.getVoiceMailBox());
    variables.put("XMLNamespaceVoiceMailBoxContext", destinationExtensionConfiguration.getVoiceMailContext());
    // The context name and extension number are fixed literals that must match the dialplan the
    // panel installs; changing either here alone breaks this call type.
    return this.originateToDestination(
      sourceExtension,
      "c-x-3-operator-panel-voice-mail",
      "432112",
      true,
      variables
    );
  }

  /**
   * Only extensionOriginateFrom is checked here; the voicemail itself is resolved through the PBX
   * model and then mapped to its Asterisk file.
   */
  private ManagerMessageRequest handle(VoiceMailListenRequest request) throws ActionException {
    // Locate the source extension
    Extension sourceExtension = null;
    if((sourceExtension = this.getPbxModel().getExtensions().get("id", request.getSourceExtensionId())) == null) {
      throw new ActionException("Failed to locate the source extension");
    }

    // Locate the voicemail
    VoiceMail voicemail = null;
    if((voicemail = this.getPbxModel().getVoiceMail().get("id", request.getVoiceMailId())) == null) {
      throw new ActionException("Could not locate the voicemail.");
    }

    // Locate the user making the request
    User requestingUser = null;
    if((requestingUser = this.coreServerModel.getUsers().get("id", request.getRequestingUserId())) == null) {
      throw new ActionException("Failed to locate user with id " + request.getRequestingUserId());
    }

    // Has permissions?
    if(!this.permissionService.can(requestingUser, "extensionOriginateFrom", sourceExtension)) {
      throw new AccessControlException("You don't have permission to call from that extension.");
    }

    // Get the asterisk voicemail
    AsteriskVoiceMail asteriskVoiceMail = null;
    if((asteriskVoiceMail = this.mainAsteriskDriver.getVoiceMailDriver().getAsteriskVoiceMailFromVoiceMail(voicemail)) == null) {
      throw new ActionException("Failed to locate the asterisk voice mail for the voice mail");
    }

    HashMultimap<String, String> variables = HashMultimap.create();
    variables.put("XMLNamespaceVoiceMailBox", asteriskVoiceMail.getFolder().getVoiceMailBox().getName());
    variables.put("XMLNamespaceVoiceMailID", request.getVoiceMailId());
    // String.replace removes every occurrence of ".txt", not just a trailing one, so a path like
    // folder/msg0001.txt becomes folder/msg0001.
    variables.put("XMLNamespaceVoiceMailPath", asteriskVoiceMail.getFilePath().replace(".txt", ""));
    return this.originateToDestination(
      sourceExtension,
      "c-x-3-operator-panel-listen-to-voice-mail",
      "432115",
      true,
      variables
    );
  }

  /**
   * The recording is looked up first, through the recording service instead of the PBX model, so a
   * missing recording is reported before a missing extension.
   */
  private ManagerMessageRequest handle(RecordingListenRequest request) throws ActionException {
    // Locate the recording
    Recording recording = this.recordingService.getRecording(request.getRecordingId());
    if(recording == null) {
      throw new ActionException("Could not find the recording.");
    }

    // Locate the source extension
    Extension dialExtension = null;
    if((dialExtension = this.getPbxModel().getExtensions().get("id", request.getSourceExtensionId())) == null) {
      throw new ActionException("Failed to locate the source extension");
    }

    // Locate the source and destination extensions
    Extension sourceExtension = null, destinationExtension = null;
    // The recording's source and destination are matched by extension number, not id, and either
    // one stays null when the recording has no number or no extension matches it.
    if(recording.getSrcExtension() != null) {
      sourceExtension = this.getPbxModel().getExtensions().get("extensionNumber", recording.getSrcExtension());
    }
    if(recording.getDstExtension() != null) {
      destinationExtension = this.getPbxModel().getExtensions().get("extensionNumber", recording.getDstExtension());
    }

    // Locate the user making the request
    User requestingUser = null;
    if((requestingUser = this.coreServerModel.getUsers().get("id", request.getRequestingUserId())) == null) {
      throw new ActionException("Failed to locate user with id " + request.getRequestingUserId());
    }

    // Has permissions?
    if(!this.permissionService.can(requestingUser, "extensionOriginateFrom", dialExtension)) {
      throw new AccessControlException("You don't have permission to call from that extension.");
    }
    // The user needs recordingListen on both ends of the recorded call; failing either check
    // rejects the request.
    if(
      !this.permissionService.can(requestingUser, "recordingListen", sourceExtension) ||
        !this.permissionService.can(requestingUser, "recordingListen", destinationExtension)
      ) {
      throw new AccessControlException("You don't have permission to listen to recordings from one of those extensions.");
    }

    // Set the recording path and id variables
    HashMultimap<String, String> variables = HashMultimap.create();
    // The recording's stored file name and the request's recording id are handed to the fixed
    // listen-to-recording context as variables.
    variables.put("XMLNamespaceRecordingPath", recording.getFileName());
    variables.put("XMLNamespaceRecordingID", request.getRecordingId());
    return this.originateToDestination(
      dialExtension,
      "c-x-3-operator-panel-listen-to-recording",
      "432118",
      true,
      variables
    );
  }

  /**
   * Barging needs a chain from call segment to device to extension, because the callBarge
   * permission is checked against the extension of the device on that segment.
   */
  private ManagerMessageRequest handle(BargeOriginateRequest request) throws ActionException {
    // Locate the source extension
    Extension sourceExtension = null;
    if((sourceExtension = this.getPbxModel().getExtensions().get("id", request.getSourceExtensionId())) == null) {
      throw new ActionException("Failed to locate the source extension");
    }

    // Locate the call segment to barge in on
    CallSegment callSegment = null;
    if((callSegment = this.getPbxModel().getCallSegments().get("id", request.getCallSegmentId())) == null) {
      throw new ActionException("Failed to locate call segment");
    }

    // Find the device's extension
    Device device = null;
    if((device = callSegment.getDevice()) == null) {
      throw new ActionException("Call segment has no device");
    }
    Extension extension = null;
    if((extension = device.getExtension()) == null) {
      throw new ActionException("Device has no extension");
    }

    // Locate the user making the request
    User requestingUser = null;
    if((requestingUser = this.coreServerModel.getUsers().get("id", request.getRequestingUserId())) == null) {
      throw new ActionException("Failed to locate user with id " + request.getRequestingUserId());
    }

    // Has permissions?
    if(!this.permissionService.can(requestingUser, "extensionOriginateFrom", sourceExtension)) {
      throw new AccessControlException("You don't have permission to call from that extension.");
    }
    if(!this.permissionService.can(requestingUser, "callBarge", extension)) {
      throw new AccessControlException("You don't have permission to barge in on that extension.");
    }

    // Get the channel for the call segment
    AsteriskChannel channel = null;
    // The channel is resolved through the call segment driver, and its name tells the spy context
    // which live channel to join.
    if((channel = this.mainAsteriskDriver.getAsteriskManager().getAsteriskDriver().getCallSegmentDriver().getAsteriskChannelFromCallSegment(callSegment)) == null) {
      throw new ActionException("Failed to locate the relative asterisk channel for call segment");
    }

    // Add the channel to the parameters
    HashMultimap<String, String> variables = HashMultimap.create();
    // The option string is passed as the literal "q", with no value from the request.
    variables.put("XMLNamespaceChanSpyChannel", channel.getName());
    variables.put("XMLNamespaceChanSpyOptions", "q");
    return this.originateToDestination(
      sourceExtension,
      "c-x-3-operator-panel-spy",
      "432117",
      true,
      variables
    );
  }

  /**
   * Does no permission checks of its own; every handler above runs its checks before calling it,
   * and any other caller of this public method must do the same. The variables multimap, when
   * supplied, is changed in place.
   */
  public ManagerMessageRequest originateToDestination(
    Extension sourceExtension,
    String destinationContext,
    String destinationExtension,
    boolean checkAutoAnswer,
    HashMultimap<String, String> variables
  ) throws ActionException {
    // Get the asterisk configuration for the source extension and peer
    AsteriskExtensionConfiguration asteriskSourceExtensionConfiguration = null;
    // Every originated call starts from the source extension's configuration and its peer;
    // failures here throw ActionException just like the lookups in the handlers.
    if((asteriskSourceExtensionConfiguration = this.mainAsteriskDriver.getDeviceDriver().getAsteriskExtensionConfigurationFromExtension(sourceExtension)) == null) {
      throw new ActionException("Failed to locate the source extension configuration");
    }
    // The channel to call is the alternate origination method when it is non-empty, otherwise the
    // configured peer; for example an empty method gives the peer name, while a method starting
    // with local, in any case, also turns on local tracking. Both reads require the alternate
    // method to be non-null.
    AsteriskPeer asteriskPeer = this.getAsteriskPeerFromExtension(sourceExtension);

    // Get the source originator
    String originationSource = (
      !asteriskSourceExtensionConfiguration.getAltOriginationMethod().equals("") ?
        asteriskSourceExtensionConfiguration.getAltOriginationMethod() :
        asteriskSourceExtensionConfiguration.getPeer()
    );
    // Determine if we need to watch for local originations
    boolean localOrigination = asteriskSourceExtensionConfiguration.getAltOriginationMethod().toLowerCase().startsWith("local");

    // Prepare the variables if it does not exist yet
    if(variables == null) {
      // Handlers that add no variables pass null, so a fresh multimap is made here; the
      // destination extension is then always added as a variable too.
      variables = HashMultimap.create();
    }
    // Set the destination
    variables.put("XMLNamespaceOrigDestExt", destinationExtension);
    // Is auto answer enabled?
    if(checkAutoAnswer) {
      // Auto answer headers are added only when the caller asks for it and the source extension
      // has auto answer enabled; every handler in this class passes true.
      if(asteriskSourceExtensionConfiguration.isAutoAnswer()) {
        // We need to set a header
        if(asteriskPeer.getPeerName().startsWith("PJSIP")) {
          // The header style is chosen by the peer name's prefix: PJSIP peers get PJSIP_HEADER add
          // variables, SIP peers get numbered SIPADDHEADER variables, and peers matching neither
          // get no header.
          String
            alertInfoKey = "PJSIP_HEADER(add,Alert-Info)",
            callInfoKey = "PJSIP_HEADER(add,Call-Info)"
          ;

          // We need to format the header
          variables.put(alertInfoKey, "Ring Answer");
          variables.put(alertInfoKey, "ring-answer");
          variables.put(alertInfoKey, "<http://www.notused.com>\\;info=alert-autoanswer\\;delay=0");
          variables.put(callInfoKey, "\\;answer-after=0");
        } else if(asteriskPeer.getPeerName().startsWith("SIP")) {
          // Each numbered SIPADDHEADER variable carries one complete header line, name and value
          // together, for the outgoing SIP request.
          variables.put("SIPADDHEADER01", "Alert-Info: Ring Answer");
          variables.put("SIPADDHEADER02", "Alert-Info: ring-answer");
          variables.put("SIPADDHEADER03", "Alert-Info: <http://www.notused.com>\\;info=alert-autoanswer\\;delay=0");
          variables.put("SIPADDHEADER04", "Call-Info: \\;answer-after=0");
        }
      }
    }

    // Set the local origination tracker method if needed
    if(localOrigination) {
      // The double underscore prefix makes Asterisk pass this variable on to every descendant
      // channel; the value is the peer name, a colon and a random UUID, for example PJSIP/201
      // joined with a new UUID, so each local origination gets its own tag.
      variables.put("__c-x-3-operator-panel-orig-local-tracker", asteriskPeer.getPeerName() + ":" + UUID.randomUUID().toString());
    }

    // Prepare the originate action
    OriginateAction originateAction = new OriginateAction();
    // The action id is a random double written as a string, so each originate action gets a
    // different id.
    originateAction.setActionId(String.valueOf(Math.random()));
    // The channel to ring first is the origination source; once it answers, Asterisk continues at
    // priority 1 of the destination context and extension.
    originateAction.setChannel(originationSource);
    originateAction.setContext(destinationContext);
    originateAction.setExten(destinationExtension);
    originateAction.setPriority(1);
    // Async makes the Originate response come back without waiting for the call to be answered.
    originateAction.setAsync(true);
    // The caller ID is built from the source extension's display name and extension number.
    originateAction.setCallerId(new CallerId(asteriskSourceExtensionConfiguration.getDisplayName(), asteriskSourceExtensionConfiguration.getExtension()).toString());
    // Uses the extension's timeout override unless it is zero; see getOriginateTimeout.
    originateAction.setTimeout(this.getOriginateTimeout(asteriskSourceExtensionConfiguration));
    // Each key and value pair in the multimap is copied onto the action as a channel variable; the
    // action is then wrapped with the peer's server hash id so it is sent to that peer's Asterisk
    // server.
    for (java.util.Map.Entry<String, String> variable : variables.entries()) originateAction.setVariable(variable.getKey(), variable.getValue());

    // Return it
    return new ManagerMessageRequest(asteriskPeer.getAsteriskServerHashId(), originateAction);
  }

  /**
   * Looks the extension up again by id in the current PBX model, so the device bindings read are
   * the latest ones and not those on the object passed in.
   */
  private AsteriskPeer getAsteriskPeerFromExtension(Extension extension) throws ActionException {
    // Look the extension up again in the PBX model
    Extension originalExtension = null;
    if((originalExtension = this.getPbxModel().getExtensions().get("id", extension.getId())) == null) {
      throw new ActionException("Failed to locate the original extension");
    }

    // Retrieve the peer
    // Only the first bound device is used
    if(originalExtension.getDevices().values().isEmpty()) {
      throw new ActionException("The extension does not have a bound device");
    }

    // Locate the peer object
    AsteriskPeer asteriskPeer = null;
    // Only the first device returned by the devices map's value iterator is used, so with several
    // bound devices the peer depends on that map's iteration order.
    if((asteriskPeer = this.mainAsteriskDriver.getDeviceDriver().getAsteriskPeerFromDevice(originalExtension.getDevices().values().iterator().next())) == null) {
      throw new ActionException("Failed to locate peer for this device");
    }

    return asteriskPeer;
  }

  /**
   * An empty override falls back to the global originating context; for example an override of
   * sales gives sales. The override must be non-null, since equals is called on it.
   */
  private String getOriginatingContext(AsteriskExtensionConfiguration asteriskExtensionConfiguration) {
    return (
      asteriskExtensionConfiguration.getOriginatingContextOverride().equals("") ? this.mainAsteriskDriver.getAsteriskManager().getAsteriskConfigurationManager().getConfigurationModel().getOriginatingContext() : asteriskExtensionConfiguration.getOriginatingContextOverride()
    );
  }

  /**
   * A zero override means use the global originate timeout; any other value, such as 30000, is
   * used exactly as stored.
   */
  private long getOriginateTimeout(AsteriskExtensionConfiguration asteriskExtensionConfiguration) {
    return (
      asteriskExtensionConfiguration.getOriginateTimeoutOverride() == 0 ? this.mainAsteriskDriver.getAsteriskManager().getAsteriskConfigurationManager().getConfigurationModel().getOriginateTimeout() : asteriskExtensionConfiguration.getOriginateTimeoutOverride()
    );
  }

}
