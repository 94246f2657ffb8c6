/*
 * Request naming a single extension group configuration to delete, not a set as in the extension
 * and conference-room delete requests. The group can come from the constructor or from setGroup,
 * and no setUpdate call is made.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionGroupConfiguration;
import com.evleren.panel.lib.communication.request.Request;

public class AsteriskExtensionGroupDeleteRequest extends Request {

  private static final long serialVersionUID = 1L;
  private AsteriskExtensionGroupConfiguration group;

  public AsteriskExtensionGroupDeleteRequest() {
    super();
  }

  public AsteriskExtensionGroupDeleteRequest(AsteriskExtensionGroupConfiguration group) {
    this.group = group;
  }

  public AsteriskExtensionGroupConfiguration getGroup() {
    return group;
  }

  /**
   * Replaces the group to delete; a null here leaves the request with no target.
   */
  public void setGroup(AsteriskExtensionGroupConfiguration group) {
    this.group = group;
  }
}
