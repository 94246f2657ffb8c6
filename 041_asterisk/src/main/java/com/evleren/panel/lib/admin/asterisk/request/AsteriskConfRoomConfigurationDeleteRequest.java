/*
 * Request naming a set of conference-room configurations to delete. The set reference given to the
 * constructor is stored and returned by getConfRooms without a copy or null check.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfRoomConfiguration;
import com.evleren.panel.lib.communication.request.Request;

import java.util.Set;

public class AsteriskConfRoomConfigurationDeleteRequest extends Request {

  private static final long serialVersionUID = 1L;
  /**
   * Null when built with the no-argument constructor.
   */
  private Set<AsteriskConfRoomConfiguration> confRooms;

  public AsteriskConfRoomConfigurationDeleteRequest() {
    super();
  }

  public AsteriskConfRoomConfigurationDeleteRequest(Set<AsteriskConfRoomConfiguration> confRooms) {
    super();
    this.confRooms = confRooms;
  }

  public Set<AsteriskConfRoomConfiguration> getConfRooms() {
    return confRooms;
  }
}
