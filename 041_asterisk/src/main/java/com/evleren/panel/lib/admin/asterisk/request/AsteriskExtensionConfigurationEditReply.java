/*
 * Reply to an extension configuration edit. It holds no data beyond an optional exception passed
 * to Reply.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.communication.request.Reply;

public class AsteriskExtensionConfigurationEditReply extends Reply {

  private static final long serialVersionUID = 1L;

  public AsteriskExtensionConfigurationEditReply() {
    super();
  }

  public AsteriskExtensionConfigurationEditReply(Exception exception) {
    super(exception);
  }
}
