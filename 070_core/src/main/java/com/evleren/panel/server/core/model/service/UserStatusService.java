/*
 * Read access to user statuses by id, by configuration id, all at once or by name. getByName
 * returns a collection, so one name may match several statuses, and change listeners attach to the
 * status collection.
 */
package com.evleren.panel.server.core.model.service;

import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.core.model.UserStatus;

import java.util.Collection;

public interface UserStatusService {

    public UserStatus getById(String id);
    
    public UserStatus getByConfigurationId(String configurationId);
    
    public Collection<UserStatus> getAll();

    public Collection<UserStatus> getByName(String name);
    
    public void addCollectionChangeListener(CollectionChangeListener listener);
    
    public void removeCollectionChangeListener(CollectionChangeListener listener);
    
}
