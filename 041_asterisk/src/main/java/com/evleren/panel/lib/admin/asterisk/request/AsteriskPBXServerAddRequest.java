/*
 * Request carrying one PBX server configuration to add. The server can be given to the constructor
 * or set later with setPbx. Neither path calls setUpdate, and the no-argument constructor leaves
 * the field null.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskPbxServerConfiguration;
import com.evleren.panel.lib.communication.request.Request;

public class AsteriskPBXServerAddRequest extends Request {

  private AsteriskPbxServerConfiguration pbx;
  private static final long serialVersionUID = 1L;

  public AsteriskPBXServerAddRequest() {
    super();
  }

  public AsteriskPBXServerAddRequest(AsteriskPbxServerConfiguration pbx) {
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
