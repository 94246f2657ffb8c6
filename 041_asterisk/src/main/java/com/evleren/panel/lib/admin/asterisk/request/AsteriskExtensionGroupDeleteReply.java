/*
 * Reply to an extension group delete. Unlike the extension delete reply it returns no set of
 * deleted items, only an optional exception for Reply.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.communication.request.Reply;

public class AsteriskExtensionGroupDeleteReply extends Reply {

  private static final long serialVersionUID = 1L;

  public AsteriskExtensionGroupDeleteReply() {
    super();
  }

  public AsteriskExtensionGroupDeleteReply(Exception exception) {
    super(exception);
  }
}
