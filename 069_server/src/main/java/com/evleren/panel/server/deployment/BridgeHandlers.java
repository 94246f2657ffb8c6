package com.evleren.panel.server.deployment;

import com.evleren.panel.lib.admin.model.OSGIBridgeServerInstance;
import com.evleren.panel.lib.admin.model.RealmAuthUser;
import com.evleren.panel.lib.admin.model.SecureableServerInstance;
import com.evleren.panel.server.configuration.Configuration;
import com.evleren.panel.server.ipfilter.IpAccessHandler;

import java.io.File;
import java.io.FileNotFoundException;

import org.eclipse.jetty.security.Authenticator;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Credential;
import org.eclipse.jetty.webapp.WebAppContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The handlers of the deployed server instances: an OSGi bridge servlet instance's web application on the
 * config directory's bridge war (its config written first), and the security of any instance. The
 * deployment manager checks the war's signature between the two steps.
 */
final class BridgeHandlers {

	private static Logger logger = LoggerFactory.getLogger("com.evleren.panel.server.deployment.ServerDeploymentManager");

	private BridgeHandlers() {
	}

	/**
	 * Checks the instance's web.xml and config.ini and writes its config into them.
	 */
	static void writeConfig(OSGIBridgeServerInstance serverInstance) throws Exception {

		// check for web.xml file
		if (!new File(serverInstance.getConfigPath() + File.separator + "web.xml").isFile()) {
			throw new FileNotFoundException(
					"Failed to locate the web.xml file in " + serverInstance.getConfigPath());
		}
		
		// check for config.ini file
		if (!new File(serverInstance.getConfigPath() + File.separator + "config.ini").isFile()) {
			throw new FileNotFoundException(
					"Failed to locate the config.ini file in " + serverInstance.getConfigPath());
		}
		
		// write the server instance config
		Configuration.writeServerInstanceConfig(serverInstance);
	}

	/**
	 * The web application of the instance on the given war of the config directory's war folder.
	 */
	static Handler create(OSGIBridgeServerInstance serverInstance, String warName, boolean sslEnabled) {

        WebAppContext context = new WebAppContext();
        // set the war file location
        context.setWar(Configuration.getConfigPath()
				+ File.separator
				+ "war"
				+ File.separator
				+ warName);

        // set the context path
        context.setContextPath("/" + serverInstance.getSlug());
        // set the location of the web.xml
		context.setDescriptor(serverInstance.getConfigPath() + File.separator + "web.xml"); 
		
		// set the error handler
		context.setErrorHandler(new ErrorPageHandler());
		
		context.setExtraClasspath(Configuration.getConfigPath()
				+ File.separator
				+ "modules"
				+ File.separator
				+ "framework"
				+ File.separator
				+ "plugins"
				+ File.separator
				+ "org.eclipse.jetty_8.1.4.jar");
		
		Handler handler = context;
		
        // apply security to this context
        if (serverInstance.isSecurityEnabled()) {
        	handler = applySecurity(context, serverInstance, sslEnabled);
        }

		return handler;
	}

	/**
	 * 
	 * @param servletContextHandler
	 *            the servlet context handler to be secured
	 * @param sooce
	 *            the secure web application context to use as template for
	 *            security construction
	 * @param sslEnabled
	 *            indicates if SSL has been properly enabled on the server.
	 *            If this is false no SSL redirect is applied and a warning
	 *            is logged instead.
	 */
	static Handler applySecurity(
			final ServletContextHandler servletContextHandler,
			final SecureableServerInstance sooce,
			final boolean sslEnabled) {

		logger.debug("Securing servlet context handler {} with secure server instance {}", servletContextHandler, sooce);
		
        if (sooce.isSslEnabled() || sooce.isRealmAuthEnabled()) {
        	
        	ConstraintSecurityHandler security = new ConstraintSecurityHandler();
            Constraint constraint = new Constraint();
            
            // SSL enabled?
            if (sooce.isSslEnabled()) {
                // add the security constraint
            	if (sslEnabled) {
            		constraint.setDataConstraint(Constraint.DC_CONFIDENTIAL);
            	} else {
            		logger.warn("Failed to enable SSL redirect on servlet {}: No SSL keystore provided.",
            				sooce.getSlug());
            	}
            }
        	
            
            // authentication enabled?
            if (sooce.isRealmAuthEnabled()) {
            	
                // create login service
            	HashLoginService loginService = new HashLoginService();
                for (RealmAuthUser realmAuthUser : sooce.getRealmAuthUsers()) {
                    loginService.putUser(realmAuthUser.getUserName(), Credential.getCredential(realmAuthUser.getPassword()), new String[] { sooce.getSlug() + "Role" });
                }
                loginService.setName(sooce.getSlug() + "Relam");
                
                // set the constraint
                constraint.setName("BASIC");
                constraint.setRoles(new String[] { sooce.getSlug() + "Role" });
                constraint.setAuthenticate(true);
                
                // create the authenticator
                Authenticator authenticator = new BasicAuthenticator();
                
                // set the constraint handler properties
                security.setAuthenticator(authenticator);
                security.setLoginService(loginService);
                security.setRealmName(sooce.getSlug() + "Relam");
                
            }

            // create the constraint mapping
            ConstraintMapping cm = new ConstraintMapping();
            cm.setPathSpec("/*");
            cm.setConstraint(constraint);
            
            // add the constraint mapping to the constraint handler
            security.addConstraintMapping(cm);
            
            // add the constraint handler to the context
            servletContextHandler.setSecurityHandler(security);

        }
        
        Handler handler = servletContextHandler;
        
        if (sooce.isIpListEnabled()) {
        	IpAccessHandler ipAccessHandler = new IpAccessHandler(
        			sooce.getWhiteListIps().toArray(new String[sooce.getWhiteListIps().size()]),
        			sooce.getBlackListIps().toArray(new String[sooce.getBlackListIps().size()]));
        	ipAccessHandler.setHandler(servletContextHandler);
        	handler = ipAccessHandler;
        }
        
        return handler;

	}
		
}
