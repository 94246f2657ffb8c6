/*
 * Serves a REST resource for reading and setting the default-extension user of one extension
 * configuration, which is fixed when the provider is built. PUT pairs the posted user with that
 * extension, wraps the pair in a save request and passes it to the inherited send helper. GET
 * reads the user already bound to the extension and checks that user's default-extension parameter
 * before returning it. Failures are thrown as ResourceInternalServerException carrying an HTTP
 * status.
 */
package com.evleren.panel.rest.asterisk.providers.extension;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfigurationModel;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.UserExtensionConfiguration;
import com.evleren.panel.lib.admin.asterisk.request.DefaultExtensionSaveRequest;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserConfigurationParameter;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.rest.asterisk.providers.BaseAsteriskProvider;
import com.evleren.panel.rest.service.ResourceInternalServerException;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;

public class AsteriskDefaultExtensionUserProvider extends BaseAsteriskProvider {

	/**
	 * The one extension this provider works on; both endpoints read it, and it is set only in the
	 * constructor.
	 */
	private final AsteriskExtensionConfiguration asteriskExtensionConfiguration;

	public AsteriskDefaultExtensionUserProvider(CoreServerConfigurationModel coreServerConfigurationModel,
	        AsteriskConfigurationModel asteriskConfigurationModel,
	        AsteriskExtensionConfiguration asteriskExtensionConfiguration,
	        RequestClient requestClient) {
		super(coreServerConfigurationModel, asteriskConfigurationModel, requestClient);
		this.asteriskExtensionConfiguration = asteriskExtensionConfiguration;
	}

	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	public void setDefaultExtensionUser(UserConfiguration user) {
		UserExtensionConfiguration userExt = new UserExtensionConfiguration(user, this.asteriskExtensionConfiguration);
		String user_id = user.getId();
		// A null or empty user ID is rejected with 412 Precondition Failed before the save request
		// is built or sent.
		if (user_id == null
		        || user_id.isEmpty()) {
			throw new ResourceInternalServerException("The provided user ID is null or empty.",
			        Status.PRECONDITION_FAILED);
		}

		DefaultExtensionSaveRequest request = new DefaultExtensionSaveRequest(userExt);
		// Delivery and handling of the result are left to the base provider's helper.
		sendAndProcessRequest(request);
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public UserConfiguration getDefaultExtensionUser() {

		UserConfiguration extensionUser = this.asteriskExtensionConfiguration.getUser();

		// An extension with no bound user yields 404 rather than an empty body.
		if (extensionUser == null) {
			throw new ResourceInternalServerException("The extension is not bound to a user.", Status.NOT_FOUND);
		}

		final String DEFAULT_EXT_USER_PARAM_ID = "com.evleren.panel.pbx.user.param.default_ext";

		// Looks up the user's parameter whose "key" field matches the constant above; if there is
		// none, the next check gives 404.
		UserConfigurationParameter param = extensionUser.getParameters().get("key", DEFAULT_EXT_USER_PARAM_ID);

		if (param == null) {
			throw new ResourceInternalServerException("The extension's user does not have a default extension set.",
			        Status.NOT_FOUND);
		}

		// The user is returned only when the extension configuration's equals accepts the
		// parameter's value; otherwise the call ends with 404.
		if (!this.asteriskExtensionConfiguration.equals(param.getValue())) {
			throw new ResourceInternalServerException("This extension is not a default extension.", Status.NOT_FOUND);
		}

		return extensionUser;
	}
}
