package com.evleren.panel.server;

import com.evleren.panel.lib.admin.model.ConfigurationModel;
import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.communication.jms.IJMSConnection;
import com.evleren.panel.lib.communication.util.CommunicationManager;
import com.evleren.panel.server.configuration.Configuration;
import com.evleren.panel.server.deployment.ServerDeploymentManager;
import com.evleren.panel.server.framework.FrameworkRegistry;
import com.evleren.panel.server.framework.SystemUpdateManager;
import com.evleren.panel.server.license.CoreServerLifecycle;
import com.evleren.panel.server.request.AdministratorRequestManager;
import com.evleren.panel.server.request.CoreServerRequestManager;
import com.evleren.panel.server.request.SupportPackageRequestManager;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The program's start. Loads the configuration from the config directory (the first argument,
 * else the working directory), loads the modules, starts the embedded Jetty with the
 * communication manager, connects to its broker, starts the license lifecycle and deploys the
 * server instances.
 */
public final class Server {

    private static Logger logger = LoggerFactory.getLogger(Server.class);

    private static Server instance;

    private static CommunicationManager communication;

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private ServerDeploymentManager deploymentManager;

    private Server() {
    }

    public static void main(String[] args) {
        instance = new Server();
        try {
            instance.start(args.length > 0 ? args[0] : new File(".").getAbsolutePath());
        } catch (Exception e) {
            logger.error("Failed to start the server", e);
            exit(1);
        }
    }

    public static Server getInstance() {
        return instance;
    }

    public static CommunicationManager getServiceContainer() {
        return communication;
    }

    public static ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Stops the server and ends the program with the given status.
     */
    public static void exit(int status) {
        if (instance != null) {
            instance.stop();
        }
        System.exit(status);
    }

    private void start(String configPath) throws Exception {
        logger.info("Starting server from {}", configPath);
        Configuration.setConfigPath(configPath);
        Configuration.loadConfiguration();
        FrameworkRegistry.getInstance().loadModules();

        ConfigurationModel model = Configuration.getConfigurationModel();
        deploymentManager = new ServerDeploymentManager(model.getServerWebPort(), model.getServerWebSSLPort());
        deploymentManager.start();

        communication = new CommunicationManager(model.getServerBrokerTransportType(), model.getServerBrokerHost(),
                model.getServerBrokerPort(), "com.evleren.panel.server", IJMSConnection.Type.SERVER,
                " AND (event_filter = 'all' OR event_filter LIKE '%server%')");
        communication.start();
        communication.getModelTransportManager().registerModel("com.evleren.panel.server.model.config", model);
        communication.getRequestManager().registerRequestListener("com.evleren.panel.server", new AdministratorRequestManager());
        communication.getRequestManager().registerRequestListener("com.evleren.panel.server.core.manager", new CoreServerRequestManager());
        communication.getRequestManager().registerRequestListener("com.evleren.panel.core.support.package", new SupportPackageRequestManager());

        CoreServerLifecycle.start();
        SystemUpdateManager.getInstance().start();
        deploymentManager.deployAll();
        logger.info("Server started");
    }

    private synchronized void stop() {
        logger.info("Stopping server");
        try {
            SystemUpdateManager.getInstance().stop();
            CoreServerLifecycle.stop();
            if (deploymentManager != null) {
                deploymentManager.stop();
            }
        } catch (Exception e) {
            logger.error("Failed to stop the server cleanly", e);
        }
        if (communication != null) {
            communication.stop();
        }
        executor.shutdownNow();
    }

    public void deployCoreServer(CoreServerInstance coreServerInstance) throws Exception {
        deploymentManager.deploy(coreServerInstance);
    }

    public void undeployCoreServer(CoreServerInstance coreServerInstance) {
        deploymentManager.undeploy(coreServerInstance);
    }
}
