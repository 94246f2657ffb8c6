package com.evleren.panel.server.request;

import com.evleren.panel.lib.admin.exception.ConfigurationException;
import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.admin.request.coreserver.CoreServerAddReply;
import com.evleren.panel.lib.admin.request.coreserver.CoreServerAddRequest;
import com.evleren.panel.lib.admin.request.coreserver.CoreServerDeleteReply;
import com.evleren.panel.lib.admin.request.coreserver.CoreServerDeleteRequest;
import com.evleren.panel.lib.admin.request.coreserver.CoreServerEditReply;
import com.evleren.panel.lib.admin.request.coreserver.CoreServerEditRequest;
import com.evleren.panel.lib.communication.request.api.Action;
import com.evleren.panel.lib.communication.request.api.Reply;
import com.evleren.panel.lib.communication.request.api.Request;
import com.evleren.panel.lib.communication.request.manager.IRequestListener;
import com.evleren.panel.server.Server;
import com.evleren.panel.server.configuration.Configuration;
import com.evleren.panel.server.license.CoreServerLifecycle;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Processes incoming core server requests and returns the matching replies to
 * the client.
 * </p>
 */
public final class CoreServerRequestManager implements IRequestListener {

  /**
   * The static application logger to report any errors.
   */
  private static Logger logger = LoggerFactory.getLogger("com.evleren.panel.server.communication.CoreServerRequestManager");

  /**
   * <p>
   * The class constructor.
   * </p>
   */
  public CoreServerRequestManager() {
  }

  @Override
  public void handleAction(String clientId, Action action) {
  }

  @Override
  public Reply handleRequest(String clientId, Request request) {

    // received a core server add request
    logger.debug("CoreServerRequestManager: Received request.");
    if (request instanceof CoreServerAddRequest) {
      CoreServerAddRequest coreServerAddRequest = (CoreServerAddRequest) request;
      return addCoreServer(coreServerAddRequest);
    }

    // received a core server delete request
    else if (request instanceof CoreServerDeleteRequest) {
      CoreServerDeleteRequest coreServerDeleteRequest = (CoreServerDeleteRequest) request;
      return deleteCoreServers(coreServerDeleteRequest);
    }

    // received a core server edit request
    else if (request instanceof CoreServerEditRequest) {
      CoreServerEditRequest coreServerEditRequest = (CoreServerEditRequest) request;
      return editCoreServer(coreServerEditRequest);
    }

    // a request was received that is not supported by this request manager
    else {
      logger.error("Received unknown request " + request + " from " + clientId);
    }

    // unknown requests get no reply
    return null;

  }

  // ********************************************************************************
  // * Request handling methods
  // *****************************************************************************

  /**
   * <p>
   * Processes the request to add a core server entry and returns the created
   * response to the administrator client.
   * </p>
   * 
   * @param serverAddRequest
   *          the request to add a core server entry
   * @return the response to the client
   */
  private static Reply addCoreServer(CoreServerAddRequest serverAddRequest) {

    // add core server entry
    logger.debug("Handling CoreServerAddRequest [slug={}]", serverAddRequest.getCoreServerInstance().getSlug());
    try {
      Configuration.addCoreServer(serverAddRequest.getCoreServerInstance());
    } catch (Exception e) {
      String text = "Failed to add core server instance";
      logger.error(text, e);
      return new CoreServerAddReply(e);
    }

    // activate the license
    try {
      CoreServerLifecycle.addLicenseDriver(serverAddRequest.getCoreServerInstance());
    } catch (Exception e) {
      return new CoreServerAddReply(e);
    }

    // launch the server
    try {
      Server.getInstance().deployCoreServer(serverAddRequest.getCoreServerInstance());
    } catch (Exception e) {
      logger.error("Failed to launch server with slug " + serverAddRequest.getCoreServerInstance().getSlug(), e);
      return new CoreServerAddReply(serverAddRequest.getCoreServerInstance(), e);
    }

    // prepare reply
    return new CoreServerAddReply(serverAddRequest.getCoreServerInstance());

  }

  /**
   * <p>
   * Processes the request to remove one or more core server entries and returns
   * the created response to the administrator client.
   * </p>
   * 
   * @param coreServerRequest
   *          the request to delete one or more core server entries
   * @return the response to the client
   */
  private static Reply deleteCoreServers(CoreServerDeleteRequest coreServerRequest) {

    logger.debug("Handling CoreServerDeleteRequest for " + coreServerRequest.getCoreServerInstances().size() + " servers");

    Exception exception = null;

    // remove all server entries by their unique id
    CoreServerInstance coreServerInstance = null;
    Set<CoreServerInstance> deletedCoreServerInstances = new HashSet<>();
    for (CoreServerInstance coreServerInstanceToDelete : coreServerRequest.getCoreServerInstances()) {
      try {
        coreServerInstance = Configuration.getConfigurationModel().getCoreServerInstances().get("id", coreServerInstanceToDelete.getId());
        if (coreServerInstance != null) {
          Server.getInstance().undeployCoreServer(coreServerInstance);
        } else {
          throw new ConfigurationException("Server with id " + coreServerInstanceToDelete.getId() + " not found");
        }
        Configuration.removeCoreServer(coreServerInstanceToDelete);
        deletedCoreServerInstances.add(coreServerInstanceToDelete);
      } catch (Exception e) {
        logger.error("Failed to remove server instance with slug  " + coreServerInstanceToDelete.getSlug(), e);
        exception = e;
      }
    }

    // remove the license
    try {
      CoreServerLifecycle.removeLicenseDriver(coreServerInstance);
    } catch (Exception e) {
      return new CoreServerAddReply(e);
    }

    // prepare reply
    if (exception != null) {
      return new CoreServerDeleteReply(deletedCoreServerInstances, exception);
    }

    return new CoreServerDeleteReply(deletedCoreServerInstances);

  }

  /**
   * <p>
   * Processes the request to edit a core server entry and returns the created
   * response to the administrator client.
   * </p>
   * 
   * @param coreServerRequest
   *          the request to edit a core server entry
   * @return the response to the client
   */
  private static Reply editCoreServer(CoreServerEditRequest coreServerRequest) {

    // edit core server entry
    logger.debug("Handling CoreServerEditRequest slug " + coreServerRequest.getCoreServerInstance().getSlug());
    try {
      Configuration.editCoreServer(coreServerRequest.getCoreServerInstance());
    } catch (ConfigurationException e) {
      logger.error("Failed to edit core server instance", e);
      return new CoreServerEditReply(e);
    }

    // prepare reply
    return new CoreServerEditReply();
  }

}
