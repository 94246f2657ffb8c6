/*
 * Request carrying one conference-room configuration to create. The configuration is set only
 * through the constructor and read back with getConfRoom. There is no setter and no setUpdate
 * call.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfRoomConfiguration;
import com.evleren.panel.lib.communication.request.Request;

public class AsteriskConfRoomConfigurationCreateRequest extends Request {

  private static final long serialVersionUID = 1L;
  /**
   * Null when the no-argument constructor is used.
   */
  private AsteriskConfRoomConfiguration confRoom;

  public AsteriskConfRoomConfigurationCreateRequest() {
  }

  public AsteriskConfRoomConfigurationCreateRequest(AsteriskConfRoomConfiguration confRoom) {
    this.confRoom = confRoom;
  }

  public AsteriskConfRoomConfiguration getConfRoom() {
    return confRoom;
  }
}
