/*
 * Stand-in for a class of the modified asterisk-java that the core was built against and that
 * no published asterisk-java release holds. Written from its callers in the project.
 */
package org.asteriskjava.manager.event;

public class EndpointListCompleteEvent extends ResponseEvent {
  private static final long serialVersionUID = 1L;

  public EndpointListCompleteEvent() {
    this(EndpointListCompleteEvent.class);
  }

  public EndpointListCompleteEvent(final Object source) {
    super(source);
  }
}
