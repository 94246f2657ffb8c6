/*
 * Request carrying an edited PBX server configuration. The one-argument constructor stores it and
 * calls setUpdate(true).
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskPbxServerConfiguration;
import com.evleren.panel.lib.communication.request.Request;

public class AsteriskPBXServerEditRequest extends Request {

  private AsteriskPbxServerConfiguration pbx;
  private static final long serialVersionUID = 1L;

  public AsteriskPBXServerEditRequest() {
    super();
  }

  public AsteriskPBXServerEditRequest(AsteriskPbxServerConfiguration pbx) {
    super();
    this.pbx = pbx;
    setUpdate(true);
  }

  public AsteriskPbxServerConfiguration getPbx() {
    return pbx;
  }

  /**
   * Only swaps the configuration and leaves the Request flags as they are. A request made with the
   * no-argument constructor and filled here therefore never gets setUpdate(true).
   */
  public void setPbx(AsteriskPbxServerConfiguration pbx) {
    this.pbx = pbx;
  }
}
