/*
 * Stand-in for a class of the modified asterisk-java that the core was built against and that
 * no published asterisk-java release holds. Written from its callers in the project.
 */
package org.asteriskjava.manager.event;

public class EndpointListEvent extends ResponseEvent {
  private static final long serialVersionUID = 1L;
  private String objectName;
  private String contacts;

  public EndpointListEvent() {
    this(EndpointListEvent.class);
  }

  public EndpointListEvent(final Object source) {
    super(source);
  }

  public String getObjectName() {
    return objectName;
  }

  public void setObjectName(final String objectName) {
    this.objectName = objectName;
  }

  public String getContacts() {
    return contacts;
  }

  public void setContacts(final String contacts) {
    this.contacts = contacts;
  }
}
