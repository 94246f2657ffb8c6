/*
 * Receives panel requests for one core server, routes each to a per-domain sub-handler and relays
 * the resulting Asterisk manager actions to the manager action proxy. All sub-handlers are built
 * from the same AsteriskDriver. setRequestServer and setRequestClient have to be called before
 * start registers the listener and before any request arrives. Requests that produce manager
 * actions get no immediate reply: handleRequest returns null and the answer is sent later through
 * requestServer.respond from the proxy callback. Requests handled locally return an empty Reply at
 * once, and failures become error replies.
 */
package com.evleren.panel.server.core.asterisk.action;

import com.evleren.panel.lib.asterisk.request.ManagerMessageReply;
import com.evleren.panel.lib.asterisk.request.ManagerMessageRequest;
import com.evleren.panel.lib.communication.request.Action;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.core.request.PermissibleReply;
import com.evleren.panel.lib.pbx.request.ActionException;
import com.evleren.panel.lib.pbx.request.callsegment.CallSegmentRequest;
import com.evleren.panel.lib.pbx.request.confroom.ConferenceRoomRequest;
import com.evleren.panel.lib.pbx.request.device.DeviceRequest;
import com.evleren.panel.lib.pbx.request.extensiongroup.ExtensionGroupRequest;
import com.evleren.panel.lib.pbx.request.originate.OriginateRequest;
import com.evleren.panel.lib.pbx.request.queue.QueueRequest;
import com.evleren.panel.lib.pbx.request.recording.RecordingRequest;
import com.evleren.panel.lib.pbx.request.settings.EditCallSettingsRequest;
import com.evleren.panel.lib.pbx.request.transfer.TransferRequest;
import com.evleren.panel.lib.pbx.request.voicemail.VoiceMailRequest;
import com.evleren.panel.lib.pbx.user.PbxUserRequest;
import com.evleren.panel.server.core.asterisk.driver.AsteriskDriver;

import java.security.AccessControlException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActionHandler implements RequestServer.RequestListener {
  /** Core server request server. */
  private RequestServer requestServer;
  /** Asterisk command request client. */
  private RequestClient requestClient;
  /** Core server identifier. */
  private final String coreServerId;
  /** Originate action handler. */
  private final OriginateActionHandler originateActionHandler;
  /** Transfer action handler. */
  private final TransferActionHandler transferActionHandler;
  /** Call segment action handler. */
  private final CallSegmentActionHandler callSegmentActionHandler;
  /** Device action handler. */
  private final DeviceActionHandler deviceActionHandler;
  /** Conference room action handler. */
  private final ConferenceRoomActionHandler conferenceRoomActionHandler;
  /** Voicemail action handler. */
  private final VoiceMailActionHandler voiceMailActionHandler;
  /** Queue action handler. */
  private final QueueActionHandler queueActionHandler;
  /** Extension group action handler. */
  private final ExtensionGroupActionHandler extensionGroupActionHandler;
  /** PBX user action handler. */
  private final PbxUserActionHandler userActionHandler;
  /** PBX recording action handler. */
  private final RecordingActionHandler recordingActionHandler;
  /** Call settings action handler. */
  private final CallSettingsActionHandler callSettingsActionHandler;

  private static Logger logger = LoggerFactory.getLogger(ActionHandler.class);

  /**
   * CallSegmentActionHandler reads the core server model and permission service from the driver in
   * its own constructor, so the driver's asterisk manager has to be reachable here. The request
   * client and server arrive later through the setters.
   */
  public ActionHandler(String coreServerId, AsteriskDriver asteriskDriver) {
    super();

    this.coreServerId = coreServerId;
    this.originateActionHandler = new OriginateActionHandler(asteriskDriver);
    this.transferActionHandler = new TransferActionHandler(asteriskDriver);
    this.callSegmentActionHandler = new CallSegmentActionHandler(asteriskDriver);
    this.deviceActionHandler = new DeviceActionHandler(asteriskDriver);
    this.conferenceRoomActionHandler = new ConferenceRoomActionHandler(asteriskDriver);
    this.queueActionHandler = new QueueActionHandler(asteriskDriver);
    this.voiceMailActionHandler = new VoiceMailActionHandler(asteriskDriver);
    this.extensionGroupActionHandler = new ExtensionGroupActionHandler(asteriskDriver);
    this.userActionHandler = new PbxUserActionHandler(asteriskDriver);
    this.recordingActionHandler = new RecordingActionHandler(asteriskDriver);
    this.callSettingsActionHandler = new CallSettingsActionHandler(asteriskDriver);
  }

  /**
   * Also hands the client to the call segment sub-handler, which sends its own recording-agent
   * requests with it.
   */
  public void setRequestClient(RequestClient requestClient) {
    this.requestClient = requestClient;
    this.callSegmentActionHandler.setRequestClient(requestClient);
  }

  /**
   * Used by start and stop and by every asynchronous callback below to deliver late replies, so it
   * must be set before start.
   */
  public void setRequestServer(RequestServer requestServer) {
    this.requestServer = requestServer;
  }

  public OriginateActionHandler getOriginateActionHandler() {
    return originateActionHandler;
  }

  public TransferActionHandler getTransferActionHandler() {
    return transferActionHandler;
  }

  public CallSegmentActionHandler getCallSegmentActionHandler() {
    return callSegmentActionHandler;
  }

  public DeviceActionHandler getDeviceActionHandler() {
    return deviceActionHandler;
  }

  public ConferenceRoomActionHandler getConferenceRoomActionHandler() {
    return conferenceRoomActionHandler;
  }

  public QueueActionHandler getQueueActionHandler() {
    return queueActionHandler;
  }

  public VoiceMailActionHandler getVoiceMailActionHandler() {
    return voiceMailActionHandler;
  }

  public ExtensionGroupActionHandler getExtensionGroupActionHandler() {
    return extensionGroupActionHandler;
  }

  public PbxUserActionHandler getUserActionHandler() {
    return userActionHandler;
  }

  public RecordingActionHandler getRecordingActionHandler() {
    return recordingActionHandler;
  }

  public CallSettingsActionHandler getCallSettingsActionHandler() {
    return callSettingsActionHandler;
  }

  /**
   * The listener key embeds coreServerId, so each core server listens on its own key; stop must
   * build the identical key to unregister.
   */
  public void start() {
    requestServer.registerRequestListener("com.evleren.panel.server.core.pbx.action-" + coreServerId, this);
  }

  public void stop() {
    requestServer.unregisterRequestListener("com.evleren.panel.server.core.pbx.action-" + coreServerId);
  }

  /**
   * Checks run in this order, and the first matching request type wins. Single or list actions are
   * forwarded to the proxy while this method returns null. Extension group, user and call settings
   * requests change state locally and get an empty Reply. Voicemail and recording handlers build
   * their reply themselves. A request of none of these types yields null.
   */
  @Override
  public Reply handleRequest(Request request) {
    logger.debug("Handling {}", request);

    try {
      if (request instanceof OriginateRequest) {
        return sendAndProcessAction(request, originateActionHandler.handle((OriginateRequest) request));
      }

      if (request instanceof QueueRequest) {
        return sendAndProcessAction(request, queueActionHandler.handle((QueueRequest) request));
      }

      if (request instanceof CallSegmentRequest) {
        return sendAndProcessAction(request, callSegmentActionHandler.handle((CallSegmentRequest) request));
      }

      if (request instanceof ExtensionGroupRequest) {
        extensionGroupActionHandler.handle((ExtensionGroupRequest) request);

        return new Reply();
      }

      if (request instanceof PbxUserRequest) {
        userActionHandler.handle((PbxUserRequest) request);

        return new Reply();
      }

      if (request instanceof EditCallSettingsRequest) {
        callSettingsActionHandler.handle((EditCallSettingsRequest) request);

        return new Reply();
      }

      if (request instanceof TransferRequest) {
        return sendAndProcessActions(request, transferActionHandler.handle((TransferRequest) request));
      }

      if (request instanceof ConferenceRoomRequest) {
        return sendAndProcessActions(request, conferenceRoomActionHandler.handle((ConferenceRoomRequest) request));
      }

      if (request instanceof DeviceRequest) {
        return sendAndProcessActions(request, deviceActionHandler.handle((DeviceRequest) request));
      }

      if (request instanceof VoiceMailRequest) {
        return voiceMailActionHandler.handle((VoiceMailRequest) request);
      }

      if (request instanceof RecordingRequest) {
        return recordingActionHandler.handle((RecordingRequest) request);
      }
    } catch (AccessControlException ex) {
      return new PermissibleReply(false);
    } catch (Exception ex) {
      // Any other failure, such as an ActionException for a missing call segment, is wrapped into
      // the reply.
      return new Reply(ex);
    }

    return null;
  }

  /**
   * Sends one manager action and answers origRequest asynchronously. A null action means the
   * sub-handler had nothing to send, as with a set-note request, so nothing is sent and nothing is
   * responded here. Otherwise null is returned and the callback answers.
   */
  public Reply sendAndProcessAction(final Request origRequest, ManagerMessageRequest request) {
    if (request == null)
      return null;

    // Forward the request to the Asterisk manager action proxy.
    requestClient.send("com.evleren.panel.proxy.asterisk.manageraction.user", request, new RequestClient.Callback() {
      @Override
      public void onSuccess(Reply reply) {
        ManagerMessageReply mmReply = (ManagerMessageReply) reply;

        String response = mmReply.getManagerResponse().getResponse();

        // The manager answers Success, or Follows for command output. Any other response text
        // becomes an ActionException carrying the manager's message and is reported through
        // onException.
        if (!response.equals("Success") && !response.equals("Follows")) {
          onException(new ActionException(mmReply.getManagerResponse().getMessage()));
        } else {
          requestServer.respond(origRequest, new Reply());
        }
      }

      @Override
      public void onException(Exception exception) {
        requestServer.respond(origRequest, new Reply(exception));
      }
    });

    return null;
  }

  /**
   * Sends all actions at once and answers origRequest only once: with an empty Reply after every
   * action succeeded, or with the first error. Example with three actions: left starts at 3, and
   * two successes bring it to 1. A failure then swaps it to 0 and responds with the error. The
   * last success decrements to -1, not 0, so no second reply follows. An empty list sends nothing
   * and never responds.
   */
  private Reply sendAndProcessActions(final Request origRequest, List<ManagerMessageRequest> requests) {
    if (requests == null)
      return null;

    // Shared by all callbacks of this batch; atomic so concurrent callbacks cannot both see the
    // same count.
    final AtomicInteger left = new AtomicInteger(requests.size());

    for (ManagerMessageRequest request : requests) {
      requestClient.send("com.evleren.panel.proxy.asterisk.manageraction.user", request, new RequestClient.Callback() {
        @Override
        public void onSuccess(Reply reply) {
          ManagerMessageReply mmReply = (ManagerMessageReply) reply;

          String response = mmReply.getManagerResponse().getResponse();
          if (!response.equals("Success") && !response.equals("Follows")) {
            onException(new ActionException(mmReply.getManagerResponse().getMessage()));
          } else if (left.decrementAndGet() == 0) {
            requestServer.respond(origRequest, new Reply());
          }
        }

        @Override
        public void onException(Exception exception) {
          // getAndSet(0) lets only the first failure respond and keeps any later success from ever
          // reaching 0.
          if (left.getAndSet(0) != 0)
            requestServer.respond(origRequest, new Reply(exception));
        }
      });

    }

    return null;
  }

  /**
   * Fire-and-forget: sends the action to the proxy with no callback, so its outcome is never
   * observed here. A null action is ignored.
   */
  public void handleAction(Action action) {
    if (action == null)
      return;

    requestClient.send("com.evleren.panel.proxy.asterisk.manageraction.user", action);
  }
}
