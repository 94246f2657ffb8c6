package com.evleren.panel.server.framework;

import com.evleren.panel.lib.admin.exception.ModuleException;
import com.evleren.panel.lib.admin.model.Module;
import com.evleren.panel.lib.admin.model.ModuleBundle;
import com.evleren.panel.lib.util.BPConcurrentHashMap;
import com.evleren.panel.lib.util.Xvrks;
import com.evleren.panel.server.configuration.Configuration;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nu.xom.Attribute;
import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FrameworkRegistry {

    private Map modules = new BPConcurrentHashMap();
    private static FrameworkRegistry instance;
    private static Logger logger = LoggerFactory.getLogger(FrameworkRegistry.class);
	private static String devModeProperty;
	
    static {
    	try {
    		devModeProperty			= new String(Xvrks.decode(""));
    	}
    	catch (IOException e) {
    		System.err.println("FAILED TO DECODE DEV MODE PROPERTY");
    	}
    }
    
    /**
     * Singleton access method
     * 
     * @return instance of FrameworkRegistry
     */ 
    public static FrameworkRegistry getInstance() {
    	if (instance == null){
    		instance = new FrameworkRegistry();
    	}
    	return instance;
    }
    
    public final Map<String, Module> getModules() {
    	return modules;    	
    }
    
    public final String getSharedExports() {
    	StringBuilder packageStringBuilder = new StringBuilder();
    	String delimeter = "";
    	for (Module module : (Collection<Module>)modules.values()) {
    		for (String pkg : module.getSharedExports()) {
    			packageStringBuilder.append(delimeter);
    			delimeter = ",";
    			packageStringBuilder.append(pkg);
    		}
    	}
    	return packageStringBuilder.toString();
    }
    
    /**
     * Finds and loads all modules
     */
    public final void loadModules() {
		File configDirectory = new File(Configuration.getConfigPath() + File.separator + "modules");
		File[] modulesDirectories = configDirectory.listFiles(new ModuleDirectoryFilter());
		// Find and load module.xml
		for (File moduleDirectory : modulesDirectories) {
			try {				
				Module module = loadModule(moduleDirectory.getName());

	    		File sharedDirectory = new File(moduleDirectory.getAbsolutePath() + File.separator + "shared");
				// Find and load manifest from shared directory
	    		File[] jarFiles = sharedDirectory.listFiles();
	    		Set allSharedPackages = new HashSet();
	    		if (sharedDirectory.exists()) {
		    		for (File jarFile : jarFiles) {
	    				allSharedPackages.addAll(readSharedExports(jarFile));
		    		}
	    		}
	    		module.setSharedExports(allSharedPackages);
				
				// Add module to list of modules
				if (modules.containsKey(module.getModuleId()))
					throw new ModuleException("Module with id " + module.getModuleId() + " already exists");
				modules.put(module.getModuleId(), module);
				if (module.isSystemModule()) {
					Configuration.getConfigurationModel().addSystemModule(module);
				}
				else
					Configuration.getConfigurationModel().addModule(module);
				
			} 
			catch (Exception e) {
				logger.error("Failed to load module " + moduleDirectory.getAbsolutePath(),e);
			}
		}	
    }
    
    /**
     * Loads module definition from xml file
     *  
     * @param modulePath
     *            module path from modules directory
     * @return Module
     */
    private Module loadModule(String modulePath) {
    	File moduleFile = new File(Configuration.getConfigPath() + File.separator + "modules" 
    			+ File.separator + modulePath + File.separator + "module.xml");
    	logger.debug("Loading module.xml "+moduleFile.getAbsolutePath());
    	if (!moduleFile.isFile())
    		throw new ModuleException("Failed to locate module.xml file for module " + modulePath 
				+ " " + moduleFile.getAbsolutePath());
        Document document = null;
        try {
            Builder parser = new Builder();
            document = parser.build(moduleFile.getAbsolutePath());
        }
        catch (Exception e) {
            throw new ModuleException("Unable to parse configuration from xml:" + moduleFile.getAbsolutePath(), e);
        }
    	Module module = new Module();
		Attribute moduleIdAttribute = document.getRootElement().getAttribute("id");
		if (moduleIdAttribute == null || moduleIdAttribute.getValue().equals(""))
    		throw new ModuleException("Failed to locate the module id in " + moduleFile.getAbsolutePath());
		else 
    		module.setModuleId(moduleIdAttribute.getValue());
		Attribute moduleSystemAttribute = document.getRootElement().getAttribute("system");
		module.setSystemModule(moduleSystemAttribute != null && moduleSystemAttribute.getValue().equals("true"));
	    // Validate the module was placed in a directory with the same name.
	    if (!modulePath.equals(module.getModuleId()))
    		throw new ModuleException("Module id does not match directory name " + moduleFile.getAbsolutePath());
		Element moduleDisplayNameElement = document.getRootElement().getFirstChildElement("DisplayName");		
		if (moduleDisplayNameElement == null || moduleDisplayNameElement.getValue().equals(""))
    		throw new ModuleException("Failed to locate the module display name in " + moduleFile.getAbsolutePath());
		else 
    		module.setDisplayName(moduleDisplayNameElement.getValue());
		Element moduleVersionElement = document.getRootElement().getFirstChildElement("Version");		
		if (moduleVersionElement == null || moduleVersionElement.getValue().equals(""))
    		throw new ModuleException("Failed to locate the module version in " + moduleFile.getAbsolutePath());
		else 
    		module.setVersion(moduleVersionElement.getValue());
		Element descriptionElement = document.getRootElement().getFirstChildElement("Description");		
		if (descriptionElement != null)
    		module.setDescription(descriptionElement.getValue());
		Element providerElement = document.getRootElement().getFirstChildElement("Provider");		
		if (providerElement != null)
    		module.setProvider(providerElement.getValue());
		Element providerURLElement = document.getRootElement().getFirstChildElement("ProviderURL");		
		if (providerURLElement != null)
    		module.setProviderURL(providerURLElement.getValue());
		Element changeLogElement = document.getRootElement().getFirstChildElement("ChangeLog");		
		if (changeLogElement != null)
    		module.setChangeLog(changeLogElement.getValue());
		Elements servletExtensions = document.getRootElement().getChildElements("ServletExtension");
		for (int i = 0; i < servletExtensions.size(); i++) {
			// Load servlet extension
			Element servletExtension = servletExtensions.get(i);
			Attribute servletAttribute = servletExtension.getAttribute("servlet");
			if (servletAttribute == null || servletAttribute.getValue().equals(""))
	    		throw new ModuleException("Failed to locate the servlet attribute for tag <ServletExtension> in " + moduleFile.getAbsolutePath());
			else {
				String servlet = servletAttribute.getValue();
				if (!servlet.equals("communication_manager") && !servlet.equals("administrator") 
						&& !servlet.equals("client") && !servlet.equals("core") && !servlet.equals("agent"))
		    		throw new ModuleException("Servlet attribute for tag <ServletExtension> is of invalid type. Use communication_manager, administrator, client or core. " + moduleFile.getAbsolutePath());
				logger.debug("Loading bundle entries for servlet {}", servlet);
				// Load bundles
				Element bundlesElement = servletExtension.getFirstChildElement("Bundles");
				if (bundlesElement != null) {
					Elements bundlesEle = bundlesElement.getChildElements("Bundle");
					for (int k = 0; k < bundlesEle.size(); k++) {
						ModuleBundle bundle = null;
						try {
							bundle = parseBundle(bundlesEle.get(k));
						}
			    		catch (Exception e) {
			    			// Wrap the error to make it easier to read
			    			throw new ModuleException("Failed to load bundle entry in " + moduleFile.getAbsolutePath(),e);
			    		}
						if (Boolean.getBoolean(devModeProperty))
							bundle.setVersion("1.0.0");
						else {
							// Locate the bundle on disk. The filename is of the following format
							// bundle_version.jar
							File moduleBundlePluginDirectory = new File(Configuration.getConfigPath() + File.separator + "modules" 
				    			+ File.separator + modulePath + File.separator + "plugins");
							if (!moduleBundlePluginDirectory.isDirectory())
								throw new ModuleException("Failed to locate file for bundle " + bundle.getName());
				    		File[] bundleFiles = moduleBundlePluginDirectory.listFiles(
				    				new BundleFileFilter(bundle.getName()));
				    		if (bundleFiles.length == 0)
								throw new ModuleException("Failed to locate file for bundle " + bundle.getName());
				    		else if (bundleFiles.length > 1)
				    			throw new ModuleException("Multiple versions detected for bundle " + bundle.getName());
				    		// Parse the file name to determine the version
	    			        Pattern bundleFilePattern = Pattern.compile(Pattern.quote(bundle.getName()) + "_(.+)\\.jar$");
	    			        Matcher bundleFileMatcher = bundleFilePattern.matcher(bundleFiles[0].getName());
	    			        if (!bundleFileMatcher.find())
								throw new ModuleException("Failed to determine version for bundle " + bundle.getName());
	    			        bundle.setVersion(bundleFileMatcher.group(1));
						}
						if (servlet.equals("communication_manager"))
							module.addCommunicationManagerBundle(bundle);
						else if (servlet.equals("administrator"))
							module.addAdministratorBundle(bundle);
						else if (servlet.equals("client"))
							module.addClientBundle(bundle);
						else if (servlet.equals("core"))
							module.addCoreBundle(bundle);
						else if (servlet.equals("agent"))
							module.addAgentBundle(bundle);
						
						logger.debug("Bundle {} loaded",bundle);
					}
				}
			}			
		}
		logger.debug("Module {} loaded successfully",module);
		return module;
	}
    
    
    /**
     * Load bundle from xml
     * 
     * @param bundleElement the Bundle element
     * @return loaded ModuleBundle
     */
    private static ModuleBundle parseBundle(Element bundleElement) {
    	ModuleBundle bundle = new ModuleBundle();
    	// Get bundle name
        Attribute bundleNameAttribute = bundleElement.getAttribute("name");
        if (bundleNameAttribute == null || bundleNameAttribute.getValue().equals(""))
    		throw new ModuleException("Failed to locate bundle name attribute");
        else
        	bundle.setName(bundleNameAttribute.getValue());
        // Get bundle start level
        Element bundleStartElement = bundleElement.getFirstChildElement("Start");
        if (bundleStartElement != null) {
        	// This bundle needs to be started
        	bundle.setStart(true);
        	// Get bundle start level
            Attribute bundleStartAttribute = bundleStartElement.getAttribute("level");
            if (bundleStartAttribute != null) {        
                try {
                    int startLevel = Integer.parseInt(bundleStartAttribute.getValue());
                    bundle.setStartLevel(startLevel);
                }
                catch (Exception e) {
                    throw new ModuleException("Failed parse start level value. Must be an integer.", e);
                }
            }
        }
        else
        	bundle.setStartLevel(-1);
	    return bundle;
	}  
    
    
    /**
     * Get a list of packages that are exported by a bundle
     * 
     * @param jarFile the bundle jar
     * @return exported packages, each with its version attribute if present
     */
    private static Set readSharedExports(File jarFile)  throws IOException {
    		Set allSharedPackages = new HashSet();
            JarFile bundleJarFile = new JarFile(jarFile);
            try {
            // Parse Main Manifest file
            Manifest bundleManifest = bundleJarFile.getManifest();
            Attributes bundleManifestAttributes = bundleManifest.getMainAttributes();
            String sharedPackages = bundleManifestAttributes.getValue("Export-Package");
            // Parse the exports
            if (sharedPackages != null) {
                String[] sharedPackagesList = sharedPackages.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
                // Remove attributes
                for (String packageStringAttr : sharedPackagesList) {
                    String[] packageAttributes = packageStringAttr.split(";");
                    String versionAttr = null;
                    String packageStr = null;
                    // Obtain package name and version from attributes
                    for (String attr : packageAttributes) {
                        if (attr.toLowerCase().startsWith("version")) {
                            // Save the version attribute
                            versionAttr = attr.trim();
                        }
                        else if ( !attr.toLowerCase().startsWith("uses") && attr.indexOf('=') < 0 ) {
                        	// Ignore uses clauses
                            packageStr = attr.replace("\"","").trim();
                        }
                    }
                    if (packageStr == null) 
                        throw new IOException("Package name not found in export:" + packageStringAttr);
                    allSharedPackages.add(packageStr + (versionAttr != null ? ";" + versionAttr : ""));
                }
            }
            return allSharedPackages;
            }
            finally {
                bundleJarFile.close();
            }
    }  
}
