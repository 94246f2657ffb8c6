/*
 * Serves two recording actions for the panel: deleting a recording and issuing a tokenized URL to
 * listen to it. Both paths look up the recording, resolve its source and destination extension
 * numbers in the PBX model, find the requesting user, and require that the user hold the matching
 * permission on at least one of those extensions. Approved requests are sent over the request
 * client to a channel named after the recording's agent identifier, and the handler blocks for up
 * to the response timeout. Failures of that remote call are returned inside the reply rather than
 * thrown.
 */
package com.evleren.panel.server.core.asterisk.action;

import com.evleren.panel.lib.admin.request.fileserver.FileServerTokenRequest;
import com.evleren.panel.lib.asterisk.model.recording.AsteriskRecordingModel;
import com.evleren.panel.lib.asterisk.request.AsteriskRecordingDeleteRequest;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.core.model.CoreServerModel;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.request.PermissibleReply;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.PBXModel;
import com.evleren.panel.lib.pbx.model.Recording;
import com.evleren.panel.lib.pbx.request.ActionException;
import com.evleren.panel.lib.pbx.request.RecordingNotFoundException;
import com.evleren.panel.lib.pbx.request.recording.RecordingDeleteRequest;
import com.evleren.panel.lib.pbx.request.recording.RecordingRequest;
import com.evleren.panel.lib.pbx.request.recording.RecordingTokenURLReply;
import com.evleren.panel.lib.pbx.request.recording.RecordingTokenURLRequest;
import com.evleren.panel.server.core.api.framework.permission.CoreServerPermissionService;
import com.evleren.panel.server.core.asterisk.driver.AsteriskDriver;
import com.evleren.panel.server.core.recording.service.RecordingService;

import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class RecordingActionHandler {

  /**
   * Milliseconds each handler waits for the remote reply; both handlers pass it with
   * TimeUnit.MILLISECONDS, so 5000 means five seconds.
   */
  private static final long RESPONSE_TIMEOUT = 5000;

  private final AsteriskDriver mainAsteriskDriver;
  private final CoreServerModel coreServerModel;
  private final CoreServerPermissionService permissionService;
  private final RecordingService recordingService;

  /**
   * Creates a new instance of RecordingActionHandler
   *
   * @param mainAsteriskDriver
   */
  public RecordingActionHandler(AsteriskDriver mainAsteriskDriver) {
    this.mainAsteriskDriver = mainAsteriskDriver;
    // The core server model and the services are fetched once here and kept, while the PBX model
    // is fetched on every call through getPbxModel.
    coreServerModel = this.mainAsteriskDriver.getAsteriskManager().getCoreServerModelService().getCoreServerModel();
    permissionService = mainAsteriskDriver.getAsteriskManager().getPermissionEngineService();
    recordingService = mainAsteriskDriver.getAsteriskManager().getRecordingService();
  }

  /**
   * Gets the pbx model
   *
   * @return the pbx model
   */
  private PBXModel getPbxModel() {
    // Looked up on each call rather than cached, so every request uses whatever model the service
    // currently returns.
    return this.mainAsteriskDriver.getAsteriskManager().getPbxModelService().getCoreServerPbxModel();
  }

  /**
   * Handles a recording request by dispatching it to the matching handler
   *
   * @param request
   * @return the response contains the results of the request, or null if the request type is not supported
   */
  public Reply handle(RecordingRequest request) {
    // Dispatch is by runtime type; a RecordingRequest of any other subtype yields null, which the
    // caller has to handle.
    if (request instanceof RecordingDeleteRequest) return handle((RecordingDeleteRequest) request);
    else if (request instanceof RecordingTokenURLRequest) return handle((RecordingTokenURLRequest) request);
    return null;
  }

  /**
   * Handles a request to delete a recording
   *
   * @param request
   * @return the response contains the results of the request
   */
  private PermissibleReply handle(RecordingDeleteRequest request) {
    Recording recording = recordingService.getRecording(request.getRecordingId());

    if (recording == null) return new PermissibleReply(new ActionException("Could not find the recording."));

    Extension sourceExtension = null, destinationExtension = null;
    // Either extension number may be null or absent from the PBX model; the extension then stays
    // null and counts as not granting permission below.
    if (recording.getSrcExtension() != null) sourceExtension = getPbxModel().getExtensions().get("extensionNumber", recording.getSrcExtension());
    if (recording.getDstExtension() != null) destinationExtension = getPbxModel().getExtensions().get("extensionNumber", recording.getDstExtension());

    User requestingUser = coreServerModel.getUsers().get("id", request.getRequestingUserId());
    if (requestingUser == null) return new PermissibleReply(new ActionException("Failed to locate user with id " + request.getRequestingUserId()));

    boolean sourceAllows = false, destinationAllows = false;
    if (sourceExtension != null) sourceAllows = permissionService.can(requestingUser, "recordingDelete", sourceExtension);
    if (destinationExtension != null) destinationAllows = permissionService.can(requestingUser, "recordingDelete", destinationExtension);

    // Permission passes if either side allows it, so a user allowed on the source extension but
    // not the destination may still delete. If neither extension resolves, both flags stay false
    // and the reply is a plain denial, not an exception.
    if (!(sourceAllows || destinationAllows)) return new PermissibleReply(false);

    AsteriskRecordingDeleteRequest asteriskRecordingDeleteRequest = new AsteriskRecordingDeleteRequest(recording.getFileName());

    try {
      // The channel suffix is the recording's agent identifier, so the delete is addressed to the
      // agent holding that file.
      Future<Reply> response = mainAsteriskDriver.getAsteriskManager().getRequestClient().send(
              "com.evleren.panel.asterisk.recording.request-" + recording.getAgentIdentifier(), asteriskRecordingDeleteRequest, null);
      // Blocks the calling thread; a timeout, interruption or execution failure throws here and is
      // caught below, becoming an exception reply.
      Reply reply = response.get(RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS);
      // An exception carried in the reply is rethrown as ActionException with its cause, so the
      // catch builds the same failure reply as for a transport error.
      if (reply.getException() != null) throw new ActionException(reply.getException().getCause());
    }
    catch (Exception e) {
      return new PermissibleReply(e);
    }

    // Reached only when the agent answered within the timeout and its reply held no exception.
    return new PermissibleReply(true);
  }

  /**
   * Handles a request to get the token url to a recording
   *
   * @param request
   * @return the response contains the results of the request
   */
  private RecordingTokenURLReply handle(RecordingTokenURLRequest request) {
    Recording recording = recordingService.getRecording(request.getRecordingId());

    // Unlike delete, a missing recording is reported here as RecordingNotFoundException.
    if (recording == null) return new RecordingTokenURLReply(new RecordingNotFoundException("Could not find the recording."));

    Extension sourceExtension = null, destinationExtension = null;
    if (recording.getSrcExtension() != null) sourceExtension = getPbxModel().getExtensions().get("extensionNumber", recording.getSrcExtension());
    if (recording.getDstExtension() != null) destinationExtension = getPbxModel().getExtensions().get("extensionNumber", recording.getDstExtension());

    User requestingUser = coreServerModel.getUsers().get("id", request.getRequestingUserId());
    if (requestingUser == null) return new RecordingTokenURLReply(new ActionException("Failed to locate user with id " + request.getRequestingUserId()));

    boolean sourceAllows = false, destinationAllows = false;
    // Listening checks recordingListen with the same either-extension rule that delete uses.
    if (sourceExtension != null) sourceAllows = permissionService.can(requestingUser, "recordingListen", sourceExtension);
    if (destinationExtension != null) destinationAllows = permissionService.can(requestingUser, "recordingListen", destinationExtension);

    if (!(sourceAllows || destinationAllows)) return new RecordingTokenURLReply(false, null);

    // This model supplies the resource extension for the token and the URL prefix; without it no
    // URL can be built, so the request fails before any token is registered.
    AsteriskRecordingModel asteriskRecordingModel = mainAsteriskDriver.getRecordingDriver().getAsteriskRecordingModel(recording.getAgentIdentifier());
    if (asteriskRecordingModel == null) return new RecordingTokenURLReply(new ActionException("Failed to locate the asterisk recording model for the identifier " + recording.getAgentIdentifier()));

    // A random UUID, a dot, then the model's resource extension; for an extension of "mp3" the
    // token is the UUID followed by ".mp3".
    String token = UUID.randomUUID().toString() + "." + asteriskRecordingModel.getResourceExtension();
    // Pairs the recording's token file path with the token so the file server can map the token to
    // that file.
    FileServerTokenRequest tokenRequest = new FileServerTokenRequest(recording.getTokenFilePath(), token);

    try {
      // Registration goes to the tokenized file servlet channel for the same agent identifier, and
      // the URL is returned only after that reply arrives without an exception.
      Future<Reply> response = mainAsteriskDriver.getAsteriskManager().getRequestClient().send(
            "com.evleren.panel.server.tokenizedfileservlet.request-" + recording.getAgentIdentifier(), tokenRequest, null);
      Reply reply = response.get(RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS);
      if (reply.getException() != null) throw new ActionException(reply.getException().getCause());
    }
    catch (Exception e) {
      return new RecordingTokenURLReply(e);
    }

    // The prefix is joined directly to the token, so any separator between them has to come from
    // the prefix.
    String tokenURL = asteriskRecordingModel.getUrlPrefix() + token;
    return new RecordingTokenURLReply(true, tokenURL);
  }
}
