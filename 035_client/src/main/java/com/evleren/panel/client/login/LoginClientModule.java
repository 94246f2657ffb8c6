package com.evleren.panel.client.login;

import com.evleren.panel.client.module.InitClientModule;
import com.evleren.panel.lib.core.model.exception.CoreAuthenticationException;

/**
 * An API for logging in/out of the system.
 *
 */
public interface LoginClientModule extends InitClientModule {
	
	/**
	 * Implementations return this from getFactoryName. REMEMBER_COOKIE_NAME names the cookie that
	 * login adds when rememberMe is true and that logout handles through clearRememberMe.
	 */
	public static final String FACTORY_NAME = "com.evleren.panel.client.module.init.login";

	/**
	 * Cookie name used for remember me function.
	 */
	public static final String REMEMBER_COOKIE_NAME = "savedSessionId";
	
	/**
	 * This logs the user into the system.
	 * @param username
	 * @param password
	 * @param rememberMe Whether to add the remember me cookie
	 * @throws CoreAuthenticationException
	 */
	public void login(String username, String password, boolean rememberMe) throws CoreAuthenticationException;
	
	/**
	 * This logs the user into the system.
	 * @param username
	 * @param password
	 * @throws CoreAuthenticationException
	 */
	public void login(String username, String password) throws CoreAuthenticationException;
	
	/**
	 * This logs the user out.
	 * @param clearRememberMe
	 * @param redirect
	 */
	public void logout(boolean clearRememberMe, boolean redirect);
	
	/**
	 * This displays the login screen.
	 */
	public void displayLoginScreen();
}
