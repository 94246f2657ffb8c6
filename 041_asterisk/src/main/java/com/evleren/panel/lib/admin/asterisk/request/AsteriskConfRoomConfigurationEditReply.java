/*
 * Reply to a conference-room configuration edit. It holds nothing of its own beyond an optional
 * exception passed to Reply.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.communication.request.Reply;

public class AsteriskConfRoomConfigurationEditReply extends Reply {

  private static final long serialVersionUID = 1L;

  public AsteriskConfRoomConfigurationEditReply() {
    super();
  }

  public AsteriskConfRoomConfigurationEditReply(Exception exception) {
    super(exception);
  }

}
