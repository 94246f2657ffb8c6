package com.evleren.panel.admin.chat.permissions;

import com.evleren.panel.admin.service.permissions.BasePermissionType;
import com.evleren.panel.admin.service.permissions.PermissionConfigurationService;
import com.evleren.panel.lib.admin.model.PermissionTarget;
import com.evleren.panel.lib.admin.model.PermissionType;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserGroupConfiguration;

import java.util.HashSet;
import java.util.Set;

/**
 * This class registers the {@link PermissionType}s with respect to the chat module.
 */
public class ChatPermissionTypeProvider {
    
    /** Permission configuration service to register the permission types */
    private PermissionConfigurationService configurationService;
    
    /**
     * Must be called before startup and shutdown, since both use this service without a null
     * check.
     */
    public void setPermissionConfigurationService(PermissionConfigurationService service) {
        this.configurationService = service;
    }
    
    /**
     * The {@link PermissionType} group for the chat module
     */
    public static final PermissionType.Group CHAT = new PermissionType.BaseGroup() {

        @Override
        public String getTitleI18nKey() {
            return "com.evleren.panel.admin.permissions.group.chat.title";
        }

        @Override
        public int getSortOrder() {
            return 10;
        }
        
    };
    
    /** Permissions targets for the chat module */
    private static final Set<Class<? extends PermissionTarget>> targets = 
            new HashSet<Class<? extends PermissionTarget>>() {
                private static final long serialVersionUID = 1736093300257019505L;
                {
                    // The chat permission can be assigned to single users and to user groups.
                    add(UserConfiguration.class);
                    add(UserGroupConfiguration.class);
                }
    };
    
    // Chat module component registered permission types
    private PermissionType chat;
    
    public void startup() {
        // The type is created only here, and shutdown removes this same instance. Calling shutdown
        // before startup passes a null field to the service.
        chat = new BasePermissionType("chat", CHAT, 0, targets);
        configurationService.addPermissionType(chat);
    }
    
    public void shutdown() {
        configurationService.removePermissionType(chat);
    }

}
