/*
 * Stand-in for a class of the modified asterisk-java that the core was built against and that
 * no published asterisk-java release holds. Written from its callers in the project.
 */
package org.asteriskjava.manager.event;

public class ConfbridgeUnmuteEvent extends ManagerEvent {
  private static final long serialVersionUID = 1L;
  private String conference;
  private String channel;

  public ConfbridgeUnmuteEvent() {
    this(ConfbridgeUnmuteEvent.class);
  }

  public ConfbridgeUnmuteEvent(final Object source) {
    super(source);
  }

  public String getConference() {
    return conference;
  }

  public void setConference(final String conference) {
    this.conference = conference;
  }

  public String getChannel() {
    return channel;
  }

  public void setChannel(final String channel) {
    this.channel = channel;
  }
}
