package com.evleren.panel.client.account;

/**
 * Interface for declaring UserAccountProviders, which manage individual UserAccounts associated with a given User.
 * 
 * UserAccountProvider implementations provide the middleware layer between the User interface and external systems that
 * provide information about the disparate systems that users interact with.
 */
public interface UserAccountProvider {

	/**
	 * Registers a UserAccountListener with this UserAccountProvider for receiving updates about the state of the
	 * UserAccount, including when they are added to or removed from the overall application.
	 * 
	 * @param userAccountListener
	 *            UserAccountListener to be registered.
	 */
	public void registerUserAccountListener(UserAccountListener userAccountListener);

	/**
	 * Unregisters a UserAccountListener so that it no longer receives updates about the state of UserAccounts managed
	 * by this UserAccountProvider.
	 * 
	 * @param userAccountListener
	 *            UserAccountListener to be unregistered.
	 */
	public void unregisterUserAccountListener(UserAccountListener userAccountListener);
}
