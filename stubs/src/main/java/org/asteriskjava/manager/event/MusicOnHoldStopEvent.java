/*
 * Stand-in for a class of the modified asterisk-java that the core was built against and that
 * no published asterisk-java release holds. Written from its callers in the project.
 */
package org.asteriskjava.manager.event;

public class MusicOnHoldStopEvent extends ManagerEvent {
  private static final long serialVersionUID = 1L;
  private String uniqueId;

  public MusicOnHoldStopEvent() {
    this(MusicOnHoldStopEvent.class);
  }

  public MusicOnHoldStopEvent(final Object source) {
    super(source);
  }

  public String getUniqueId() {
    return uniqueId;
  }

  public void setUniqueId(final String uniqueId) {
    this.uniqueId = uniqueId;
  }
}
