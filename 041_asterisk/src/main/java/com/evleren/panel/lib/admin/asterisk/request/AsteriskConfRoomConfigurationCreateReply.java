/*
 * Reply to a conference-room configuration create request. It carries no data of its own, only an
 * optional exception handed to Reply.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.communication.request.Reply;

public class AsteriskConfRoomConfigurationCreateReply extends Reply {

  private static final long serialVersionUID = 1L;

  public AsteriskConfRoomConfigurationCreateReply() {
    super();
  }

  public AsteriskConfRoomConfigurationCreateReply(Exception exception) {
    super(exception);
  }
}
