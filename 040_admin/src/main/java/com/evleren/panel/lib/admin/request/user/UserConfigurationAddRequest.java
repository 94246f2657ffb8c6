/*
 * Request carrying one UserConfiguration to add. Since there is no setter, the user can be set
 * only through the constructor, and the no-arg form leaves it null.
 */
package com.evleren.panel.lib.admin.request.user;

import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.communication.request.Request;

public class UserConfigurationAddRequest extends Request {

	private static final long serialVersionUID = 2460212565102983309L;
	private UserConfiguration user;

	public UserConfigurationAddRequest() {}
	public UserConfigurationAddRequest(UserConfiguration user) {
		this.user = user;
	}

	public UserConfiguration getUser() {
		return user;
	}
}
