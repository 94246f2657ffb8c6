/*
 * Stand-in for a class of the modified asterisk-java that the core was built against and that
 * no published asterisk-java release holds. Written from its callers in the project.
 */
package org.asteriskjava.manager.event;

public class PresenceStatusEvent extends ManagerEvent {
  private static final long serialVersionUID = 1L;
  private String hint;
  private String status;
  private String subtype;
  private String message;

  public PresenceStatusEvent() {
    this(PresenceStatusEvent.class);
  }

  public PresenceStatusEvent(final Object source) {
    super(source);
  }

  public String getHint() {
    return hint;
  }

  public void setHint(final String hint) {
    this.hint = hint;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(final String status) {
    this.status = status;
  }

  public String getSubtype() {
    return subtype;
  }

  public void setSubtype(final String subtype) {
    this.subtype = subtype;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(final String message) {
    this.message = message;
  }
}
