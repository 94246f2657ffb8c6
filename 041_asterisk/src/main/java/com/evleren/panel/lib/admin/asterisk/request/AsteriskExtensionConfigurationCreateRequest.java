/*
 * Request carrying one extension configuration to create, set only through the constructor and
 * read with getExtension. Unlike the matching edit request, neither constructor calls setUpdate,
 * and the extension stays null with the no-argument constructor.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionConfiguration;
import com.evleren.panel.lib.communication.request.Request;

public class AsteriskExtensionConfigurationCreateRequest extends Request {

  private static final long serialVersionUID = 1L;
  private AsteriskExtensionConfiguration extension;

  public AsteriskExtensionConfigurationCreateRequest() {
    super();

  }

  public AsteriskExtensionConfigurationCreateRequest(AsteriskExtensionConfiguration extension) {
    super();
    this.extension = extension;
  }

  public AsteriskExtensionConfiguration getExtension() {
    return extension;
  }

}
