/*
 * Reply to an extension group edit. It carries only an optional exception passed to Reply.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.communication.request.Reply;

public class AsteriskExtensionGroupEditReply extends Reply {

  private static final long serialVersionUID = 1L;

  public AsteriskExtensionGroupEditReply() {
    super();
  }

  public AsteriskExtensionGroupEditReply(Exception exception) {
    super(exception);
  }
}
