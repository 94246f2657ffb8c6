/*
 * Reply listing the UserConfiguration entries that were deleted, optionally together with an
 * exception. The two-argument constructor lets deleted users be reported alongside a failure. The
 * exception-only constructor sets deletedUsers to null, so callers must check for null before
 * iterating.
 */
package com.evleren.panel.lib.admin.request.user;

import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.communication.request.Reply;

import java.util.Set;

public class UserConfigurationDeleteReply extends Reply {

	private static final long serialVersionUID = 6949491380661404462L;

	private Set<UserConfiguration> deletedUsers;

	public UserConfigurationDeleteReply() {}

	public UserConfigurationDeleteReply(Set<UserConfiguration> deletedUsers) {
		this.deletedUsers = deletedUsers;
	}

	public UserConfigurationDeleteReply(Set<UserConfiguration> deletedUsers, Exception exception) {
		super(exception);
		this.deletedUsers = deletedUsers;
	}

	public UserConfigurationDeleteReply(Exception exception) {
		super(exception);
		deletedUsers = null;
	}

	public Set<UserConfiguration> getDeletedUsers() {
		return deletedUsers;
	}
}
