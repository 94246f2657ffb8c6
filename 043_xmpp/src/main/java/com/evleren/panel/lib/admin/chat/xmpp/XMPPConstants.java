package com.evleren.panel.lib.admin.chat.xmpp;

/**
 * Constants class used by XMPPChatDriver.
 */
public class XMPPConstants {

	/** Id being sent from GUI clients for retrieving XMPP Config from server. */
	public static final String XMPP_CONFIG_REQUEST_ID = "com.evleren.panel.chat.xmpp.config.request";

	/** Parameter name being used to send XMPP Config to GUI clients. */
	public static final String XMPP_LOGIN_CONFIG_PARAM = "com.evleren.panel.chat.xmpp.config.login";

	/** Id used for registering XMPPChatDriver. */
	public static final String XMPP_CHAT_DRIVER_ID = "com.evleren.panel.server.core.chat.xmpp.driver.XMPPChatDriver";

}
