package com.evleren.panel.client.account;

/**
 * Interface defining a Listener for changes in the user's active account.
 */
public interface ActiveUserAccountListener {

	/**
	 * Update to reflect the newly active user account.
	 * 
	 * @param userAccount
	 *            new active account.
	 */
	public void activeAccountChanged(UserAccount userAccount);
}
