/*
 * Tags the logging context with servlet agent when the class loads, then on OSGi activation passes
 * Axn.soneoq a path built from the bundle's configured config path.
 */
package com.evleren.panel.agent;

import com.evleren.panel.lib.util.Axn;

import java.io.File;

import org.osgi.service.component.ComponentContext;
import org.slf4j.MDC;

public class Activator
{
    static
    {
        // MDC values are per thread, so only the thread that loads this class gets this tag.
        MDC.put("servlet", "agent");
    }

    public void activate( ComponentContext componentContext )
        throws Exception
    {
        String basePath = componentContext.getBundleContext().getProperty( "com.evleren.panel.config.path" );
        // Pass the directory two levels above the configured config path
        Axn.soneoq( basePath + File.separator + ".." + File.separator + ".." );
    }
}
