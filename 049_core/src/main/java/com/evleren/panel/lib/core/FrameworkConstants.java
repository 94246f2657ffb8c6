package com.evleren.panel.lib.core;

/**
 * Framework constants
 *
 */
public class FrameworkConstants
{
    /** User property: user displayed name. */
    public static final String USER_PARAM_DISPLAY_NAME = "com.evleren.panel.user.param.displayName";
    /** User property: user workspace configuration. */
    public static final String USER_PARAM_WORKSPACE_CONFIG = "com.evleren.panel.user.param.workspaceConfiguration";
    /** User property: notification timeout. */
    public static final String USER_PARAM_NOTIFICATION_TIMEOUT = "com.evleren.panel.user.param.notificationTimeout";                
    /** User property: notification enabled. */
    public static final String USER_PARAM_NOTIFICATION_ENABLED = "com.evleren.panel.user.param.notificationEnabled";
    
    /** User collection: owned permissions. */
    public static final String USER_COLLECTION_PERMISSION_OWNED = "com.evleren.panel.user.collection.permission.owned";

    /** Message identifier: core server notification. */
    public static final String CORE_SERVER_NOTIFICATION_REQUEST_ID = "com.evleren.panel.server.core.notification.request";

    /** Event identifier: system event. */
    public static final String SYSTEM_EVENT_ID = "com.evleren.panel.event.system";

}
