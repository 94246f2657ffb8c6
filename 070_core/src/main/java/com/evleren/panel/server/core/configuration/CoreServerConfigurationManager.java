/*
 * Keeps the core server's users, user groups, user statuses, notification settings and workspaces
 * in one XML document on disk, and keeps that document in step with the in-memory configuration
 * model and core model. startup reads the server id and configuration path from bundle properties,
 * loads server.xml, parses it into the models, writes it back, and then registers for license
 * changes and for requests. handleRequest dispatches each request by type to a handle overload;
 * most handlers edit the XOM document first, save it, and only then change the model objects.
 * License changes rerun the enabled-user and full-user limits. The handlers and helpers that edit
 * the document are synchronized on this instance, so the document and the models change under one
 * lock.
 */
package com.evleren.panel.server.core.configuration;

import com.evleren.panel.lib.admin.exception.ConfigurationException;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.LicenseInfo;
import com.evleren.panel.lib.admin.model.ModuleLicenseInfo;
import com.evleren.panel.lib.admin.model.ModuleLicensePropertyInfo;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserConfigurationParameter;
import com.evleren.panel.lib.admin.model.UserGroupConfiguration;
import com.evleren.panel.lib.admin.model.UserStatusColorConfig;
import com.evleren.panel.lib.admin.model.UserStatusConfig;
import com.evleren.panel.lib.admin.model.UserStatusConfigDescriptor;
import com.evleren.panel.lib.admin.request.status.UserStatusCreateRequest;
import com.evleren.panel.lib.admin.request.status.UserStatusDeleteRequest;
import com.evleren.panel.lib.admin.request.status.UserStatusEditRequest;
import com.evleren.panel.lib.admin.request.user.DisableUserReply;
import com.evleren.panel.lib.admin.request.user.DisableUserRequest;
import com.evleren.panel.lib.admin.request.user.EnableUserReply;
import com.evleren.panel.lib.admin.request.user.EnableUserRequest;
import com.evleren.panel.lib.admin.request.user.SetUserFullRequest;
import com.evleren.panel.lib.admin.request.user.SetUserLiteRequest;
import com.evleren.panel.lib.admin.request.user.UserConfigurationAddNoHashRequest;
import com.evleren.panel.lib.admin.request.user.UserConfigurationAddReply;
import com.evleren.panel.lib.admin.request.user.UserConfigurationAddRequest;
import com.evleren.panel.lib.admin.request.user.UserConfigurationDeleteReply;
import com.evleren.panel.lib.admin.request.user.UserConfigurationDeleteRequest;
import com.evleren.panel.lib.admin.request.user.UserConfigurationEditNoHashRequest;
import com.evleren.panel.lib.admin.request.user.UserConfigurationEditReply;
import com.evleren.panel.lib.admin.request.user.UserConfigurationEditRequest;
import com.evleren.panel.lib.admin.request.user.UserGroupConfigurationAddReply;
import com.evleren.panel.lib.admin.request.user.UserGroupConfigurationAddRequest;
import com.evleren.panel.lib.admin.request.user.UserGroupConfigurationDeleteReply;
import com.evleren.panel.lib.admin.request.user.UserGroupConfigurationDeleteRequest;
import com.evleren.panel.lib.admin.request.user.UserGroupConfigurationEditReply;
import com.evleren.panel.lib.admin.request.user.UserGroupConfigurationEditRequest;
import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObjectWrapper;
import com.evleren.panel.lib.communication.request.Action;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.communication.request.RequestServer.RequestListener;
import com.evleren.panel.lib.core.model.CoreServerModel;
import com.evleren.panel.lib.core.model.DashboardConfiguration;
import com.evleren.panel.lib.core.model.DashboardConfiguration.DashboardAreaConfiguration;
import com.evleren.panel.lib.core.model.DashboardConfiguration.DashboardAreaConfiguration.Orientation;
import com.evleren.panel.lib.core.model.DashboardConfiguration.DashboardAreaConfiguration.Type;
import com.evleren.panel.lib.core.model.DashboardConfiguration.DashboardWidgetConfiguration;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserGroup;
import com.evleren.panel.lib.core.model.UserStatus;
import com.evleren.panel.lib.core.model.UserStatusDescriptor;
import com.evleren.panel.lib.core.model.WorkspaceConfiguration;
import com.evleren.panel.lib.core.request.NotificationEnabledSaveRequest;
import com.evleren.panel.lib.core.request.NotificationTimeoutSaveRequest;
import com.evleren.panel.lib.core.request.WorkspaceSaveReply;
import com.evleren.panel.lib.core.request.WorkspaceSaveRequest;
import com.evleren.panel.lib.util.Utilities;
import com.evleren.panel.lib.util.xml.XMLException;
import com.evleren.panel.lib.util.xml.XMLUtilities;
import com.evleren.panel.server.core.model.CoreServerModelService;
import com.evleren.panel.server.core.model.service.CoreServerLicenseService;
import com.evleren.panel.server.core.model.service.CoreServerLicenseService.LicenseListener;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.Nodes;
import nu.xom.Text;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves three roles at once: request listener, configuration service and license listener. Its
 * request listener is registered under a name that ends in the server id, so each core server
 * answers only its own configuration requests.
 */
public class CoreServerConfigurationManager implements RequestListener, CoreServerConfigurationService, LicenseListener {
	private static final Logger logger = LoggerFactory.getLogger(CoreServerConfigurationManager.class);
	/**
	 * Both startup and saveXmlConfiguration join this name to configPath, so the file that is read
	 * is the same file that is written.
	 */
	private static final String CONFIG_FILENAME = "server.xml";
	
	//Built-in user status descriptors.
	private static final Set<UserStatusConfigDescriptor> userStatusDescriptors = new CopyOnWriteArraySet<UserStatusConfigDescriptor>();
	
	/**
	 * The request server to receive requests on
	 */
	private RequestServer requestServer;
	
	/**
	 * The core model service
	 */
	private CoreServerModelService coreModelService;
	
	/**
	 * The core server license service
	 */
	private CoreServerLicenseService licenseService;
	
	/**
	 * The license associated with this server.
	 */
	private LicenseInfo license;
	
	/**
	 * The id of this core server.
	 */
	private String coreServerId;
	
	/**
	 * The path to the configuration.
	 */
	private String configPath;
	
	/**
	 * The core server configuration document
	 */
	private Document xmlConfig;
	
	/**
	 * Static initializer. Bootstraps the descriptors for us.
	 */
	static {
		// Builds the three built-in descriptors "none", "logged_in" and "logged_out" once per
		// class load. startup adds them to both models and shutdown removes them again.
		UserStatusConfigDescriptor des = new UserStatusConfigDescriptor();
		des.setIdentifier("none");
		des.setName("Inactive");
		des.setI18nKey("com_evleren_panel_server_core_InactiveUserStatusLabel");
		des.setDescriptionI18nKey("com_evleren_panel_server_core_InactiveUserStatusDescriptionLabel");
		des.setDefaultColor("FFFFFF");
		des.setPriority(0);
		userStatusDescriptors.add(des);
		
		// A new instance is made for each descriptor, so the set holds three separate objects and
		// not one object that is changed three times.
		des = new UserStatusConfigDescriptor();
		des.setIdentifier("logged_in");
		des.setName("Logged In");
		des.setI18nKey("com_evleren_panel_server_core_LoggedInUserStatusLabel");
		des.setDescriptionI18nKey("com_evleren_panel_server_core_LoggedInUserStatusDescriptionLabel");
		des.setDefaultColor("80FF80");
		des.setPriority(2);
		userStatusDescriptors.add(des);
		
		des = new UserStatusConfigDescriptor();
		des.setIdentifier("logged_out");
		des.setName("Logged Out");
		des.setI18nKey("com_evleren_panel_server_core_LoggedOutUserStatusLabel");
		des.setDescriptionI18nKey("com_evleren_panel_server_core_LoggedOutUserStatusDescriptionLabel");
		des.setDefaultColor("EEEEEE");
		des.setPriority(2);
		userStatusDescriptors.add(des);
	}
	
	/**
	 * The model service has to be bound before startup, because parseConfig and every handler
	 * reach both models through it.
	 */
	public void bindCoreServerModelService(CoreServerModelService service) {
		this.coreModelService = service;
	}
	
	/**
	 * startup registers this instance with the request server under the per-server name, so the
	 * request server has to be set first.
	 */
	public void setRequestServer(RequestServer requestServer) {
		this.requestServer = requestServer;
	}
	
	/**
	 * startup adds this instance as a license listener, so the license service has to be set
	 * first.
	 */
	public void setCoreServerLicenseService(CoreServerLicenseService licenseService) {
		this.licenseService = licenseService;
	}
	
	/**
	 * Starts a core server configuration manager
	 * @param context the component context
	 * @throws Exception
	 */
	public void startup(ComponentContext context) throws Exception {
		// The steps run in a fixed order. The properties are checked, the file is loaded, parsed
		// and saved, and only after that does the instance register, so no request or license
		// callback can see a model that is only half built.
		BundleContext bundleContext = context.getBundleContext();
		//Figure out the server id.
		this.coreServerId = bundleContext.getProperty("com.evleren.panel.server.id");
		// A missing server id stops activation before any file is touched. The id is also needed
		// to build the request listener name.
		if(coreServerId == null) {
			throw new IllegalArgumentException("No server id provided.");
		}
		
		//Figure out the configuration path
		this.configPath = bundleContext.getProperty("com.evleren.panel.config.path");
		// Both null and "" are rejected, because an empty path would resolve the file against the
		// working directory.
		if(configPath == null || configPath.isEmpty()) {
			throw new IllegalArgumentException("No configuration path provided.");
		}
		
		logger.debug("Starting CoreServerConfigurationManager: [serverId={}]", this.coreServerId);
		
		// For example, a config path of "/etc/panel" gives "/etc/panel/server.xml" on a system
		// that uses "/" as its separator.
		File serverXML = new File(configPath + File.separator + CONFIG_FILENAME);
		
		// Receives the target file and the classpath resource of the same name, and is called
		// before the file is read.
		Utilities.checkAndWriteDefaultConfig(CoreServerConfigurationManager.class, serverXML, "/" + CONFIG_FILENAME);
		// The parsed document is kept in xmlConfig and shared by every handler.
		// saveXmlConfiguration writes this same object out whole each time.
		this.xmlConfig = XMLUtilities.loadXML(serverXML.getAbsolutePath());
		//Parse things out of the xml.
		this.parseConfig();
		//Write back any changes made while parsing.
		this.saveXmlConfiguration();
		
		// Registered only after parseConfig, because licenseModified walks the users in the
		// configuration model and would find none before parsing.
		this.licenseService.addLicenseListener(this);
		// Unregistering in shutdown rebuilds this exact name from coreServerId, so the two strings
		// must stay the same.
		this.requestServer.registerRequestListener("com.evleren.panel.server.core.config.request-" + coreServerId, this);
		
		// Puts the built-in descriptors into both the configuration model and the core model
		// through the same path that public callers use.
		this.addUserStatusDescriptors(userStatusDescriptors);
	}
	
	/**
	 * Handles removing listeners.
	 */
	public void shutdown() {
		// Undoes startup: it removes the built-in descriptors, drops the license listener, and
		// unregisters the request listener by the same per-server name.
		this.removeUserStatusDescriptors(userStatusDescriptors);
		
		this.licenseService.removeLicenseListener(this);
		this.requestServer.unregisterRequestListener("com.evleren.panel.server.core.config.request-" + this.coreServerId);
	}
	
	/**
	 * Shortcut method to load the core server model.
	 * @return the model
	 */
	private CoreServerModel getCoreModel() {
		// Looks the model up on each call instead of caching it, so every caller uses whatever
		// model the service holds at that moment.
		return this.coreModelService.getCoreServerModel();
	}
	
	/**
	 * Shortcut method to load the configuration model.
	 * @return the model
	 */
	private CoreServerConfigurationModel getConfigModel() {
		// Like getCoreModel, this fetches from the service every time instead of keeping a field.
		return this.coreModelService.getCoreServerConfigurationModel();
	}
	
	//================================================================================================================	
	//	Parse Configuration Methods.
	//================================================================================================================
	
	/**
	 * Parses the users, notifications, and statuses from the server configuration.
	 * @throws XMLException
	 * @throws ConfigurationException
	 */
	private synchronized void parseConfig() throws XMLException, ConfigurationException {
		// The order of the sections matters. Statuses are parsed before users because each user
		// points to a status by id, users are parsed before groups because group members are user
		// ids, and the default workspace comes last.
		logger.debug("Parsing core server main configuration...");
		//Create and put all users group.
		UserGroupConfiguration allUserGroupConfiguration = new UserGroupConfiguration(UserGroupConfiguration.allUserGroupConfigId, UserGroup.allUserGroupName);
		this.getConfigModel().addUserGroup(allUserGroupConfiguration);

		// The built-in "Available" status is added to the model before the file's statuses, and
		// its id is the fallback that users and new accounts fall back to.
		Element statusesElement = XMLUtilities.loadXMLElement(this.xmlConfig.getRootElement(), "Statuses");

		//Add the default available user status config
		this.getConfigModel().addUserStatus(new UserStatusConfig("215734e0-383d-11e2-81c1-0800200c9a66", "Available", "available", "", -1L, false));
		
		// Each Status child becomes a UserStatusConfig in the model. A status with no Status
		// element under Statuses simply produces no entry.
		Elements statusesElements = statusesElement.getChildElements("Status");
		for(int i=0;i<statusesElements.size(); i++) {
			Element statusEle = statusesElements.get(i);
			
			// id, name and type are loaded with no default, while userCreated and returnTime
			// default to "false" and "-1" when they are absent.
			Attribute idAttr = XMLUtilities.loadXMLAttribute(statusEle, "id", null, false, UUID.class);
			Attribute nameAttr = XMLUtilities.loadXMLAttribute(statusEle, "name", null, false, String.class);
			Attribute typeAttr = XMLUtilities.loadXMLAttribute(statusEle, "type", null, false, String.class);
			Attribute userCreatedAttr = XMLUtilities.loadXMLAttribute(statusEle, "userCreated", "false", true, Boolean.class);
			Attribute returnTimeAttr = XMLUtilities.loadXMLAttribute(statusEle, "returnTime", "-1", true, Long.class);
			Element noteEle = XMLUtilities.loadXMLElement(statusEle, "Note");
			
			// The Note text is passed through unescapeNewLines, which mirrors the escapeNewLines
			// used when statuses are written. A returnTime that is not numeric makes
			// Long.parseLong throw, and that aborts startup.
			UserStatusConfig userStatusConfig = new UserStatusConfig(idAttr.getValue(), nameAttr.getValue(), typeAttr.getValue(), XMLUtilities.unescapeNewLines(noteEle.getValue()), Long.parseLong(returnTimeAttr.getValue()), Boolean.parseBoolean(userCreatedAttr.getValue()));
			
			this.getConfigModel().addUserStatus(userStatusConfig);
		}
		
		// Users are read straight from the attributes. The password attribute is taken as stored,
		// so whatever was written there, normally a hash, goes into the model unchanged.
		Element usersElement = XMLUtilities.loadXMLElement(this.xmlConfig.getRootElement(), "Users");
		XMLUtilities.loadXMLElement(this.xmlConfig.getRootElement(), "PBXServers");
		
		Elements userElements = usersElement.getChildElements("User");
		for(int i=0; i< userElements.size(); i++) {
			Element userElement = userElements.get(i);
			
			//Add the user
			UserConfiguration user = new UserConfiguration(userElement.getAttributeValue("id"), userElement.getAttributeValue("username"), userElement.getAttributeValue("password"));
			// enabled and full default to false. These are the stored wishes, and licenseModified
			// may later override them in memory or in the file.
			user.setEnabled(Boolean.parseBoolean(XMLUtilities.loadXMLAttribute(userElement, "enabled", "false",true, Boolean.class).getValue()));
			user.setFull(Boolean.parseBoolean(XMLUtilities.loadXMLAttribute(userElement, "full", "false", true, Boolean.class).getValue()));
			
			logger.debug("Found user: {}", user);
			
			// Every user goes into the model and into the all-users group, which lets the delete
			// handler remove them from that group without any XML lookup.
			this.getConfigModel().addUser(user);
			allUserGroupConfiguration.addUser(user);
			
			//Load workspace layout into the user configuration generally.
			WorkspaceConfiguration workspace = new WorkspaceConfiguration();
			
			// Only the first Workspace child is read. A user with no Workspace element gets no
			// workspace parameter here.
			Element workspaceElement = userElement.getFirstChildElement("Workspace");
			
			
			if(workspaceElement != null) {
				// The selected attribute holds a dashboard name. It is matched by string equality
				// against each dashboard's name attribute.
				String selected = workspaceElement.getAttributeValue("selected");
				
				Elements dashboardElements = workspaceElement.getChildElements("Dashboard");
				for(int j=0; j< dashboardElements.size(); j++) {
					Element dashboardElement = dashboardElements.get(j);
					
					DashboardConfiguration dashboardConfig = new DashboardConfiguration();
					dashboardConfig.setName(dashboardElement.getAttributeValue("name"));
					if(dashboardConfig.getName().equals(selected)) {
						workspace.setSelected(dashboardConfig);
					}
					
					Element rootAreaElement = dashboardElement.getFirstChildElement("DashboardArea");
					// A dashboard without a root DashboardArea is left out of the workspace's
					// dashboard list.
					if(rootAreaElement != null) {
						DashboardAreaConfiguration areaConfiguration = buildDashboardArea(rootAreaElement);
						dashboardConfig.setRoot(areaConfiguration);
						workspace.addDashboard(dashboardConfig);
					}
				}
				
				logger.debug("Adding WorkspaceConfiguration to UserConfiguration as a parameter: [user={},wc={}]", user, workspace);
				
				// The workspace is stored as a user parameter under this key. The
				// WorkspaceSaveRequest handler looks up and replaces the same key.
				UserConfigurationParameter param = new UserConfigurationParameter(user);
				param.setKey("com.evleren.panel.user.param.workspaceConfiguration");
				param.setValue(workspace);
				user.addParameter(param);
			}

			
			// Load all of the status colors
			Element userStatusColorsParentElement = XMLUtilities.loadXMLElement(userElement, "StatusColors");
			// Each StatusColor pairs a status identifier with a color string. A missing attribute
			// becomes "".
			Elements userStatusColorElements = userStatusColorsParentElement.getChildElements("StatusColor");
			
			for(int k = 0; k < userStatusColorElements.size(); k++) {
				Element userStatusColorElement = userStatusColorElements.get(k);

				// Defaults of "" mean a malformed StatusColor still loads, with empty values,
				// instead of failing the parse.
				Attribute identifierAttr = XMLUtilities.loadXMLAttribute(userStatusColorElement, "identifier", "", true, String.class);
				Attribute colorAttr = XMLUtilities.loadXMLAttribute(userStatusColorElement, "color", "", true, String.class);
				
				// Colors are attached to the user's own collection. updateUserStatusColors later
				// finds them by identifier.
				UserStatusColorConfig userStatusColorConfig = new UserStatusColorConfig(identifierAttr.getValue(), colorAttr.getValue());
				user.addUserStatusColor(userStatusColorConfig);
			}
			
			
			// Figure out the status of the user.
			Element userStatusElement = XMLUtilities.loadXMLElement(userElement, "Status");
			// A user whose Status element has no id gets the Available status id as the default.
			Attribute userStatusIdAttr = XMLUtilities.loadXMLAttribute(userStatusElement, "id", "215734e0-383d-11e2-81c1-0800200c9a66", true, UUID.class);
			UserStatusConfig userStatusConfig = this.getConfigModel().getUserStatuses().get("id", userStatusIdAttr.getValue());
			// This covers an id that names no status in the model, for example a user-created
			// status whose Status element is gone. The user falls back to Available.
			if(userStatusConfig == null) {
				logger.warn("Failed to locate the user status specified by id {} defaulting", userStatusIdAttr.getValue());
				userStatusConfig = this.getConfigModel().getUserStatuses().get("id", "215734e0-383d-11e2-81c1-0800200c9a66");
			}
			// Set on the configuration object. setUserStatus later reads this value as the old
			// status.
			user.setUserStatusConfig(userStatusConfig);
				
			
			//Figure out the notification timeout.
			Element notificationTimeoutElement = XMLUtilities.loadXMLElement(userElement, "NotificationTimeout", "5");
			// The element text defaults to "5" when the NotificationTimeout element is absent.
			String timeoutStr = notificationTimeoutElement.getValue();
			// Text that does not parse keeps the 5. For example, "10" gives 10, while "ten" logs a
			// warning and gives 5.
			Integer timeout = 5;
			try {
				timeout = Integer.valueOf(timeoutStr);
			} catch(NumberFormatException e) {
				logger.warn("Notification timeout was not valid, defaulting to 5: ", e);
			}
			// The value is stored inside a ModelObjectWrapper. The timeout save handler changes
			// this wrapper in place instead of replacing the parameter.
			UserConfigurationParameter param = new UserConfigurationParameter(user);
			param.setKey("com.evleren.panel.user.param.notificationTimeout");
			param.setValue(new ModelObjectWrapper(timeout));
			user.addParameter(param);

			// Defaults to "true". Boolean.valueOf gives true only for "true" in any case, so text
			// such as "yes" reads as false.
			Element notificationEnabledElement = XMLUtilities.loadXMLElement(userElement, "NotificationEnabled", "true");
			UserConfigurationParameter enabledParam = new UserConfigurationParameter(user);
			enabledParam.setKey("com.evleren.panel.user.param.notificationEnabled");
			enabledParam.setValue(new ModelObjectWrapper(Boolean.valueOf(notificationEnabledElement.getValue())));
			user.addParameter(enabledParam);
		}
		
		// Groups are parsed after users so that member ids can be resolved to the
		// UserConfiguration objects that are already in the model.
		Element userGroupsElement = XMLUtilities.loadXMLElement(this.xmlConfig.getRootElement(), "UserGroups");
		Elements userGroupElements = userGroupsElement.getChildElements("UserGroup");
		for(int i=0; i<userGroupElements.size(); i++) {
			Element userGroupElement = userGroupElements.get(i);
			
			// A group must have both an id and a displayName attribute; these are loaded with no
			// default.
			Attribute idAttribute = XMLUtilities.loadXMLAttribute(userGroupElement, "id", null, false, UUID.class);
			Attribute groupNameAttribute = XMLUtilities.loadXMLAttribute(userGroupElement, "displayName", null, false, String.class);
			
			UserGroupConfiguration userGroupConfiguration = new UserGroupConfiguration(idAttribute.getValue(), groupNameAttribute.getValue());
			
			Element userGroupUsersElement = XMLUtilities.loadXMLElement(userGroupElement, "Users");
			Elements userGroupUserElements = userGroupUsersElement.getChildElements("User");
			for(int j=0; j<userGroupUserElements.size(); j++) {
				// Each member element's text is a user id. For example, <User>abc</User> joins the
				// user whose id is "abc".
				String userConfigId = userGroupUserElements.get(j).getValue();
				UserConfiguration userConfiguration = null;
				// An unknown member id is logged and its element is detached. Because startup
				// saves right after parsing, that stale membership is removed from the file.
				if(userConfigId == null || (userConfiguration = this.getConfigModel().getUsers().get("id", userConfigId)) == null) {
					logger.warn("Failed to locate user {} specified by user group {}", userConfigId, userGroupConfiguration.getDisplayName());
					userGroupUserElements.get(j).detach();
					continue;
				}
				userGroupConfiguration.addUser(userConfiguration);
			}
			
			// Groups from the file join the model next to the in-memory all-users group.
			this.getConfigModel().addUserGroup(userGroupConfiguration);
		}
		
		// The default workspace is parsed like a user workspace, except that no selected dashboard
		// is read.
		Element defaultWorkspaceElement = XMLUtilities.loadXmlElement(this.xmlConfig.getRootElement(), "DefaultWorkspace");
		WorkspaceConfiguration workspace = new WorkspaceConfiguration();
		Element workspaceElement = defaultWorkspaceElement.getFirstChildElement("Workspace");
		
		if(workspaceElement != null) {
			Elements dashboardElements = workspaceElement.getChildElements("Dashboard");
			for(int j=0; j< dashboardElements.size(); j++) {
				Element dashboardElement = dashboardElements.get(j);
				
				DashboardConfiguration dashboardConfig = new DashboardConfiguration();
				dashboardConfig.setName(dashboardElement.getAttributeValue("name"));

				Element rootAreaElement = dashboardElement.getFirstChildElement("DashboardArea");
				if(rootAreaElement != null) {
					DashboardAreaConfiguration areaConfiguration = buildDashboardArea(rootAreaElement);
					dashboardConfig.setRoot(areaConfiguration);
					workspace.addDashboard(dashboardConfig);
				}
			}
			
			logger.debug("Setting default workspace.");
			// Stored on the core model and not on a user, and only when a Workspace element exists
			// under DefaultWorkspace.
			this.getCoreModel().setDefaultWorkspace(workspace);
		}
	}
	
	/**
	 * Rebuilds a dashboard layout tree recursively from nested DashboardArea elements.
	 * Type.valueOf throws on a missing or unknown type, and that aborts the whole parse.
	 */
	private DashboardAreaConfiguration buildDashboardArea(Element areaElement) {
		DashboardAreaConfiguration result = new DashboardAreaConfiguration();
		result.setType(Type.valueOf(areaElement.getAttributeValue("type")));
		
		// A LEAF area ends the recursion and may carry one widget, described by its factory and
		// configuration attributes.
		if(result.getType() == Type.LEAF) {
			Element widgetElem = areaElement.getFirstChildElement("DashboardWidget");
			if(widgetElem != null) {
				DashboardWidgetConfiguration widget = new DashboardWidgetConfiguration(widgetElem.getAttributeValue("factory"), widgetElem.getAttributeValue("configuration"));
				result.setWidget(widget);
			}
			return result;
		} else {
			// Any other type is a split. Orientation must name an enum constant, and splitPosition
			// must parse as a float, for example "0.5".
			result.setOrientation(Orientation.valueOf(areaElement.getAttributeValue("orientation")));
			result.setSplitLocation(Float.parseFloat(areaElement.getAttributeValue("splitPosition")));
			
			// Only the first two DashboardArea children are used, as the first and second sides.
			// Extra children are ignored, and missing ones leave that side unset.
			Elements childElems = areaElement.getChildElements("DashboardArea");
			if(childElems.size() > 0) {
				result.setFirstArea(buildDashboardArea(childElems.get(0)));
			}
			if(childElems.size() > 1) {
				result.setSecondArea(buildDashboardArea(childElems.get(1)));
			}
			
			return result;
		}
	}
	
	//================================================================================================================
	//	Core Server Configuration Service Methods
	//================================================================================================================

	public void addUserStatusDescriptors(Set<UserStatusConfigDescriptor> userStatusDescriptors) {
		// Applies addUserStatusDescriptor to each element of the given set, one by one.
		for(UserStatusConfigDescriptor descriptor : userStatusDescriptors) {
			this.addUserStatusDescriptor(descriptor);
		}
	}

	public void removeUserStatusDescriptors(Set<UserStatusConfigDescriptor> userStatusDescriptors) {
		// Applies removeUserStatusDescriptor to each element, so the core-model copy of each
		// descriptor is looked up and removed too.
		for(UserStatusConfigDescriptor descriptor : userStatusDescriptors) {
			this.removeUserStatusDescriptor(descriptor);
		}
	}

	public void addUserStatusDescriptor(UserStatusConfigDescriptor userStatusDescriptor) {
		logger.debug("Adding user status descriptor {}", userStatusDescriptor);
		// Two copies are kept. The configuration model holds the descriptor as given, and the core
		// model gets a new UserStatusDescriptor built from its fields.
		this.getConfigModel().addUserStatusDescriptor(userStatusDescriptor);
		UserStatusDescriptor objUserStatusDescriptor = new UserStatusDescriptor(userStatusDescriptor.getId(), userStatusDescriptor.getIdentifier(), userStatusDescriptor.getName(), userStatusDescriptor.getI18nKey(), userStatusDescriptor.getDescription(), userStatusDescriptor.getDescriptionI18nKey(), userStatusDescriptor.getPriority(), userStatusDescriptor.getDefaultColor());
		this.getCoreModel().addUserStatusDescriptor(objUserStatusDescriptor);
	}

	public void removeUserStatusDescriptor(UserStatusConfigDescriptor userStatusDescriptor) {
		logger.debug("Removing user status descriptor {}", userStatusDescriptor);
		this.getConfigModel().removeUserStatusDescriptor(userStatusDescriptor);
		
		// The core-model copy is found through its configurationId index, matched against the
		// descriptor's id. If it is absent, only the configuration-model copy is removed.
		UserStatusDescriptor objUserStatusDescriptor = this.getCoreModel().getUserStatusDescriptors().get("configurationId", userStatusDescriptor.getId());
		if(objUserStatusDescriptor != null) {
			this.getCoreModel().removeUserStatusDescriptor(objUserStatusDescriptor);
		}
	}

	/**
	 * Changes a live user's status and persists it. All four lookups happen before anything is
	 * changed: core user, core status, user configuration and status configuration. A failure in
	 * any of them throws ConfigurationException.
	 */
	public synchronized void setUserStatus(User user, UserStatus userStatus) throws Exception {
		
		User localUser = this.getCoreModel().getUsers().get("id", user.getId());
		if(localUser == null) {
			throw new ConfigurationException("Failed to locate the local user object for user " + user);
		}
		
		UserStatus localUserStatus = this.getCoreModel().getUserStatuses().get("id", userStatus.getId());
		if(localUserStatus == null) {
			throw new ConfigurationException("Failed to locate the local user status object for user status " + userStatus);
		}
		
		UserConfiguration userConfiguration = this.getConfigModel().getUsers().get("id", localUser.getConfigurationId());
		if(userConfiguration == null) {
			throw new ConfigurationException("Failed to locate the user configuration object for user " + localUser);
		}
		
		// The old status is captured before the change, so that a user-created status the user is
		// leaving can be deleted afterwards.
		UserStatusConfig oldStatus = userConfiguration.getUserStatusConfig();

		UserStatusConfig userStatusConfig = this.getConfigModel().getUserStatuses().get("id", localUserStatus.getConfigurationId());
		if(userStatusConfig == null) {
			throw new ConfigurationException("Failed to locate the user status configuration object for user status " + userStatus);
		}
		
		// The user element is found by its id attribute. With no match, the method throws before
		// the document is touched.
		Nodes userNode = this.xmlConfig.query("/Configuration/Users/User[@id='"+userConfiguration.getId()+"']");
		if(userNode.size() == 0) {
			throw new ConfigurationException("User xml element not found for user with id " + userConfiguration.getId());
		}
		Element userElement = (Element) userNode.get(0);
			
		// The user's Status element holds the status id that parseConfig reads back on the next
		// start.
		Element userStatusElement = XMLUtilities.loadXMLElement(userElement, "Status");
		
		Attribute userStatusIdAttr = XMLUtilities.loadXMLAttribute(userStatusElement, "id", userConfiguration.getId(), true, UUID.class);
		// Only the status id is written. The status definition itself stays under Statuses.
		userStatusIdAttr.setValue(userStatusConfig.getId());
		
		// save the new configuration
		this.saveXmlConfiguration();
		// The models are updated only after the save returns. If the save throws, the exception
		// leaves the method before this point.
		localUser.setUserStatus(localUserStatus);
		userConfiguration.setUserStatusConfig(userStatusConfig);
		
		// A user-created status belongs to the user who leaves it, so leaving it deletes it
		// through the status delete handler. Any error in that reply is thrown to the caller.
		if(oldStatus.isUserCreated() == true) {
			UserStatusDeleteRequest request = new UserStatusDeleteRequest(oldStatus);
			Reply reply = this.handle(request);
			if(reply.getException() != null) {
				// Rethrows the delete handler's exception to the caller.
				throw reply.getException();
			}
		}
	}

	/**
	 * The new password is given in plain text and hashed here. An unknown id in either the model
	 * or the document throws IllegalArgumentException, and a save failure is wrapped in
	 * ConfigurationException.
	 */
	public synchronized void setUserPassword(String configurationId, String newPassword) throws ConfigurationException {
		UserConfiguration user = this.getConfigModel().getUsers().get("id",configurationId);
		if(user == null) {
			throw new IllegalArgumentException("No user exists with configuration id " + configurationId);
		}
		
		Nodes userNode = this.xmlConfig.query("/Configuration/Users/User[@id='"+configurationId+"']");
		if(userNode.size() == 0) {
			throw new IllegalArgumentException("No user exists in XML with configuration id " + configurationId);
		}
		
		// hash the password
		newPassword = Utilities.hashPassword(newPassword);
		
		Element userElement = (Element) userNode.get(0);
		// The document holds only the hash, which is what parseConfig later loads into the model.
		userElement.getAttribute("password").setValue(newPassword);
		
		// save the new configuration
		try {
			this.saveXmlConfiguration();
		} catch (IOException e) {
			throw new ConfigurationException(e);
		}
		
		// The model gets the same hash that was saved, and the change time is stamped only after a
		// successful write.
		user.setPassword(newPassword);
		user.setLastPasswordChangedAt(new Date());
	}

	//================================================================================================================
	//	Request/Action Handling
	//================================================================================================================

	public Reply handleRequest(Request request) {
		// Subtypes reach the handler of their base request through these instanceof checks. For
		// example, a UserConfigurationAddNoHashRequest goes to the add handler, which then skips
		// hashing.
		if(request instanceof UserConfigurationAddRequest) {
			return this.handle((UserConfigurationAddRequest)request);
		} else if(request instanceof UserConfigurationEditRequest) {
			return this.handle((UserConfigurationEditRequest)request);
		} else if(request instanceof UserConfigurationDeleteRequest) {
			return this.handle((UserConfigurationDeleteRequest)request);
		} else if(request instanceof EnableUserRequest) {
			return this.handle((EnableUserRequest)request);
		} else if(request instanceof DisableUserRequest) {
			return this.handle((DisableUserRequest)request);
		} else if(request instanceof UserGroupConfigurationAddRequest) {
			return this.handle((UserGroupConfigurationAddRequest)request);
		} else if(request instanceof UserGroupConfigurationDeleteRequest) {
			return this.handle((UserGroupConfigurationDeleteRequest)request);
		} else if(request instanceof UserGroupConfigurationEditRequest) {
			return this.handle((UserGroupConfigurationEditRequest)request);
		} else if(request instanceof UserStatusDeleteRequest) {
			return this.handle((UserStatusDeleteRequest)request);
		} else if(request instanceof UserStatusCreateRequest) {
			return this.handle((UserStatusCreateRequest)request);
		} else if(request instanceof UserStatusEditRequest) {
			return this.handle((UserStatusEditRequest)request);
		} else if(request instanceof SetUserFullRequest) {
			return this.handle((SetUserFullRequest)request);
		} else if(request instanceof SetUserLiteRequest) {
			return this.handle((SetUserLiteRequest)request);
		} else if(request instanceof WorkspaceSaveRequest) { 
			return this.handle((WorkspaceSaveRequest)request);
		} else if(request instanceof NotificationTimeoutSaveRequest) {
			return this.handle((NotificationTimeoutSaveRequest)request);
		} else if(request instanceof NotificationEnabledSaveRequest) {
			return this.handle((NotificationEnabledSaveRequest)request);
		}
		// Request types not listed here get a null reply.
		return null;
	}
	
	/**
	 * Actions are accepted and ignored.
	 */
	public void handleAction(Action action) {}
	
	/**
	 * Handle a {@link UserConfigurationAddRequest}
	 * @param request the request
	 */
	private synchronized Reply handle(UserConfigurationAddRequest request) {
		// Steps: hash, check for duplicates, write the XML and save, add to the model, then apply
		// enabled, full and workspace through the other handlers. A failure at any step returns a
		// reply with the exception or the message.
		logger.debug("Adding user: [username={}]", request.getUser().getUsername());
		
		// hash the password before we store anything
		if(!(request instanceof UserConfigurationAddNoHashRequest)) {
			request.getUser().setPassword(Utilities.hashPassword(request.getUser().getPassword()));
		}
		
		UserConfiguration user = request.getUser();
		// A duplicate id or username is rejected before the document is touched.
		if(this.getConfigModel().getUsers().containsIndex("id", user.getId())) {
			return new UserConfigurationAddReply(new Exception("The user already exists."));
		} else if(this.getConfigModel().getUsers().containsIndex("username", user.getUsername())) {
			return new UserConfigurationAddReply(new Exception("Another user already exists with the specified username."));
		}
		
		try {
			// The Users element is created if it is missing, so the first user can be added to a
			// bare document.
			Element usersElement = this.xmlConfig.getRootElement().getFirstChildElement("Users");
			if(usersElement == null) {
				usersElement = new Element("Users");
				this.xmlConfig.getRootElement().appendChild(usersElement);
			}
			
			Element userElement = new Element("User");
			userElement.addAttribute(new Attribute("id", user.getId()));
			userElement.addAttribute(new Attribute("username", user.getUsername()));
			userElement.addAttribute(new Attribute("password", user.getPassword()));
			// Stored as off; the enable and full requests below store them on when the license allows.
			userElement.addAttribute(new Attribute("enabled", "false"));
			userElement.addAttribute(new Attribute("full", "false"));
			
			// The new element is appended, so a later XPath lookup by id finds it.
			usersElement.appendChild(userElement);
			
			
			// create any user status colors
			Element userStatusColorsParentElement = XMLUtilities.loadXMLElement(userElement, "StatusColors"); 
			// Each color from the request becomes a StatusColor child of the new user's
			// StatusColors element.
			for(UserStatusColorConfig statusColor : request.getUser().getUserStatusColors()) {
				Element statusColorElement = new Element("StatusColor");
				userStatusColorsParentElement.appendChild(statusColorElement);
				
				Attribute identifierAttr = new Attribute("identifier", statusColor.getIdentifier());
				statusColorElement.addAttribute(identifierAttr);
				
				Attribute colorAttr = new Attribute("color", statusColor.getColor());
				statusColorElement.addAttribute(colorAttr);
			}
			
			// If the write throws, the reply carries the exception and the user is never added to
			// the model.
			this.saveXmlConfiguration();
		} catch (Exception e) {
			return new UserConfigurationAddReply(e);
		}
		
		// A new user starts on the built-in Available status.
		user.setUserStatusConfig(this.getConfigModel().getUserStatuses().get("id", "215734e0-383d-11e2-81c1-0800200c9a66"));
		
		// The user is also added to the in-memory all-users group, just as parseConfig does for
		// users read from the file.
		this.getConfigModel().addUser(user);
		this.getConfigModel().getUserGroups().get("id", UserGroupConfiguration.allUserGroupConfigId).addUser(user);
		// enable the user. If the license is not applicable, then the enable will handle that.
		boolean enabled = user.isEnabled();
		// The wanted flag is saved and then cleared, because the enable handler returns at once
		// for users who are already enabled. Clearing it forces the license check and the XML
		// write.
		user.setEnabled(false);
		if(enabled) {
			// For example, with a license for 5 users and 5 already enabled, the reply has only a
			// message. The user stays in the model but disabled, and the add reply passes that
			// message on.
			EnableUserReply enableUserReply = (EnableUserReply) this.handle(new EnableUserRequest(user));
			if(enableUserReply.getException() != null) {
				return new UserConfigurationAddReply(enableUserReply.getException());
			} else if(enableUserReply.getMessage() != null) {
				user.setEnabled(false);
				return new UserConfigurationAddReply(enableUserReply.getMessage());
			}
		} else {
			// Disabling also writes full="false", because disableUser calls setUserLite.
			DisableUserReply disableUserReply = (DisableUserReply) this.handle(new DisableUserRequest(user));
			if(disableUserReply.getException() != null) {
				return new UserConfigurationAddReply(disableUserReply.getException());
			}
		}
	
		
		// mark the user as full/lite if applicable
		boolean full = user.isFull();
		// Cleared for the same reason as enabled: SetUserFullRequest returns early for a user who
		// is already full.
		user.setFull(false);
		if(full) {
			// A full request for a user who ended up disabled gets back a message, so the user
			// stays lite and the add reply carries that message.
			Reply setUserFullReply = this.handle(new SetUserFullRequest(user));
			if(setUserFullReply.getException() != null) {
				return new UserConfigurationAddReply(setUserFullReply.getException());
			} else if(setUserFullReply.getMessage() != null) {
				user.setFull(false);
				return new UserConfigurationAddReply(setUserFullReply.getMessage());
			}
		} else {
			// Writes full="false" to the file and saves.
			Reply setUserLiteReply = this.handle(new SetUserLiteRequest(user));
			if(setUserLiteReply.getException() != null) {
				return new UserConfigurationAddReply(setUserLiteReply.getException());
			}
		}
		
		// Update the user's workspace configuration
		WorkspaceSaveRequest workspaceSaveRequest = new WorkspaceSaveRequest(user.getId(), new WorkspaceConfiguration());
		// Saves an empty workspace, which gives the user a Workspace element and the workspace
		// parameter.
		Reply reply = this.handle(workspaceSaveRequest);
		if(reply.getException() != null) {
			return new UserConfigurationAddReply(reply.getException());
		}
		
		return new UserConfigurationAddReply();
	}
	
	/**
	 * Handles a {@link UserConfigurationEditRequest}
	 * @param request the request
	 */
	private synchronized Reply handle(UserConfigurationEditRequest request) {

		// hash the password if we've changed it before we store anything.
		if(!(request instanceof UserConfigurationEditNoHashRequest)) {
			// Hashing needs the stored user to compare against. Without it, the edit fails before
			// anything changes.
			UserConfiguration storedUser = this.getConfigModel().getUsers().get("id", request.getUser().getId());
			if(storedUser == null) {
				logger.error("Failed to edit user. User not found.");
				return new UserConfigurationEditReply(new Exception("Failed to edit user. User not found."));
			}
			// if the password isn't changed, we don't want to hash it again.
			if(!(storedUser.getPassword().equals(request.getUser().getPassword()))) {
				// If the password equals the stored one, the client sent back the stored hash, and
				// it is kept as is. For example, a stored hash "h1" sent back as "h1" is not
				// hashed again, while any other value is treated as a new plain password.
				request.getUser().setPassword(Utilities.hashPassword(request.getUser().getPassword()));
			}
		}
		
		UserConfiguration user = request.getUser();
		// The lookup is done again so that NoHash requests, which skip the block above, also get a
		// user-existence check.
		UserConfiguration original = this.getConfigModel().getUsers().get("id", user.getId());
		if(original == null) {
			return new UserConfigurationEditReply(new Exception("User does not exist."));
		}
		
		logger.debug("Editing user: [username={}]", original.getUsername());
		
		// The username index may return the edited user itself. Only a match that is not equal to
		// the edited user counts as a conflict.
		UserConfiguration checkUser = this.getConfigModel().getUsers().get("username", user.getUsername());
		if(checkUser != null && !(checkUser.equals(user))) {
			return new UserConfigurationEditReply(new Exception("Username is already taken by another user."));
		}
		
		try {
			
			// The XML is edited first. If the element is missing, the reply fails while the model
			// is still unchanged.
			Nodes userNode = this.xmlConfig.query("/Configuration/Users/User[@id='"+user.getId()+"']");
			if(userNode.size() == 0) {
				return new UserConfigurationEditReply(new Exception("User xml element not found"));
			}
			Element userElement = (Element) userNode.get(0);

			// Only username and password are written here. Colors, enabled and full are handled
			// separately below.
			userElement.getAttribute("username").setValue(user.getUsername());
			userElement.getAttribute("password").setValue(user.getPassword());
			
			//Set the status colors for all users if you should.
			if(request.isApplyColorsToAllUsers()) {
				for(UserConfiguration userCheck : this.getConfigModel().getUsers()) {
					this.updateUserStatusColors(userCheck, request.getUser().getUserStatusColors());
				}
			} else { //Else only edit the colors for this user.
				// Colors are changed in both the document and the model inside
				// updateUserStatusColors, before the save below.
				this.updateUserStatusColors(user, request.getUser().getUserStatusColors());
			}
			
			// A failed save returns the exception before the model's username and password are
			// changed.
			this.saveXmlConfiguration();
		} catch(Exception e) {
			return new UserConfigurationEditReply(e);
		}

		//Set original variables.
		original.setLocked(true);
		// The model object is updated from the request copy, and only after the document was
		// saved.
		original.setUsername(user.getUsername());
		original.setPassword(user.getPassword());
		original.setLocked(false);
		
			// enable the user. If the license is not applicable, then the enable will handle that.
			if(user.isEnabled()) {
				// Unlike add, the flag is not cleared first. A user who is already enabled
				// therefore passes straight through without a license check.
				EnableUserReply enableUserReply = (EnableUserReply) this.handle(new EnableUserRequest(user));
				if(enableUserReply.getException() != null) {
					return new UserConfigurationEditReply(enableUserReply.getException());
				} else if(enableUserReply.getMessage() != null) {
					// If the enable user reply was only a message, then it informs of an error applying the request, so we return right away.
					return new UserConfigurationEditReply(enableUserReply.getMessage());
				}
			} else {
				// Disabling also turns the user lite, in the document and in the file.
				DisableUserReply disableUserReply = (DisableUserReply) this.handle(new DisableUserRequest(user));
				if(disableUserReply.getException() != null) {
					return new UserConfigurationEditReply(disableUserReply.getException());
				}
			}
		
		
		// mark the user as full/lite if applicable
		if(user.isFull()) {
			// A disabled user cannot become full. The handler answers with a message, and the edit
			// reply passes it on.
			Reply setUserFullReply = this.handle(new SetUserFullRequest(user));
			if(setUserFullReply.getException() != null) {
				return new UserConfigurationEditReply(setUserFullReply.getException());
			} else if(setUserFullReply.getMessage() != null) {
				return new UserConfigurationEditReply(setUserFullReply.getMessage());
			}
		} else {
			// Writes full="false" for the user and saves.
			Reply setUserLiteReply = this.handle(new SetUserLiteRequest(user)); 
			if(setUserLiteReply.getException() != null) {
				return new UserConfigurationEditReply(setUserLiteReply.getException());
			}
		}
		
		return new UserConfigurationEditReply();
	}
	
	/**
	 * Handles a {@link UserConfigurationDeleteRequest}
	 * @param request the request
	 */
	private synchronized Reply handle(UserConfigurationDeleteRequest request) {
		// Processes each user on its own and remembers only the last exception. Users are saved in
		// one write at the end, and the reply lists the users that were actually removed.
		Exception exception = null;
		Set<UserConfiguration> deletedUsers = new HashSet<UserConfiguration>();
		for(UserConfiguration user : request.getUsers()) {
			
			// Remove the user's own user created status first.
			if(user.getUserStatusConfig() != null && user.getUserStatusConfig().isUserCreated() == true) {
				// The user's own user-created status is deleted first. That handler moves every
				// live user on it back to Available before removing it.
				UserStatusDeleteRequest configRequest = new UserStatusDeleteRequest(user.getUserStatusConfig());
				Reply reply = handle(configRequest);
				
				if(reply.getException() != null) {
					exception = reply.getException();
					logger.error("Failed to remove user created status", reply.getException());
				}
			}
			
			try {
				// A user whose element is missing is skipped and stays in the model. The error is
				// kept for the reply.
				Nodes userNode = this.xmlConfig.query("/Configuration/Users/User[@id='"+user.getId()+"']");
				if(userNode.size() == 0) {
					exception = new Exception("User xml element not found");
					logger.error("Exception deleting user", exception);
					continue;
				}
				Element userElement = (Element) userNode.get(0);
				userElement.detach();
			} catch(Exception e) {
				exception = e;
				logger.error("Exception deleting user", exception);
				continue;
			}
			
			// The all-users group exists only in memory, so the user is removed from it directly.
			// When the loop below reaches that group, contains is already false and no XPath
			// lookup is tried.
			this.getConfigModel().getUserGroups().get("id", UserGroupConfiguration.allUserGroupConfigId).removeUser(user);
			
			for(UserGroupConfiguration userGroupConfiguration : this.getConfigModel().getUserGroups().values()) {
				if(userGroupConfiguration.getUsers().contains(user)) {
					try {
						// A membership element is matched by its text being equal to the user id
						// inside the group's Users element.
						Nodes userNode = this.xmlConfig.query("/Configuration/UserGroups/UserGroup[@id='"+userGroupConfiguration.getId()+"']/Users/User[. = '" + user.getId() + "']");
						if(userNode.size() == 0) {
							exception = new Exception("User group user xml element not found");
							logger.error("Exception deleting user", exception);
							// A missing membership element only skips that group. The user is
							// still removed from the model below.
							continue;
						}
						Element userElement = (Element) userNode.get(0);
						userElement.detach();
					} catch(Exception e) {
						exception = e;
						logger.error("Exception deleting user group user", exception);
						continue;
					}
					userGroupConfiguration.removeUser(user);
				}
			}
			
			// The user leaves the model only after the group memberships are processed.
			this.getConfigModel().removeUser(user);
			deletedUsers.add(user);
		}
		
		// save the new xml config
		try {
			// One save covers the whole batch. A save failure replaces any earlier exception in
			// the reply.
			this.saveXmlConfiguration();
		} catch(Exception e) {
			logger.error("Exception saving xml configuration", e);
			exception = e;
		}
		
		if(exception != null) {
			// The deleted set is returned even when there is an error, so callers can tell partial
			// success from total failure.
			return new UserConfigurationDeleteReply(deletedUsers, exception);
		} else {
			return new UserConfigurationDeleteReply(deletedUsers);
		}
	}
	
	/**
	 * Handles adding a user group.
	 * @param request
	 * @return
	 */
	private synchronized Reply handle(UserGroupConfigurationAddRequest request) {
		// Steps: check for duplicates, build the XML element, swap the request's members for the
		// model's own instances, save, then add the group to the model.
		UserGroupConfiguration userGroupConfiguration = request.getUserGroupConfiguration();
		// Rejects a duplicate id, a duplicate display name, or the name of the in-memory all-users
		// group.
		if(this.getConfigModel().getUserGroups().containsIndex("id", userGroupConfiguration.getId())) {
			return new UserGroupConfigurationAddReply(new Exception("The user group already exists."));
		} else if(this.getConfigModel().getUserGroups().containsIndex("displayName", userGroupConfiguration.getDisplayName()) || userGroupConfiguration.getDisplayName().equals(UserGroup.allUserGroupName))  {
			return new UserGroupConfigurationAddReply(new Exception("Another user group already exists with the specified name."));
		}
		
		try {
			// The group element is appended under UserGroups, with an empty Users child that
			// receives one User per member.
			Element userGroupsElement = XMLUtilities.loadXMLElement(this.xmlConfig.getRootElement(), "UserGroups");
			
			Element userGroupElement = new Element("UserGroup");
			userGroupElement.addAttribute(new Attribute("id", userGroupConfiguration.getId()));
			userGroupElement.addAttribute(new Attribute("displayName", userGroupConfiguration.getDisplayName()));
			userGroupsElement.appendChild(userGroupElement);
	
			Element usersElement = new Element("Users");
			userGroupElement.appendChild(usersElement);
			
			// Members are matched to model users by id, so the stored group holds the shared model
			// objects and not the request's copies.
			Set<UserConfiguration> localUserConfigurations = new HashSet<UserConfiguration>();
			for(UserConfiguration userConfiguration : userGroupConfiguration.getUsers().values()) {
				UserConfiguration userConfigurationLocal = this.getConfigModel().getUsers().get("id", userConfiguration.getId());
				if(userConfigurationLocal == null) {
					// An unknown member detaches the half-built group element again, so the
					// document is left as it was before the request.
					userGroupElement.detach();
					return new UserGroupConfigurationAddReply(new Exception("Failed to locate the user configuration for user config " + userConfiguration));
				}
				Element userElement = new Element("User");
				userElement.appendChild(new Text(userConfiguration.getId()));
				usersElement.appendChild(userElement);
				// Request copies are removed while the loop runs, and the matching model instances
				// are added after it.
				userGroupConfiguration.removeUser(userConfiguration);
				localUserConfigurations.add(userConfigurationLocal);
			}
			
			for(UserConfiguration localUserConfiguration : localUserConfigurations) {
				userGroupConfiguration.addUser(localUserConfiguration);
			}
			
			this.saveXmlConfiguration();
		} catch(Exception e) {
			return new UserGroupConfigurationAddReply(e);
		}
		// The group reaches the model only after the save succeeded.
		this.getConfigModel().addUserGroup(userGroupConfiguration);
		
		return new UserGroupConfigurationAddReply();
	}
	
	/**
	 * handles deleting a list of user groups
	 * @param request
	 * @return
	 */
	private synchronized Reply handle(UserGroupConfigurationDeleteRequest request) {
		// Works like user deletion. Each group is handled on its own, the last exception wins, and
		// there is one save at the end.
		Exception exception = null;
		for(UserGroupConfiguration userGroupConfiguration : request.getUserGroupConfigurations()) {
			try {
				// A group whose element is missing is skipped and stays in the model.
				Nodes userNode = this.xmlConfig.query("/Configuration/UserGroups/UserGroup[@id='"+userGroupConfiguration.getId()+"']");
				if(userNode.size() == 0) {
					exception = new Exception("User group xml element not found");
					logger.error("Exception deleting user group", exception);
					continue;
				}
				Element userGroupElement = (Element) userNode.get(0);
				userGroupElement.detach();
			} catch(Exception e) {
				exception = e;
				logger.error("Exception deleting user group", exception);
				continue;
			}
			// Reached only after the element was detached, so the model matches the document.
			this.getConfigModel().removeUserGroup(userGroupConfiguration);
		}
		
		try {
			this.saveXmlConfiguration();
		} catch(Exception e) {
			logger.error("Exception saving xml configuration", e);
			exception = e;
		}
		
		
		if(exception != null) {
			return new UserGroupConfigurationDeleteReply(exception);
		} else {
			return new UserGroupConfigurationDeleteReply();
		}
	}
	
	/**
	 * Handles editing the user group.
	 * @param request the update user group request
	 * @return the reply informing the outcome of the request 
	 */
	private synchronized Reply handle(UserGroupConfigurationEditRequest request) {
		// Only the display name and the membership change. The request's group is compared against
		// the model copy with the same id.
		UserGroupConfiguration localUserGroupConfiguration = this.getConfigModel().getUserGroups().get("id", request.getUserGroupConfiguration().getId());
		if(localUserGroupConfiguration == null) {
			logger.error("Failed to locate local copy of user group configuration {}", request.getUserGroupConfiguration());
			return new UserGroupConfigurationEditReply(new ConfigurationException("Failed to locate local copy of user group configuration " + request.getUserGroupConfiguration()));
		}
		
		// Set differences of the two member lists. For example, local {a, b} and requested {b, c}
		// give added {c} and removed {a}.
		Set<UserConfiguration> addedUsers = new HashSet<UserConfiguration>(request.getUserGroupConfiguration().getUsers().values());
		addedUsers.removeAll(localUserGroupConfiguration.getUsers().values());
		
		Set<UserConfiguration> removedUsers = new HashSet<UserConfiguration>(localUserGroupConfiguration.getUsers().values());
		removedUsers.removeAll(request.getUserGroupConfiguration().getUsers().values());
		try {
			// The display name is written to the document and to the model before any membership
			// change.
			Nodes userNode = this.xmlConfig.query("/Configuration/UserGroups/UserGroup[@id='"+request.getUserGroupConfiguration().getId()+"']");
			if(userNode.size() == 0) {
				logger.error("Failed to locate the xml element for user group {}", request.getUserGroupConfiguration());
				return new UserGroupConfigurationEditReply(new ConfigurationException("Failed to locate the xml element for user group " + request.getUserGroupConfiguration()));
			}
			Element userGroupElement = (Element) userNode.get(0);
			userGroupElement.getAttribute("displayName").setValue(request.getUserGroupConfiguration().getDisplayName());
			localUserGroupConfiguration.setDisplayName(request.getUserGroupConfiguration().getDisplayName());
		} catch(Exception e) {
			logger.error("Failed to modify the user group display name", e);
			return new UserGroupConfigurationEditReply(e);
		}
		
		// Each removed member must still exist as both a configuration user and a live core user.
		// Otherwise the handler returns at that member with a ConfigurationException.
		for(UserConfiguration userConfiguration : removedUsers) {
			UserConfiguration localUserConfiguration = this.getConfigModel().getUsers().get("id", userConfiguration.getId());
			if(localUserConfiguration == null) {
				logger.error("Failed to locate local copy of user configuration {}", userConfiguration);
				return new UserGroupConfigurationEditReply(new ConfigurationException("Failed to locate local copy of user configuration " + userConfiguration));
			}
			
			User user = this.getCoreModel().getUsers().get("configurationId", userConfiguration.getId());
			if(user == null) {
				logger.error("Failed to locate user for configuration {}", userConfiguration);
				return new UserGroupConfigurationEditReply(new ConfigurationException("Failed to locate user for configuration " + userConfiguration));
			}

			try {
				// The membership element is found by its text being equal to the user id under
				// this group's Users element.
				Nodes userNode = this.xmlConfig.query("/Configuration/UserGroups/UserGroup[@id='"+request.getUserGroupConfiguration().getId()+"']/Users/User[.='"+localUserConfiguration.getId()+"']");
				if(userNode.size() == 0) {
					logger.error("Failed to locate the xml element for user {} in user group {}", localUserConfiguration, request.getUserGroupConfiguration().getId());
					return new UserGroupConfigurationEditReply(new ConfigurationException("Failed to locate the xml element for user " + localUserConfiguration + " in user group " + request.getUserGroupConfiguration().getId()));
				}
				Element userElement = (Element) userNode.get(0);
				userElement.detach();
			} catch(Exception e) {
				logger.error("Failed to modify the user group ", e);
				return new UserGroupConfigurationEditReply(e);
			}
			// The model member is removed only after its element was detached.
			localUserGroupConfiguration.removeUser(localUserConfiguration);
		}

		// Added members go through the same two existence checks as removed members before their
		// XML is written.
		for(UserConfiguration userConfiguration : addedUsers) {
			UserConfiguration localUserConfiguration = this.getConfigModel().getUsers().get("id", userConfiguration.getId());
			if(localUserConfiguration == null) {
				logger.error("Failed to locate local copy of user configuration {}", userConfiguration);
				return new UserGroupConfigurationEditReply(new ConfigurationException("Failed to locate local copy of user configuration " + userConfiguration));
			}
			
			User user = this.getCoreModel().getUsers().get("configurationId", userConfiguration.getId());
			if(user == null) {
				logger.error("Failed to locate user for configuration {}", userConfiguration);
				return new UserGroupConfigurationEditReply(new ConfigurationException("Failed to locate user for configuration " + userConfiguration));
			}

			try {
				// Each added member becomes a new User element whose text is the id, under the
				// group's Users element.
				Nodes userGroupUsersNode = this.xmlConfig.query("/Configuration/UserGroups/UserGroup[@id='"+request.getUserGroupConfiguration().getId()+"']/Users");
				if(userGroupUsersNode.size() == 0) {
					logger.error("Failed to locate the users xml element for user group {}", request.getUserGroupConfiguration().getId());
					return new UserGroupConfigurationEditReply(new ConfigurationException("Failed to locate the users xml element for user group " + request.getUserGroupConfiguration().getId()));
				}
				Element userGroupUsersElement = (Element) userGroupUsersNode.get(0);
				Element userElement = new Element("User");
				userElement.appendChild(new Text(localUserConfiguration.getId()));
				userGroupUsersElement.appendChild(userElement);
			} catch(Exception e) {
				logger.error("Failed to modify the user group ", e);
				return new UserGroupConfigurationEditReply(e);
			}
			// The model member is added right after its element is appended.
			localUserGroupConfiguration.addUser(localUserConfiguration);
		}
		
		// One save covers the name change and every membership change.
		try {
			this.saveXmlConfiguration();
		} catch(Exception e) {
			logger.error("Failed to save the configuration ", e);
			return new UserGroupConfigurationEditReply(e);
		}
		return new UserGroupConfigurationEditReply();
	}

	/**
	 * Handles editing the user status config.
	 * @param request the edit request
	 * @return the reply to return
	 */
	private synchronized Reply handle(UserStatusEditRequest request) {
		// Updates a status's name, type, returnTime, userCreated flag and note. Both the
		// configuration copy and the core-model status must exist before the XML is touched.
		UserStatusConfig userStatusConfig = request.getUserStatusConfig();
		UserStatusConfig original = this.getConfigModel().getUserStatuses().get("id", userStatusConfig.getId());
		if(original == null) {
			return new Reply(new ConfigurationException("Failed to locate the original copy of the user status configuration " + userStatusConfig));
		}
		
		UserStatus userStatusObj = this.getCoreModel().getUserStatuses().get("configurationId", userStatusConfig.getId());
		if(userStatusObj == null) {
			return new Reply(new ConfigurationException("Failed to locate the core model object for the user status configuration " + userStatusConfig));
		}
		
		try {
			// The Status element is found by id. If it is missing, the reply fails with the model
			// unchanged.
			Nodes userStatusNodes = this.xmlConfig.query("/Configuration/Statuses/Status[@id='"+userStatusConfig.getId()+"']");
			if(userStatusNodes.size() == 0) {
				return new Reply(new IllegalStateException("User status XML element not found."));
			}
			Element userStatusElement = (Element) userStatusNodes.get(0);
			// Every one of these attributes must already exist on the element, because
			// getAttribute is used and no new attribute is created.
			userStatusElement.getAttribute("name").setValue(userStatusConfig.getName());
			userStatusElement.getAttribute("type").setValue(userStatusConfig.getType());
			userStatusElement.getAttribute("returnTime").setValue(String.valueOf(userStatusConfig.getReturnTime()));
			userStatusElement.getAttribute("userCreated").setValue(String.valueOf(userStatusConfig.isUserCreated()));
			
			// The first Note child's text is replaced with newline-escaped text, which parseConfig
			// unescapes on load.
			Element noteElement = userStatusElement.getChildElements("Note").get(0);
			noteElement.removeChildren();
			noteElement.appendChild(new Text(XMLUtilities.escapeNewLines(userStatusConfig.getNote())));
			this.saveXmlConfiguration();
		} catch(Exception e) {
			logger.error("Failed to edit user status", e);
			return new Reply(new ConfigurationException(e));
		}
		// The model copy is changed only after a successful save, field by field, so references to
		// it stay valid.
		original.setName(userStatusConfig.getName());
		original.setType(userStatusConfig.getType());
		original.setNote(userStatusConfig.getNote());
		original.setReturnTime(userStatusConfig.getReturnTime());
		original.setUserCreated(userStatusConfig.isUserCreated());
		
		return new Reply();
	}
	
	
	/**
	 * Appends a new Status element built from the request, saves it, and then adds the request's
	 * own object to the configuration model.
	 */
	private synchronized Reply handle(UserStatusCreateRequest request) {
		
		UserStatusConfig userStatus = request.getUserStatusConfig();
		
		try {
			Element userStatusesElement = XMLUtilities.loadXMLElement(this.xmlConfig.getRootElement(), "Statuses");
			
			Element statusElement = new Element("Status");
			statusElement.addAttribute(new Attribute("id", userStatus.getId()));
			statusElement.addAttribute(new Attribute("name", userStatus.getName()));
			statusElement.addAttribute(new Attribute("type", userStatus.getType()));
			statusElement.addAttribute(new Attribute("returnTime", String.valueOf(userStatus.getReturnTime())));
			statusElement.addAttribute(new Attribute("userCreated", String.valueOf(userStatus.isUserCreated())));
	
			Element noteElement = new Element("Note");
			// The note is escaped the same way as in the edit handler, so parseConfig reads it
			// back unchanged.
			noteElement.appendChild(new Text(XMLUtilities.escapeNewLines(userStatus.getNote())));
			
			statusElement.appendChild(noteElement);
			
			userStatusesElement.appendChild(statusElement);
			
			this.saveXmlConfiguration();
		} catch(Exception e) {
			// A failure returns before the model is changed.
			logger.error("Failed to update the user status xml");
			return new Reply(new ConfigurationException("Failed to update user status xml", e));
		}

		this.getConfigModel().addUserStatus(userStatus);
		
		return new Reply();
	}
	
	/**
	 * Handles deleting a user status
	 * @param request
	 * @return
	 */
	private synchronized Reply handle(UserStatusDeleteRequest request) {
		// Deletion needs both the configuration copy and the core-model status, which is found by
		// configurationId.
		UserStatusConfig userStatusConfig = request.getUserStatusConfig();
		UserStatusConfig original = this.getConfigModel().getUserStatuses().get("id", userStatusConfig.getId());
		if(original == null) {
			return new Reply(new ConfigurationException("Failed to locate the original copy of the user status configuration " + userStatusConfig));
		}
		
		UserStatus userStatusObj = this.getCoreModel().getUserStatuses().get("configurationId", userStatusConfig.getId());
		if(userStatusObj == null) {
			return new Reply(new ConfigurationException("Failed to locate the core model object for the user status configuration " + userStatusConfig));
		}
		
		// Every live user on this status is first moved to the Available status through
		// setUserStatus, which rewrites their Status id and saves. The first failure returns
		// without deleting.
		for(User user : this.getCoreModel().getUsers()) {
			if(user.getUserStatus().equals(userStatusObj)) {
				try {
					// The Available status is looked up in the core model by its configurationId.
					this.setUserStatus(user, this.getCoreModel().getUserStatuses().get("configurationId", "215734e0-383d-11e2-81c1-0800200c9a66"));
				} catch(Exception e) {
					return new Reply(e);
				}
			}
		}
		
		try {
			Nodes userStatusNodes = this.xmlConfig.query("/Configuration/Statuses/Status[@id='"+userStatusConfig.getId()+"']");
			// The element is detached and saved only when it is present. The model entry is
			// removed in either case.
			if(userStatusNodes.size() > 0) {
				Element userStatusElement = (Element) userStatusNodes.get(0);
				userStatusElement.detach();
				this.saveXmlConfiguration();
			}
			// If you couldn't find the xml element, you should still remove the object.
		} catch(Exception e) {
			logger.error("Failed to edit user status", e);
			return new Reply(new ConfigurationException(e));
		}
		
		// The model copy that was found by id is removed, not the request's object.
		this.getConfigModel().removeUserStatus(original);
		
		return new Reply();
	}
	
	/**
	 * Handles the {@link WorkspaceSaveRequest}
	 * @param request the workspace save request
	 * @return the reply to the request
	 */
	private synchronized Reply handle(WorkspaceSaveRequest request) {
		// Here the request's user id is a configuration-user id. The notification handlers, by
		// contrast, take a live core-user id.
		UserConfiguration user = this.getConfigModel().getUsers().get("id", request.getUserId());
		if(user == null) {
			return new WorkspaceSaveReply(new IllegalArgumentException("User does not exist: " + request.getUserId()));
		}

		logger.debug("Saving workspace: [username={}]", user.getUsername());
		
		try {
			Nodes userNode = this.xmlConfig.query("/Configuration/Users/User[@id='"+user.getId()+"']");
			if(userNode.size() == 0) {
				return new WorkspaceSaveReply(new IllegalStateException("User XML element not found."));
			}
			Element userElement = (Element) userNode.get(0);
			
			// Any existing Workspace element is dropped and rebuilt whole, so dashboards that are
			// left out of the request disappear.
			Element workspaceElement = userElement.getFirstChildElement("Workspace");
			if(workspaceElement != null) {
				workspaceElement.detach();
			}
			
			workspaceElement = new Element("Workspace");
			// The selected dashboard is stored by name, which is what parseConfig matches against.
			if(request.getWorkspace().getSelected() != null) {
				workspaceElement.addAttribute(new Attribute("selected", request.getWorkspace().getSelected().getName()));
			}
			
			for(DashboardConfiguration dashboard : request.getWorkspace().getDashboards()) {
				Element dashboardElement = new Element("Dashboard");
				dashboardElement.addAttribute(new Attribute("name", dashboard.getName()));
				// Each dashboard needs a root area. A null root throws inside
				// buildDashboardAreaElement, and the reply carries that exception.
				Element rootArea = this.buildDashboardAreaElement(dashboard.getRoot());
				dashboardElement.appendChild(rootArea);
				workspaceElement.appendChild(dashboardElement);
			}
			
			// The parameter below is updated only after this save succeeded.
			userElement.appendChild(workspaceElement);
			this.saveXmlConfiguration();

			//Update the workspace configuration
			UserConfigurationParameter param = user.getParameters().get("key", "com.evleren.panel.user.param.workspaceConfiguration");
			// An existing parameter has its value replaced. Otherwise a new parameter is created,
			// as for users that had no Workspace element at load time.
			if(param != null) {
				param.setValue(request.getWorkspace());
			} else {
				param = new UserConfigurationParameter(user);
				param.setKey("com.evleren.panel.user.param.workspaceConfiguration");
				param.setValue(request.getWorkspace());
				user.addParameter(param);
			}
			
		} catch(Exception e) {
			logger.error("Exception trying to save workspace state: ", e);
			return new WorkspaceSaveReply(e);
		}
		
		// A reply with a null exception means the save succeeded.
		return new WorkspaceSaveReply(null);
	}
	
	/**
	 * Create the xml configuration element file for a given dashboard area configuration
	 * @param config the configuration to create the element for
	 * @return the dashboard area element
	 */
	private synchronized Element buildDashboardAreaElement(DashboardAreaConfiguration config) {
		// Mirrors buildDashboardArea. It writes type, then either an optional widget for LEAF or
		// orientation, splitPosition and two child areas.
		Element result = new Element("DashboardArea");
		XMLUtilities.setAttributeValue(result, "type", config.getType().toString());
		
		// A LEAF area without a widget becomes an empty DashboardArea element, which parses back
		// to a leaf with no widget.
		if(config.getType() == Type.LEAF) {
			if(config.getWidget() != null) {
				Element widgetElem = new Element("DashboardWidget");
				XMLUtilities.setAttributeValue(widgetElem, "factory", config.getWidget().getFactoryName());
				XMLUtilities.setAttributeValue(widgetElem, "configuration", config.getWidget().getConfiguration());
				result.appendChild(widgetElem);
			}
			return result;
		} else {
			// A split always writes both children, so both firstArea and secondArea must be set.
			XMLUtilities.setAttributeValue(result, "orientation", config.getOrientation().toString());
			// Float.toString gives text such as "0.5", which Float.parseFloat reads back on load.
			XMLUtilities.setAttributeValue(result, "splitPosition", Float.toString(config.getSplitLocation()));

			result.appendChild(this.buildDashboardAreaElement(config.getFirstArea()));
			result.appendChild(this.buildDashboardAreaElement(config.getSecondArea()));
			return result;
		}
	}
	
	
	/**
	 * Handles persisting an update to the user's notification timeout.
	 * @param request the request
	 * @return the reply
	 */
	private synchronized Reply handle(NotificationTimeoutSaveRequest request) {
		// The request carries a live core-user id. The configuration user is found through that
		// user's configurationId.
		User user = this.getCoreModel().getUsers().get("id", request.getUserId());
		if(user == null) {
			return new Reply(new IllegalArgumentException("No local live user found."));
		}
		
		logger.debug("Updating notification timeout for user: {}", user);
		
		UserConfiguration userConfig = this.getConfigModel().getUsers().get("id", user.getConfigurationId());
		if(userConfig == null) {
			return new Reply(new IllegalArgumentException("No local config user found."));
		}
		try {
			Nodes userNode = this.xmlConfig.query("/Configuration/Users/User[@id='"+userConfig.getId()+"']");
			if(userNode.size() == 0) {
				return new Reply(new IllegalStateException("User XML element not found."));
			}
			Element userElement = (Element) userNode.get(0);
			// The element is created with "5" if it is missing, and its text is then replaced with
			// the new value.
			Element elem = XMLUtilities.loadXMLElement(userElement, "NotificationTimeout", "5");
			elem.removeChildren();
			elem.appendChild(Integer.toString(request.getNotificationTimeout()));
			this.saveXmlConfiguration();

			// The existing wrapper is changed in place, so anything that holds this parameter's
			// value sees the new timeout.
			UserConfigurationParameter param = userConfig.getParameters().get("key", "com.evleren.panel.user.param.notificationTimeout");
			if(param != null) {
				ModelObjectWrapper wrapper = (ModelObjectWrapper)param.getValue();
				logger.debug("Updating stored notification timeout.");
				wrapper.setObject(request.getNotificationTimeout());
			} else {
				param = new UserConfigurationParameter(userConfig);
				param.setKey("com.evleren.panel.user.param.notificationTimeout");
				param.setValue(new ModelObjectWrapper(new Integer(request.getNotificationTimeout())));
				userConfig.addParameter(param);
			}
			
		} catch(Exception e) {
			logger.error("Exception updating user notification timeout: ", e);
			return new Reply(e);
		}
		return new Reply();
	}
	
	/**
	 * Handles persisting whether the user wants desktop notifications.
	 * @param request the request
	 * @return the reply
	 */
	private synchronized Reply handle(NotificationEnabledSaveRequest request) {
		// Uses the same id mapping as the timeout handler: live user id to configurationId to
		// configuration user.
		User user = this.getCoreModel().getUsers().get("id", request.getUserId());
		if(user == null) {
			return new Reply(new IllegalArgumentException("No local live user found."));
		}
		UserConfiguration userConfig = this.getConfigModel().getUsers().get("id", user.getConfigurationId());
		if(userConfig == null) {
			return new Reply(new IllegalArgumentException("No local config user found."));
		}
		try {
			Nodes userNode = this.xmlConfig.query("/Configuration/Users/User[@id='"+userConfig.getId()+"']");
			if(userNode.size() == 0) {
				return new Reply(new IllegalStateException("User XML element not found."));
			}
			// The element defaults to "true" if absent, and its text is then replaced with "true"
			// or "false".
			Element elem = XMLUtilities.loadXMLElement((Element) userNode.get(0), "NotificationEnabled", "true");
			elem.removeChildren();
			elem.appendChild(Boolean.toString(request.isNotificationEnabled()));
			this.saveXmlConfiguration();

			UserConfigurationParameter param = userConfig.getParameters().get("key", "com.evleren.panel.user.param.notificationEnabled");
			if(param != null) {
				((ModelObjectWrapper) param.getValue()).setObject(request.isNotificationEnabled());
			} else {
				param = new UserConfigurationParameter(userConfig);
				param.setKey("com.evleren.panel.user.param.notificationEnabled");
				param.setValue(new ModelObjectWrapper(Boolean.valueOf(request.isNotificationEnabled())));
				userConfig.addParameter(param);
			}
		} catch(Exception e) {
			logger.error("Exception updating user notification enabled flag: ", e);
			return new Reply(e);
		}
		return new Reply();
	}

	/**
	 * A missing configuration user gives an exception. A license refusal gives only a message, and
	 * the add and edit handlers turn that into their own message replies.
	 */
	private synchronized Reply handle(EnableUserRequest request) {
		logger.debug("Handling EnableUserRequest for user {}", request.getUser());
		UserConfiguration userConfiguration = (UserConfiguration) this.getConfigModel().getUsers().get("id", request.getUser().getId());
		if(userConfiguration == null) {
			return new EnableUserReply(new ConfigurationException("Failed to locate user configuration object"));
		}
		
		// A user who is already enabled succeeds without a license check or a write.
		if(userConfiguration.isEnabled()) {
			return new EnableUserReply();
		} else {
			//Check the license to make sure a user may be enabled
			LicenseInfo licenseInfo = this.coreModelService.getCoreServerLicenseModel().getLicenseInfo();
			// With no license, the enable is refused. A configured limit of -1 means no limit.
			// Otherwise the user is refused once the number of enabled users reaches the limit;
			// for example, with a limit of 5, 5 enabled users mean refusal and 4 allow one more.
			if(licenseInfo == null) {
				return new EnableUserReply("Failed to enable user: Cannot enable a user without an installed license.");
			} else if(licenseInfo.getConfiguredUsers() != -1 && this.getConfigModel().getUsers().getAll("enabled", Boolean.TRUE).size() >= licenseInfo.getConfiguredUsers()) {
				return new EnableUserReply("Failed to enable user: The enabled user limit has been reached. Disable another user or upgrade your license to enable this user.");
			} else {
				//Now we have to update XML.
				try {
					// The attribute is written first and the file saved second. Any failure comes
					// back as an exception reply.
					this.enableUser(userConfiguration, true);
					this.saveXmlConfiguration();
				} catch(Exception e) {
					return new EnableUserReply(new ConfigurationException("Failed to enable user", e));
				}
				
				return new EnableUserReply();
			}
		}
	}

	/**
	 * Has no license check and no early return. It always writes enabled="false" and full="false"
	 * and saves.
	 */
	private synchronized Reply handle(DisableUserRequest request) {
		logger.debug("Handling DisableUserRequest for user {}", request.getUser());
		// An unknown id gives null here. The resulting exception inside disableUser is caught and
		// returned in the reply.
		UserConfiguration user = this.getConfigModel().getUsers().get("id", request.getUser().getId());
		try {
			this.disableUser(user, true);
			this.saveXmlConfiguration();
		} catch(Exception e) {
			return new DisableUserReply(new ConfigurationException("Failed to disable user", e));
		}
		
		return new DisableUserReply();
	}
	
	/**
	 * Handles setting a user as a full user.
	 * @param request the request
	 * @return the reply
	 */
	private synchronized Reply handle(SetUserFullRequest request) {
		// A missing user gives an exception. A disabled user or a reached limit gives a message.
		logger.debug("Handling SetUserFullRequest for user {}", request.getUser());
		UserConfiguration userConfiguration = (UserConfiguration) this.getConfigModel().getUsers().get("id", request.getUser().getId());
		if(userConfiguration == null) {
			return new Reply(new ConfigurationException("Failed to locate user configuration object"));
		}
		
		// A user who is already full succeeds without checking the license.
		if(userConfiguration.isFull()) {
			return new Reply();
		}
		
		// A user must be enabled before it can become full.
		if(!(userConfiguration.isEnabled())) {
			return new Reply("Failed to set user as a full user: Disabled users cannot be set as full users.");
		} else {
			//Check the license to make sure a full user may be enabled
			int licensedUsers = 0;
			// The limit comes from the core module's licensed_users property. It stays 0 when the
			// license, the module or the property is missing, so in that case every request makes
			// the user lite instead. A value that is not numeric makes parseInt throw out of the
			// handler.
			LicenseInfo licenseInfo = this.coreModelService.getCoreServerLicenseModel().getLicenseInfo();
			if(licenseInfo != null) {
				ModuleLicenseInfo coreModuleLicense = (ModuleLicenseInfo) licenseInfo.getModuleLicenses().get("moduleId", "core");
				if(coreModuleLicense != null) {
					ModuleLicensePropertyInfo licenseUsersProperty = (ModuleLicensePropertyInfo) coreModuleLicense.getProperties().get("key", "licensed_users");
					if(licenseUsersProperty != null){
						licensedUsers = Integer.parseInt(licenseUsersProperty.getValue());
					}
				}
			}
			
			// A temporary indexed collection of only the enabled users lets getAll("full") count
			// enabled full users. It is shut down on both branches.
			BaseIndexedCollection<UserConfiguration> enabledUsers = new BaseIndexedCollection<UserConfiguration>(UserConfiguration.class);
			enabledUsers.addAll(this.getConfigModel().getUsers().getAll("enabled", Boolean.TRUE));
			// For example, with licensed_users "3" and 3 enabled full users, the user is written
			// as lite and gets a message. With 2, the user becomes full.
			if(licensedUsers != -1 && enabledUsers.getAll("full", Boolean.TRUE).size() >= licensedUsers) {
				enabledUsers.shutdown();
				try {
					// A refused user is explicitly written as lite, so the file agrees with the
					// refusal.
					this.setUserLite(userConfiguration, true);
					this.saveXmlConfiguration();
				} catch(Exception e) {
					return new Reply(new ConfigurationException("Failed to make user a light user", e));
				}
				return new Reply("Failed to set user as a full user: The full user limit has been reached. Set another user as a light user or upgrade your license to make this user a full user.");
			} else {
				//Now we have to update XML.
				enabledUsers.shutdown();
				try {
					this.setUserFull(userConfiguration, true);
					this.saveXmlConfiguration();
				} catch(Exception e) {
					return new Reply(new ConfigurationException("Failed to make user a full user", e));
				}
				
				return new Reply();
			}
		}
	}
	
	/**
	 * Has no checks. It writes full="false" and saves, and an unknown id ends as an exception
	 * reply.
	 */
	private synchronized Reply handle(SetUserLiteRequest request) {
		logger.debug("Handling SetUserLightRequest for user {}", request.getUser());
		UserConfiguration user = this.getConfigModel().getUsers().get("id", request.getUser().getId());
		try {
			this.setUserLite(user, true);
			this.saveXmlConfiguration();
		} catch(Exception e) {
			return new Reply(new ConfigurationException("Failed to make user a light user", e));
		}
		return new Reply();
	}
	
	/**
	 * Updates the enabled users according to the current license.
	 */
	private synchronized void updateEnabledUsers(boolean save) {
		logger.debug("Updating enabled users");
		// With no license, every user is disabled and made lite in memory only. The file keeps the
		// stored flags, so a later license can bring them back.
		if(this.license == null) {
			logger.debug("No license was found. Disabling all users.");
			//If you don't have a license, disable all users.
			for(UserConfiguration user : this.getConfigModel().getUsers()) {
				try {
					this.disableUser(user, false);
				} catch(Exception e) {
					logger.error("Failed to disable user", e);
				}
			}
		} else if(this.license.getConfiguredUsers() == -1) {
			
			//If this is an infinite license, keep each user's current enabled state.
			
			for(UserConfiguration userConfiguration : this.getConfigModel().getUsers().values()) {
				if(userConfiguration.isEnabled()) {
					try {
						this.enableUser(userConfiguration, false);
					} catch(Exception e) {
						logger.error("Failed to enable user", e);
					}
				} else {
					try {
						this.disableUser(userConfiguration, false);
					} catch(Exception e) {
						logger.error("Failed to disable user", e);
					}
				}
			}
		} else {
			//In this case, disable users over the limit
			int enabled = 0;
			// The limit is applied in the users collection's iteration order. For example, with a
			// limit of 2 and users A (enabled), B (disabled), C (enabled), D (enabled), A and C
			// stay enabled while B and D are written as disabled and lite.
			for(UserConfiguration userConfiguration : this.getConfigModel().getUsers().values()) {
				if(userConfiguration.isEnabled() && enabled < this.license.getConfiguredUsers()) {
					try {
						this.enableUser(userConfiguration, true);
						enabled++;
					} catch(Exception e) {
						logger.error("Failed to enable user", e);
					}
				} else {
					try {
						this.disableUser(userConfiguration, true);
					} catch(Exception e) {
						logger.error("Failed to disable user", e);
					}
				}
			}
			// The file is written only when the caller asks for it. The enable and disable calls
			// above have already edited the document.
			if(save) {
				try {
					this.saveXmlConfiguration();
				} catch(Exception e){
					logger.error("Exception saving configuration after updating enabled users:", e);
				}
			}
		}
	}
	
	/**
	 * Marks the given user as enabled and persists the change if save is true.
	 * @param userConfiguration the user
	 * @param save should the change be persisted.
	 * @throws Exception 
	 */
	private synchronized void enableUser(UserConfiguration userConfiguration, boolean save) throws Exception {
		// With save set, only the in-memory document is changed. The caller has to call
		// saveXmlConfiguration to write the file.
		logger.debug("Enabling user {}", userConfiguration);
		if(save) {
			Nodes userNode = this.xmlConfig.query("/Configuration/Users/User[@id='"+userConfiguration.getId()+"']");
			if(userNode.size() == 0) {
				throw new ConfigurationException("User xml element not found");
			}
			Element userElement = (Element) userNode.get(0);
			// The attribute must already exist. Users created by the add handler or loaded with an
			// enabled attribute have it.
			userElement.getAttribute("enabled").setValue("true");
		}
		// The model flag is set even when save is false, so license passes can change memory
		// without touching the file.
		userConfiguration.setEnabled(true);
	}

	/**
	 * Marks the given user as disabled and persists the change if save is true.
	 * @param userConfiguration the user
	 * @param save should the change be persisted.
	 * @throws Exception 
	 */
	private synchronized void disableUser(UserConfiguration userConfiguration, boolean save) throws Exception {
		// Has the same save contract as enableUser: the document is changed, but the file is not
		// written.
		logger.debug("Disabling user {}", userConfiguration);
		if(save) {
			Nodes userNode = this.xmlConfig.query("/Configuration/Users/User[@id='"+userConfiguration.getId()+"']");
			if(userNode.size() == 0) {
				throw new ConfigurationException("User xml element not found");
			}
			Element userElement = (Element) userNode.get(0);
			userElement.getAttribute("enabled").setValue("false");
		}
		// Set before setUserLite, which can still throw after the enabled flag has changed.
		userConfiguration.setEnabled(false);
		//Disable should also mark the user as a lite user. This is only persisted if save is true.
		this.setUserLite(userConfiguration, save);
	}
	
	/**
	 * Updates the full/lite status of the users according to the current license.
	 */
	private synchronized void updateFullUsers(boolean save) {
		// Reads the license from the license model instead of the field, and counts the limit from
		// the core module's licensed_users property.
		LicenseInfo license = this.coreModelService.getCoreServerLicenseModel().getLicenseInfo();
		if(license == null) {
			// With no license, every user is made lite in memory only.
			logger.debug("No license found, marking all users as lite (but not saving that).");
			//If you don't have a license, mark all users as lite.
			for(UserConfiguration user : this.getConfigModel().getUsers()) {
				try {
					this.setUserLite(user, false);
				} catch(Exception e) {
					logger.error("Failed to make user a lite user", e);
				}
			}
		} else {

			//Get the licensed users.
			int licensedUsers = 0;
			// Uses the same lookup as the full-user handler. If the core module or property is
			// missing, the limit stays 0, so every user is written as lite in the branch below.
			if(license != null) {
				ModuleLicenseInfo coreModuleLicense = (ModuleLicenseInfo) license.getModuleLicenses().get("moduleId", "core");
				if(coreModuleLicense != null) {
					ModuleLicensePropertyInfo licenseUsersProperty = (ModuleLicensePropertyInfo) coreModuleLicense.getProperties().get("key", "licensed_users");
					if(licenseUsersProperty != null){
						licensedUsers = Integer.parseInt(licenseUsersProperty.getValue());
					}
				}
			}
			
			//If this is an infinite licence, keep enabled full users full and mark the rest as lite.
			if(licensedUsers == -1) {
				
				// With an unlimited license, enabled full users stay full, and everyone else is
				// made lite in memory only.
				for(UserConfiguration userConfiguration : this.getConfigModel().getUsers().values()) {
					if(userConfiguration.isEnabled() && userConfiguration.isFull()) {
						try {
							this.setUserFull(userConfiguration, false);
						} catch(Exception e) {
							logger.error("Failed to make user a full user", e);
						}
					} else {
						try {
							logger.debug("Setting user as lite because they were already disabled or lite: {}/{}", userConfiguration.isEnabled(),userConfiguration.isFull());
							this.setUserLite(userConfiguration, false);
						} catch(Exception e) {
							logger.error("Failed to make user a lite user", e);
						}
					}
				}
				
			} else {
				//Otherwise, mark full users over the limit as lite.
				int full = 0;
				// The limit is applied in iteration order. For example, with a limit of 1, the
				// first enabled full user stays full and every later one is written as lite.
				for(UserConfiguration userConfiguration : this.getConfigModel().getUsers().values()) {
					if(userConfiguration.isEnabled() && userConfiguration.isFull() && full < licensedUsers) {
						try {
							this.setUserFull(userConfiguration, true);
							full++;
						} catch(Exception e) {
							logger.error("Failed to make user a full user", e);
						}
					} else {
						try {
							this.setUserLite(userConfiguration, true);
						} catch(Exception e) {
							logger.error("Failed to make user a lite user", e);
						}
					}
				}
				// As in updateEnabledUsers, only this limited branch writes the file.
				if(save) {
					try {
						this.saveXmlConfiguration();
					} catch(Exception e) {
						logger.error("Exception saving XML: ", e);
					}
				}
			}
			
		}
		
	}
	
	/**
	 * The document's full attribute is changed only when save is set. The model flag is always
	 * set, and the caller saves the file.
	 */
	private synchronized void setUserFull(UserConfiguration userConfiguration, boolean save) throws Exception {
		logger.debug("Setting user as a full user {}", userConfiguration);
		if(save) {
			Nodes userNode = this.xmlConfig.query("/Configuration/Users/User[@id='"+userConfiguration.getId()+"']");
			if(userNode.size() == 0) {
				throw new ConfigurationException("User xml element not found: " + userConfiguration.getId());
			}
			Element userElement = (Element) userNode.get(0);
			userElement.getAttribute("full").setValue("true");
		}
		userConfiguration.setFull(true);
	}

	/**
	 * The lite counterpart of setUserFull. It is also reached from disableUser.
	 */
	private synchronized void setUserLite(UserConfiguration userConfiguration, boolean save) throws Exception {
		logger.debug("Setting user as a light user {}", userConfiguration);
		if(save) {
			Nodes userNode = this.xmlConfig.query("/Configuration/Users/User[@id='"+userConfiguration.getId()+"']");
			if(userNode.size() == 0) {
				throw new ConfigurationException("User xml element not found");
			}
			Element userElement = (Element) userNode.get(0);
			userElement.getAttribute("full").setValue("false");
		}
		userConfiguration.setFull(false);
	}
	
	/**
	 * The core configuration server uses this method to update all user status colors.
	 * @param user the user
	 * @param colors the user status colors
	 * @throws ConfigurationException 
	 */
	private synchronized void updateUserStatusColors(UserConfiguration user, IndexedCollection<UserStatusColorConfig> colors) throws ConfigurationException {
		// Makes one user's stored colors match the given list, keyed by identifier. Colors that
		// are absent are deleted, existing ones get the new color, and new ones are appended. Both
		// the document and the model are edited, and the caller saves.
		UserConfiguration original = this.getConfigModel().getUsers().get("id", user.getId());
		if(original == null) {
			throw new ConfigurationException("User does not exist.");
		}
		
		Nodes userNode = this.xmlConfig.query("/Configuration/Users/User[@id='"+user.getId()+"']");
		if(userNode.size() == 0) {
			throw new ConfigurationException("User xml element not found");
		}
		Element userElement = (Element) userNode.get(0);
		
		// remove deleted status colors
		for(UserStatusColorConfig colorConfig : new HashSet<UserStatusColorConfig>(original.getUserStatusColors().values())) {
			if(!(colors.containsIndex("identifier", colorConfig.getIdentifier()))) {
				
				// A relative query under this user's element, so only this user's StatusColor with
				// that identifier is matched.
				Nodes colorNodes = userElement.query("./StatusColors/StatusColor[@identifier='"+colorConfig.getIdentifier()+"']");
				if(colorNodes.size() == 0) {
					// A color that is in the model but has no element throws, and the edit handler
					// returns that as its reply.
					throw new ConfigurationException("User color xml element not found");
				}
				
				Element userColorElement = (Element) colorNodes.get(0);
				userColorElement.detach();
				
				original.removeUserStatusColor(colorConfig);
			}
		}
		
		// Resolved once, so every new color lands under the same StatusColors parent.
		Element userStatusColorsParentElement = XMLUtilities.loadXMLElement(userElement, "StatusColors");
		// add any new status colors
		for(UserStatusColorConfig colorConfig : colors) {
			
			UserStatusColorConfig userStatusColor = original.getUserStatusColors().get("identifier", colorConfig.getIdentifier());
			
			if(userStatusColor != null) {
				// Status color already exists, just updating color
				
				Nodes colorNodes = userElement.query("./StatusColors/StatusColor[@identifier='"+userStatusColor.getIdentifier()+"']");
				if(colorNodes.size() == 0) {
					throw new ConfigurationException("User color xml element not found");
				}
				
				// updating xml
				Element statusColorElement = (Element) colorNodes.get(0);
				// The color of an existing entry is changed in both the document and the model
				// object. Its identifier stays the same.
				statusColorElement.getAttribute("color").setValue(colorConfig.getColor());

				//Now update memory
				userStatusColor.setColor(colorConfig.getColor());
			} else {
				// create a new color element
				
				Element statusColorElement = new Element("StatusColor");
				// A new color gets a new element, and below it a new model object, so the user
				// does not share the caller's color object.
				userStatusColorsParentElement.appendChild(statusColorElement);
				
				Attribute identifierAttr = new Attribute("identifier", colorConfig.getIdentifier());
				statusColorElement.addAttribute(identifierAttr);
				
				Attribute colorAttr = new Attribute("color", colorConfig.getColor());
				statusColorElement.addAttribute(colorAttr);
				
				// add to memory
				original.addUserStatusColor(new UserStatusColorConfig(colorConfig.getIdentifier(), colorConfig.getColor()));
			}

		}
	}
	
	/**
	 * Convenience method to write the xml configuration to disk.
	 * @throws IOException 
	 */
	private synchronized void saveXmlConfiguration() throws IOException {
		// Each call rewrites the whole shared document to the same path that startup loaded it
		// from.
		logger.debug("Saving XML configuration");
		XMLUtilities.writeXML(this.configPath + File.separator + CONFIG_FILENAME, this.xmlConfig);
	}
	
	//================================================================================================================
	//	License Listener Methods
	//================================================================================================================

	public void licenseModified(LicenseInfo newLicense) {
		// Called by the license service on every change, including removal with null.
		logger.debug("License has been updated: {}", newLicense);
		this.license = newLicense;
		// Enabled users are resolved first because updateFullUsers checks isEnabled, so users that
		// were just disabled also become lite. The save flag is false when the license is removed,
		// which leaves the file's stored flags as they were.
		this.updateEnabledUsers(newLicense != null);
		this.updateFullUsers(newLicense != null);
	}
}
