/*
 * Read access to users, looked up by id, configuration id or username, listed in full or filtered
 * by enabled state. Callers can also register listeners that follow changes to the user
 * collection.
 */
package com.evleren.panel.server.core.model.service;

import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.core.model.User;

import java.util.Collection;

public interface UserService {

    public User getById(String id);
    
    public User getByConfigurationId(String configurationId);
    
    public User getByUsername(String username);
    
    public Collection<User> getAll();
    
    public Collection<User> getEnabled();
    
    public Collection<User> getEnabled(boolean enabled);
    
    public void addCollectionChangeListener(CollectionChangeListener listener);
    
    public void removeCollectionChangeListener(CollectionChangeListener listener);
}
