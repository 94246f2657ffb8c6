/*
 * Reply to a parking-lot configuration create request. It has no data of its own beyond an
 * optional exception passed to Reply.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.communication.request.Reply;

public class AsteriskParkingLotConfigurationCreateReply extends Reply {

  private static final long serialVersionUID = 1L;

  public AsteriskParkingLotConfigurationCreateReply() {
    super();
  }

  public AsteriskParkingLotConfigurationCreateReply(Exception exception) {
    super(exception);
  }

}
