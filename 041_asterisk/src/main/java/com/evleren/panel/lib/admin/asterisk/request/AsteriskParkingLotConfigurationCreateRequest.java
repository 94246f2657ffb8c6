/*
 * Request carrying one parking-lot configuration to create. The configuration is set only by the
 * constructor and read with getParkingLot. There is no setter, and setUpdate is never called.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskParkingLotConfiguration;
import com.evleren.panel.lib.communication.request.Request;

public class AsteriskParkingLotConfigurationCreateRequest extends Request {

  private static final long serialVersionUID = 1L;
  /**
   * Null when the no-argument constructor is used.
   */
  private AsteriskParkingLotConfiguration parkingLot;

  public AsteriskParkingLotConfigurationCreateRequest() {
  }

  public AsteriskParkingLotConfigurationCreateRequest(AsteriskParkingLotConfiguration parkingLot) {
    this.parkingLot = parkingLot;
  }

  public AsteriskParkingLotConfiguration getParkingLot() {
    return parkingLot;
  }
}
