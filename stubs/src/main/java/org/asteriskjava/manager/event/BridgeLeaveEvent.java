/*
 * Stand-in for a class of the modified asterisk-java that the core was built against and that
 * no published asterisk-java release holds. Written from its callers in the project.
 */
package org.asteriskjava.manager.event;

public class BridgeLeaveEvent extends ManagerEvent {
  private static final long serialVersionUID = 1L;
  private String bridgeUniqueid;
  private String bridgeTechnology;
  private String uniqueid;

  public BridgeLeaveEvent() {
    this(BridgeLeaveEvent.class);
  }

  public BridgeLeaveEvent(final Object source) {
    super(source);
  }

  public String getBridgeUniqueid() {
    return bridgeUniqueid;
  }

  public void setBridgeUniqueid(final String bridgeUniqueid) {
    this.bridgeUniqueid = bridgeUniqueid;
  }

  public String getBridgeTechnology() {
    return bridgeTechnology;
  }

  public void setBridgeTechnology(final String bridgeTechnology) {
    this.bridgeTechnology = bridgeTechnology;
  }

  public String getUniqueid() {
    return uniqueid;
  }

  public void setUniqueid(final String uniqueid) {
    this.uniqueid = uniqueid;
  }
}
