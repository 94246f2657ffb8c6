package com.evleren.panel.server.license;

import com.evleren.panel.lib.admin.exception.LicenseException;
import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.admin.request.license.LicenseActivationReply;
import com.evleren.panel.lib.admin.request.license.LicenseActivationRequest;
import com.evleren.panel.lib.util.BPConcurrentHashMap;
import com.evleren.panel.lib.util.Bxpjc;
import com.evleren.panel.lib.util.Utilities;
import com.evleren.panel.lib.util.Xvrks;
import com.evleren.panel.server.Server;
import com.evleren.panel.server.configuration.Configuration;
import com.evleren.panel.server.deployment.ServerDeploymentManager;

import java.io.File;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Map;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages one license driver per core server instance and handles
 * license activation requests.
 */
public final class CoreServerLifecycle {
	private static X509Certificate[] trustedCertificates = new X509Certificate[1]; 
	/**
	 * Keystore filename
	 */
	private static String keystoreName;
	/**
	 * Keystore password
	 */
	private static String keystorePassword;
	/**
	 * Certificate alias
	 */
	private static String certAlias;


	private static String certLoadErrorMessage;
	private static String certVerifyErrorMessage;
	private static String exitMessageSuffix;
	static {
		try {
			keystoreName 			= new String(Xvrks.decode(""));
			keystorePassword 		= new String(Xvrks.decode(""));
			certAlias 				= new String(Xvrks.decode(""));
			certLoadErrorMessage 	= new String(Xvrks.decode(""));
			certVerifyErrorMessage 	= new String(Xvrks.decode(""));
			exitMessageSuffix 		= new String(Xvrks.decode(""));
			devModeProperty			= new String(Xvrks.decode(""));
			KeyStore ks = Utilities.loadKeyStore(keystoreName, keystorePassword, ServerDeploymentManager.class);
			Certificate cert = ks.getCertificate(certAlias);
			if (cert == null)
				throw new SecurityException();
			trustedCertificates[0] = (X509Certificate)cert;
		}
		catch (Exception e) {
			// Server is going down because of a failed security check
			e.printStackTrace();
			System.err.println(certLoadErrorMessage);
			System.exit(1);
		}
	}
	/**
	 * Map of {@link LicenseManager}s, one per core server
	 */
	private static Map licenseDrivers = new BPConcurrentHashMap();
	/**
	 * Listener for activation requests
	 */
	private static LicenseActivationRequestListener activationRequestListener = new LicenseActivationRequestListener();
	private static boolean started = false;
	private static String devModeProperty;

	static Logger logger = LoggerFactory.getLogger("com.evleren.panel.server.license.LicenseManager");
	/**
	 * Verifies the license library jar and starts a license driver for
	 * every configured core server instance.
	 */	
	public static void start() {
		// In dev mode we ignore validation.
		if (!
			(System.getProperty(devModeProperty) != null && 
			Boolean.parseBoolean(System.getProperty(devModeProperty))) 
		) {
			try {
				File sharedDirectory = new File(Configuration.getConfigPath() + File.separator + "modules" + File.separator + "framework"
						+ File.separator + "shared");
				File[] files = sharedDirectory.listFiles(new LicenseJarFilter());
				JarFile svrSecJarFile = new JarFile(files[0]);
				Bxpjc.verify(svrSecJarFile, trustedCertificates);
			}
			catch (Exception e) {
				System.err.println(certVerifyErrorMessage + "license" + exitMessageSuffix);
				System.exit(1);
			}
		}
		for (CoreServerInstance coreServerInstance : (Collection<CoreServerInstance>)Configuration.getConfigurationModel().getCoreServerInstances().values()) {
			addLicenseDriver(coreServerInstance);
		}
		Server.getServiceContainer().getRequestManager().registerRequestListener("com.evleren.panel.license.acivate.request", activationRequestListener);
		started = true;
	}
	
	/**
	 * Unregisters the activation listener and stops all license drivers.
	 */
	public static void stop() {
		if (!started)
			return;
		started = false;
		Server.getServiceContainer().getRequestManager().unregisterRequestListener("com.evleren.panel.license.acivate.request");
		for (LicenseManager licenseDriver : (Collection<LicenseManager>)licenseDrivers.values())
			licenseDriver.stop();
		licenseDrivers.clear();
	}
	
	/**
	 * Adds and starts new license driver for a core server.
	 * 
	 * @param coreServerInstance
	 *            Core server configuration
	 */
	public static void addLicenseDriver(CoreServerInstance coreServerInstance) {
		logger.debug("Adding license driver for core server {}", coreServerInstance);
		LicenseManager licenseDriver = new LicenseManager(coreServerInstance);
		licenseDrivers.put(coreServerInstance, licenseDriver);
		licenseDriver.start();			
	}
	
	/**
	 * Stops and removes license driver for a core server.
	 * 
	 * @param coreServerInstance
	 *            Core server configuration
	 */
	public static void removeLicenseDriver(CoreServerInstance coreServerInstance) {
		logger.debug("Removing license driver for core server {}", coreServerInstance);
		LicenseManager licenseDriver = (LicenseManager)licenseDrivers.get(coreServerInstance);
		if (licenseDriver == null)
			return;
		licenseDriver.stop();
		licenseDrivers.remove(coreServerInstance);
	}	
	
	/**
	 * Handles the request to activate a license.
	 * 
	 * @return activation reply
	 */
	static LicenseActivationReply handleActivationRequest(LicenseActivationRequest request) {
		logger.debug("Handling license activation request for serial {}",request.getSerial());
		LicenseManager licenseDriver = (LicenseManager)licenseDrivers.get(request.getCoreServerInstance());
		if (licenseDriver == null) {
			logger.error("Failed to locate the license driver core server {} ",request.getCoreServerInstance().getSlug());
			return new LicenseActivationReply(new LicenseException("Failed to locate the license driver core server " + request.getCoreServerInstance().getSlug()));
		}
		ActivationBindHandler activationBindHandler = new ActivationBindHandler(request);
		String bind = null; 
		try {
			bind = licenseDriver.activateFromSerialKey(request.getSerial(), activationBindHandler);
		}
		catch (LicenseException e) {
			return new LicenseActivationReply(e);
		}
		if (bind != null)
			return new LicenseActivationReply(bind);
		return new LicenseActivationReply();
	}
}
