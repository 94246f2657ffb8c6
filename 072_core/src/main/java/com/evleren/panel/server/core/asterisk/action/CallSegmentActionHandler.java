/*
 * Turns call segment requests into Asterisk manager actions or into local changes to the PBX
 * model. Each branch first resolves the call segment, the requesting user and whatever else it
 * needs through the AsteriskDriver. It throws ActionException when something is missing and
 * AccessControlException when a permission check fails. Hangup returns a HangupAction for
 * ActionHandler to send, and set-note edits notes in place and returns null. Toggle-record returns
 * null and finishes asynchronously: it asks the server's recording agent first, and if the agent
 * has no script it sends a mixmonitor command through the driver's action handler.
 */
package com.evleren.panel.server.core.asterisk.action;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskPbxServerConfiguration;
import com.evleren.panel.lib.asterisk.model.AsteriskChannel;
import com.evleren.panel.lib.asterisk.model.recording.AsteriskRecordingModel;
import com.evleren.panel.lib.asterisk.request.FreePBXOneTouchRecordReply;
import com.evleren.panel.lib.asterisk.request.FreePBXOneTouchRecordRequest;
import com.evleren.panel.lib.asterisk.request.ManagerMessageRequest;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.core.model.CoreServerModel;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.Device;
import com.evleren.panel.lib.pbx.model.ExtendedCallSegment;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.PBXModel;
import com.evleren.panel.lib.pbx.request.ActionException;
import com.evleren.panel.lib.pbx.request.callsegment.CallSegmentRequest;
import com.evleren.panel.lib.pbx.request.callsegment.HangupRequest;
import com.evleren.panel.lib.pbx.request.callsegment.SetCallNoteRequest;
import com.evleren.panel.lib.pbx.request.callsegment.ToggleRecordRequest;
import com.evleren.panel.server.core.api.framework.permission.CoreServerPermissionService;
import com.evleren.panel.server.core.asterisk.RecFileNameGenerator;
import com.evleren.panel.server.core.asterisk.driver.AsteriskDriver;

import java.io.File;
import java.security.AccessControlException;
import java.util.Set;

import org.asteriskjava.manager.action.CommandAction;
import org.asteriskjava.manager.action.HangupAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallSegmentActionHandler {
  private final AsteriskDriver mainAsteriskDriver;
  private RequestServer requestServer;
  private RequestClient requestClient;
  private final CoreServerModel coreServerModel;
  private final CoreServerPermissionService permissionService;

  private final static Logger logger = LoggerFactory.getLogger(CallSegmentActionHandler.class);

  /**
   * The core server model and permission service are fetched once here; the PBX model is looked up
   * afresh on every call through getPbxModel.
   */
  public CallSegmentActionHandler(AsteriskDriver mainAsteriskDriver) {
    this.mainAsteriskDriver = mainAsteriskDriver;
    this.coreServerModel = mainAsteriskDriver.getAsteriskManager().getCoreServerModelService().getCoreServerModel();
    this.permissionService = mainAsteriskDriver.getAsteriskManager().getPermissionEngineService();
  }

  /**
   * Used only by the toggle-record callback to answer the original request, so it must be set
   * before such a request is handled.
   */
  public void setRequestServer(RequestServer requestServer) {
    this.requestServer = requestServer;
  }

  public void setRequestClient(RequestClient requestClient) {
    this.requestClient = requestClient;
  }

  private PBXModel getPbxModel() {
    return mainAsteriskDriver.getAsteriskManager().getPbxModelService().getCoreServerPbxModel();
  }

  /**
   * Replaces characters that would split or alter an Asterisk CLI / application argument
   * (whitespace, commas, quotes, pipes, parentheses, etc.) with underscores.
   */
  private static String toCommandArgument(String value) {
    if (value == null)
      return null;

    // (?U) makes \w match Unicode letters and digits. Only characters outside word characters and
    // . + @ : = / - are replaced, so "Sales Line, 200" becomes "Sales_Line__200".
    return value.replaceAll("(?U)[^\\w.+@:=/-]", "_");
  }

  /**
   * A null result makes ActionHandler send nothing. That happens for unlisted subtypes, for
   * set-note, which acts locally, and for toggle-record, which answers on its own.
   */
  public ManagerMessageRequest handle(CallSegmentRequest request) throws ActionException {
    if (request instanceof HangupRequest)
      return handle((HangupRequest) request);
    else if (request instanceof SetCallNoteRequest)
      return handle((SetCallNoteRequest) request);
    else if (request instanceof ToggleRecordRequest)
      return handle((ToggleRecordRequest) request);

    return null;
  }

  /**
   * Lookups run in a fixed order: segment, channel, device, extension, user. Only when all are
   * found is callHangup tested against the device's extension. The action is addressed to the
   * Asterisk server owning the channel through its hash id.
   */
  private ManagerMessageRequest handle(HangupRequest request) throws ActionException {
    CallSegment callSegment = getPbxModel().getCallSegments().get("id", request.getCallSegmentId());
    if (callSegment == null)
      throw new ActionException("Failed to locate the call segment");

    AsteriskChannel channel = mainAsteriskDriver.getCallSegmentDriver().getAsteriskChannelFromCallSegment(callSegment);
    if (channel == null)
      throw new ActionException("Failed to locate the asterisk channel for call segment");

    Device device = callSegment.getDevice();
    if (device == null)
      throw new ActionException("Call segment has no set device");

    Extension extension = device.getExtension();
    if (extension == null)
      throw new ActionException("Call segment has no set extension");

    User requestingUser = coreServerModel.getUsers().get("id", request.getRequestingUserId());
    if (requestingUser == null)
      throw new ActionException("Failed to locate user with id " + request.getRequestingUserId());

    // Check permissions.
    if (!permissionService.can(requestingUser, "callHangup", extension))
      throw new AccessControlException("You don't have permission to hang up that call.");

    HangupAction hangupAction = new HangupAction();
    hangupAction.setChannel(channel.getName());

    logger.debug("Sending {}", hangupAction);

    return new ManagerMessageRequest(channel.getAsteriskServerHashId(), hangupAction);
  }

  /**
   * Notes live only in the model, so nothing goes to Asterisk and null is returned. The delegated
   * callSetNote check runs before any note is written, so an exception from it leaves all notes
   * untouched.
   */
  private ManagerMessageRequest handle(SetCallNoteRequest request) throws ActionException {
    CallSegment callSegment = getPbxModel().getCallSegments().get("id", request.getCallSegmentId());
    if (callSegment == null)
      throw new ActionException("Failed to locate the call segment");

    User requestingUser = coreServerModel.getUsers().get("id", request.getRequestingUserId());
    if (requestingUser == null)
      throw new ActionException("Failed to locate user with id " + request.getRequestingUserId());

    // Check permissions.
    mainAsteriskDriver.getAsteriskManager().getActionHandler().getTransferActionHandler().checkCallSegmentContainerPermission(callSegment.getId(), requestingUser, "callSetNote");

    // The note goes to the linked segment first, then to the dialing-from segment. If neither
    // exists and this segment has dial-to segments, every one of them gets it; otherwise this
    // segment does. Example: a segment ringing three targets with no link and no dialing-from
    // segment leaves this null, and all three targets get the note.
    CallSegment setCallSegment = null;
    if (callSegment.getLinkedCallSegment() != null)
      setCallSegment = callSegment.getLinkedCallSegment();
    else if (callSegment.getDialingFromCallSegment() != null)
      setCallSegment = callSegment.getDialingFromCallSegment();
    else if (!callSegment.getDialingToCallSegments().values().isEmpty())
      setCallSegment = null;
    else
      setCallSegment = callSegment;

    if (setCallSegment == null) {
      for (CallSegment dtCallSegment : callSegment.getDialingToCallSegments()) {
        dtCallSegment.setNote(request.getNote());
      }
    } else {
      setCallSegment.setNote(request.getNote());
    }

    return null;
  }

  /**
   * Lookups and the callRecord check run synchronously, so their failures reach ActionHandler as
   * exceptions. Everything after the agent request is answered through requestServer.respond.
   */
  private ManagerMessageRequest handle(final ToggleRecordRequest request) throws ActionException {
    final CallSegment callSegment = getPbxModel().getCallSegments().get("id", request.getCallSegmentId());
    if (callSegment == null)
      throw new ActionException("Failed to locate the call segment");

    Device device = callSegment.getDevice();
    if (device == null)
      throw new ActionException("Failed to locate the call segment's device");

    Extension extension = device.getExtension();
    if (extension == null)
      throw new ActionException("Failed to locate the devices's extension");

    User requestingUser = coreServerModel.getUsers().get("id", request.getRequestingUserId());
    if (requestingUser == null)
      throw new ActionException("Failed to locate user with id " + request.getRequestingUserId());

    // Check permissions.
    if (!permissionService.can(requestingUser, "callRecord", extension))
      throw new AccessControlException("You don't have permission to record up that call.");

    final AsteriskChannel asteriskChannel = mainAsteriskDriver.getCallSegmentDriver().getAsteriskChannelFromCallSegment(callSegment);
    if (asteriskChannel == null)
      throw new ActionException("Failed to locate the asterisk channel for call segment");

    // Get Asterisk PBX configuration for the server origin channel.
    Set<AsteriskPbxServerConfiguration> asteriskPbxServerConfigurations = mainAsteriskDriver.getAsteriskManager().getAsteriskConfigurationManager()
        .getConfigurationModel().getPbxServers().getAll("hashId", asteriskChannel.getAsteriskServerHashId());

    // A hash id matching no configured PBX server stops here. If several match, whichever the
    // set's iterator yields first is used.
    if (asteriskPbxServerConfigurations.isEmpty())
      throw new ActionException("Failed to locate the PBX server for identifier: " + asteriskChannel.getAsteriskServerHashId());

    AsteriskPbxServerConfiguration asteriskPbxServerConfiguration = asteriskPbxServerConfigurations.iterator().next();

    // The agent is required because both the script check and the recording model used below come
    // from it.
    if (asteriskPbxServerConfiguration.getRecordingAgentIdentifier() == null)
      throw new ActionException("The PBX server this channel is bound to does not have a set recording agent.");

    final AsteriskRecordingModel asteriskRecordingModel = mainAsteriskDriver.getRecordingDriver().getAsteriskRecordingModel(
        asteriskPbxServerConfiguration.getRecordingAgentIdentifier());

    if (asteriskRecordingModel == null)
      throw new ActionException("Failed to locate the asterisk recording model for the recording agent identifier: " + asteriskPbxServerConfiguration.getRecordingAgentIdentifier());

    // The agent's reply, whether it found a script for this channel, decides which path the
    // callback takes.
    FreePBXOneTouchRecordRequest otrRequest = new FreePBXOneTouchRecordRequest(asteriskChannel.getName());

    // Send the OTR request to the agent.
    requestClient.send("com.evleren.panel.asterisk.recording.request-" + asteriskRecordingModel.getIdentifier(), otrRequest, new RequestClient.Callback() {
      @Override
      public void onSuccess(Reply reply) {
        FreePBXOneTouchRecordReply otrReply = (FreePBXOneTouchRecordReply) reply;

        boolean scriptFound = otrReply.isFoundScript();

        if (!scriptFound) {
          // No script found, record through Asterisk directly.
          // Get other side of the channel. We need both segments for filename details...
          CallSegment callSegment2 = callSegment.getLinkedCallSegment();
          AsteriskChannel asteriskChannel2 = null;

          // A linked segment whose channel cannot be found ends the request with an error reply
          // instead of a recording.
          if (callSegment2 != null) {
            asteriskChannel2 = mainAsteriskDriver.getCallSegmentDriver().getAsteriskChannelFromCallSegment(callSegment2);
            if (asteriskChannel2 == null) {
              requestServer.respond(request, new Reply(new ActionException("Second leg asterisk channel was not found")));
              return;
            }
          } else {
            // Without a linked segment, the second leg is built from the extended segment's caller
            // id as an INTERNAL segment and a channel on the same Asterisk server. Both carry only
            // caller name and number, with other fields empty or null.
            ExtendedCallSegment extendedCallSegment = callSegment.getExtendedCallSegment();

            if (extendedCallSegment == null) {
              requestServer.respond(request, new Reply(new ActionException("Second leg call segment was not found")));
              return;
            }

            callSegment2 = new CallSegment(CallSegment.Type.INTERNAL, extendedCallSegment.getCallerId(), null, null);
            asteriskChannel2 = new AsteriskChannel(asteriskChannel.getAsteriskServerHashId(), null, "", extendedCallSegment.getCallerId().getName(), extendedCallSegment.getCallerId()
                .getNumber(), null, null, null, -1L);
          }

          try {
            // Tell Asterisk to start or stop recording.
            RecFileNameGenerator gen = new RecFileNameGenerator(asteriskRecordingModel.getFileNameMask());

            // Only the generated name is passed through toCommandArgument, so spaces or commas in
            // caller names cannot split the command. Example, where File.separator is /: root
            // /rec, generated name "Sales Line, 200" and extension wav give
            // /rec/Sales_Line__200.wav.
            String fileName = asteriskRecordingModel.getRootPath() + File.separator + toCommandArgument(gen.getRecordingFileName(mainAsteriskDriver.getAsteriskManager().getAsteriskConfigurationModel().getTenantId(),
                callSegment, asteriskChannel, callSegment2, asteriskChannel2));

            CommandAction action = new CommandAction("mixmonitor " + (asteriskChannel.isRecording() ? "stop" : "start") + " " + asteriskChannel.getName() + " " + fileName + "."
                + asteriskRecordingModel.getResourceExtension());

            ManagerMessageRequest mmRequest = new ManagerMessageRequest(asteriskChannel.getAsteriskServerHashId(), action);

            // The final reply to the toggle request comes from ActionHandler's callback once
            // Asterisk answers.
            mainAsteriskDriver.getActionHandler().sendAndProcessAction(request, mmRequest);

            // Toggle the local recording state without waiting for Asterisk to confirm it.
            asteriskChannel.setRecording(!asteriskChannel.isRecording());
          } catch (Exception ex) {
            // Errors building the name or the command are answered as error replies. The flag is
            // not flipped then, because the flip comes after the send.
            onException(ex);
          }
        } else {
          // Toggle the local recording state without waiting for Asterisk to confirm it.
          asteriskChannel.setRecording(!asteriskChannel.isRecording());

          // Answer the original toggle request with the agent's reply.
          requestServer.respond(request, reply);
        }
      }

      // Handles agent failures and errors raised in onSuccess alike, answering the original toggle
      // request with the exception.
      @Override
      public void onException(Exception exception) {
        logger.warn("Responding to recording request with exception: ", exception);

        requestServer.respond(request, new Reply(exception));
      }
    });

    return null;
  }
}
