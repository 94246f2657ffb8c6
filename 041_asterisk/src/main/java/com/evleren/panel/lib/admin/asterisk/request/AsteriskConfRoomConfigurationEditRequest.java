/*
 * Request carrying one edited conference-room configuration. The public constructor stores it and
 * then calls setUpdate(true) on the inherited Request. The protected no-argument constructor does
 * neither.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfRoomConfiguration;
import com.evleren.panel.lib.communication.request.Request;

public class AsteriskConfRoomConfigurationEditRequest extends Request {

  private static final long serialVersionUID = 1L;
  private AsteriskConfRoomConfiguration confRoom;

  protected AsteriskConfRoomConfigurationEditRequest() {
  }

  public AsteriskConfRoomConfigurationEditRequest(AsteriskConfRoomConfiguration confRoom) {
    this.confRoom = confRoom;
    setUpdate(true);
  }

  public AsteriskConfRoomConfiguration getConfRoom() {
    return confRoom;
  }
}
