/*
 * Stand-in for a class of the modified asterisk-java that the core was built against and that
 * no published asterisk-java release holds. Written from its callers in the project.
 */
package org.asteriskjava.manager.event;

public class ParkedCallSwapEvent extends ManagerEvent {
  private static final long serialVersionUID = 1L;
  private String parkinglot;
  private String parkingSpace;
  private String parkeeUniqueid;

  public ParkedCallSwapEvent() {
    this(ParkedCallSwapEvent.class);
  }

  public ParkedCallSwapEvent(final Object source) {
    super(source);
  }

  public String getParkinglot() {
    return parkinglot;
  }

  public void setParkinglot(final String parkinglot) {
    this.parkinglot = parkinglot;
  }

  public String getParkingSpace() {
    return parkingSpace;
  }

  public void setParkingSpace(final String parkingSpace) {
    this.parkingSpace = parkingSpace;
  }

  public String getParkeeUniqueid() {
    return parkeeUniqueid;
  }

  public void setParkeeUniqueid(final String parkeeUniqueid) {
    this.parkeeUniqueid = parkeeUniqueid;
  }
}
