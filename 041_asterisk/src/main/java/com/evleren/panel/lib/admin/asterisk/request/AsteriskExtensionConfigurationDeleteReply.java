/*
 * Reply to an extension delete request that reports which extension configurations were deleted.
 * The two-argument constructor also hands an exception to Reply, so a reply can return a result
 * set together with a failure.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionConfiguration;
import com.evleren.panel.lib.communication.request.Reply;

import java.util.Set;

public class AsteriskExtensionConfigurationDeleteReply extends Reply {

  private static final long serialVersionUID = 1L;
  /**
   * Holds the constructor's set reference; null when the no-argument constructor is used, so
   * getDeletedExtensions can return null.
   */
  private Set<AsteriskExtensionConfiguration> deletedExtensions;

  public AsteriskExtensionConfigurationDeleteReply() {
    super();
  }

  public AsteriskExtensionConfigurationDeleteReply(Set<AsteriskExtensionConfiguration> deletedExtensions) {
    this.deletedExtensions = deletedExtensions;
  }

  public AsteriskExtensionConfigurationDeleteReply(Set<AsteriskExtensionConfiguration> deletedExtensions, Exception exception) {
    super(exception);
    this.deletedExtensions = deletedExtensions;
  }

  public Set<AsteriskExtensionConfiguration> getDeletedExtensions() {
    return deletedExtensions;
  }

}
