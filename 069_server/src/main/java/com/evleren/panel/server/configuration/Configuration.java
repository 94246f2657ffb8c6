/*
 * Loads and maintains the server's on-disk configuration under configPath/conf. loadConfiguration
 * first hands every expected file, paired with a classpath default, to
 * Utilities.checkAndWriteDefaultConfig. It then parses main.xml and administrator.xml into the
 * static XOM documents and builds the shared static ConfigurationModel from them, from
 * security.xml and from each server directory. The add, edit and remove methods change both the
 * model and the XML documents and rewrite the files after each change. writeServerInstanceConfig
 * pushes an instance's parameters into its web.xml and config.ini and regenerates its osgi.bundles
 * list. setConfigPath must run before loadConfiguration, and loadConfiguration before the mutators
 * that read the model or documents.
 */
package com.evleren.panel.server.configuration;

import com.evleren.panel.lib.admin.exception.ConfigurationException;
import com.evleren.panel.lib.admin.model.Administrator;
import com.evleren.panel.lib.admin.model.AdministratorServerInstance;
import com.evleren.panel.lib.admin.model.AgentServerInstance;
import com.evleren.panel.lib.admin.model.ClientServerInstance;
import com.evleren.panel.lib.admin.model.CommunicationManagerServerInstance;
import com.evleren.panel.lib.admin.model.ConfigurationModel;
import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.admin.model.Module;
import com.evleren.panel.lib.admin.model.ModuleBundle;
import com.evleren.panel.lib.admin.model.RealmAuthUser;
import com.evleren.panel.lib.admin.model.Repository;
import com.evleren.panel.lib.admin.model.SecureableServerInstance;
import com.evleren.panel.lib.admin.model.ServerInstance;
import com.evleren.panel.lib.admin.model.ServerInstanceParameter;
import com.evleren.panel.lib.admin.model.TokenizedResourceServerInstance;
import com.evleren.panel.lib.communication.util.CommunicationManager.TransportType;
import com.evleren.panel.lib.util.Utilities;
import com.evleren.panel.lib.util.Xvrks;
import com.evleren.panel.lib.util.xml.XMLUtilities;
import com.evleren.panel.server.Server;
import com.evleren.panel.server.framework.FrameworkRegistry;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.naming.CommunicationException;

import nu.xom.Attribute;
import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Nodes;
import nu.xom.ParsingException;
import nu.xom.Text;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static, so one loaded configuration is shared by the whole process and each
 * caller sees the same model and documents.
 */
public final class Configuration {

    /**
     * Root directory that all paths are built from: conf/ for configuration files, log/ for the
     * shared log file and modules/ for bundle jars outside dev mode.
     */
    private static String configPath;
	/**
	 * Stays null until loadConfiguration assigns it; the mutators below dereference it without a
	 * check.
	 */
	private static ConfigurationModel configurationModel;
	/**
	 * Parsed main.xml (or an empty Configuration root if the file was absent); written back at the
	 * end of loadConfiguration and again by removeCoreServer.
	 */
	private static Document mainDocument;
    /**
     * Holds the Administrators/Administrator elements and their CoreServer children; each
     * administrator mutator edits this tree and then rewrites administrator.xml from it.
     */
    private static Document administratorDocument;
    /**
     * Taken from a system property once, in the static block; used as the base directory for
     * platform-target, modules and thirdpartylib when bundle locations are resolved in dev mode.
     */
    private static String devModeResourcePath;
    /**
     * Name of a system property, decoded in the static block, whose value is re-read with
     * System.getProperty on each call to writeServerInstanceConfig and writeOsgiBundleList.
     */
    private static String devModeProperty;
    /**
     * Name of the system property that supplies devModeResourcePath; used only inside the static
     * block.
     */
    private static String devModeResourcePathProperty;
    
    private static Logger logger;
	
    static {
        // A decode failure is only printed to standard error because the logger is assigned later
        // in this block; the property name then stays null.
        try {
            devModeProperty = new String(Xvrks.decode("Y29tLnhtbG5hbWVzcGFjZS5wYW5lbC5kZXZtb2Rl"));
        } catch (IOException e) {
            System.err.println("FAILED TO DECODE DEV MODE PROPERTY");
        }

        try {
            devModeResourcePathProperty = new String(Xvrks.decode("Y29tLnhtbG5hbWVzcGFjZS5wYW5lbC5kZXZtb2RlLnJlc291cmNlLnBhdGg="));
        } catch (IOException e) {
            System.err.println("FAILED TO DECODE DEV MODE RES PATH PROPERTY");
        }

        // Read once at class initialisation, so setting this system property after the class is
        // loaded has no effect on bundle resolution.
        devModeResourcePath = System.getProperty(devModeResourcePathProperty);

        // Assigned last in the static block, which is why the earlier failure branches write to
        // System.err instead of logging.
        logger = LoggerFactory.getLogger(Configuration.class.getName());
	}
	
	/**
	 * Performs no validation; every path in this class is built by string concatenation on the
	 * stored value.
	 */
	public static void setConfigPath(String configPath0) {
        logger.debug("Setting the configuration path to " + configPath0);
		configPath = configPath0;
	}

    public static String getConfigPath() {
        return configPath;
    }
	
	/**
	 * Returns null if called before loadConfiguration has finished.
	 */
	public static ConfigurationModel getConfigurationModel() {
		return configurationModel;
	}
	
	/**
	 * Loads the whole configuration in fixed phases: default files, main.xml and administrator.xml
	 * parsing, model construction from main.xml, the fixed server instances, the voicemail and
	 * recording instances, SSL keystore settings, core servers, administrators, and finally a
	 * rewrite of both XML files. Each phase wraps failures in ConfigurationException, so the first
	 * error aborts the load and leaves the static fields partly assigned.
	 */
	@SuppressWarnings("unchecked")
	public static void loadConfiguration() {
        try {
            // Each file under conf is handed to Utilities.checkAndWriteDefaultConfig together with
            // the classpath resource at the same relative path, for example conf/main.xml with
            // /conf/main.xml.
            File administratorXmlFile = new File(configPath + File.separator + "conf" + File.separator + "administrator.xml");
            Utilities.checkAndWriteDefaultConfig(Server.class, administratorXmlFile, "/conf/administrator.xml");

            // bridgeconfig.ini and bridgeweb.xml are the templates that addCoreServer later copies
            // into each new core server directory, so they must be in place before any server is
            // added.
            File bridgeConfigIniFile = new File(configPath + File.separator + "conf" + File.separator + "bridgeconfig.ini");
            Utilities.checkAndWriteDefaultConfig(Server.class, bridgeConfigIniFile, "/conf/bridgeconfig.ini");

            File bridgeWebXmlFile = new File(configPath + File.separator + "conf" + File.separator + "bridgeweb.xml");
            Utilities.checkAndWriteDefaultConfig(Server.class, bridgeWebXmlFile, "/conf/bridgeweb.xml");
            
            File mainXmlFile = new File(configPath + File.separator + "conf" + File.separator + "main.xml");
            Utilities.checkAndWriteDefaultConfig(Server.class, mainXmlFile, "/conf/main.xml");
            
            File securityXmlFile = new File(configPath + File.separator + "conf" + File.separator + "security.xml");
            Utilities.checkAndWriteDefaultConfig(Server.class, securityXmlFile, "/conf/security.xml");
            
            // The four fixed servers each get their own subdirectory holding web.xml, config.ini
            // and servlet.xml, paired with the resources of the same relative path.
            for (String serverName : new String[]{"client", "administrator", "agent", "communication_manager"}) {
            	File webXmlFile = new File(configPath + File.separator + "conf" + File.separator + serverName + File.separator + "web.xml");
                Utilities.checkAndWriteDefaultConfig(Server.class, webXmlFile, "/conf/"+serverName+"/web.xml");
            	
            	File configIniFile = new File(configPath + File.separator + "conf" + File.separator + serverName + File.separator + "config.ini");
                Utilities.checkAndWriteDefaultConfig(Server.class, configIniFile, "/conf/"+serverName+"/config.ini");
                
            	File servletXmlFile = new File(configPath + File.separator + "conf" + File.separator + serverName + File.separator + "servlet.xml");
                Utilities.checkAndWriteDefaultConfig(Server.class, servletXmlFile, "/conf/"+serverName+"/servlet.xml");
            }
            
            // Existing core server directories all share the servers/default templates, whatever
            // their own directory name is; a missing servers directory is skipped here and handled
            // after main.xml is read.
            File serversDirectory = new File(configPath + File.separator + "conf" + File.separator + "servers");
            if (serversDirectory.isDirectory()) {
                File[] coreServerConfigDirectories = serversDirectory.listFiles(new DirectoryFilter());
                
                // Only entries accepted by DirectoryFilter are visited, so plain files lying in
                // conf/servers get no defaults.
                for (File coreServerConfigDirectory : coreServerConfigDirectories) {
                    File webXmlFile = new File(coreServerConfigDirectory.getAbsolutePath() + File.separator + "web.xml");
                    Utilities.checkAndWriteDefaultConfig(Server.class, webXmlFile, "/conf/servers/default/web.xml");

                    File configIniFile = new File(coreServerConfigDirectory.getAbsolutePath() + File.separator + "config.ini");
                    Utilities.checkAndWriteDefaultConfig(Server.class, configIniFile, "/conf/servers/default/config.ini");

                    File servletXmlFile = new File(coreServerConfigDirectory.getAbsolutePath() + File.separator + "servlet.xml");
                    Utilities.checkAndWriteDefaultConfig(Server.class, servletXmlFile, "/conf/servers/default/servlet.xml");

                    File permissionsXmlFile = new File(coreServerConfigDirectory.getAbsolutePath() + File.separator + "permissions.xml");
                    Utilities.checkAndWriteDefaultConfig(Server.class, permissionsXmlFile, "/conf/servers/default/permissions.xml");
                }
            }
            
            // voicemail.xml and recording.xml live in the agent directory; the voicemail and
            // recording instances below read their identifiers and root directories from them.
            File voicemailXmlFile = new File(configPath + File.separator + "conf" + File.separator + "agent" + File.separator + "voicemail.xml");
            Utilities.checkAndWriteDefaultConfig(Server.class, voicemailXmlFile, "/conf/agent/voicemail.xml");

            File recordingXmlFile = new File(configPath + File.separator + "conf" + File.separator + "agent" + File.separator + "recording.xml");
            Utilities.checkAndWriteDefaultConfig(Server.class, recordingXmlFile, "/conf/agent/recording.xml");
        } catch (Exception e) {
            throw new ConfigurationException("Failed to create default configuration file", e);
        }
        
        // A present file that fails to parse is fatal; an absent file is not, and is replaced by
        // an empty Configuration root that is written back to main.xml at the end of the load.
        File mainXml = new File(configPath + File.separator + "conf" + File.separator + "main.xml");
        if (mainXml.isFile()) {
            try {
            	Builder parser = new Builder();
                mainDocument = parser.build(mainXml.getAbsolutePath());
            } catch (Exception e) {
                throw new ConfigurationException("Unable to parse configuration from xml:" + mainXml.getAbsolutePath(), e);
            }
        } else {
        	logger.warn("Failed to locate " + mainXml.getAbsolutePath() + ". Creating");
            mainDocument = new Document(new Element("Configuration"));
        }
    
        // Same rule as main.xml: a parse error aborts, an absent file becomes an empty
        // Configuration root that is saved at the end.
        File administratorXml = new File(configPath + File.separator + "conf" + File.separator + "administrator.xml");
        if (administratorXml.isFile()) {
            try {
            	Builder parser = new Builder();
            	administratorDocument = parser.build(administratorXml.getAbsolutePath());
            } catch (Exception e) {
                throw new ConfigurationException("Unable to parse configuration from xml:" + administratorXml.getAbsolutePath(), e);
            }
        } else {
        	logger.warn("Failed to locate " + administratorXml.getAbsolutePath() + ". Creating");
        	administratorDocument = new Document(new Element("Configuration"));
        }
        
        try {
        	// Every setting is fetched as an attribute with a string default, for example web port
        	// "58080", SSL port "55050" and broker port "50000"; the values are parsed only when
        	// the model is built, so a non-numeric port surfaces as an exception wrapped at the
        	// end of this block.
        	Element serverElement = XMLUtilities.loadXMLElement(mainDocument.getRootElement(), "Server");
        	Attribute serverEnabledAttribute = XMLUtilities.loadXMLAttribute(serverElement, "enabled", "true", false, Boolean.class);
        	Element serverBrokerConnectionElement = XMLUtilities.loadXMLElement(serverElement, "BrokerConnection");
            Attribute serverBrokerHostAttribute = XMLUtilities.loadXMLAttribute(serverBrokerConnectionElement, "host", "localhost", false, String.class);
            Attribute serverBrokerPortAttribute = XMLUtilities.loadXMLAttribute(serverBrokerConnectionElement, "port", "50000", false, Integer.class);
            // The transport is stored as text here and upper-cased before the enum lookup, so the
            // default "vm" is looked up as VM.
            Attribute serverBrokerTransportAttribute = XMLUtilities.loadXMLAttribute(serverBrokerConnectionElement, "transport", "vm", false, String.class);
            Element serverWebElement = XMLUtilities.loadXMLElement(serverElement, "Web");
            Attribute serverWebPortAttribute = XMLUtilities.loadXMLAttribute(serverWebElement, "port", "58080", false, Integer.class);
            Attribute serverWebSSLPortAttribute = XMLUtilities.loadXMLAttribute(serverWebElement, "sslPort", "55050", false, Integer.class);

            Element communicationManagerElement = XMLUtilities.loadXMLElement(mainDocument.getRootElement(), "CommunicationManager");
            Attribute communicationManagerEnabledAttribute = XMLUtilities.loadXMLAttribute(communicationManagerElement, "enabled", "true", false, Boolean.class);
            
            Element agentElement = XMLUtilities.loadXMLElement(mainDocument.getRootElement(), "Agent");
            Attribute agentEnabledAttribute = XMLUtilities.loadXMLAttribute(agentElement, "enabled", "true", false, Boolean.class);
            
            Element administrationInterfaceElement = XMLUtilities.loadXMLElement(mainDocument.getRootElement(), "AdministrationInterface");
            Attribute administrationInterfaceEnabledAttribute = XMLUtilities.loadXMLAttribute(administrationInterfaceElement, "enabled", "true", false, Boolean.class);
            
            Element clientInterfaceElement = XMLUtilities.loadXMLElement(mainDocument.getRootElement(), "ClientInterface");
            Attribute clientInterfaceEnabledAttribute = XMLUtilities.loadXMLAttribute(clientInterfaceElement, "enabled", "true", false, Boolean.class);
            
            //If no servers exist create a default one
            File serversDirectory = new File(configPath + File.separator + "conf" + File.separator + "servers");
            // A default core server is created only when the communication manager is enabled and
            // conf/servers is missing or empty. In that case the earlier per-directory pass found
            // nothing, so the files for servers/default are prepared here instead.
            if (Boolean.parseBoolean(communicationManagerEnabledAttribute.getValue()) && (!serversDirectory.isDirectory() || serversDirectory.list().length == 0)) {
            	File serverDirectory = new File(configPath + File.separator + "conf" + File.separator + "servers" + File.separator + "default");
            	// The result of mkdirs is not checked; a directory that could not be created shows
            	// up as an IOException from the writes below.
            	serverDirectory.mkdirs();
            	
            	File webXmlFile = new File(serverDirectory.getAbsolutePath() + File.separator + "web.xml");
            	try {
            		Utilities.checkAndWriteDefaultConfig(Server.class, webXmlFile, "/conf/servers/default/web.xml");
            	} catch (IOException e) {
            		throw new ConfigurationException("Failed to write default core server configuration", e);
            	}
            	
            	File configIniFile = new File(serverDirectory.getAbsolutePath() + File.separator + "config.ini");
            	try {
            		Utilities.checkAndWriteDefaultConfig(Server.class, configIniFile, "/conf/servers/default/config.ini");
            	} catch (IOException e) {
            		throw new ConfigurationException("Failed to write default core server configuration", e);
            	}
            	
            	File servletXmlFile = new File(serverDirectory.getAbsolutePath() + File.separator + "servlet.xml");
            	try {
					Utilities.checkAndWriteDefaultConfig(Server.class, servletXmlFile, "/conf/servers/default/servlet.xml");
					Utilities.checkAndWriteDefaultConfig(Server.class, new File(serverDirectory, "permissions.xml"), "/conf/servers/default/permissions.xml");
				} catch (IOException e) {
					throw new ConfigurationException("Failed to write default core server configuration", e);
				}
            }
            
            // Argument order matters to the ConfigurationModel constructor: web port, SSL port,
            // broker transport, host and port, then the server, administration, client,
            // communication manager and agent enabled flags. A transport name matching no
            // TransportType constant throws IllegalArgumentException, wrapped at the end of the
            // block.
            configurationModel = new ConfigurationModel(Integer.parseInt(serverWebPortAttribute.getValue()), Integer.parseInt(serverWebSSLPortAttribute.getValue()), TransportType.valueOf(serverBrokerTransportAttribute.getValue().toUpperCase()), serverBrokerHostAttribute.getValue(), Integer.parseInt(serverBrokerPortAttribute.getValue()), Boolean.parseBoolean(serverEnabledAttribute.getValue()), Boolean.parseBoolean(administrationInterfaceEnabledAttribute.getValue()), Boolean.parseBoolean(clientInterfaceEnabledAttribute.getValue()), Boolean.parseBoolean(communicationManagerEnabledAttribute.getValue()), Boolean.parseBoolean(agentEnabledAttribute.getValue()));
            
        	Nodes repositoryNodes = mainDocument.query("//Configuration/Repositories/Repository");
            for (int i = 0; i < repositoryNodes.size(); i++) {
            	Repository repository = new Repository();
            	String url = ((Element)repositoryNodes.get(i)).getValue();
            	url += (url.endsWith("/") ? "" : "/");
            	repository.setUrl(url);
            	
            	configurationModel.addRepository(repository);
            }
        	
        	// Every fixed instance and every core server is given this one shared log path.
        	String logPath = configPath + File.separator + "log" + File.separator + "equinox.log";

            CommunicationManagerServerInstance communicationManager = new CommunicationManagerServerInstance(configPath + File.separator + "conf" + File.separator + File.separator + "communication_manager", logPath);
            // Security settings are applied before the instance is stored in the model, so the
            // model never holds an unconfigured instance; the same order repeats for each instance
            // below.
            loadSecuritySettings(communicationManager);
        	configurationModel.setCommunicationManagerServerInstance(communicationManager);

            AgentServerInstance agent = new AgentServerInstance(configPath + File.separator + "conf" + File.separator + File.separator + "agent", logPath);
            loadSecuritySettings(agent);
        	configurationModel.setAgentServerInstance(agent);

            // Voicemail settings come from two agent files: identifier and rootDirectory from
            // voicemail.xml, broker host, port and transport from the agent's servlet.xml. Only
            // the first match of each query is used, and any missing attribute aborts the load.
            Document voicemailXml = XMLUtilities.loadXML(agent.getConfigPath() + File.separator + "voicemail.xml");
            String voicemailIdentifier;
            Nodes voicemailIdentifierNodes = voicemailXml.query("//VoicemailAgent/@identifier");
            if (voicemailIdentifierNodes.size() != 0) {
            	voicemailIdentifier = ((Attribute)voicemailIdentifierNodes.get(0)).getValue();
            } else {
            	throw new ConfigurationException("Failed to locate voicemail agent identifier");
            }
            String voicemailRootDirectory;
            Nodes voicemailRootDirectoryNodes = voicemailXml.query("//VoicemailAgent/@rootDirectory");
            if (voicemailRootDirectoryNodes.size() != 0) {
            	voicemailRootDirectory = ((Attribute)voicemailRootDirectoryNodes.get(0)).getValue();
            } else {
            	throw new ConfigurationException("Failed to locate voicemail root directory");
            }
            Document voicemailServletXml = XMLUtilities.loadXML(agent.getConfigPath() + File.separator + "servlet.xml");
            String voicemailBrokerHost;
            Nodes voicemailBrokerNodes = voicemailServletXml.query("//BrokerConnection/@host");
            if (voicemailBrokerNodes.size() != 0) {
            	voicemailBrokerHost = ((Attribute)voicemailBrokerNodes.get(0)).getValue();
            } else {
            	throw new ConfigurationException("Failed to locate voicemail agent broker host");
            }
            int voicemailBrokerPort;
            Nodes voicemailBrokerPortNodes = voicemailServletXml.query("//BrokerConnection/@port");
            if (voicemailBrokerPortNodes.size() != 0) {
            	voicemailBrokerPort = Integer.parseInt(((Attribute)voicemailBrokerPortNodes.get(0)).getValue());
            } else {
            	throw new ConfigurationException("Failed to locate voicemail agent broker port");
            }
            TransportType voicemailTransportType;
            Nodes voicemailTransportTypeNodes = voicemailServletXml.query("//BrokerConnection/@transport");
            if (voicemailTransportTypeNodes.size() != 0) {
            	voicemailTransportType = TransportType.valueOf(((Attribute)voicemailTransportTypeNodes.get(0)).getValue().toUpperCase());
            } else {
            	// A missing transport throws CommunicationException rather than
            	// ConfigurationException; the catch at the end of this block wraps it the same
            	// way.
            	throw new CommunicationException("Failed to locate broker transport type");
            }
            // Constructor order is name, root directory, identifier, transport, broker host,
            // broker port; loadSecuritySettings then matches this instance's slug against the
            // SecurityContext entries.
            TokenizedResourceServerInstance voicemail = new TokenizedResourceServerInstance("voicemail", voicemailRootDirectory, voicemailIdentifier, voicemailTransportType, voicemailBrokerHost, voicemailBrokerPort);
            loadSecuritySettings(voicemail);
            configurationModel.setVoicemailServerInstance(voicemail);
            
            // Recording repeats the voicemail steps with recording.xml and the RecordingAgent
            // element, and parses the same agent servlet.xml a second time for its broker
            // settings.
            Document recordingXml = XMLUtilities.loadXML(agent.getConfigPath() + File.separator + "recording.xml");
            String recordingIdentifier;
            Nodes recordingIdentifierNodes = recordingXml.query("//RecordingAgent/@identifier");
            if (recordingIdentifierNodes.size() != 0) {
            	recordingIdentifier = ((Attribute)recordingIdentifierNodes.get(0)).getValue();
            } else {
            	throw new ConfigurationException("Failed to locate recording agent identifier");
            }
            String recordingRootDirectory;
            Nodes recordingRootDirectoryNodes = recordingXml.query("//RecordingAgent/@rootDirectory");
            if (recordingRootDirectoryNodes.size() != 0) {
            	recordingRootDirectory = ((Attribute)recordingRootDirectoryNodes.get(0)).getValue();
            } else {
            	throw new ConfigurationException("Failed to locate recording root directory");
            }
            Document recordingServletXml = XMLUtilities.loadXML(agent.getConfigPath() + File.separator + "servlet.xml");
            String recordingBrokerHost;
            Nodes recordingBrokerNodes = recordingServletXml.query("//BrokerConnection/@host");
            if (recordingBrokerNodes.size() != 0) {
            	recordingBrokerHost = ((Attribute)recordingBrokerNodes.get(0)).getValue();
            } else {
            	throw new ConfigurationException("Failed to locate recording agent broker host");
            }
            int recordingBrokerPort;
            Nodes recordingBrokerPortNodes = recordingServletXml.query("//BrokerConnection/@port");
            if (recordingBrokerPortNodes.size() != 0) {
            	recordingBrokerPort = Integer.parseInt(((Attribute)recordingBrokerPortNodes.get(0)).getValue());
            } else {
            	throw new ConfigurationException("Failed to locate recording agent broker port");
            }
            TransportType recordingTransportType;
            Nodes recordingTransportTypeNodes = recordingServletXml.query("//BrokerConnection/@transport");
            if (recordingTransportTypeNodes.size() != 0) {
            	recordingTransportType = TransportType.valueOf(((Attribute)recordingTransportTypeNodes.get(0)).getValue().toUpperCase());
            } else {
            	throw new CommunicationException("Failed to locate broker transport type");
            }
            // Built the same way as the voicemail instance and registered in the model as the
            // recording instance.
            TokenizedResourceServerInstance recording = new TokenizedResourceServerInstance("recording", recordingRootDirectory, recordingIdentifier, recordingTransportType, recordingBrokerHost, recordingBrokerPort);
        	loadSecuritySettings(recording);
        	configurationModel.setRecordingServerInstance(recording);
            
            // The administrator and client instances only need their config directory and the log
            // path, followed by security settings.
            AdministratorServerInstance administratorInstance = new AdministratorServerInstance(configPath + File.separator + "conf" + File.separator + "administrator", logPath);
            loadSecuritySettings(administratorInstance);
            configurationModel.setAdministratorServerInstance(administratorInstance);

            ClientServerInstance clientInstance = new ClientServerInstance(configPath + File.separator + "conf" + File.separator + "client", logPath);
            loadSecuritySettings(clientInstance);
            configurationModel.setClientServerInstance(clientInstance);

            logger.debug("Loading SSL keystore configuration");
            
            // Every SSLKeystore attribute is optional; an absent one leaves the matching model
            // field at whatever the model already held.
            Document securityXml = XMLUtilities.loadXML(configPath + File.separator + "conf" + File.separator + "security.xml");
            Nodes sslKeystoreFileNodes = securityXml.query("//SSLKeystore/@filename");
            if (sslKeystoreFileNodes.size() != 0) {
            	configurationModel.setSslKeystoreFileName(((Attribute)sslKeystoreFileNodes.get(0)).getValue());
            }

            Nodes sslKeystorePasswordNodes = securityXml.query("//SSLKeystore/@keystorePassword");
            if (sslKeystorePasswordNodes.size() != 0) {
            	configurationModel.setSslKeystorePassword(((Attribute)sslKeystorePasswordNodes.get(0)).getValue());
            }
            
            Nodes sslKeyPasswordNodes = securityXml.query("//SSLKeystore/@keyPassword");
            if (sslKeyPasswordNodes.size() != 0) {
            	configurationModel.setSslKeyPassword(((Attribute)sslKeyPasswordNodes.get(0)).getValue());
            }
            
            Nodes sslCertAliasNodes = securityXml.query("//SSLKeystore/@certAlias");
            if (sslCertAliasNodes.size() != 0) {
            	configurationModel.setSslCertAlias(((Attribute)sslCertAliasNodes.get(0)).getValue());
            }
        
            // The agent reuses the main server's web ports from the model rather than reading its
            // own.
            agent.setWebPort(configurationModel.getServerWebPort());
            agent.setSSLWebPort(configurationModel.getServerWebSSLPort());
            
            // Each agent flag is true only when the resource instance has security enabled and the
            // specific feature on; for example security on with SSL off gives false.
            if (voicemail.isSecurityEnabled() && voicemail.isSslEnabled()) {
            	agent.setVoicemailSSLEnabled(true);
            } else {
            	agent.setVoicemailSSLEnabled(false);
            }
            
            if (recording.isSecurityEnabled() && recording.isSslEnabled()) {
            	agent.setRecordingSSLEnabled(true);
            } else {
            	agent.setRecordingSSLEnabled(false);
            }
            
            if (voicemail.isSecurityEnabled() && voicemail.isRealmAuthEnabled()) {
            	agent.setVoicemailRealmAuthEnabled(true);
            } else {
            	agent.setVoicemailRealmAuthEnabled(false);
            }
            
            if (recording.isSecurityEnabled() && recording.isRealmAuthEnabled()) {
            	agent.setRecordingRealmAuthEnabled(true);
            } else {
            	agent.setRecordingRealmAuthEnabled(false);
            }

            // Only the first realm user returned by the instance's iterator is copied to the
            // agent; any further users stay only on the voicemail instance.
            if (!voicemail.getRealmAuthUsers().values().isEmpty()) {
            	RealmAuthUser user = voicemail.getRealmAuthUsers().iterator().next();
            	agent.setVoicemailRealmAuthUsername(user.getUserName());
            	agent.setVoicemailRealmAuthPassword(user.getPassword());
            }

            // Same rule for recording: with several realm users, only the first one from iteration
            // reaches the agent.
            if (!recording.getRealmAuthUsers().values().isEmpty()) {
            	RealmAuthUser user = recording.getRealmAuthUsers().iterator().next();
            	agent.setRecordingRealmAuthUsername(user.getUserName());
            	agent.setRecordingRealmAuthPassword(user.getPassword());
            }
        } catch (Exception e) {
            throw new ConfigurationException(e);
        }
        
        // Core servers are read only after the fixed instances; a failure in any one of them
        // aborts the whole load rather than skipping that server.
        for (CoreServerInstance instance : loadCoreServerInstances()) {
            try {
                loadSecuritySettings(instance);
                configurationModel.addCoreServerInstance(instance);
            } catch (Exception e) {
                throw new ConfigurationException(e);
            }
        }
        
        // Defaults per administrator: super is "false", password falls back to a built-in string,
        // and id and username have no default.
        Nodes administratorNodes = administratorDocument.query("//Administrators/Administrator");
        for (int i = 0; i < administratorNodes.size(); i++) {
            try {
            	Element administratorElement = (Element)administratorNodes.get(i);
                // The id is fetched with UUID as its type, so it is expected to be in UUID form.
                Attribute idAttribute = XMLUtilities.loadXMLAttribute(administratorElement, "id", null, false, UUID.class);
                Attribute superUserAttribute = XMLUtilities.loadXMLAttribute(administratorElement, "super", "false", false, Boolean.class);
                Attribute userNameAttribute = XMLUtilities.loadXMLAttribute(administratorElement, "username", null, false, String.class);
                Attribute passwordAttribute = XMLUtilities.loadXMLAttribute(administratorElement, "password", "secret", false, String.class);
                Administrator administrator = new Administrator(idAttribute.getValue(), userNameAttribute.getValue(), passwordAttribute.getValue(), Boolean.parseBoolean(superUserAttribute.getValue()));
                
                // The administrator's CoreServer children are looked up by their text as a slug
                // among the core servers loaded above, which is why administrators are read after
                // core servers.
                Nodes managedCoreServerNodes = administratorDocument.query("//Administrators/Administrator[@id='" + idAttribute.getValue() + "']" + "/CoreServer");
                for (int j = 0; j < managedCoreServerNodes.size(); j++) {
                	Element coreServerElement = (Element)managedCoreServerNodes.get(j);
                	CoreServerInstance instance =  configurationModel.getCoreServerInstances().get("slug", coreServerElement.getValue()); 
                    // An unknown slug is only logged; the administrator is still added without
                    // that server.
                    if (instance != null) {
                    	administrator.addManagedCoreServerInstance(instance);
                    } else {
                        logger.warn("Administrator " + userNameAttribute.getValue() + " references an unknown managed server slug " + coreServerElement.getValue());
                    }
                }
                configurationModel.addAdministrator(administrator);
            } catch(Exception e) {
                throw new ConfigurationException(e);
            }
        }
        
        //If no administrators exist create a default super administrator account
        if (administratorNodes.size() == 0) {
            logger.warn("No administrators found. Creating default super administrator");
            Administrator superAdmin = new Administrator((UUID.randomUUID()).toString(), "admin", Utilities.hashPassword("secret"), true);
            addAdministrator(superAdmin);
        }
        
        // Both documents are rewritten even when nothing changed, which is what persists a freshly
        // created empty root for a missing file.
        try {
        	XMLUtilities.writeXML(mainXml.getAbsolutePath(), mainDocument);
        } catch (Exception e) {
            throw new ConfigurationException("Failed to save xml", e);
        }
        
        try {
        	XMLUtilities.writeXML(administratorXml.getAbsolutePath(), administratorDocument);
        } catch (Exception e) {
            throw new ConfigurationException("Failed to save xml", e);
        }
	}
    
    /**
     * Order of steps: detach the XML element, save administrator.xml, remove the administrator
     * from the model, then drop it from each core server's managing set. A save failure leaves the
     * element detached in memory while the model still holds the administrator.
     */
    public static void removeAdministrator(Administrator administrator) {
        logger.debug("Removing administrator \"" + administrator.getUserName() + "\" from configuration");
        
        // Lookup is by id; only the first matching element is detached, and having none is an
        // error.
        Nodes administratorNodes = administratorDocument.query("//Administrators/Administrator[@id='" + administrator.getId() + "']");
        if (administratorNodes.size() != 0) {
        	((Element)administratorNodes.get(0)).detach();
        } else {
            throw new ConfigurationException("Failed to locate the administration xml for administrator " + administrator.getId());
        }
        
        try {
        	XMLUtilities.writeXML(configPath + File.separator + "conf" + File.separator + "administrator.xml", administratorDocument);
        } catch (Exception e) {
            throw new ConfigurationException("Failed to save xml", e);
        }
        
        try {
        	configurationModel.removeAdministrator(administrator);
		} catch (Exception e) {
			throw new ConfigurationException("Failed to remove administrator", e);
		}
        
        // Core servers keep their own back-references to managing administrators, so these have to
        // be cleared separately from the model removal.
        for (CoreServerInstance coreServerInstance : configurationModel.getCoreServerInstances().values()) {
        	coreServerInstance.removeManagingAdministrator(administrator);
        }
    }
    
    /**
     * The caller's object is changed: its password is lower-cased before the checks, so "ABC" is
     * both stored and written as "abc". Duplicate ids are rejected first, then duplicate
     * usernames, using the model's indexes.
     */
    public static void addAdministrator(Administrator administrator) {
        logger.debug("Adding administrator \"" + administrator.getUserName() + "\" to configuration");
        
        administrator.setPassword(administrator.getPassword().toLowerCase());
        if (configurationModel.getAdministrators().containsIndex("id", administrator.getId())) {
            throw new ConfigurationException("Administrator with the given id already exists");
        } else if (configurationModel.getAdministrators().containsIndex("userName", administrator.getUserName())) {
            throw new ConfigurationException("Administrator with the given username already exists");
        }
        
        // Only the first Administrators element receives the new entry, and only its four
        // attributes are written; managed core servers are not written here.
        Nodes administratorsNodes = administratorDocument.query("//Administrators");
        if (administratorsNodes.size() != 0) {
        	 Element administratorsElement = (Element)administratorsNodes.get(0);
			 Element administratorElement = new Element("Administrator");
			 administratorElement.addAttribute(new Attribute("id", administrator.getId()));
			 administratorElement.addAttribute(new Attribute("super", String.valueOf(administrator.isSuperUser())));
			 administratorElement.addAttribute(new Attribute("username", administrator.getUserName()));
			 administratorElement.addAttribute(new Attribute("password", administrator.getPassword()));
			 
			 administratorsElement.appendChild(administratorElement);
        } else {
        	throw new ConfigurationException("Failed to locate the administrators xml element");
        }
        
        try {
        	XMLUtilities.writeXML(configPath + File.separator + "conf" + File.separator + "administrator.xml", administratorDocument);
        } catch (Exception e) {
            throw new ConfigurationException("Failed to save xml", e);
        }

        // The model is updated only after administrator.xml has been saved, so a failed save
        // leaves the model without the new administrator.
        configurationModel.addAdministrator(administrator);
    }
    
    /**
     * Looks the stored administrator up by id and rejects a username already used by a different
     * administrator. It then copies username, password and super flag onto both the XML attributes
     * and the stored instance, reconciles the managed core servers, and saves once at the end.
     */
    public static void editAdministrator(Administrator administrator) {
        logger.debug("Editing administrator \"" + administrator.getUserName() + "\"");
        
        // As in addAdministrator, the password is lower-cased on the caller's object before
        // anything is compared or stored.
        administrator.setPassword(administrator.getPassword().toLowerCase());
        Administrator instance = configurationModel.getAdministrators().get("id", administrator.getId());
        if (instance == null) {
            throw new ConfigurationException("Administrator does not exist");
        }
        
        Administrator instance2 = configurationModel.getAdministrators().get("userName", administrator.getUserName());
        if (instance2 != null && !instance.equals(instance2)) {
            throw new ConfigurationException("Administrator with the given username already exists");
        }
       
        Nodes administratorNodes = administratorDocument.query("//Administrators/Administrator[@id='" + administrator.getId() + "']");
        Element administratorElement;
        if (administratorNodes.size() != 0) {
        	administratorElement = (Element)administratorNodes.get(0);
        } else {
            throw new ConfigurationException("Failed to locate the administration xml for administrator " + administrator.getId());
        }
        
        // The existing super, username and password attributes are updated in place; getAttribute
        // is used without a null check, so these attributes must already be on the element.
        administratorElement.getAttribute("super").setValue(String.valueOf(administrator.isSuperUser()));
        administratorElement.getAttribute("username").setValue(administrator.getUserName());
        administratorElement.getAttribute("password").setValue(administrator.getPassword());
        
        // The stored instance's field updates are bracketed by setLocked(true) and
        // setLocked(false).
        instance.setLocked(true);
        instance.setUserName(administrator.getUserName());
        instance.setPassword(administrator.getPassword());
        instance.setSuperUser(administrator.isSuperUser());
        instance.setLocked(false);

        //Determine which managed core servers needs to be added and which need to be removed
        Set<CoreServerInstance> managedCoreServerInstancesToAdd = new HashSet(administrator.getManagedCoreServerInstances().values());
        managedCoreServerInstancesToAdd.removeAll(instance.getManagedCoreServerInstances().values());
        Set<CoreServerInstance> managedCoreServerInstancesToRemove = new HashSet(instance.getManagedCoreServerInstances().values());
        managedCoreServerInstancesToRemove.removeAll(administrator.getManagedCoreServerInstances().values());
       
        // Each removal detaches the CoreServer element whose text equals the slug and clears the
        // server's back-reference; a missing element throws partway through the loop, with earlier
        // removals already applied in memory.
        for (CoreServerInstance managedCoreServerInstance : managedCoreServerInstancesToRemove) {
        	instance.removeManagedCoreServerInstance(managedCoreServerInstance);
        	
        	//Remove nodes from xml configuration
        	Nodes coreServerNodes = administratorDocument.query("//Administrators/Administrator[@id='" + administrator.getId() + "']"+"/CoreServer[.='"+managedCoreServerInstance.getSlug()+"']");
            if (coreServerNodes.size() != 0) {
            	((Element)coreServerNodes.get(0)).detach();
            } else {
                throw new ConfigurationException("Failed to find administrator core server " + managedCoreServerInstance.getSlug());
            }
        	
        	// The back-reference is cleared on the model's own core server, found by id, rather
        	// than on the object carried in the request.
        	CoreServerInstance coreServerInstance = configurationModel.getCoreServerInstances().get("id", managedCoreServerInstance.getId());
            if (coreServerInstance != null) {
            	coreServerInstance.removeManagingAdministrator(instance);
            }
        }
        
        // Each addition appends a new CoreServer element holding the slug and registers the
        // administrator on the model's copy of that core server.
        for (CoreServerInstance managedCoreServerInstance : managedCoreServerInstancesToAdd) {
        	instance.addManagedCoreServerInstance(managedCoreServerInstance);

        	//Update xml configuration
        	Element coreServerElement = new Element("CoreServer");
        	coreServerElement.appendChild(new Text(managedCoreServerInstance.getSlug()));
        	administratorElement.appendChild(coreServerElement);
        	
        	CoreServerInstance coreServerInstance = configurationModel.getCoreServerInstances().get("id", managedCoreServerInstance.getId());
            if (coreServerInstance != null) {
            	coreServerInstance.addManagingAdministrator(instance);
            }
        }
        
        // Non-super administrators lose any recently accessed server they no longer manage; super
        // administrators keep their full recent list.
        if (!instance.isSuperUser()) {
            for (CoreServerInstance recentCoreServerInstance : instance.getRecentlyAcessedCoreServerInstances()) {
                if (!instance.getManagedCoreServerInstances().contains(recentCoreServerInstance)) {
                	instance.removeRecentlyAcessedCoreServerInstance(recentCoreServerInstance);
                }
            }
        }

        // One save covers all the attribute and CoreServer changes made above.
        try {
        	XMLUtilities.writeXML(configPath + File.separator + "conf" + File.separator + "administrator.xml", administratorDocument);
        } catch (Exception e) {
            throw new ConfigurationException("Failed to save xml", e);
        }
    }
	
	/**
	 * Creates conf/servers/<slug>, copies the bridge templates into it, prepares servlet.xml with
	 * the server's broker settings, sets the instance's paths and shared exports, and only then
	 * adds it to the model.
	 */
	public static void addCoreServer(CoreServerInstance coreServer) {
        logger.debug("Adding core server instance " + coreServer.getId() + " with slug " + coreServer.getSlug());

        File coreServerConfDir = new File(configPath + File.separator + "conf" + File.separator + "servers" + File.separator + coreServer.getSlug());
        File serversDir = new File(configPath + File.separator + "conf" + File.separator + "servers");
        boolean withinServersDir;
        try {
            // The slug must resolve to a direct child of conf/servers. A slug of "../x" resolves
            // under conf and "a/b" resolves under servers/a, so both fail this check.
            withinServersDir = serversDir.getCanonicalFile().equals(coreServerConfDir.getCanonicalFile().getParentFile());
        } catch (IOException e) {
            throw new ConfigurationException("Failed to resolve configuration directory for slug " + coreServer.getSlug(), e);
        }
        if (!withinServersDir) {
            throw new ConfigurationException("Invalid core server slug " + coreServer.getSlug());
        }
        // A slug counts as taken if its directory already exists on disk or the model already
        // indexes it.
        if (coreServerConfDir.isDirectory() || configurationModel.getCoreServerInstances().containsIndex("slug", coreServer.getSlug())) {
            throw new ConfigurationException("Core server with slug " + coreServer.getSlug() + " already exists");
        } else {
            // Creation failure throws, so the copies below always have a fresh directory to write
            // into.
            if (!coreServerConfDir.mkdirs()) {
                throw new ConfigurationException("Failed to create configuration directory " + coreServerConfDir.getAbsolutePath());
            }
        	
            // web.xml and config.ini are copied from bridgeweb.xml and bridgeconfig.ini at the
            // conf root, not from the servers/default resources that loadConfiguration uses.
            File webXmlFrom = new File(configPath + File.separator + "conf" + File.separator + "bridgeweb.xml");
            File webXmlTo = new File(configPath + File.separator + "conf" + File.separator + "servers" + File.separator + coreServer.getSlug() + File.separator + "web.xml");
            if (!webXmlFrom.isFile()) {
            	throw new ConfigurationException("Failed to find web.xml template at " + webXmlFrom.getAbsolutePath());
            }
            
            try {
				FileUtils.copyFile(webXmlFrom, webXmlTo);
			} catch (IOException e) {
				throw new ConfigurationException("Failed to copy web.xml template", e);
			}
			
            File configIniFrom = new File(configPath + File.separator + "conf" + File.separator + "bridgeconfig.ini");
            File configIniTo = new File(configPath + File.separator + "conf" + File.separator + "servers" + File.separator + coreServer.getSlug() + File.separator + "config.ini");
            if (!configIniFrom.isFile()) {
            	throw new ConfigurationException("Failed to find config.ini template at " + configIniFrom.getAbsolutePath());
            }
            
            try {
				FileUtils.copyFile(configIniFrom, configIniTo);
			} catch (IOException e) {
				throw new ConfigurationException("Failed to copy config.ini template", e);
			}

			// servlet.xml starts from the default resource; the server's broker host and port and
			// the "vm" transport are then passed as the defaults of the BrokerConnection
			// attributes before the document is written back.
			String servletXmlPath = configPath + File.separator + "conf" + File.separator + "servers" + File.separator + coreServer.getSlug() + File.separator + "servlet.xml";
            try {
				Utilities.checkAndWriteDefaultConfig(Server.class, new File(servletXmlPath), "/conf/servers/default/servlet.xml");
				Document servletDocument = XMLUtilities.loadXML(servletXmlPath);
            	Element serverBrokerConnectionElement = XMLUtilities.loadXMLElement(servletDocument.getRootElement(), "BrokerConnection");
                XMLUtilities.loadXMLAttribute(serverBrokerConnectionElement, "host", coreServer.getBrokerHost(), false, String.class);
                XMLUtilities.loadXMLAttribute(serverBrokerConnectionElement, "port", String.valueOf(coreServer.getBrokerPort()), false, Integer.class);
                XMLUtilities.loadXMLAttribute(serverBrokerConnectionElement, "transport", "vm", false, String.class);
				
				XMLUtilities.writeXML(servletXmlPath, servletDocument);
			} catch (Exception e) {
				throw new ConfigurationException(e);
			}
			
            // The shared exports from FrameworkRegistry become an init parameter on the instance
            // only; they reach web.xml when writeServerInstanceConfig is run for this instance.
            String extendedFrameworkExports = FrameworkRegistry.getInstance().getSharedExports();
            coreServer.setInitParameter(new ServerInstanceParameter("extendedFrameworkExports", extendedFrameworkExports));
            coreServer.setConfigPath(coreServerConfDir.getAbsolutePath());
            coreServer.setLogPath(configPath + File.separator + "log" + File.separator + "equinox.log");
            
            // The model is updated last, so a failure in any earlier step leaves the model without
            // the server even if files were already created.
            try {
				configurationModel.addCoreServerInstance(coreServer);
			} catch (Exception e) {
				throw new ConfigurationException(e);
			}
	    }
	}
	
	/**
	 * Order of steps: delete the configuration directory, clear the instance's config path, remove
	 * it from the model, drop it from every administrator's recent and managed lists, strip
	 * matching CoreServer elements, then save both XML files. main.xml is rewritten even though
	 * this method does not change it.
	 */
	public static void removeCoreServer(CoreServerInstance coreServer) {
        logger.debug("Removing core server " + coreServer.getId() + " with slug " + coreServer.getSlug());

        File directory = new File(coreServer.getConfigPath());
        try {
            FileUtils.deleteDirectory(directory);
        } catch (IOException e) {
        	// The IOException is not attached as a cause here, so only this message reaches the
        	// caller.
        	throw new ConfigurationException("Failed to delete configuration directory");
        }
  
        coreServer.setConfigPath(null);
        
        try {
        	configurationModel.removeCoreServerInstance(coreServer);
		} catch (Exception e) {
			throw new ConfigurationException(e);
		}
		
        for (Administrator administrator : configurationModel.getAdministrators().values()) {
        	administrator.removeRecentlyAcessedCoreServerInstance(coreServer);
        	administrator.removeManagedCoreServerInstance(coreServer);
        }

        // Every CoreServer element whose text equals the slug is detached, under all
        // administrators, not just the first match.
        Nodes coreServerNodes = administratorDocument.query("//Administrators/Administrator/CoreServer[.='"+coreServer.getSlug()+"']");
        for (int i = 0; i < coreServerNodes.size(); i++) {
        	((Element)coreServerNodes.get(i)).detach();
        }

        try {
        	XMLUtilities.writeXML(configPath + File.separator + "conf" + File.separator + "main.xml", mainDocument);
        } catch (Exception e) {
            throw new ConfigurationException("Failed to save xml", e);
        }
        
        try {
        	XMLUtilities.writeXML(configPath + File.separator + "conf" + File.separator + "administrator.xml", administratorDocument);
        } catch (Exception e) {
            throw new ConfigurationException("Failed to save xml", e);
        }
	}
	
	/**
	 * Only the name is copied onto the stored instance found by id. The slug check rejects a
	 * request whose slug already belongs to a different instance, but the slug itself is never
	 * changed here. The stored instance, not the argument, is then written out.
	 */
	public static void editCoreServer(CoreServerInstance coreServer) {
        logger.debug("Editing core server " + coreServer.getId() + " with slug " + coreServer.getSlug());

        CoreServerInstance instance =  configurationModel.getCoreServerInstances().get("id", coreServer.getId());
        if (instance == null) {
			throw new ConfigurationException("Core server instance does not exist");
		}
		
		CoreServerInstance instance2 = configurationModel.getCoreServerInstances().get("slug", coreServer.getSlug());
        if (instance2 != null && !instance.equals(instance2)) {
			throw new ConfigurationException("Core server instance with the given slug already exists");
		}
		
		instance.setName(coreServer.getName());
		
		writeServerInstanceConfig(instance);
	}
	
	/**
	 * Both arguments are resolved by id to the model's own objects, so the recent list always
	 * holds model instances. Nothing is written to XML, so this list exists only in memory.
	 */
	public static void addRecentCoreServerInstance(Administrator administrator, CoreServerInstance coreServer) {
        Administrator admin2 = configurationModel.getAdministrators().get("id", administrator.getId());
        if (admin2 == null) {
            throw new ConfigurationException("Administrator does not exist");
        }
		
        CoreServerInstance instance2 = configurationModel.getCoreServerInstances().get("id", coreServer.getId());
        if (instance2 == null) {
            throw new ConfigurationException("Core server instance does not exist");
        }
        
        admin2.addRecentlyAcessedCoreServerInstance(instance2);
	}
    
    /**
     * Writes three kinds of parameters: context parameters into web.xml, init parameters into the
     * web.xml servlet named by getInitParamServlet, and config.ini parameters. It then sets or
     * clears osgi.dev for dev mode and regenerates osgi.bundles. Every web.xml parameter costs a
     * separate parse and save of the file.
     */
    @SuppressWarnings("unchecked")
	public static void writeServerInstanceConfig(ServerInstance instance) {
    	for (ServerInstanceParameter contextParameter : instance.getContextParameters()) {
            Document webXml = null;
            String webXmlString = instance.getConfigPath() + File.separator + "web.xml";
            String key = contextParameter.getKey();
            Object value = contextParameter.getValue();
            try {
                Builder parser = new Builder();
				// Doubled separators are collapsed only in the path given to the parser; the save
				// below uses the original string.
				webXml = parser.build(webXmlString.replace(File.separator+File.separator, File.separator));
			} catch (Exception e) {
                throw new ConfigurationException("Unable to parse configuration from xml:" + webXmlString, e);
			}

            Element contextParamElement;
            // The parameter is matched by the text of its param-name child; with no match a
            // complete context-param is appended to the root element.
            Nodes contextParamNodes = webXml.query("//context-param[param-name='"+key+"']");
            if (contextParamNodes.size() == 0) {
                contextParamElement = new Element("context-param");
            	
                Element paramNameElement = new Element("param-name");
                paramNameElement.appendChild(new Text(key));
                
                Element paramValueElement = new Element("param-value");
                paramValueElement.appendChild(new Text(value.toString()));
                
                contextParamElement.appendChild(paramNameElement);
                contextParamElement.appendChild(paramValueElement);
                
                webXml.getRootElement().appendChild(contextParamElement);
            } else {
            	// An existing entry has three cases: no param-value child gets a new one, a
            	// param-value with content has its first child (cast to Text) replaced, and an
            	// empty param-value gets a text node appended.
            	contextParamElement = (Element)contextParamNodes.get(0);
            	Element paramValueElement = contextParamElement.getFirstChildElement("param-value");
                if (paramValueElement == null) {
                    paramValueElement = new Element("param-value");
                    paramValueElement.appendChild(new Text(value.toString()));
                    
                    contextParamElement.appendChild(paramValueElement);
                } else if (paramValueElement.getChildCount() > 0) {
                	(((Text)paramValueElement.getChild(0))).setValue(value.toString());
                } else {
                	paramValueElement.appendChild(new Text(value.toString()));
                }
            }
                
            try {
            	XMLUtilities.writeXML(webXmlString, webXml);
			} catch (Exception e) {
				throw new ConfigurationException("Failed to save xml", e);
			}
        }
    	
        // Init parameters are written only when the instance names a servlet id; that servlet
        // element must exist in web.xml, otherwise an exception is thrown.
        if (instance.getInitParamServlet() != null) {
        	for (ServerInstanceParameter initParameter : instance.getInitParameters()) {
                Document webXml = null;
                String webXmlString = instance.getConfigPath() + File.separator + "web.xml";
                String servletId = instance.getInitParamServlet();
                String key = initParameter.getKey();
                Object value = initParameter.getValue();
                try {
                    Builder parser = new Builder();
    				webXml = parser.build(webXmlString.replace(File.separator+File.separator, File.separator));
    			} catch (Exception e) {
                    throw new ConfigurationException("Unable to parse configuration from xml:" + webXmlString, e);
    			}
                
                Nodes servletNameNodes = webXml.query("//servlet[@id='" + servletId + "']");
				Element servletElement;
				if (servletNameNodes.size() == 0) {
                    throw new ConfigurationException("Failed to locate servlet node with id " + servletId);
				}
				servletElement = (Element)servletNameNodes.get(0);
	            
                Element initParamElement;
	            // Matching is scoped to the chosen servlet, so an init-param of the same name
	            // under another servlet is never touched; the three update cases are the same as
	            // for context parameters.
	            Nodes initParamNodes = webXml.query("//servlet[@id='" + servletId + "']"+"/init-param[param-name='"+key+"']");
	            if (initParamNodes.size() == 0) {
	                initParamElement = new Element("init-param");
	                
	                Element paramNameElement = new Element("param-name");
	                paramNameElement.appendChild(new Text(key));
	                
	                Element paramValueElement = new Element("param-value");
	                paramValueElement.appendChild(new Text(value.toString()));
	                
	                initParamElement.appendChild(paramNameElement);
	                initParamElement.appendChild(paramValueElement);
	                
	                servletElement.appendChild(initParamElement);
	            } else {
	            	initParamElement = (Element)initParamNodes.get(0);
	            	Element paramValueElement = initParamElement.getFirstChildElement("param-value");
	                if (paramValueElement == null) {
	                    paramValueElement = new Element("param-value");
	                    paramValueElement.appendChild(new Text(value.toString()));
	                    
	                    initParamElement.appendChild(paramValueElement);
	                } else {
	                    if (paramValueElement.getChildCount() > 0) {
	                    	(((Text)paramValueElement.getChild(0))).setValue(value.toString());
	                    } else {
	                    	paramValueElement.appendChild(new Text(value.toString()));
	                    }
	                }
	            }

	            try {
	            	XMLUtilities.writeXML(webXmlString, webXml);
				} catch (Exception e) {
					throw new ConfigurationException("Failed to save xml", e);
				}
            }
		}
    	
    	// Each config.ini parameter is applied through setConfigIniProperty, which loads and saves
    	// the file once per parameter.
    	for (ServerInstanceParameter configIniParameter : instance.getConfigIniParameters()) {
    		setConfigIniProperty(instance.getConfigPath() + File.separator + "config.ini", configIniParameter.getKey(), configIniParameter.getValue());
        }
    	
    	// In dev mode osgi.dev is set to "bin"; otherwise it is cleared, so leaving dev mode
    	// removes the setting on the next write.
    	String devModeValue = System.getProperty(devModeProperty);
        if (devModeValue != null && Boolean.parseBoolean(devModeValue)) {
        	setConfigIniProperty(instance.getConfigPath() + File.separator + "config.ini", "osgi.dev", "bin");
        } else {
        	setConfigIniProperty(instance.getConfigPath() + File.separator + "config.ini", "osgi.dev", null);
        }

    	// Runs last because it loads config.ini again, rewrites it and then edits the saved text
    	// directly.
    	writeOsgiBundleList(instance);
    }

	/**
	 * A null value removes the key, an absent key is added and an existing key is replaced; the
	 * file is loaded and saved on every call.
	 */
	private static void setConfigIniProperty(String path, String key, Object value) {
		try {
			PropertiesConfiguration configIni = new PropertiesConfiguration(path);
			if (value == null) {
				configIni.clearProperty(key);
	        } else if (configIni.getProperty(key) == null){
	        	configIni.addProperty(key, value);
	        } else {
	        	configIni.setProperty(key, value);
	        }
			configIni.save();
		} catch (Exception e) {
			throw new ConfigurationException(e);
		}
	}

	/**
	 * Builds the osgi.bundles value for one instance: framework bundles first, then the bundles
	 * that every registered module declares for this instance's type. It saves the list and then
	 * escapes the colons of the bundle references in the written file.
	 */
	private static void writeOsgiBundleList(ServerInstance instance) {
    	try {
    		String devModeValue = System.getProperty(devModeProperty);
            boolean devMode = devModeValue != null && Boolean.parseBoolean(devModeValue);
            Set<String> platformBundles = new HashSet<String>();

            if (devMode) {
                // Dev mode collects platform bundle names from the platform-target directory by
                // cutting each entry name at its last underscore: "org.sample.core_1.2.0.jar"
                // gives "org.sample.core". A name without an underscore makes substring throw,
                // which is wrapped at the end of the method.
                for (File file : (new File(devModeResourcePath + "/misc-internals/platform-target")).listFiles()) {
                    // The ".svn" entry is skipped because it has no bundle name to cut.
                    if (!file.getName().equals(".svn")) {
                    	platformBundles.add(file.getName().substring(0, file.getName().lastIndexOf('_')));
                    }
                }
            }
            
    		List<String> osgiBundles = new ArrayList<String>();
    		
            // The framework bundles from ServerInstance.OSGI_FRAMEWORK_BUNDLES come first in the
            // list, in their original order.
            for (ModuleBundle coreBundle : ServerInstance.OSGI_FRAMEWORK_BUNDLES) {
            	osgiBundles.add(coreBundle.toOSGIConfigINIString());
            }
    		
    		// The instance type decides which bundle group of each module is added; an instance
    		// matching none of these types gets only the framework bundles.
    		if (instance instanceof CommunicationManagerServerInstance) {
                for (Module module : FrameworkRegistry.getInstance().getModules().values()) {
                	for (ModuleBundle communicationManagerModuleBundle : module.getCommunicationManagerBundles().values()) {
                		osgiBundles.add(resolveBundleLocation(module, communicationManagerModuleBundle, platformBundles, devMode));
                	}
            	}
    		} else if(instance instanceof AgentServerInstance) {
                for (Module module : FrameworkRegistry.getInstance().getModules().values()) {
                	for (ModuleBundle agentModuleBundle : module.getAgentBundles().values()) {
                		osgiBundles.add(resolveBundleLocation(module, agentModuleBundle, platformBundles, devMode));
                	}
            	}
    		} else if(instance instanceof AdministratorServerInstance) {
                for (Module module : FrameworkRegistry.getInstance().getModules().values()) {
                	for (ModuleBundle administratorModuleBundle : module.getAdministratorBundles().values()) {
                		osgiBundles.add(resolveBundleLocation(module, administratorModuleBundle, platformBundles, devMode));
                	}
            	}
    		} else if(instance instanceof ClientServerInstance) {
                for (Module module : FrameworkRegistry.getInstance().getModules().values()) {
                	for (ModuleBundle clientModuleBundle : module.getClientBundles().values()) {
                		osgiBundles.add(resolveBundleLocation(module, clientModuleBundle, platformBundles, devMode));
                	}
            	}
    		} else if(instance instanceof CoreServerInstance) {
                for (Module module : FrameworkRegistry.getInstance().getModules().values()) {
                	for (ModuleBundle coreModuleBundle : module.getCoreBundles().values()) {
                		osgiBundles.add(resolveBundleLocation(module, coreModuleBundle, platformBundles, devMode));
                	}
            	}
    		}
    		
        	PropertiesConfiguration configIni = new PropertiesConfiguration(instance.getConfigPath() + File.separator + "config.ini");
        	// Passing an array stores osgi.bundles as a multi-valued property, which
        	// PropertiesConfiguration saves as a list.
        	configIni.setProperty("osgi.bundles", osgiBundles.toArray(new String[osgiBundles.size()]));
        	configIni.save();
        	
        	// Escape the colons of the bundle references in the saved file
        	String content = readFileAsString(instance.getConfigPath() + File.separator + "config.ini");
        	// After the save, each "reference:file:" prefix is rewritten with escaped colons, so
        	// "reference:file:/x.jar" becomes "reference\:file\:/x.jar" in the file on disk.
        	content = content.replace("reference:file:", "reference\\:file\\:");
        	String fileName = instance.getConfigPath() + File.separator + "config.ini";

    		BufferedWriter writer = null;
            try {
                // The rewritten text is saved with FileWriter's default charset, matching the
                // default-charset decoding in readFileAsString.
                FileWriter fstream = new FileWriter(fileName);
                writer = new BufferedWriter(fstream);  
                writer.write(content);  
            } finally {
            	if(writer != null) {
            		writer.close();
            	}
            }
		} catch (Exception e) {
			throw new ConfigurationException(e);
		}
	}
    
	/**
	 * Three cases. In dev mode, a bundle that is not a platform bundle resolves to
	 * modules/<moduleId>/<bundle>, or to thirdpartylib/<bundle> if that file is absent, with a
	 * "reference:file:" prefix. A platform bundle resolves to platform-target/<bundle> with no
	 * prefix. Outside dev mode the result is "reference:file:" plus
	 * configPath/modules/<moduleId>/plugins/<bundle>.
	 */
	private static String resolveBundleLocation(Module module, ModuleBundle moduleBundle, Set<String> platformBundles, boolean devMode) {
		String bundleLocation;
		if (devMode) {
    		if (!platformBundles.contains(moduleBundle.getName())) {
    			File moduleBundleFile = new File(devModeResourcePath + File.separator + "modules" + File.separator + module.getModuleId() + File.separator + moduleBundle.toOSGIConfigINIString());
                if (!moduleBundleFile.exists()) {
                	moduleBundleFile = new File(devModeResourcePath + File.separator + "thirdpartylib" + File.separator + moduleBundle.toOSGIConfigINIString());
                }
                bundleLocation = "reference:file:" + moduleBundleFile.getAbsolutePath();
    		} else {
    			File platformBundleDirectory = new File(devModeResourcePath + File.separator + "misc-internals" + File.separator + "platform-target");
    			bundleLocation = platformBundleDirectory.getAbsolutePath() + File.separator + moduleBundle.toOSGIConfigINIString();
    		}
    	} else {
			File moduleDirectory = new File(configPath + File.separator + "modules" + File.separator + module.getModuleId() + File.separator + "plugins");
			bundleLocation = "reference:file:" + moduleDirectory.getAbsolutePath() + File.separator + moduleBundle.toOSGIConfigINIString();
		}
		return bundleLocation;
	}

	/**
	 * Builds one CoreServerInstance per directory under conf/servers, using the directory name as
	 * the slug. It returns an empty set when the directory is missing, and the HashSet gives no
	 * particular order.
	 */
	private static Set<CoreServerInstance> loadCoreServerInstances() {
        Set<CoreServerInstance> coreServerInstances = new HashSet<CoreServerInstance>();
        
		File configDir = new File(configPath + File.separator + "conf" + File.separator + "servers");
		
		if (configDir.isDirectory()) {
			for (File file : configDir.listFiles(new DirectoryFilter())) {
                CoreServerInstance instance = null;
                try {
                    PropertiesConfiguration configIni = new PropertiesConfiguration(file.getAbsolutePath() + File.separator + "config.ini");
                    // Both the server id and the core name must be present in config.ini; a
                    // missing one fails the whole load, not just this server.
                    if (configIni.getString("com.evleren.panel.server.id") == null) {
                        throw new ConfigurationException("Failed to locate com.evleren.panel.server.id property in config.ini");
                    }
                    if (configIni.getString("com.evleren.panel.core.name") == null) {
                        throw new ConfigurationException("Failed to locate com.evleren.panel.core.name property in config.ini");
                    }
                    // Constructor order is id, slug (the directory name), name, configuration
                    // directory and the shared log path.
                    instance = new CoreServerInstance(configIni.getString("com.evleren.panel.server.id"), file.getName(), configIni.getString("com.evleren.panel.core.name"), file.getAbsolutePath(), configPath + File.separator + "log" + File.separator + "equinox.log");
                    
                    String servletXmlPath = file.getAbsolutePath() + File.separator + "servlet.xml";
                    try {
                        Document servletXml = XMLUtilities.loadXML(servletXmlPath);
                        Element serverBrokerConnectionElement = XMLUtilities.loadXMLElement(servletXml.getRootElement(), "BrokerConnection");
                        // Host and port have no defaults here, so a servlet.xml without them
                        // cannot yield a usable broker setting; a non-numeric port throws in
                        // parseInt.
                        Attribute serverBrokerHostAttribute = XMLUtilities.loadXMLAttribute(serverBrokerConnectionElement, "host", null, false, String.class);
                        Attribute serverBrokerPortAttribute = XMLUtilities.loadXMLAttribute(serverBrokerConnectionElement, "port", null, false, Integer.class);
                        
                        instance.setBrokerHost(serverBrokerHostAttribute.getValue());
                        instance.setBrokerPort(Integer.parseInt(serverBrokerPortAttribute.getValue()));
                    } catch (Exception e) {
                        throw new ConfigurationException(e);
                    }
				} catch (Exception e) {
					throw new ConfigurationException(e);
				}
				coreServerInstances.add(instance);
			}
		}
		
		return coreServerInstances;
	}
	
	/**
	 * Re-reads security.xml on every call and selects the SecurityContext whose servlet attribute
	 * equals the instance's slug. The three enabled flags and the IP access flag are set only when
	 * their attribute exists. Realm users, whitelist IPs and blacklist IPs are appended to
	 * whatever the instance already holds, so calling this twice on one instance adds them twice.
	 */
	@SuppressWarnings("unchecked")
	private static void loadSecuritySettings(SecureableServerInstance securableInstance) throws IOException, ParsingException {
        logger.debug("Setting security on {}", securableInstance);

        Document securityXml = XMLUtilities.loadXML(configPath + File.separator + "conf" + File.separator + "security.xml");
        
        Nodes securityEnabledNodes = securityXml.query("//SecurityContext[@servlet='" + securableInstance.getSlug() + "']/@enabled");
        if (securityEnabledNodes.size() != 0) {
            boolean securityEnabled = Boolean.parseBoolean(((Attribute) securityEnabledNodes.get(0)).getValue());
            logger.debug("Security enabled: {}", securityEnabled);
            securableInstance.setSecurityEnabled(securityEnabled);
        }
        
        Nodes securitySSLEnabledNodes = securityXml.query("//SecurityContext[@servlet='" + securableInstance.getSlug() + "']/SSL" + "/@enabled");
        if (securitySSLEnabledNodes.size() != 0) {
            boolean sslEnabled = Boolean.parseBoolean(((Attribute) securitySSLEnabledNodes.get(0)).getValue());
            logger.debug("SSL enabled: {}", sslEnabled);
            securableInstance.setSslEnabled(sslEnabled);
        }
        
        Nodes realmAuthEnabledNodes = securityXml.query("//SecurityContext[@servlet='" + securableInstance.getSlug() + "']/RealmAuth" + "/@enabled");
        if (realmAuthEnabledNodes.size() != 0) {
            boolean realmAuthEnabled = Boolean.parseBoolean(((Attribute) realmAuthEnabledNodes.get(0)).getValue());
            logger.debug("Realm Auth enabled: {}", realmAuthEnabled);
            securableInstance.setRealmAuthEnabled(realmAuthEnabled);
        }

        Nodes ipListEnabledNodes = securityXml.query("//SecurityContext[@servlet='" + securableInstance.getSlug() + "']/IPAccess" + "/@enabled");
        if (ipListEnabledNodes.size() != 0) {
            boolean ipListEnabled = Boolean.parseBoolean(((Attribute) ipListEnabledNodes.get(0)).getValue());
            logger.debug("IP Access enabled: {}", ipListEnabled);
            securableInstance.setIpListEnabled(ipListEnabled);
        }

        Nodes realmUserNodes = securityXml.query("//SecurityContext[@servlet='" + securableInstance.getSlug() + "']/RealmAuth/RealmAuthUsers/RealmAuthUser");
        for (int i = 0; i < realmUserNodes.size(); i++) {
        	Element realmAuthUserNode = (Element) realmUserNodes.get(i);
            // A RealmAuthUser element lacking username or password yields a user with a null
            // field, since getAttributeValue returns null for a missing attribute.
            String username = realmAuthUserNode.getAttributeValue("username");
            String password = realmAuthUserNode.getAttributeValue("password");

            logger.debug("Loading realm auth user {}", username);
            RealmAuthUser user = new RealmAuthUser();
            user.setUserName(username);
            user.setPassword(password);
            securableInstance.addRealmAuthUser(user);
        }
        
        Nodes whiteListIpNodes = securityXml.query("//SecurityContext[@servlet='" + securableInstance.getSlug() + "']" + "/IPAccess/WhiteList/IP");
        for (int i = 0; i < whiteListIpNodes.size(); i++) {
        	Element ipElement = (Element) whiteListIpNodes.get(i);
            logger.debug("Loading whitelist IP {}", ipElement.getValue());
            securableInstance.addWhiteListIp(ipElement.getValue());
        }
        
        Nodes blackListIpNodes = securityXml.query("//SecurityContext[@servlet='" + securableInstance.getSlug() + "']" + "/IPAccess/BlackList/IP");
        for (int i = 0; i < blackListIpNodes.size(); i++) {
        	Element ipElement = (Element) blackListIpNodes.get(i);
            logger.debug("Loading blacklist IP {}", ipElement.getValue());
            securableInstance.addBlackListIp(ipElement.getValue());
        }
    }
	
	/**
	 * Reads the whole file into a single buffer sized from the channel, looping because one read
	 * may return fewer bytes; it stops early at end of file. The size is cast to int, so the file
	 * must fit in one array. The bytes are decoded with the platform default charset.
	 */
	private static String readFileAsString(String filePath) throws IOException {
	    String result;
	    FileInputStream stream = new FileInputStream(new File(filePath));
	    try {
	        FileChannel fileChannel = stream.getChannel();
	        ByteBuffer byteBuffer = ByteBuffer.allocate((int) fileChannel.size());
	        while (byteBuffer.hasRemaining()) {
	            if (fileChannel.read(byteBuffer) == -1) {
	                break;
	            }
	        }
	        // flip sets the limit to the bytes actually read, so a short read decodes only real
	        // content.
	        byteBuffer.flip();
	        result = Charset.defaultCharset().decode(byteBuffer).toString();
	    } finally {
	        // The stream is closed in finally, so the file handle is released even when reading or
	        // decoding fails.
	        stream.close();
	    }
	    return result;
	}

}
