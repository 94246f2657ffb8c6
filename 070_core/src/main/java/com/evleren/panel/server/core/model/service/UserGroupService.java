/*
 * Read access to user groups, looked up by id, configuration id or display name, or fetched all
 * together. Callers can also register listeners for changes to the group collection.
 */
package com.evleren.panel.server.core.model.service;

import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.core.model.UserGroup;

import java.util.Collection;

public interface UserGroupService {
    
    public UserGroup getById(String id);
    
    public UserGroup getByConfigurationId(String id);

    public UserGroup getByDisplayName(String displayName);
    
    public UserGroup getAllGroup();
    
    public Collection<UserGroup> getAll();
    
    public void addCollectionChangeListener(CollectionChangeListener listener);
    
    public void removeCollectionChangeListener(CollectionChangeListener listener);
}
