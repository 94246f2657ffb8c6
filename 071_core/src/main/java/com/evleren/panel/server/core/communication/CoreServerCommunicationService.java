/*
 * Starts and stops this core server's messaging manager. startup reads the server id and config
 * path from bundle properties, then loads the communication manager from servlet.xml under that
 * path, using a name and an event filter built from the id, and starts it. shutdown stops the
 * manager and clears the reference, so startup must have run first.
 */
package com.evleren.panel.server.core.communication;

import com.evleren.panel.lib.communication.jms.IJMSConnection;
import com.evleren.panel.lib.communication.service.AbstractCommunicationService;
import com.evleren.panel.lib.util.Axn;

import java.io.File;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Server component for communications
 */
public class CoreServerCommunicationService extends AbstractCommunicationService {

    private static final Logger logger = LoggerFactory.getLogger(CoreServerCommunicationService.class);
    static {
        // Runs once, when the class is initialised. MDC values are per thread, so this entry is
        // set on the thread that triggers that load.
        MDC.put("servlet", "core-server-");
    }
    
    public void startup(ComponentContext context) throws Exception
    {
        logger.debug("Starting up");
        BundleContext bundleContext = context.getBundleContext();

        // The argument is the config path followed by three parent steps, e.g. "/opt/panel/conf"
        // becomes "/opt/panel/conf/../../..". This runs before the id check, and a missing path
        // property is concatenated as the text "null".
        Axn.soneoq(context.getBundleContext().getProperty("com.evleren.panel.config.path") + 
                File.separator + ".." + File.separator + ".." + File.separator + "..");

        String serverId = bundleContext.getProperty("com.evleren.panel.server.id");

        // Failing here stops startup before any manager is loaded.
        if (serverId == null) {
            throw new IllegalArgumentException("No server id provided.");
        }

        // Tags this thread's later log lines with the server id.
        MDC.put("core-server-id", serverId);

        String configPath   = bundleContext.getProperty("com.evleren.panel.config.path");
        String servletXMLPath = configPath + File.separator + "servlet.xml";

        // For server id "7" this uses the name "com.evleren.panel.server.core-7" and a filter
        // accepting event_filter 'all' or a comma-separated list holding "core-7" itself.
        String core = "core-" + serverId;
        // The four patterns match the id only as the whole list or as its first, last or a middle
        // entry. For example, "core-70,core-8" matches none of them for id "7", because each LIKE
        // needs a comma right beside "core-7".
        this.loadCommunicationManager(servletXMLPath,
                "com.evleren.panel.server.core-" + serverId,
                IJMSConnection.Type.CORE_SERVER,
                " AND (event_filter = 'all' OR event_filter = '" + core + "' OR event_filter LIKE '" + core
                + ",%' OR event_filter LIKE '%," + core + "' OR event_filter LIKE '%," + core + ",%')");

        manager.start();

        logger.debug("Core server communications available.");
    }

    public void shutdown()
    {
        logger.debug("Shutting down");
        // Clearing the reference drops the stopped manager; startup must run again before manager
        // is used.
        manager.stop();
        manager = null;
    }
}
