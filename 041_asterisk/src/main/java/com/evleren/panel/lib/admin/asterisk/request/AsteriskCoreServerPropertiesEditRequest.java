/*
 * Request carrying a whole configuration model for editing server-wide properties. The
 * one-argument constructor stores the model and calls setUpdate(true). The public no-argument
 * constructor leaves the model null and does not call setUpdate, and no setter can add the model
 * later.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfigurationModel;
import com.evleren.panel.lib.communication.request.Request;

public class AsteriskCoreServerPropertiesEditRequest extends Request {

  private static final long serialVersionUID = 5344780436552993429L;
  private AsteriskConfigurationModel configurationModel;

  public AsteriskCoreServerPropertiesEditRequest() {
    super();
  }

  public AsteriskCoreServerPropertiesEditRequest(AsteriskConfigurationModel configurationModel) {
    this.configurationModel = configurationModel;
    setUpdate(true);
  }

  public AsteriskConfigurationModel getConfigurationModel() {
    return configurationModel;
  }
}
