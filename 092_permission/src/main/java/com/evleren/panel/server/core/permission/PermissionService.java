/*
 * Declares the permission contract: answering permission edit requests, registering permissible
 * objects against their configurations, removing users and user groups, and maintaining class
 * mappings and permission descriptor sets.
 */
package com.evleren.panel.server.core.permission;

import com.evleren.panel.lib.admin.model.IPermissibleConfiguration;
import com.evleren.panel.lib.admin.model.PermissionConfigDescriptor;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserGroupConfiguration;
import com.evleren.panel.lib.admin.request.permission.PermissionEditReply;
import com.evleren.panel.lib.admin.request.permission.PermissionEditRequest;
import com.evleren.panel.lib.core.model.IPermissible;

import java.util.Set;

public interface PermissionService {

    public PermissionEditReply sendRequest(PermissionEditRequest request);

    /**
     * Pairs a configuration with an object; unregisterObject is given only the configuration.
     */
    public void registerObject(IPermissibleConfiguration pc, IPermissible object);

    public void unregisterObject(IPermissibleConfiguration pc);

    /**
     * Declares the checked Exception, so callers must catch or propagate it; removeUserGroup does
     * the same.
     */
    public void removeUser(UserConfiguration uc) throws Exception;

    public void removeUserGroup(UserGroupConfiguration ugc) throws Exception;

    /**
     * Maps a configuration class to a permissible class; removal takes only the configuration
     * class.
     */
    public void addPermissionClassMapping(Class<?> configurationClass, Class<?> permissibleClass);

    public void removePermissionClassMapping(Class<?> configurationClass);

    public void addPermissionDescriptors(Set<PermissionConfigDescriptor> descriptors);

    public void removePermissionDescriptors(Set<PermissionConfigDescriptor> descriptors);

}
