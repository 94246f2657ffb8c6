/*
 * Reply to an extension configuration create request. It carries no data of its own, only an
 * optional exception passed to Reply.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.communication.request.Reply;

public class AsteriskExtensionConfigurationCreateReply extends Reply {

  private static final long serialVersionUID = 1L;

  public AsteriskExtensionConfigurationCreateReply() {
    super();
  }

  public AsteriskExtensionConfigurationCreateReply(Exception exception) {
    super(exception);
  }
}
