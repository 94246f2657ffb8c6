/*
 * Stand-in for a class of the modified asterisk-java that the core was built against and that
 * no published asterisk-java release holds. Written from its callers in the project.
 */
package org.asteriskjava.manager.event;

public class QueueCallerJoinEvent extends ManagerEvent {
  private static final long serialVersionUID = 1L;
  private String queue;
  private String uniqueId;

  public QueueCallerJoinEvent() {
    this(QueueCallerJoinEvent.class);
  }

  public QueueCallerJoinEvent(final Object source) {
    super(source);
  }

  public String getQueue() {
    return queue;
  }

  public void setQueue(final String queue) {
    this.queue = queue;
  }

  public String getUniqueId() {
    return uniqueId;
  }

  public void setUniqueId(final String uniqueId) {
    this.uniqueId = uniqueId;
  }
}
