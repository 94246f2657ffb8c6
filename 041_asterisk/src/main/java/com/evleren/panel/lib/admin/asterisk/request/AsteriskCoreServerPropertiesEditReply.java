/*
 * Reply to a server-properties edit request. It carries no data of its own, only an optional
 * exception handed to Reply.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.communication.request.Reply;

public class AsteriskCoreServerPropertiesEditReply extends Reply {

  private static final long serialVersionUID = 1L;

  public AsteriskCoreServerPropertiesEditReply() {
    super();
  }

  public AsteriskCoreServerPropertiesEditReply(Exception exception) {
    super(exception);
  }

}
