package com.evleren.panel.lib.xmpp;

/**
 * Constants shared by the XMPP configuration and its REST provider.
 */
public class XMPPConstants {

	/**
	 * Key the XMPP profile passwords are encrypted with where they are stored or shown.
	 */
	public static final String PASSWORD_KEY = "com.evleren.panel.xmpp.profile.password";

}
