/*
 * Stand-in for a class of the modified asterisk-java that the core was built against and that
 * no published asterisk-java release holds. Written from its callers in the project.
 */
package org.asteriskjava.manager.event;

public class MeetMeListCompleteEvent extends ResponseEvent {
  private static final long serialVersionUID = 1L;

  public MeetMeListCompleteEvent() {
    this(MeetMeListCompleteEvent.class);
  }

  public MeetMeListCompleteEvent(final Object source) {
    super(source);
  }
}
