/*
 * Wires the Desktop Client resources into the OSGi HTTP service. startup loads installers from the
 * component's own bundle into one file servlet mounted at /desktop, and loads language files into
 * a second servlet at /desktop/i18n, copying that servlet's language map into a shared message
 * object. setHttpService has to be called before startup, otherwise both registrations fail and
 * are only logged. getVersion and getLanguage answer the service interface from the installer
 * servlet and the stored language message. shutdown unregisters both aliases and destroys the
 * installer servlet.
 */
package com.evleren.panel.client.desktop.resource.servlet;

import com.evleren.panel.client.desktop.resource.servlet.messages.LanguageMessage;
import com.evleren.panel.client.desktop.resource.servlet.messages.VersionMessage;
import com.evleren.panel.client.desktop.resource.servlet.service.DesktopInstallerService;

import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.http.HttpService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the Desktop Client installer and language servlets and
 * provides the version and language messages.
 */
public class DesktopResourceProvider implements DesktopInstallerService {

	
	/**
	 * Class logger.
	 */
    private static final Logger logger = LoggerFactory.getLogger(DesktopResourceProvider.class);
    
	/**
	 * Created once and returned as is by getLanguage, so callers see whatever languages startup
	 * handed to it.
	 */
	private final LanguageMessage languageMessage = new LanguageMessage();
	private HttpService httpService;
    /**
     * Created with the component, so getVersion and shutdown can reach it even when its
     * registration failed.
     */
    final DesktopInstallerFileServlet servlet = new DesktopInstallerFileServlet();
	
	/**
	 * Loads the installers and languages from the bundle and registers the servlets.
	 */
   public void startup(ComponentContext context) {

	   logger.info("Starting up DesktopResourceProvider");

        // gets the bundle upon which this component is registered.
        Bundle bundle = context.getBundleContext().getBundle();
        // Each servlet has its own try block, so a failed installer load does not stop the
        // language servlet from being set up.
        try {
        
            // Loading comes before registration, so if loading throws, the /desktop alias is never
            // registered.
            servlet.loadInstallers(bundle);
            httpService.registerServlet("/desktop", servlet, new Hashtable(), null);
            
        } catch( Exception e) {
        	
        	logger.error("Failed to load the Desktop Client installer servlet" , e);
        
        }

        try {

            LanguageFileServlet languageServlet = new LanguageFileServlet();
            languageServlet.loadLanguages(bundle);
	        // The map is handed over before registration, so it stays set even if registering the
	        // alias then throws.
	        languageMessage.setLanguages(languageServlet.getLanguages());
            httpService.registerServlet("/desktop/i18n", languageServlet, new Hashtable(), null);
        
        } catch (Exception e) {
        	
        	logger.error("Failed to load the Desktop Client language servlet");
       
        }
        
    }
    
    public void shutdown() {
    	
    	logger.info("Shutting down DesktopResourceProvider");
        // unregister throws IllegalArgumentException for an alias that isn't registered, for
        // example after a failed startup; this is logged at debug level and shutdown continues.
        try {
            httpService.unregister("/desktop");
        } catch (IllegalArgumentException e) {
            logger.debug("Desktop Client installer servlet was not registered", e);
        }
        try {
            httpService.unregister("/desktop/i18n");
        } catch (IllegalArgumentException e) {
            logger.debug("Desktop Client language servlet was not registered", e);
        }
        // Runs even when the servlet was never registered.
        servlet.destroy();
    
    }
    
    public void setHttpService(HttpService httpService) {
    
    	this.httpService = httpService;
    
    }
    
	@Override
	public Object getVersion() {
		
		// Builds a new message on each call from the installer servlet's current version,
		// replacing the message's default.
		VersionMessage results = new VersionMessage();
		results.setVersion(servlet.getVersion());
		return results;
	
	}
	
	@Override
	public Object getLanguage() {

		return languageMessage;
	
	}

}
