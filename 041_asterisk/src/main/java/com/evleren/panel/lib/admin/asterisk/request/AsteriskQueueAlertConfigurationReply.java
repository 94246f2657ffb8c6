/*
 * Reply to a queue-alert configuration change. It reports which alerts succeeded, which kind of
 * change was made, and any exceptions gathered. Unlike the other replies here, it keeps its
 * exceptions in its own list rather than passing one to Reply. All three fields are final and set
 * only in the two constructors.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskQueueAlertConfiguration;
import com.evleren.panel.lib.communication.request.Reply;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class AsteriskQueueAlertConfigurationReply extends Reply {

  private static final long serialVersionUID = 1L;

  /**
   * Lets this one reply class answer add, update and delete operations; receivers read getType to
   * tell them apart.
   */
  public enum Type {
    ADD,
    UPDATE,
    DELETE
  }

  private final Type type;
  private final Set<AsteriskQueueAlertConfiguration> successfulQueueAlerts;
  private final List<Exception> exceptions;

  public AsteriskQueueAlertConfigurationReply(Set<AsteriskQueueAlertConfiguration> successfulQueueAlerts,
          AsteriskQueueAlertConfigurationReply.Type type) {
    this.successfulQueueAlerts = successfulQueueAlerts;
    this.type = type;
    // An immutable empty list rather than null, so getExceptions can be iterated without a null
    // check; adding to it throws UnsupportedOperationException.
    this.exceptions = Collections.emptyList();
  }

  public AsteriskQueueAlertConfigurationReply(Set<AsteriskQueueAlertConfiguration> successfulQueueAlerts,
          AsteriskQueueAlertConfigurationReply.Type type, List<Exception> exceptions) {
    this.successfulQueueAlerts = successfulQueueAlerts;
    this.type = type;
    // Stored as given with no copy or null check, so a null argument makes getExceptions return
    // null.
    this.exceptions = exceptions;
  }

  /**
   * Returns the set passed to the constructor, which may be null if the caller passed null.
   */
  public Set<AsteriskQueueAlertConfiguration> getSuccessfulQueues() {
    return successfulQueueAlerts;
  }

  public Type getType() {
    return type;
  }

  public List<Exception> getExceptions() {
    return exceptions;
  }
}
