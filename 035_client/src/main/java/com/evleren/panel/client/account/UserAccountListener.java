package com.evleren.panel.client.account;

import com.evleren.panel.client.ClientRootUI;

/**
 * UserAccountListeners process updates UserAccounts via a UserAccountProvider's indications of account changes.
 */
public interface UserAccountListener {

	/**
	 * Called when the UserAccountProvider updates with a newly created UserAccount.
	 * 
	 * @param newUserAccount
	 *            new UserAccount.
	 */
	public void userAccountAdded(UserAccount newUserAccount);

	/**
	 * Called by the UserAccountProvider when a UserAccount has been removed.
	 * 
	 * @param removedUserAccount
	 *            UserAccount that has been removed.
	 */
	public void userAccountRemoved(UserAccount removedUserAccount);

	/**
	 * Notifies UserAccountListener that the active UserAccount has changed.
	 * 
	 * @param newActiveUserAccount
	 *            newly active UserAccount.
	 */
	public void activateAccount(UserAccount newActiveUserAccount);

	/**
	 * Adds a listener to the list of currently registered ActiveUserAccountListeners.
	 * 
	 * @param listener
	 *            {@link ActiveUserAccountListener} registered for notification of changes to the currently active
	 *            UserAccount.
	 */
	public void addActiveAccountListener(ActiveUserAccountListener listener);

	/**
	 * Removes an ActiveUserAccountListener from the list of registered listeners.
	 * 
	 * @param listener
	 *            {@link ActiveUserAccountListener} to be removed from the list of registered listeners to active
	 *            UserAccount changes.
	 */
	public void removeActiveAccountListener(ActiveUserAccountListener listener);

	/**
	 * Returns the currently active UserAccount.
	 * 
	 * @return {@link UserAccount} currently associated with the User.
	 */
	public UserAccount getActiveAccount();

	/**
	 * Returns the ClientRootUI application that the UserAccountListener controls.
	 * 
	 * @return ClientRootUI containing the application for this UserAccountListener.
	 */
	public ClientRootUI getClientApplication();
}
