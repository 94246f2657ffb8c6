/*
 * Request carrying one edited extension configuration. The one-argument constructor stores it and
 * then calls setUpdate(true), while the no-argument constructor leaves the extension null and
 * skips setUpdate. No setter exists, so the field cannot be filled later.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionConfiguration;
import com.evleren.panel.lib.communication.request.Request;

public class AsteriskExtensionConfigurationEditRequest extends Request {

  private static final long serialVersionUID = 1L;
  private AsteriskExtensionConfiguration extension;

  public AsteriskExtensionConfigurationEditRequest() {
    super();

  }

  public AsteriskExtensionConfigurationEditRequest(AsteriskExtensionConfiguration extension) {
    super();
    this.extension = extension;
    setUpdate(true);
  }

  public AsteriskExtensionConfiguration getExtension() {
    return extension;
  }
}
