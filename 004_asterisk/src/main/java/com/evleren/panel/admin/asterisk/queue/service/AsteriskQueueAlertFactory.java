/*
 * Abstract base for form sections that edit a single queue alert. After the base startup has
 * resolved the Asterisk session, it takes the alert configuration from the "queueAlert" component
 * property and stores it for subclasses.
 */
package com.evleren.panel.admin.asterisk.queue.service;

import com.evleren.panel.admin.asterisk.service.AsteriskFormSection;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskQueueAlertConfiguration;

import org.osgi.service.component.ComponentContext;

public abstract class AsteriskQueueAlertFactory extends AsteriskFormSection
{
  public static final String FACTORY_NAME = 
      "com.evleren.panel.admin.factory.AsteriskQueueAlertFactory";
  
  public static final String PROPERTY_QUEUE = "queueAlert";

  /**
   * Set only in startup, so subclasses can rely on it being non-null once startup has returned
   * normally.
   */
  protected AsteriskQueueAlertConfiguration queueAlert;
  
  @Override
  public void startup(ComponentContext context)
  {
    super.startup(context);
    
    final Object queueAlertObj = context.getProperties().get(PROPERTY_QUEUE);
    // instanceof is false for null as well, so a missing property and a property of the wrong type
    // both abort startup.
    if (!(queueAlertObj instanceof AsteriskQueueAlertConfiguration))
    {
      throw new IllegalStateException("No AsteriskQueueConfiguration provided.");
    }
    
    this.queueAlert = (AsteriskQueueAlertConfiguration) queueAlertObj;
  }

}
