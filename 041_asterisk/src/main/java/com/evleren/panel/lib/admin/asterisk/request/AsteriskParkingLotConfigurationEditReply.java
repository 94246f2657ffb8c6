/*
 * Reply to a parking-lot configuration edit. It carries only an optional exception passed to
 * Reply.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.communication.request.Reply;

public class AsteriskParkingLotConfigurationEditReply extends Reply {

  private static final long serialVersionUID = 1L;

  public AsteriskParkingLotConfigurationEditReply() {
    super();
  }

  public AsteriskParkingLotConfigurationEditReply(Exception exception) {
    super(exception);
  }

}
