/*
 * Request carrying one extension group configuration to create. Unlike most requests here it has a
 * setter, so the group can be supplied after construction or replaced. Neither constructor calls
 * setUpdate.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionGroupConfiguration;
import com.evleren.panel.lib.communication.request.Request;

public class AsteriskExtensionGroupCreateRequest extends Request {

  private static final long serialVersionUID = 1L;
  private AsteriskExtensionGroupConfiguration group;

  public AsteriskExtensionGroupCreateRequest() {
    super();
  }

  public AsteriskExtensionGroupCreateRequest(AsteriskExtensionGroupConfiguration group) {
    this.group = group;
  }

  public AsteriskExtensionGroupConfiguration getGroup() {
    return group;
  }

  /**
   * Replaces the group without touching any flag inherited from Request.
   */
  public void setGroup(AsteriskExtensionGroupConfiguration group) {
    this.group = group;
  }
}
