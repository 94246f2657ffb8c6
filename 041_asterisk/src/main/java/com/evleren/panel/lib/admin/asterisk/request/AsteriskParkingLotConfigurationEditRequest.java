/*
 * Request carrying one edited parking-lot configuration. The one-argument constructor stores it
 * and then calls setUpdate(true).
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskParkingLotConfiguration;
import com.evleren.panel.lib.communication.request.Request;

public class AsteriskParkingLotConfigurationEditRequest extends Request {

  private static final long serialVersionUID = 1L;
  private AsteriskParkingLotConfiguration parkingLot;

  /**
   * Leaves the configuration null and does not call setUpdate. No setter exists to fill it
   * afterwards.
   */
  public AsteriskParkingLotConfigurationEditRequest() {
  }

  public AsteriskParkingLotConfigurationEditRequest(AsteriskParkingLotConfiguration parkingLot) {
    this.parkingLot = parkingLot;
    setUpdate(true);
  }

  public AsteriskParkingLotConfiguration getParkingLot() {
    return parkingLot;
  }
}
