/*
 * Starts an embedded message broker when the OSGi component is activated and stops it on
 * deactivation. The bundle context and the BrokerManager live in static fields shared across
 * calls. Activation passes a path built from a framework property to Axn.soneoq. Unless a system
 * property disables the broker, it then creates, initializes and starts the BrokerManager in that
 * order.
 */
package com.evleren.panel.broker;

import com.evleren.panel.lib.util.Axn;

import java.io.File;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class Activator {
  
  private static Logger logger = LoggerFactory.getLogger(Activator.class);
  private static BundleContext context;
  private static BrokerManager brokerManager;
  /**
   * Read once at class load: the broker is on unless the system property
   * com.evleren.panel.broker.disabled is "true".
   */
  private static boolean brokerEnabled = !Boolean.getBoolean("com.evleren.panel.broker.disabled");
  /**
   * Falls back to 51000 when the system property is absent or not a valid integer.
   */
  private static final int brokerPort = Integer.getInteger("com.evleren.panel.broker.port", 51000);
  
  static { MDC.put("servlet", "comm"); }

  public void activate(ComponentContext componentContext) throws Exception {
    context = componentContext.getBundleContext();
    
    // Two directory levels above the configured path; if the framework property is unset, the
    // concatenation starts with the text "null".
    String configPath = componentContext.getBundleContext().getProperty("com.evleren.panel.config.path") + File.separator + ".." + File.separator + "..";

    Axn.soneoq(configPath);
    
    if (brokerEnabled) {
      try {
        logger.info("Starting broker on port {}", brokerPort);

        brokerManager = new BrokerManager(brokerPort);
        brokerManager.init();
        brokerManager.start();
      } catch (Exception ex) {
        logger.error("Failed to start broker", ex);
        // Stops a manager that may already have been created, then rethrows so activation itself
        // fails.
        deactivate(componentContext);
        throw ex;
      }
    }
  }

  public void deactivate(ComponentContext componentContext) {
    if (brokerEnabled && brokerManager != null) {
      try {
        brokerManager.stop();
        // Cleared only after a successful stop; if stop throws, the field keeps the old manager.
        brokerManager = null;
      } catch (Exception ex) {
        logger.error("Failed to stop broker manager", ex);
      }
    }
  }
  
  public static BundleContext getContext() {
    return context;
  }

}
