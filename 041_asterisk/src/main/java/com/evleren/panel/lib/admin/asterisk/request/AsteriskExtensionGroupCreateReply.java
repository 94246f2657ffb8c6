/*
 * Reply to an extension group create request. It carries no data of its own, only an optional
 * exception passed to Reply.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.communication.request.Reply;

public class AsteriskExtensionGroupCreateReply extends Reply {

  private static final long serialVersionUID = 1L;

  public AsteriskExtensionGroupCreateReply() {
    super();
  }

  public AsteriskExtensionGroupCreateReply(Exception exception) {
    super(exception);
  }
}
