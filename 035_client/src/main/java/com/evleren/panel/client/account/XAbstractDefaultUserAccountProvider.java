/*
 * Adds one default account to the provider base class. Setting it swaps the stored reference and
 * then tells property listeners under DEFAULT_USER_ACCOUNT_PROPERTY_NAME, passing the previous and
 * the new account.
 */
package com.evleren.panel.client.account;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class XAbstractDefaultUserAccountProvider extends XAbstractUserAccountProvider implements XDefaultUserAccountProvider {
	private static final Logger logger = LoggerFactory.getLogger(XAbstractDefaultUserAccountProvider.class);
	
	private XUserAccount defaultUserAccount;
	
	protected void setDefaultUserAccount(XUserAccount userAccount) {
		logger.debug("Setting default user account for user {} to {}", this.user, userAccount);
		XUserAccount oldDefaultUserAccount;
		oldDefaultUserAccount = this.defaultUserAccount;
		this.defaultUserAccount = userAccount;
		// PropertyChangeSupport fires nothing when the old and new values are equal and non-null,
		// so setting the same account again notifies no one.
		propertyChangeSupport.firePropertyChange(DEFAULT_USER_ACCOUNT_PROPERTY_NAME, oldDefaultUserAccount, userAccount);
	}
	
	@Override
	public XUserAccount getDefaultUserAccount() {
		return defaultUserAccount;
	}
}
