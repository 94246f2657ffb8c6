/*
 * Request naming a set of parking-lot configurations to delete. The constructor stores the given
 * set reference as is, and getParkingLots returns that same reference.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskParkingLotConfiguration;
import com.evleren.panel.lib.communication.request.Request;

import java.util.Set;

public class AsteriskParkingLotConfigurationDeleteRequest extends Request {

  private static final long serialVersionUID = 1L;
  /**
   * Null after the no-argument constructor, so getParkingLots can return null.
   */
  private Set<AsteriskParkingLotConfiguration> parkingLot;

  public AsteriskParkingLotConfigurationDeleteRequest() {
  }

  public AsteriskParkingLotConfigurationDeleteRequest(Set<AsteriskParkingLotConfiguration> parkingLot) {
    this.parkingLot = parkingLot;
  }

  public Set<AsteriskParkingLotConfiguration> getParkingLots() {
    return parkingLot;
  }
}
