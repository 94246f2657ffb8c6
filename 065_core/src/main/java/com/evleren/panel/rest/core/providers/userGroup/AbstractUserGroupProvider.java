/*
 * Validates a submitted user group and pushes an edited group to the core server as a request over
 * the request client, then waits for the reply. Subclasses build a changed copy of a stored group
 * and hand it to updateUserGroup. They call verifyUserGroup first wherever the display name comes
 * from the client.
 */
package com.evleren.panel.rest.core.providers.userGroup;

import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.UserGroupConfiguration;
import com.evleren.panel.lib.admin.request.user.UserGroupConfigurationEditRequest;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.rest.core.BaseCoreServerProvider;
import com.evleren.panel.rest.service.ResourceInternalServerException;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractUserGroupProvider extends BaseCoreServerProvider {
	private static final Logger logger = LoggerFactory.getLogger(AbstractUserGroupProvider.class);

	public AbstractUserGroupProvider(CoreServerConfigurationModel coreServerConfigurationModel, RequestClient requestClient) {
		super(coreServerConfigurationModel, requestClient);
	}

	public void verifyUserGroup(UserGroupConfiguration userGroupConfiguration) {
		// A null or empty display name is rejected with 412 before any lookup or request happens.
		// A name made only of spaces still passes.
		if (userGroupConfiguration.getDisplayName() == null || userGroupConfiguration.getDisplayName().equals("")) {
			throw new ResourceInternalServerException("No displayName provided", Response.Status.PRECONDITION_FAILED);
		}
	}

	public void updateUserGroup(UserGroupConfiguration userGroupConfiguration) {
		try {
			UserGroupConfigurationEditRequest userGroupConfigurationEditRequest = new UserGroupConfigurationEditRequest(userGroupConfiguration);
			// The destination is a fixed prefix plus the configured server id, so the edit goes
			// only to the core server this provider was built for.
			Future<?> future = requestClient.send("com.evleren.panel.server.core.config.request-" + coreServerConfigurationModel.getServerId(), userGroupConfigurationEditRequest, null);
			// Waits at most REQUEST_TIMEOUT seconds. A timeout, an interruption or a failed future
			// throws here and is wrapped below as a 500.
			Reply reply = (Reply) future.get(REQUEST_TIMEOUT, TimeUnit.SECONDS);
			if (reply.getException() != null) {
				// An exception carried in the reply is rethrown so it takes the same log-and-500
				// path as a local failure.
				throw reply.getException();
			}
		} catch (Exception e) {
			logger.error("Failed to update user group", e);
			throw new ResourceInternalServerException("Failed to update user group", Response.Status.INTERNAL_SERVER_ERROR, e);
		}
	}
}
