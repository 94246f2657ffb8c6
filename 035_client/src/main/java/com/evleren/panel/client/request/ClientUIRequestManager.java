/*
 * Sends UI requests in the background through one queue and one worker thread shared by all
 * instances, then reports each outcome in the UI that queued it. asyncRequest can first show a
 * confirmation dialog; doAsyncRequest records the originating UI in a static map keyed by the
 * request and enqueues it. The worker takes one request at a time in queue order, removes its UI
 * from the map and sends it over that UI's request connection. It then opens a permission,
 * partial-success or success notification, or an error dialog. Synchronous requests are not
 * supported.
 */
package com.evleren.panel.client.request;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.lib.communication.request.api.Reply;
import com.evleren.panel.lib.communication.request.api.Request;
import com.evleren.panel.lib.core.request.MultiStatusReply;
import com.evleren.panel.lib.core.request.PermissibleReply;
import com.evleren.panel.lib.util.BPConcurrentHashMap;
import com.evleren.panel.lib.vaadin.ConfirmationDialog;
import com.evleren.panel.lib.vaadin.request.ConfirmedUIRequest;
import com.evleren.panel.lib.vaadin.request.MultiStatusUIRequest;
import com.evleren.panel.lib.vaadin.request.PermissibleUIRequest;
import com.evleren.panel.lib.vaadin.request.UIReply;
import com.evleren.panel.lib.vaadin.request.UIRequest;
import com.evleren.panel.lib.vaadin.request.UIRequestManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientUIRequestManager implements UIRequestManager {
  private static final Logger logger = LoggerFactory.getLogger(ClientUIRequestManager.class);

  private static final String I18N_KEY_PERMISSION_DENIED = "com_evleren_panel_client_ClientApplication_NoPermissionNotification";
  private static final String I18N_KEY_PARTIAL_SUCCESS = "com.evleren.panel.client.framework.ClientUIRequestManager.PartialSuccessNotification";

  private final ClientRootUI rootUI;
  /**
   * Unbounded LinkedBlockingQueue, so offer fails only if the queue ever holds Integer.MAX_VALUE
   * entries.
   */
  private static BlockingQueue<UIRequest> requestQueue = new LinkedBlockingQueue<UIRequest>();
  // One shared daemon thread sends the queued requests of all UIs
  static {
    new RequestWorker().start();
  }

  /**
   * The worker is static and has no UI of its own, so each pending request is linked here to the
   * UI that must show its result.
   */
  private static ConcurrentMap<UIRequest, ClientRootUI> rootUIs = new BPConcurrentHashMap<UIRequest, ClientRootUI>();

  public ClientUIRequestManager(ClientRootUI rootUI) {
    this.rootUI = rootUI;
  }

  @Override
  public void asyncRequest(final UIRequest uiRequest) {
    // A confirmed request is queued only when the user accepts the dialog; otherwise nothing is
    // sent.
    if (uiRequest instanceof ConfirmedUIRequest) {
      String text = ((ConfirmedUIRequest) uiRequest).getConfirmationMessage();
      ConfirmationDialog dialog = new ConfirmationDialog(rootUI, text);
      dialog.setConfirmationListener(new ConfirmationDialog.ConfirmationListener() {
        public void accepted() {
          doAsyncRequest(uiRequest);
        }
      });
      rootUI.addWindow(dialog);
    } else {
      doAsyncRequest(uiRequest);
    }
  }

  private void doAsyncRequest(final UIRequest uiRequest) {
    // The UI is recorded before the request is offered, so the worker finds it as soon as it takes
    // the request.
    rootUIs.put(uiRequest, rootUI);

    logger.debug("Offering UIRequest to queue.");
    if (!requestQueue.offer(uiRequest)) {
      logger.error("Could not add request to queue to be sent.");
      throw new IllegalStateException("Could not add request to queue to be sent.");
    }
  }

  private static void doRequest(UIRequest uiRequest) {
    logger.debug("Processing UIRequest: {}", uiRequest);

    Request request = uiRequest.getRequest();
    String requestId = uiRequest.getRequestId();

    // Removing the entry keeps the map from retaining handled requests and their UIs.
    ClientRootUI rootUI = rootUIs.remove(uiRequest);

    try {
      @SuppressWarnings("rawtypes")
      Reply reply = rootUI.getCommunicationManager().getRequestConnection().send(requestId, request);

      if (reply.getException() != null) {
        // Rethrowing routes an exception carried in the reply to the catch below and its error
        // dialog.
        throw reply.getException();
      }

      if (reply instanceof PermissibleReply) {
        PermissibleReply pReply = (PermissibleReply) reply;
        // For a denied request, the reply's message wins, then the request's own denial text, then
        // the localized default; nothing further is shown.
        if (!pReply.isAllowed()) {
          if (pReply.getMessage() != null) {
            rootUI.openNotification(pReply.getMessage());
          } else {
            if (uiRequest instanceof PermissibleUIRequest) {
              rootUI.openNotification(((PermissibleUIRequest) uiRequest).getPermissionDeniedMessage());
            } else {
              rootUI.openNotification(rootUI.getLanguage().get(I18N_KEY_PERMISSION_DENIED));
            }
          }
          return;
        }
      }

      if (reply instanceof MultiStatusReply<?>) {
        MultiStatusReply<?> mReply = (MultiStatusReply<?>) reply;
        boolean error = false;
        // Every failed entry is logged, but the user sees a single partial-success notification.
        for (Exception e : mReply.getResults().values()) {
          if (e != null) {
            error = true;
            logger.error("Exception found in multi-status reply to ui request: ", e);
          }
        }

        if (error) {
          if (uiRequest instanceof MultiStatusUIRequest) {
            rootUI.openNotification(((MultiStatusUIRequest) uiRequest).getPartialSuccessMessage());
          } else {
            rootUI.openNotification(rootUI.getLanguage().get(I18N_KEY_PARTIAL_SUCCESS));
          }
          return;
        }
      }

      // Reached only when no earlier branch returned, that is, when permission was granted and no
      // multi-status entry failed.
      if (uiRequest.notifyOnSuccess()) {
        rootUI.openNotification(uiRequest.getSuccessMessage());
      }
    } catch (Exception e) {
      // Any failure, whether from sending or rethrown from the reply, shows the request's error
      // message with the exception.
      logger.error("Exception found in reply to ui request: ", e);
      rootUI.openErrorDialog(uiRequest.getErrorMessage(), e);
    }
  }

  public UIReply syncRequest(UIRequest request) {
    throw new UnsupportedOperationException();
  }

  private static class RequestWorker extends Thread {
    public RequestWorker() {
      setName("client-request-worker");
      // As a daemon, the worker does not keep the JVM running on its own.
      setDaemon(true);
    }

    @Override
    public void run() {
      // The loop never exits: take blocks while the queue is empty, and any exception, including
      // an interrupt, is logged before the next request is taken.
      while (true) {
        try {
          doRequest(requestQueue.take());
        } catch (Exception e) {
          logger.error("Exception attempting to process request: ", e);
        }
      }
    }
  }
}
