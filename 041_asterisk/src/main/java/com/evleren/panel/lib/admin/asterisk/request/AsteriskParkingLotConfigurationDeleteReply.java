/*
 * Reply to a parking-lot delete request. Unlike the extension and conference-room delete replies
 * it reports no deleted set, only an optional exception for Reply.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.communication.request.Reply;

public class AsteriskParkingLotConfigurationDeleteReply extends Reply {

  private static final long serialVersionUID = 1L;

  public AsteriskParkingLotConfigurationDeleteReply() {
    super();
  }

  public AsteriskParkingLotConfigurationDeleteReply(Exception exception) {
    super(exception);
  }

}
