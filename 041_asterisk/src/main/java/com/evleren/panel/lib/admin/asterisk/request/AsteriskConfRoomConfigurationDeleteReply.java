/*
 * Reply to a conference-room delete request that reports which configurations were deleted. One
 * constructor also takes an exception, passed to Reply, so a single reply can carry both a result
 * set and a failure.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfRoomConfiguration;
import com.evleren.panel.lib.communication.request.Reply;

import java.util.Set;

public class AsteriskConfRoomConfigurationDeleteReply extends Reply {

  private static final long serialVersionUID = 1L;
  /**
   * Holds the set reference the constructor received; null when the no-argument constructor or a
   * null argument is used, so callers should check before iterating.
   */
  private Set<AsteriskConfRoomConfiguration> deletedConfRooms;

  public AsteriskConfRoomConfigurationDeleteReply() {
    super();
  }

  public AsteriskConfRoomConfigurationDeleteReply(Set<AsteriskConfRoomConfiguration> deletedConfRooms) {
    this.deletedConfRooms = deletedConfRooms;
  }

  public AsteriskConfRoomConfigurationDeleteReply(Set<AsteriskConfRoomConfiguration> deletedConfRooms, Exception exception) {
    super(exception);
    this.deletedConfRooms = deletedConfRooms;
  }

  public Set<AsteriskConfRoomConfiguration> getDeletedConfRooms() {
    return deletedConfRooms;
  }

}
