/*
 * Abstract base for form sections that edit a single queue. After the base startup, it reads the
 * queue configuration from the "queue" component property and stores it for subclasses.
 */
package com.evleren.panel.admin.asterisk.queue.service;

import com.evleren.panel.admin.asterisk.service.AsteriskFormSection;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskQueueConfiguration;

import org.osgi.service.component.ComponentContext;

public abstract class AsteriskQueueFormSection extends AsteriskFormSection
{
  
  public static final String FACTORY_NAME = 
      "com.evleren.panel.admin.factory.AsteriskQueueFormSection";
  
  public static final String PROPERTY_QUEUE = "queue";

  /**
   * Assigned only in startup, and non-null after startup completes without throwing.
   */
  protected AsteriskQueueConfiguration queue;

  @Override
  public void startup(ComponentContext context)
  {
    super.startup(context);
    
    final Object queueObj = context.getProperties().get(PROPERTY_QUEUE);
    // A null or wrongly typed property fails the same instanceof check, so startup throws in both
    // cases.
    if (!(queueObj instanceof AsteriskQueueConfiguration))
    {
      throw new IllegalStateException("No AsteriskQueueConfiguration provided.");
    }
    
    this.queue = (AsteriskQueueConfiguration) queueObj;
  }
}
