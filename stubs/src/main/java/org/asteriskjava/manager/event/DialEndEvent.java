/*
 * Stand-in for a class of the modified asterisk-java that the core was built against and that
 * no published asterisk-java release holds. Written from its callers in the project.
 */
package org.asteriskjava.manager.event;

public class DialEndEvent extends ManagerEvent {
  private static final long serialVersionUID = 1L;
  private String uniqueId;
  private String destUniqueid;

  public DialEndEvent() {
    this(DialEndEvent.class);
  }

  public DialEndEvent(final Object source) {
    super(source);
  }

  public String getUniqueId() {
    return uniqueId;
  }

  public void setUniqueId(final String uniqueId) {
    this.uniqueId = uniqueId;
  }

  public String getDestUniqueid() {
    return destUniqueid;
  }

  public void setDestUniqueid(final String destUniqueid) {
    this.destUniqueid = destUniqueid;
  }
}
