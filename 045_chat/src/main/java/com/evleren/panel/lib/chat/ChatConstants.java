package com.evleren.panel.lib.chat;

/**
 * These strings are matched by value, so changing one breaks lookups of anything stored or
 * registered under the old string.
 */
public class ChatConstants {

	/** A Constant to be used as a transport aware key for the model of the chat services. */
	public static final String CHAT_MODEL_TRANSPORT_KEY = "com.evleren.panel.chat.model";

	/** The Request id for chat requests. */
	public static final String CHAT_REQUEST_ID = "com.evleren.panel.server.core.chat.request";

	/** User parameter name for the user's chat session collection */
	public static final String USER_PARAM_CHAT_SESSION_COLLECTION = "com.evleren.panel.chat.user.param.chatsessioncollection";
	
	/** User parameter name for the chat roster for a user */
	public static final String USER_PARAM_CHAT_ROSTER = "com.evleren.panel.chat.user.param.chatroster";
	
	/** User parameter name for the chat profile for a user */
	public static final String USER_PARAM_CHAT_PROFILE = "com.evleren.panel.chat.user.param.chatprofile";
	
	/**
	 * This holds a class name only as text, so renaming that class does not update it.
	 */
	public static final String CHAT_NOTIFICATION_VIEW_FACTORY_ID = "com.evleren.panel.client.chat.notification.ChatNotificationViewFactory";

	public static final long CHAT_POPUP_TIMEOUT = 5000L;

}
