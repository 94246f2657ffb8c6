package com.evleren.panel.server.request;

import com.evleren.panel.lib.admin.exception.ConfigurationException;
import com.evleren.panel.lib.admin.model.Administrator;
import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.admin.request.admin.AddAdminRecentCoreServerReply;
import com.evleren.panel.lib.admin.request.admin.AddAdminRecentCoreServerRequest;
import com.evleren.panel.lib.admin.request.admin.AdminAddNoHashRequest;
import com.evleren.panel.lib.admin.request.admin.AdminAddReply;
import com.evleren.panel.lib.admin.request.admin.AdminAddRequest;
import com.evleren.panel.lib.admin.request.admin.AdminAuthenticationReply;
import com.evleren.panel.lib.admin.request.admin.AdminAuthenticationRequest;
import com.evleren.panel.lib.admin.request.admin.AdminDeleteReply;
import com.evleren.panel.lib.admin.request.admin.AdminDeleteRequest;
import com.evleren.panel.lib.admin.request.admin.AdminEditNoHashRequest;
import com.evleren.panel.lib.admin.request.admin.AdminEditReply;
import com.evleren.panel.lib.admin.request.admin.AdminEditRequest;
import com.evleren.panel.lib.admin.request.coreserver.CoreServerAddReply;
import com.evleren.panel.lib.admin.request.coreserver.CoreServerAddRequest;
import com.evleren.panel.lib.admin.request.coreserver.CoreServerDeleteReply;
import com.evleren.panel.lib.admin.request.coreserver.CoreServerDeleteRequest;
import com.evleren.panel.lib.admin.request.coreserver.CoreServerEditReply;
import com.evleren.panel.lib.admin.request.coreserver.CoreServerEditRequest;
import com.evleren.panel.lib.admin.request.remote.RemoteAgentRegisterReply;
import com.evleren.panel.lib.admin.request.remote.RemoteAgentRegisterRequest;
import com.evleren.panel.lib.admin.request.remote.RemoteAgentUnregisterRequest;
import com.evleren.panel.lib.communication.request.api.Action;
import com.evleren.panel.lib.communication.request.api.Reply;
import com.evleren.panel.lib.communication.request.api.Request;
import com.evleren.panel.lib.communication.request.manager.IRequestListener;
import com.evleren.panel.lib.util.Utilities;
import com.evleren.panel.server.Server;
import com.evleren.panel.server.configuration.Configuration;
import com.evleren.panel.server.license.CoreServerLifecycle;
import com.evleren.panel.server.remote.RemoteAgentManager;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Processes incoming administrator, core server and remote agent requests and
 * returns the matching replies to the client.
 * </p>
 */
public final class AdministratorRequestManager implements IRequestListener {

  /**
   * <p>
   * The static application logger to report any errors.
   * </p>
   */
  static Logger logger = LoggerFactory.getLogger("com.evleren.panel.server.communication.AdministratorRequestManager");

  @Override
  public Reply handleRequest(String clientId, Request requestMessage) {

    // handle an administrator authentication attempt
    logger.debug("MainRequestManager: Request received: [clientId={},request={}]", clientId, requestMessage);
    if (requestMessage instanceof AdminAuthenticationRequest) {

      AdminAuthenticationRequest authenticationRequest = (AdminAuthenticationRequest) requestMessage;
      logger.debug("Handling AdminAuthenticationRequest username " + authenticationRequest.getUserName() + " and password " + authenticationRequest.getUserName());

      // look up administrator by username
      Administrator administrator = Configuration.getConfigurationModel().getAdministrators().get("userName", authenticationRequest.getUserName());
      if (administrator != null && administrator.getPassword().equals(authenticationRequest.getPassword())) {

        // administrator entry found and password matches, return valid reply
        return new AdminAuthenticationReply();

      } else {

        // administrator entry not found and/or password mismatch, return
        // failed reply
        return new AdminAuthenticationReply(new SecurityException("Invalid username/password"));

      }

      // handle an administrator deletion request
    } else if (requestMessage instanceof AdminDeleteRequest) {

      AdminDeleteRequest administratorRequest = (AdminDeleteRequest) requestMessage;
      return deleteAdministrators(administratorRequest);

      // handle an administrator add request
    } else if (requestMessage instanceof AdminAddRequest) {

      AdminAddRequest administratorRequest = (AdminAddRequest) requestMessage;
      return addAdministrator(administratorRequest);

      // handle an administrator edit request
    } else if (requestMessage instanceof AdminEditRequest) {

      AdminEditRequest administratorRequest = (AdminEditRequest) requestMessage;
      return editAdministrator(administratorRequest);

      // handle a core server add request
    } else if (requestMessage instanceof CoreServerAddRequest) {

      CoreServerAddRequest coreServerRequest = (CoreServerAddRequest) requestMessage;
      return addCoreServer(coreServerRequest);

      // handle a core server delete request
    } else if (requestMessage instanceof CoreServerDeleteRequest) {

      CoreServerDeleteRequest coreServerRequest = (CoreServerDeleteRequest) requestMessage;
      return deleteCoreServers(coreServerRequest);

      // handle a core server edit request
    } else if (requestMessage instanceof CoreServerEditRequest) {

      CoreServerEditRequest coreServerRequest = (CoreServerEditRequest) requestMessage;
      return editCoreServer(coreServerRequest);

      // handle an add administrator recent core server request
    } else if (requestMessage instanceof AddAdminRecentCoreServerRequest) {

      AddAdminRecentCoreServerRequest addRecentCoreServerRequest = (AddAdminRecentCoreServerRequest) requestMessage;
      return addAdminRecentCoreServer(addRecentCoreServerRequest);

      // handle a remote agent registration request
    } else if (requestMessage instanceof RemoteAgentRegisterRequest) {

      RemoteAgentRegisterRequest registerRequest = (RemoteAgentRegisterRequest) requestMessage;
      return registerRemoteAgent(registerRequest);

      // handle a remote agent unregistration request
    } else if (requestMessage instanceof RemoteAgentUnregisterRequest) {

      RemoteAgentUnregisterRequest unregisterRequest = (RemoteAgentUnregisterRequest) requestMessage;
      logger.debug("Handling RemoteAgentUnregisterRequest identifier:{} type{}", unregisterRequest.getRemoteAgent().getIdentifier(), unregisterRequest.getRemoteAgent().getType());
      RemoteAgentManager.unregisterRemoteAgent(unregisterRequest.getRemoteAgent());
      return new RemoteAgentRegisterReply();

    } else {
      logger.error("Received unknown request " + requestMessage + " from " + clientId);
    }

    // unknown requests get no reply
    return null;

  }

  @Override
  public synchronized void handleAction(String clientId, Action action) {
  }

  // *****************************************************************************
  // * Request /reply handling methods
  // **************************************************************************

  /**
   * <p>
   * Processes the request to remove one or more administrator entries and
   * returns the created response to the administrator client.
   * </p>
   * 
   * @param administratorRequest
   *          the request to delete one or more administrator entries
   * @return the response to the client
   */
  private static Reply deleteAdministrators(AdminDeleteRequest administratorRequest) {

    logger.debug("Handling AdminDeleteRequest for " + administratorRequest.getAdministrators().size() + " administrators");

    Exception exception = null;

    // remove all administrator entries
    for (Administrator administrator : administratorRequest.getAdministrators()) {
      try {
        Configuration.removeAdministrator(administrator);
      } catch (Exception e) {
        logger.error("Failed to remove administrator " + administrator.getUserName(), e);
        exception = e;
      }
    }

    // prepare reply
    if (exception != null) {
      return new AdminDeleteReply(exception);
    }

    return new AdminDeleteReply();

  }

  /**
   * <p>
   * Processes the request to add an administrator entry and returns the created
   * response to the administrator client.
   * </p>
   * 
   * @param administratorRequest
   *          the request to add an administrator entry
   * @return the response to the client
   */
  private static Reply addAdministrator(AdminAddRequest administratorRequest) {

    // add administrator entry
    logger.debug("Handling AdminAddRequest username " + administratorRequest.getAdministrator().getUserName());
    if (!(administratorRequest instanceof AdminAddNoHashRequest)) {
      administratorRequest.getAdministrator().setPassword(Utilities.hashPassword(administratorRequest.getAdministrator().getPassword()));
    }
    try {
      Configuration.addAdministrator(administratorRequest.getAdministrator());
    } catch (Exception e) {
      logger.error("Failed to add administrator", e);
      return new AdminAddReply(e);
    }

    // prepare reply
    return new AdminAddReply();
  }

  /**
   * <p>
   * Processes the request to edit an administrator entry and returns the
   * created response to the administrator client.
   * </p>
   * 
   * @param administratorRequest
   *          the request to edit an administrator entry
   * @return the response to the client
   */
  private static Reply editAdministrator(AdminEditRequest administratorRequest) {

    // edit administrator entry
    logger.debug("Handling AdminEditRequest username " + administratorRequest.getAdministrator().getUserName());
    if (!(administratorRequest instanceof AdminEditNoHashRequest)) {
      Administrator administrator = Configuration.getConfigurationModel().getAdministrators().get("id", administratorRequest.getAdministrator().getId());
      if (administrator != null) {
        // only hash the password if it was changed
        if (!administrator.getPassword().equals(administratorRequest.getAdministrator().getPassword())) {
          administratorRequest.getAdministrator().setPassword(Utilities.hashPassword(administratorRequest.getAdministrator().getPassword()));
        }
      } else {
        String s = "Failed to edit administrator. Administrator not found.";
        logger.error(s);
        return new AdminEditReply(new ConfigurationException(s));
      }
    }
    try {
      Configuration.editAdministrator(administratorRequest.getAdministrator());
    } catch (Exception e) {
      logger.error("Failed to edit administrator");
      return new AdminEditReply(new ConfigurationException("Failed to edit administrator", e));
    }

    // prepare reply
    return new AdminEditReply();
  }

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
  private Reply addCoreServer(CoreServerAddRequest serverAddRequest) {

    // add core server entry
    logger.debug("Handling CoreServerAddRequest slug " + serverAddRequest.getCoreServerInstance().getSlug());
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
      new ServerDeployThread(this, serverAddRequest).start();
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

  /**
   * <p>
   * Processes the request to add a recent core server to an administrator's
   * recent core server list
   * </p>
   * 
   * @param addRecentCoreServerRequest
   *          the request to add a recent core server
   * @return the response to the client
   */
  private static Reply addAdminRecentCoreServer(AddAdminRecentCoreServerRequest addRecentCoreServerRequest) {

    // add recent core server entry
    logger.debug("Handling AddAdminRecentCoreServerRequest slug " + addRecentCoreServerRequest.getCoreServerInstance().getSlug() + " admin " + addRecentCoreServerRequest.getAdministrator().getUserName());
    try {
      Configuration.addRecentCoreServerInstance(addRecentCoreServerRequest.getAdministrator(), addRecentCoreServerRequest.getCoreServerInstance());
    } catch (ConfigurationException e) {
      logger.debug("Returning failed AddAdminRecentCoreServerReply");
      return new AddAdminRecentCoreServerReply(e);
    }

    // prepare reply
    logger.debug("Returning successful AddAdminRecentCoreServerReply");
    return new AddAdminRecentCoreServerReply();
  }

  /**
   * <p>
   * Processes the request to register a remote agent.
   * </p>
   * 
   * @param registerRequest
   *          the request to register a remote agent
   * @return the response to the client
   */
  private static Reply registerRemoteAgent(RemoteAgentRegisterRequest registerRequest) {

    // register remote agent
    logger.debug("Handling RemoteAgentRegisterRequest identifier:{} type{}", registerRequest.getRemoteAgent().getIdentifier(), registerRequest.getRemoteAgent().getType());
    try {
      RemoteAgentManager.registerRemoteAgent(registerRequest.getRemoteAgent());
    } catch (ConfigurationException e) {
      return new RemoteAgentRegisterReply(e);
    }

    // prepare reply
    return new RemoteAgentRegisterReply();

  }

}
