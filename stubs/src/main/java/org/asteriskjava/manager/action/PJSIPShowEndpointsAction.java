/*
 * Stand-in for a class of the modified asterisk-java that the core was built against and that
 * no published asterisk-java release holds. Written from its callers in the project.
 */
package org.asteriskjava.manager.action;

import org.asteriskjava.manager.event.ResponseEvent;
import org.asteriskjava.manager.event.EndpointListCompleteEvent;

public class PJSIPShowEndpointsAction extends AbstractManagerAction implements EventGeneratingAction {
  private static final long serialVersionUID = 1L;

  @Override
  public String getAction() {
    return "PJSIPShowEndpoints";
  }

  @Override
  public Class<? extends ResponseEvent> getActionCompleteEventClass() {
    return EndpointListCompleteEvent.class;
  }
}
