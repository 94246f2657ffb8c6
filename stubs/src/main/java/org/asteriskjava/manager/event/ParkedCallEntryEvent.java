/*
 * Stand-in for a class of the modified asterisk-java that the core was built against and that
 * no published asterisk-java release holds. Written from its callers in the project.
 */
package org.asteriskjava.manager.event;

public class ParkedCallEntryEvent extends ResponseEvent {
  private static final long serialVersionUID = 1L;
  private String parkingLot;
  private String uniqueId;
  private String channel;
  private String from;
  private String exten;
  private Integer timeout;

  public ParkedCallEntryEvent() {
    this(ParkedCallEntryEvent.class);
  }

  public ParkedCallEntryEvent(final Object source) {
    super(source);
  }

  public String getParkingLot() {
    return parkingLot;
  }

  public void setParkingLot(final String parkingLot) {
    this.parkingLot = parkingLot;
  }

  public String getUniqueId() {
    return uniqueId;
  }

  public void setUniqueId(final String uniqueId) {
    this.uniqueId = uniqueId;
  }

  public String getChannel() {
    return channel;
  }

  public void setChannel(final String channel) {
    this.channel = channel;
  }

  public String getFrom() {
    return from;
  }

  public void setFrom(final String from) {
    this.from = from;
  }

  public String getExten() {
    return exten;
  }

  public void setExten(final String exten) {
    this.exten = exten;
  }

  public Integer getTimeout() {
    return timeout;
  }

  public void setTimeout(final Integer timeout) {
    this.timeout = timeout;
  }
}
