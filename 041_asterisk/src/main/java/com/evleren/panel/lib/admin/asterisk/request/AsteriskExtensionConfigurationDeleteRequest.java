/*
 * Request naming a set of extension configurations to delete. The set reference passed to the
 * constructor is stored unchanged and returned by getExtensions, with no copy or null check.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionConfiguration;
import com.evleren.panel.lib.communication.request.Request;

import java.util.Set;

public class AsteriskExtensionConfigurationDeleteRequest extends Request {

  private static final long serialVersionUID = 1L;
  /**
   * Null when built with the no-argument constructor.
   */
  private Set<AsteriskExtensionConfiguration> extensions;

  public AsteriskExtensionConfigurationDeleteRequest() {
    super();
  }

  public AsteriskExtensionConfigurationDeleteRequest(Set<AsteriskExtensionConfiguration> extensions) {
    super();
    this.extensions = extensions;
  }

  public Set<AsteriskExtensionConfiguration> getExtensions() {
    return extensions;
  }
}
