/*
 * Stand-in for a class of the modified asterisk-java that the core was built against and that
 * no published asterisk-java release holds. Written from its callers in the project.
 */
package org.asteriskjava.manager.event;

public class BridgeListItemEvent extends ResponseEvent {
  private static final long serialVersionUID = 1L;
  private String bridgeUniqueid;
  private String bridgeTechnology;

  public BridgeListItemEvent() {
    this(BridgeListItemEvent.class);
  }

  public BridgeListItemEvent(final Object source) {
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
}
