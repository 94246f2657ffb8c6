package com.evleren.panel.server.request;

import com.evleren.panel.lib.admin.request.coreserver.CoreServerAddRequest;
import com.evleren.panel.server.Server;

/**
 * <p>
 * Thread that deploys the core server instance of an add server request.
 * </p>
 */
final class ServerDeployThread extends Thread {

  /**
   * <p>
   * The add server request with the core server instance to launch.
   * </p>
   */
  private CoreServerAddRequest addRequest;

  /**
   * <p>
   * The class constructor.
   * </p>
   * 
   * @param administratorRequestManager
   *          the request manager that starts this thread
   * @param addRequest
   *          the add server request with the core server instance to launch
   */
  ServerDeployThread(AdministratorRequestManager administratorRequestManager, CoreServerAddRequest addRequest) {
    this.addRequest = addRequest;
  }

  @Override
  public final void run() {

    // deploy server
    try {
      Server.getInstance().deployCoreServer(addRequest.getCoreServerInstance());
    } catch (Exception e) {
      AdministratorRequestManager.logger.error("Failed to deploy server", e);
    }

  }

}
