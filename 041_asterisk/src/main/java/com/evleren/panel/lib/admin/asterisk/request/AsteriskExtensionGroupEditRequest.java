/*
 * Request carrying one edited extension group configuration. Only the one-argument constructor
 * calls setUpdate(true).
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionGroupConfiguration;
import com.evleren.panel.lib.communication.request.Request;

public class AsteriskExtensionGroupEditRequest extends Request {

  private static final long serialVersionUID = 1L;
  private AsteriskExtensionGroupConfiguration group;

  public AsteriskExtensionGroupEditRequest() {
    super();
  }

  public AsteriskExtensionGroupEditRequest(AsteriskExtensionGroupConfiguration group) {
    this.group = group;
    setUpdate(true);
  }

  public AsteriskExtensionGroupConfiguration getGroup() {
    return group;
  }

  /**
   * Does not call setUpdate. A request built with the no-argument constructor and filled through
   * this setter therefore lacks the update call made by the other constructor.
   */
  public void setGroup(AsteriskExtensionGroupConfiguration group) {
    this.group = group;
  }
}
