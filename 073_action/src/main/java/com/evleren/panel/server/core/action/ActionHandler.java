/*
 * Answers core server requests to change a user's status, create and apply a custom status, or
 * change a user's password. Collaborators are injected through the set and bind methods, and the
 * handlers use them without null checks, so all must be in place before requests arrive. startup
 * reads the server id and registers under a name built from it, and shutdown unregisters by
 * rebuilding that same name, so startup must run first. handleRequest dispatches on the request's
 * runtime type to a private handle overload, which checks license, users and permissions before
 * passing the change to the configuration service.
 */
package com.evleren.panel.server.core.action;

import com.evleren.panel.lib.admin.exception.ConfigurationException;
import com.evleren.panel.lib.admin.model.CoreServerLicenseModel;
import com.evleren.panel.lib.admin.model.LicenseInfo;
import com.evleren.panel.lib.admin.model.UserStatusConfig;
import com.evleren.panel.lib.admin.request.status.UserStatusCreateRequest;
import com.evleren.panel.lib.communication.request.Action;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.core.model.CoreServerModel;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserStatus;
import com.evleren.panel.lib.core.request.PermissibleReply;
import com.evleren.panel.lib.core.request.SetCustomUserStatusRequest;
import com.evleren.panel.lib.core.request.SetUserStatusRequest;
import com.evleren.panel.lib.core.request.UserChangePasswordRequest;
import com.evleren.panel.server.core.api.framework.permission.CoreServerPermissionService;
import com.evleren.panel.server.core.configuration.CoreServerConfigurationService;
import com.evleren.panel.server.core.model.CoreServerModelService;
import com.evleren.panel.server.core.model.service.UserService;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs actions and provides replies to core server requests.
 */
public class ActionHandler implements RequestServer.RequestListener {

	private final static Logger logger = LoggerFactory.getLogger(ActionHandler.class);

	/**
	 * Set only in startup; it is the suffix of the listener name used both to register and to
	 * unregister.
	 */
	private String coreServerId;
	private RequestServer requestServer;

	/**
	 * Supplies the live core model and the license model read by the status handlers.
	 */
	private CoreServerModelService coreModelService;
	private CoreServerConfigurationService configurationService;
	private CoreServerPermissionService permissionService;
	private UserService userService;

	/**
	 * @param requestServer the requestServer to set
	 */
	public void setRequestServer(RequestServer requestServer) {
		this.requestServer = requestServer;
	}

	/**
	 * @param coreModelService the coreModelService to set
	 */
	public void bindCoreServerModelService(CoreServerModelService coreModelService) {
		this.coreModelService = coreModelService;
	}

	/**
	 * @param configurationService the configurationService to set
	 */
	public void bindConfigurationService(CoreServerConfigurationService configurationService) {
		this.configurationService = configurationService;
	}

	/**
	 * @param permissionService the permissionService to set
	 */
	public void setPermissionService(CoreServerPermissionService permissionService) {
		this.permissionService = permissionService;
	}

	/**
	 * @param userService the userService to set
	 */
	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	/**
	 * Reads the server id from the bundle properties and registers this handler with the request server.
	 */
	public void startup(ComponentContext context) throws Exception {
		logger.debug("Starting up");
		BundleContext bundleContext = context.getBundleContext();
		// If the bundle property is absent, startup throws before registering, so no requests are
		// ever routed here.
		coreServerId = bundleContext.getProperty("com.evleren.panel.server.id");
		if (coreServerId == null)
			throw new IllegalArgumentException("No server id provided.");
		logger.debug("Starting up: [serverId={}]", coreServerId);
		// For a server id of a1 the listener name is com.evleren.panel.server.core.action-a1.
		requestServer.registerRequestListener("com.evleren.panel.server.core.action-" + coreServerId, this);
	}

	/**
	 * Unregisters this handler from the request server.
	 */
	public void shutdown() {
		// Must produce exactly the name registered in startup, or the listener stays registered.
		requestServer.unregisterRequestListener("com.evleren.panel.server.core.action-" + coreServerId);
	}

	/**
	 * Calls: {@link CoreServerModelService#getCoreServerModel()} and retrieves the live core model.
	 * @return the core server model
	 */
	private CoreServerModel getCoreModel() {
		return coreModelService.getCoreServerModel();
	}

	/**
	 * Calls: {@link CoreServerModelService#getCoreServerLicenseModel()} and retrieves the license model.
	 * @return the license model
	 */
	private CoreServerLicenseModel getLicenseModel() {
		return coreModelService.getCoreServerLicenseModel();
	}

	/**
	 * Sets the users current status
	 * @param request the request
	 * @return the reply
	 */
	private PermissibleReply handle(SetUserStatusRequest request) {
		// License gate: the core module's presence property must parse as true;
		// Boolean.parseBoolean ignores case, so TRUE passes while yes, 1 or a missing property
		// deny, and any exception while reading becomes an exception reply.
		try {
			LicenseInfo info = getLicenseModel().getLicenseInfo();
			if (info == null)
				return new PermissibleReply("Your license does not allow this action", false);

			String statusApiProperAccess = info.getModuleLicenseProperty("core", "presence");

			if (statusApiProperAccess == null || !Boolean.parseBoolean(statusApiProperAccess))
				return new PermissibleReply("Your license does not allow this action", false);
		} catch (Exception e) {
			return new PermissibleReply(e);
		}

		// Users are found in the live model by their id attribute; a missing requester yields an
		// exception reply, not a plain denial.
		User requestingUser = (User) getCoreModel().getUsers().get("id", request.getRequestingUserId());

		if (requestingUser == null)
			return new PermissibleReply(new Exception("Failed to locate user with id " + request.getRequestingUserId()));

		// An unlicensed requester is turned away before the target user is even looked up.
		if (!requestingUser.isFull())
			return new PermissibleReply("You do not have access to perform that action. Your user is currently unlicensed.", false);

		User setUser = (User) getCoreModel().getUsers().get("id", request.getUserId());

		if (setUser == null)
			return new PermissibleReply(new Exception("Failed to locate user with id " + request.getUserId()));

		// A denied setStatus permission on the target gives a bare false reply with no message.
		if (!permissionService.can(requestingUser, "setStatus", setUser))
			return new PermissibleReply(false);

		try {
			// Failures while applying the status are returned inside the reply instead of
			// propagating to the request server.
			configurationService.setUserStatus(setUser, request.getStatus());
		} catch (Exception e) {
			return new PermissibleReply(e);
		}

		return new PermissibleReply(true);
	}

	/**
	 * Sets the users current custom status
	 * @param request the request
	 * @return the reply
	 */
	private PermissibleReply handle(SetCustomUserStatusRequest request) {
		// Same license gate as the plain status handler.
		try {
			LicenseInfo info = getLicenseModel().getLicenseInfo();
			if (info == null)
				return new PermissibleReply("Your license does not allow this action", false);

			String statusApiProperAccess = info.getModuleLicenseProperty("core", "presence");

			if (statusApiProperAccess == null || !Boolean.parseBoolean(statusApiProperAccess))
				return new PermissibleReply("Your license does not allow this action", false);
		} catch (Exception e) {
			return new PermissibleReply(e);
		}

		User setUser = (User) getCoreModel().getUsers().get("id", request.getUserId());

		if (setUser == null)
			return new PermissibleReply(new Exception("Failed to locate user with id " + request.getUserId()));

		// The requesting user id is optional; when it is null, no requester permission or license
		// checks run and the status is applied directly.
		if (request.getRequestingUserId() != null) {
			User requestingUser = (User) getCoreModel().getUsers().get("id", request.getRequestingUserId());

			if (requestingUser == null)
				return new PermissibleReply(new Exception("Failed to locate user with id " + request.getRequestingUserId()));

			// Both setCustomStatus and setStatus must be granted on the target; either denial
			// yields a bare false reply.
			if (!permissionService.can(requestingUser, "setCustomStatus", setUser))
				return new PermissibleReply(false);

			if (!permissionService.can(requestingUser, "setStatus", setUser))
				return new PermissibleReply(false);

			if (requestingUser != null && !requestingUser.isFull())
				return new PermissibleReply("You do not have access to perform that action. Your user is currently unlicensed.", false);
		}

		UserStatus status = request.getUserStatus();
		// Rebuilds the incoming status as a UserStatusConfig carrying its configuration id, name,
		// type, note and return time, with true as the final argument.
		UserStatusConfig config = new UserStatusConfig(status.getConfigurationId(), status.getName(), status.getType(), status.getNote(), status.getReturnTime(), true);
		UserStatusCreateRequest createRequest = new UserStatusCreateRequest(config);

		// Creation goes through the configuration service's general request handling; an exception
		// in its reply stops the handler before any status is applied.
		Reply createReply = configurationService.handleRequest(createRequest);

		if (createReply.getException() != null)
			return new PermissibleReply(createReply.getException());

		// The created status is read back from the core model by configuration id, so the user is
		// given the model's instance rather than the request's object.
		UserStatus finalStatus = (UserStatus) getCoreModel().getUserStatuses().get("configurationId", status.getConfigurationId());

		if (finalStatus == null)
			return new PermissibleReply(new ConfigurationException("Failed to locate user status that was just created with id " + status.getConfigurationId()));

		try {
			configurationService.setUserStatus(setUser, finalStatus);
		} catch (Exception e) {
			return new PermissibleReply(e);
		}

		return new PermissibleReply(true);
	}

	/**
	 * Sets the users current password
	 * @param request the request
	 * @return the reply
	 */
	private Reply handle(UserChangePasswordRequest request) {
		// Unlike the status handlers, this looks the user up through the user service rather than
		// the core model.
		User live = userService.getById(request.getUserId());

		if (live == null)
			return new Reply(new IllegalArgumentException("The requested user does not exist."));

		// Permission is checked on the user whose password is changing, with no separate target; a
		// denial returns a PermissibleReply while the other outcomes return a plain Reply.
		if (!permissionService.can(live, "passwordChange"))
			return new PermissibleReply(false);

		try {
			// The password is stored against the user's configuration id, not the request's user
			// id.
			configurationService.setUserPassword(live.getConfigurationId(), request.getPassword());
		} catch (Exception e) {
			return new Reply(e);
		}

		// An empty Reply, with no exception set, signals success.
		return new Reply();
	}

	/**
	 *
	 * @see RequestServer.RequestListener#handleRequest(Request)
	 */
	@Override
	public Reply handleRequest(Request request) {
		logger.debug("Handling request: {}", request);

		// Dispatch is by runtime type, tested in this order; the first matching type decides which
		// handler runs.
		if (request instanceof SetUserStatusRequest)
			return handle((SetUserStatusRequest) request);
		else if (request instanceof SetCustomUserStatusRequest)
			return handle((SetCustomUserStatusRequest) request);
		else if (request instanceof UserChangePasswordRequest)
			return handle((UserChangePasswordRequest) request);

		// Request types other than the three handled ones get a null reply.
		return null;
	}

	/**
	 * @see RequestServer.RequestListener#handleAction(Action)
	 */
	@Override
	public void handleAction(Action action) {
		// This listener serves only requests; any action delivered to it throws.
		throw new UnsupportedOperationException();
	}
}
