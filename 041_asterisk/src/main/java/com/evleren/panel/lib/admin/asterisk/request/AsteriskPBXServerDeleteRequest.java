/*
 * Request naming one PBX server configuration to delete. The server can come from the constructor
 * or from setPbx. No setUpdate call is made, and the field is null until one of these supplies it.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskPbxServerConfiguration;
import com.evleren.panel.lib.communication.request.Request;

public class AsteriskPBXServerDeleteRequest extends Request {

  private AsteriskPbxServerConfiguration pbx;
  private static final long serialVersionUID = 1L;

  public AsteriskPBXServerDeleteRequest() {
    super();
  }

  public AsteriskPBXServerDeleteRequest(AsteriskPbxServerConfiguration pbx) {
    super();
    this.pbx = pbx;
  }

  public AsteriskPbxServerConfiguration getPbx() {
    return pbx;
  }

  public void setPbx(AsteriskPbxServerConfiguration pbx) {
    this.pbx = pbx;
  }
}
