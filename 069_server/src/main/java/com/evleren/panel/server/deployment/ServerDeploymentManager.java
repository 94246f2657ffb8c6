package com.evleren.panel.server.deployment;

import com.evleren.panel.branding.Branding;
import com.evleren.panel.lib.admin.exception.DeploymentException;
import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.admin.model.OSGIBridgeServerInstance;
import com.evleren.panel.lib.admin.model.ResourceServerInstance;
import com.evleren.panel.lib.admin.model.ServerInstance;
import com.evleren.panel.lib.admin.model.TokenizedResourceServerInstance;
import com.evleren.panel.lib.util.Bxpjc;
import com.evleren.panel.lib.util.Utilities;
import com.evleren.panel.lib.util.Xvrks;
import com.evleren.panel.server.configuration.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.jar.JarFile;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerDeploymentManager {

	private static X509Certificate[] trustedCertificates = new X509Certificate[1];
	private static String keystoreName;
	private static String keystorePassword;
	private static String certAlias;
	
	private static String certLoadErrorMessage;
	private static String certVerifyErrorMessage;
	private static String exitMessageSuffix;
	private static String insecureModeProperty;
			
	static {
		try {
			keystoreName = new String(Xvrks.decode(""));
			keystorePassword = new String(Xvrks.decode(""));
			certAlias = new String(Xvrks.decode(""));
			
			certLoadErrorMessage = new String(Xvrks.decode(""));
			certVerifyErrorMessage = new String(Xvrks.decode(""));
			exitMessageSuffix = new String(Xvrks.decode(""));
			insecureModeProperty = new String(Xvrks.decode(""));
			
			KeyStore keystore = Utilities.loadKeyStore(keystoreName, keystorePassword, ServerDeploymentManager.class);
			Certificate certificate = keystore.getCertificate(certAlias);
			if (certificate == null) {
				throw new SecurityException();
			}
			
			trustedCertificates[0] = (X509Certificate) certificate;
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(certLoadErrorMessage);
			System.exit(1);
		}
	}
	
	private Server server;
	private ContextHandlerCollection contextHandlers;
	private boolean sslEnabled = false;
	
	private static Logger logger = LoggerFactory.getLogger("com.evleren.panel.server.deployment.ServerDeploymentManager");

	public ServerDeploymentManager(final int serverPort, final int sslPort) throws Exception {

		// get the configuration path
		String configPath = new File(".").getAbsolutePath();
		
		// set the location of the login modules configuration file
		System.setProperty("java.security.auth.login.config",
				configPath + File.separator + "conf/jass-login-modules.conf");

		// create the server
		this.server = new Server(serverPort);
		
		// ssl enabled?
		String sslKeystoreFileName = Configuration.getConfigurationModel().getSslKeystoreFileName();
		sslEnabled = sslKeystoreFileName != null && !sslKeystoreFileName.isEmpty();
		
		if (sslEnabled) {

			// get the server connector
			SelectChannelConnector connector = ((SelectChannelConnector) server.getConnectors()[0]);
			connector.setConfidentialPort(sslPort);
			
			// get the ssl settings
			String sslKeystorePassword = Configuration.getConfigurationModel().getSslKeystorePassword();
			String sslKeyPassword = Configuration.getConfigurationModel().getSslKeyPassword();
			String sslCertAlias = Configuration.getConfigurationModel().getSslCertAlias();
			
			// check the keystore is available
			File keystoreFile = new File(
					Configuration.getConfigPath()
					+ File.separator
					+ "conf"
					+ File.separator
					+ sslKeystoreFileName);
			if (keystoreFile.isFile()) {
				// open the key store
				KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				FileInputStream keystoreStream = new FileInputStream(keystoreFile);
				try {
					keyStore.load(keystoreStream, sslKeystorePassword.toCharArray());
				} finally {
					keystoreStream.close();
				}

				// setup the ssl context factory
				SslContextFactory factory = new SslContextFactory();
		        factory.setTrustStore(keyStore);
		        factory.setKeyStore(keyStore);
		        factory.setKeyStorePassword(sslKeystorePassword);
		        factory.setKeyManagerPassword(sslKeyPassword);
		        factory.setTrustStorePassword(sslKeystorePassword);
		        factory.setCertAlias(sslCertAlias);

		        // create the new ssl connector
		        SslSelectChannelConnector sslConnector = new SslSelectChannelConnector(factory);
		        sslConnector.setPort(sslPort);
		        
		        // add the ssl connector to the server
		        server.addConnector(sslConnector);
			} else {
				throw new DeploymentException(
						"Failed to locate the keystore " + keystoreFile.getAbsolutePath());
			}
			
		} else {
			logger.warn("SSL Disabled: No SSL keystore provided.");
		}
		
		// create servers handler
		HandlerCollection handlers = new HandlerCollection();
		contextHandlers = new ContextHandlerCollection();
		handlers.setHandlers(new Handler[] { contextHandlers });
		server.setHandler(handlers);
	}

	/**
	 * Starts the deployment manager.
	 */
	public final synchronized void start() throws Exception {

		if (!this.server.isRunning()) {
			// deploy the resources
			deployBrandingContext();
			deployRootContext();

			// start the server
			this.server.start();
		}

		// start the communication manager
		if (Configuration.getConfigurationModel().isCommunicationManagerEnabled()) {
			deploy(Configuration.getConfigurationModel().getCommunicationManagerServerInstance());
		}
		
	}
	
	/**
	 * Starts all the server instances and web interfaces.
	 */
	public final synchronized void deployAll() throws Exception {

		logger.info("Starting server deployment manager");
						
		// deploy the server instances
		if (Configuration.getConfigurationModel().isAgentEnabled()) {
			deploy(Configuration.getConfigurationModel().getAgentServerInstance());
			deploy(Configuration.getConfigurationModel().getVoicemailServerInstance());
			deploy(Configuration.getConfigurationModel().getRecordingServerInstance());
		}
		
		for (CoreServerInstance coreServerInstance : Configuration.getConfigurationModel().getCoreServerInstances().values()) {
			try {
				this.deploy(coreServerInstance);
			} catch (Exception e) {
				logger.error("Failed to launch server instance " + coreServerInstance.getId(), e);
			}
		}
		
		// deploy the web interfaces
		if (Configuration.getConfigurationModel().isAdministrationInterfaceEnabled()) {
			deploy(Configuration.getConfigurationModel().getAdministratorServerInstance());
		}
		if (Configuration.getConfigurationModel().isClientInterfaceEnabled()) {
			deploy(Configuration.getConfigurationModel().getClientServerInstance());
		}
		
		logger.info("Server deployment manager started");

	}

	/**
	 * Stops the embedded jetty instance.
	 */
	public final synchronized void stop() throws Exception {
		logger.info("Stopping server deployment manager");
		this.server.stop();
		logger.info("Server deployment manager stopped");
	}

	/**
	 * Deploy a server instance to the embedded Jetty instance.
	 * 
	 * @param serverInstance
	 *            the server instance to be deployed
	 */
	public final synchronized void deploy(final ServerInstance serverInstance) throws Exception {
		
		logger.debug("Deploying server instance {}", serverInstance);
		
		// decide how to deploy
		Handler context;
		if (serverInstance instanceof OSGIBridgeServerInstance) {
			context = createBridgeHandler((OSGIBridgeServerInstance) serverInstance);
		} else if (serverInstance instanceof ResourceServerInstance) {
			context = createResourceServerInstanceHandler((ResourceServerInstance) serverInstance);
		} else {
			throw new DeploymentException("Server instance is of unknown type");
		}
		
		// add the context to the context handler
		this.contextHandlers.addHandler(context);
		
        try {
            // start the newly mapped context
            context.start();
		} catch (Exception e) {
			// remove the failed context
			this.contextHandlers.removeHandler(context);
			throw new DeploymentException("Failed to deploy", e);
		}
        
        // mark the server as deployed
        serverInstance.setContext(context);
        serverInstance.setDeployed(true);

	}

	/**
	 * Un-deploy a server instance from the embedded Jetty instance.
	 * 
	 * @param serverInstance
	 *            the server instance to be un-deployed
	 */
	public final synchronized void undeploy(final ServerInstance serverInstance) {

		logger.debug("Un-deploying server " + serverInstance.getId() + " with slug " + serverInstance.getSlug());
		
        if (serverInstance.getContext() == null) {
			// only instances that have a context can be undeployed
        	logger.warn("Server instance has no context {}.", serverInstance);
        	return;
        } else if (!(serverInstance.getContext() instanceof WebAppContext)) {
        	// only instances that have a web app context can be undeployed via this method
        	throw new DeploymentException(
        			"Server context is of invalid type "
        			+ serverInstance.getContext());
        }
        
        try {
            // stop the context
        	((Handler) serverInstance.getContext()).stop();
		} catch (Exception e) {
			throw new DeploymentException("Failed to undeploy", e);
		}
		
        // remove the context from the module list
        this.contextHandlers.removeHandler((Handler) serverInstance.getContext());

        // mark the server as not deployed
        serverInstance.setContext(null);
        serverInstance.setDeployed(false);

	}

	/**
	 * Deploy the root context. This context is used to display a 404
	 * error page.
	 */
	private synchronized void deployRootContext() {

		logger.debug("Deploying root context");
		
		// create a new root context
		ServletContextHandler rootContext = new ServletContextHandler(ServletContextHandler.SESSIONS);
        rootContext.setContextPath("/");
        
        // add the servlet
        ServletHolder holder = new ServletHolder(new NotFoundServlet());
        rootContext.addServlet(holder, "/*");
        rootContext.setErrorHandler(new ErrorPageHandler());
        
        // add the context
        this.contextHandlers.addHandler(rootContext);
	}

	/**
	 * Deploy the branding context. This context is used to serve the
	 * branding resources.
	 */
	private synchronized void deployBrandingContext() {

		logger.debug("Deploying branding resource context");
		
		// path to the branding resources
		String resBase = Branding.class.getClassLoader().getResource("com/evleren/panel/branding").toExternalForm();
		
		// create a new branding context
		ContextHandler brandingContext = new ContextHandler();
		brandingContext.setContextPath("/brandingres");
		brandingContext.setErrorHandler(new ErrorPageHandler());

		// add the resource handler
        ResourceHandler resBaseHandler = new ResourceHandler();
        resBaseHandler.setResourceBase(resBase);
        brandingContext.setHandler(resBaseHandler);
                
        // add the context
        this.contextHandlers.addHandler(brandingContext);
	}

	private Handler createBridgeHandler(OSGIBridgeServerInstance serverInstance) throws Exception {

		logger.debug("Setting up OSGI bridge server instance {}", serverInstance);
		
		
		BridgeHandlers.writeConfig(serverInstance);

		// get the war file
		String warName = "bridge.war";
		
		// check for insecure mode
		if (System.getProperty(insecureModeProperty) != null 
				&& Boolean.parseBoolean(System.getProperty(insecureModeProperty))) {
			warName = "bridge-insecure.war";
		} else {
			try {
				// verify the war
				JarFile jf = new JarFile(new File(Configuration.getConfigPath()
						+ File.separator
						+ "war"
						+ File.separator
						+ warName));
				try {
					Bxpjc.verify(jf, trustedCertificates);
				} finally {
					jf.close();
				}
			} catch (Exception e) {
				System.err.println(certVerifyErrorMessage + "bridge" + exitMessageSuffix);
				System.exit(1);
			}
		}

		return BridgeHandlers.create(serverInstance, warName, this.sslEnabled);
	}

	/**
	 * Create the resource server instance handler.
	 * 
	 * @param serverInstance
	 *            the resource server instance to be deployed
	 */
	private Handler createResourceServerInstanceHandler(final ResourceServerInstance serverInstance) {
		
		logger.debug("Setting up resource server instance {}", serverInstance);
		
		DefaultServlet servlet = null;
		
		if (serverInstance instanceof TokenizedResourceServerInstance) {
			TokenizedResourceServerInstance tokenizedServerInstance = (TokenizedResourceServerInstance) serverInstance;
			servlet = new TokenizedFileServlet(
					tokenizedServerInstance.getTransportType(),
					tokenizedServerInstance.getBrokerHost(),
					tokenizedServerInstance.getBrokerPort(),
					tokenizedServerInstance.getRequestIdentifier());
		} else {
			servlet = new DefaultServlet();
		}
		
        final ServletContextHandler newContext = new ServletContextHandler();
        
        // set the context path
        newContext.setContextPath("/" + serverInstance.getSlug());
        newContext.setResourceBase(serverInstance.getResourceDirectory());
        newContext.addServlet(new ServletHolder(servlet), "/*");
        newContext.setInitParameter("acceptRanges","true");
        
        // set the error handler
        newContext.setErrorHandler(new ErrorPageHandler());

        // add the context to the server's handler list
        this.contextHandlers.addHandler(newContext);
        
        Handler handler = newContext;
        // apply security to this context
        if (serverInstance.isSecurityEnabled()) {
        	handler = BridgeHandlers.applySecurity(newContext, serverInstance, this.sslEnabled);
        }
        
        return handler;
	}

}
