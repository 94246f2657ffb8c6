package com.evleren.panel.server.deployment;

import com.evleren.panel.lib.admin.model.ConfigurationModel;
import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.admin.model.OSGIBridgeServerInstance;
import com.evleren.panel.server.configuration.Configuration;
import com.evleren.panel.server.framework.FrameworkRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A try of the server behind its checks (a test tool, not the program's start): does what the start does up to the
 * deployment manager (configuration, modules), whose integrity check stays in force and is never loaded here, then
 * deploys the OSGi bridge servlet instances (communication manager, core servers, administrator, client, agent)
 * through the program's own deployment on an unsigned bridge war, and serves until killed.
 * Usage: BehindTheCheck DIR [SLUG...] (DIR a config directory laid out by install.sh; the slugs name the servlets to
 * deploy, else all).
 */
public final class BehindTheCheck {

    private static Logger logger = LoggerFactory.getLogger(BehindTheCheck.class);

    private final ContextHandlerCollection contexts = new ContextHandlerCollection();

    final Server server;

    /** Loads the configuration and the modules of the config directory and starts Jetty on its web port. */
    BehindTheCheck(String configPath) throws Exception {
        Configuration.setConfigPath(configPath);
        Configuration.loadConfiguration();
        FrameworkRegistry.getInstance().loadModules();
        server = new Server(Configuration.getConfigurationModel().getServerWebPort());
        server.setHandler(contexts);
        server.start();
    }

    /** Deploys one servlet instance as the deployment manager does past its war signature check. */
    void deploy(OSGIBridgeServerInstance instance) throws Exception {
        BridgeHandlers.writeConfig(instance);
        Handler handler = BridgeHandlers.create(instance, "bridge.war", false);
        if (handler instanceof WebAppContext) {
            // a fresh work folder, so that the bridge deploys this run's framework rather than an earlier one's
            File work = new File(Configuration.getConfigPath(), "work" + File.separator + instance.getSlug());
            FileUtils.deleteDirectory(work);
            work.mkdirs();
            ((WebAppContext) handler).setTempDirectory(work);
        }
        contexts.addHandler(handler);
        handler.start();
        instance.setContext(handler);
        instance.setDeployed(true);
    }

    public static void main(String[] args) throws Exception {
        BehindTheCheck server = new BehindTheCheck(args[0]);
        ConfigurationModel model = Configuration.getConfigurationModel();
        List<OSGIBridgeServerInstance> instances = new ArrayList<OSGIBridgeServerInstance>();
        if (model.isCommunicationManagerEnabled()) {
            instances.add(model.getCommunicationManagerServerInstance());
        }
        if (model.isAgentEnabled()) {
            instances.add(model.getAgentServerInstance());
        }
        instances.addAll(model.getCoreServerInstances().values());
        if (model.isAdministrationInterfaceEnabled()) {
            instances.add(model.getAdministratorServerInstance());
        }
        if (model.isClientInterfaceEnabled()) {
            instances.add(model.getClientServerInstance());
        }
        // the servlets named after DIR (by their slugs, separated by commas or spaces), else all
        List<String> only = Arrays.asList(String.join(" ", Arrays.asList(args).subList(1, args.length)).trim().split("[ ,]+"));
        for (OSGIBridgeServerInstance instance : instances) {
            if (only.contains("") || only.contains(instance.getSlug())) {
                server.tryDeploy(instance);
            }
        }
        logger.info("Serving on port {}", model.getServerWebPort());
        server.server.join();
    }

    private void tryDeploy(OSGIBridgeServerInstance instance) {
        try {
            deploy(instance);
        } catch (Exception e) {
            logger.error("Failed to deploy " + instance.getSlug(), e);
        }
    }
}
