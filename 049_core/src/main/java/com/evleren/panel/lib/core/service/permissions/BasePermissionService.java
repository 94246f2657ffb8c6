/*
 * Decides whether a user may perform a keyed action on a target from the permission definitions in
 * a CoreServerModel, and tells registered listeners when that answer may have changed.
 * setCoreModel subscribes this object to the model's "permission" collection and
 * "permissionsEnabled" property, and loadUser subscribes it to a user's owned-permission
 * collection. Those collection events keep childToParentMap current: it maps a target's permission
 * id to the permission ids of the users that own it, and can() reads it for owner and parent
 * exceptions. Listeners are stored per user and key, and each relevant change reruns can() for
 * them and passes the result to permissionModified.
 */
package com.evleren.panel.lib.core.service.permissions;

import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObjectWrapper;
import com.evleren.panel.lib.core.model.CoreServerModel;
import com.evleren.panel.lib.core.model.LivePermissionDefinition;
import com.evleren.panel.lib.core.model.LivePermissionTarget;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserGroup;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasePermissionService implements PermissionService, PropertyChangeListener, CollectionChangeListener {
    
    private static final Logger logger = LoggerFactory.getLogger(BasePermissionService.class);
    
    /**
     * Never modified. ConcurrentMap.remove(key, value) removes only when the stored value equals
     * the given one, and Set equality compares contents, so comparing against this empty set drops
     * a childToParentMap entry only once its parent set is empty.
     */
    private static final Set<String> emptyComparisonSet = new HashSet<String>();
    
    /**
     * Null until setCoreModel is called, and while it is null can() grants everything.
     */
    protected CoreServerModel model;

    // Users -> Keys -> Listeners
    private final ConcurrentMap<User, ConcurrentMap<String, Set<Listener>>> listeners =
        new ConcurrentHashMap<User, ConcurrentMap<String, Set<Listener>>>();
    
    // Child ID -> Parent IDs
    private final ConcurrentMap<String, Set<String>> childToParentMap = new ConcurrentHashMap<String, Set<String>>();
    
    /**
     * Unsubscribes from the previous model before subscribing to the new one, so swapping models
     * leaves this registered on one model only; passing null just detaches.
     */
    public void setCoreModel(CoreServerModel model) {
        if (this.model != null) {
            this.model.removeCollectionChangeListener("permission", this);
            this.model.removePropertyChangeListener("permissionsEnabled", this);
        }
        this.model = model;
        if (this.model != null) {
            this.model.addCollectionChangeListener("permission", this);
            this.model.addPropertyChangeListener("permissionsEnabled", this);
        }
    }

    @Override
    public boolean can(User user, String key) {
        
        // This is the same as checking if they have permission to do this to themselves
        return can(user, key, user);
    }

    /**
     * A definition naming the user wins outright; otherwise one definition per matching group is
     * collected. Each collected definition is flipped if the target matches one of its exceptions.
     * Any non-all-users definition that comes out allowed grants access. Otherwise the all-users
     * definition's outcome decides, or false if none was collected.
     */
    @Override
    public boolean can(User user, String key, LivePermissionTarget target) {
        logger.debug("Checking permission for {} to {} to {}", user, key, target);
        
        // If any of these conditions fails, the method falls through to the unconditional true at
        // the end.
        if (model != null && model.isPermissionsEnabled() && model.getPermissions().size() != 0) {
            // Get all the permissions with the specified key
            IndexedCollection<LivePermissionDefinition> keyDefs =
                    model.getPermissions().filter("key", key);
            if (keyDefs.size() == 0) {
                logger.debug("\tNo permissions defined with that key.");
                // No permissions with the specified key, user has permission
                return true;
            }
            Set<LivePermissionDefinition> defs = new HashSet<LivePermissionDefinition>();
            
            // First, we want to find if there are any permissions for subjects in this set with this key
            // We're going to pull them all out so we can check for exceptions.
            
            // Get all the permissions with this key that are set for this user
            IndexedCollection<LivePermissionDefinition> userDefs =
                keyDefs.filter("subjectId", user.getConfigurationId());
            // Group definitions are consulted only when no definition names the user, and for each
            // subject only the first definition the filter yields is used.
            if (userDefs.size() <= 0) {
                // Get all the permissions with this key that are set for groups
                for (UserGroup group : user.getUserGroups()) {
                    // The all-users group is skipped only if an earlier group in iteration order
                    // already contributed a definition; if it comes first it is still collected.
                    if ((defs.size() > 0) && group.getConfigurationId().equals(UserGroup.allUserGroupConfigId)) {
                        // We've found groups already, skip the every user permission setting
                        continue;
                    }
                    IndexedCollection<LivePermissionDefinition> groupDefs =
                            keyDefs.filter("subjectId", group.getConfigurationId());
                    
                    if (groupDefs.size() > 0) {
                        logger.debug("\tFound key for that user in a group: {}", group.getDisplayName());
                        defs.add(groupDefs.iterator().next());
                    }
                }
            } else {
                logger.debug("\tFound key for that user. ");
                defs.add(userDefs.iterator().next());
            }
            if (defs.isEmpty()) {
                logger.debug("\tNo permissions defined that may apply to user.");
                // This permission is not defined for this user or group, so user has permission for this key
                return true;
            }
            
            // A null target is looked up under an empty id.
            String targetId = target == null ? "" : target.getPermissionId();
            
            boolean allUsersAllowed = false;
            
            // Permission ids of the target's owners, or null when no ownership mapping exists for
            // it.
            Set<String> targetParents = childToParentMap.get(targetId);
            
            for (LivePermissionDefinition def : defs) {
                boolean exception = false;
                if (def.getExceptions().contains(targetId)) {
                    logger.debug("\tFound exception: {}", targetId);
                    exception = true;
                } else if ((target instanceof User) || (targetParents != null)) {
                    exceptionLoop: for (String exceptionId : def.getExceptions()) {
                        UserGroup userGroup = model.getUserGroups().get("configurationId", exceptionId);
                        // A User target that belongs to a group listed as an exception counts as
                        // an exception.
                        if ((userGroup != null) && (target instanceof User)) {
                            if (userGroup.getUsers().containsIndex("configurationId", targetId)) {
                                logger.debug("\tFound user based user group exception: {}", targetId);
                                exception = true;
                                break; 
                            }
                        }
                        // The owned marker matches when the checking user's permission id is among
                        // the target's owners. An exception id equal to an owner's id also
                        // matches, as does a listed group whose users index an owner's id.
                        if (targetParents != null) {
                            // This exception id stands for the owner of the target
                            if (exceptionId.equals(LivePermissionTarget.OWNED_PERMISSION_ID)
                                    && targetParents.contains(user.getPermissionId())) {
                                logger.debug("\tFound owned exception: {}", targetId);
                                exception = true;
                                break; 
                            }
                            if (targetParents.contains(exceptionId)) {
                                logger.debug("\tFound parent exception: {}", targetId);
                                exception = true;
                                break;
                            } else if (userGroup != null) {
                                for (String parentId : targetParents) {
                                    if (userGroup.getUsers().containsIndex("configurationId", parentId)) {
                                        logger.debug("\tFound parent based user group exception: {}", targetId);
                                        exception = true;
                                        // The labeled break leaves the whole exception loop, not
                                        // just the owner loop.
                                        break exceptionLoop;
                                    }
                                }
                            }
                        }
                    }
                }
                if (!exception) {
                    logger.debug("Found no exception: '{}'", targetId);
                }
                
                // This is either an exception, or its not, but we allow the user to define the
                // meaning for the non-default case (i.e the exception defines a restriction and we
                // don't want the handling developer to have to reverse the logic.
                boolean allowed = def.isAllowed() ^ exception;
                
                // The all-users outcome is only recorded, so a specific user or group definition
                // that allows can still win later in the loop. A specific definition that denies
                // does not return, which leaves the decision to this fallback.
                if (def.getSubjectId().equals(UserGroup.allUserGroupConfigId)) {
                    allUsersAllowed = allowed;
                } else if (allowed) {
                    logger.debug("\tFound user/group that allows: {}", def);
                    return true;
                }
            }
            
            logger.debug("Using all users definition: {}", allUsersAllowed);
            
            // False when no all-users definition was collected, for example when a user-specific
            // definition denies.
            return allUsersAllowed;
        }
        logger.debug("\tPermissions disabled, no permissions defined, or no model set yet.");
        
        return true;
    }

    @Override
    public void addPermissionListener(User user, String key, PermissionService.PermissionListener listener) {
        addPermissionListener(user, key, listener, user);
    }

    /**
     * Each call wraps the callback in a new Listener, and Listener keeps identity equality.
     * Registering the same callback twice therefore yields two entries, and both are notified.
     */
    @Override
    public void addPermissionListener(User user, String key, PermissionListener listener,
            LivePermissionTarget target) {
        Listener l = new Listener(user, key, listener, target);
        logger.debug("Adding listener: {}", l);
        getKeyListeners(user, key).add(l);
    }
    
    /**
     * Records each already-owned permission id as owned by this user, then subscribes so that
     * later additions and removals in the owned collection arrive through collectionChange.
     */
    public void loadUser(User user) {
        // Load/register user
        for (ModelObjectWrapper ownedPermId : user.getCollection(
                "com.evleren.panel.user.collection.permission.owned", ModelObjectWrapper.class)) {
            addPermissionOwnershipMapping(user.getPermissionId(), (String) ownedPermId.getObject());
        }
        user.addCollectionChangeListener("com.evleren.panel.user.collection.permission.owned", this);
    }
    
    /**
     * Reverses loadUser: it unsubscribes first, then drops the ownership mappings for every
     * currently owned id.
     */
    public void unloadUser(User user) {
        user.removeCollectionChangeListener("com.evleren.panel.user.collection.permission.owned", this);
        for (ModelObjectWrapper ownedPermId : user.getCollection(
                "com.evleren.panel.user.collection.permission.owned", ModelObjectWrapper.class)) {
            removePermissionOwnershipMapping(user.getPermissionId(), (String) ownedPermId.getObject());
        }
    }

    @Override
    public void removePermissionListener(User user, String key, PermissionService.PermissionListener listener) {
        removePermissionListener(user, key, listener, user);
    }
    
    /**
     * Both mapping methods share this object's lock, so an add cannot put a parent into a set that
     * a concurrent removal is dropping from the map.
     */
    private synchronized void addPermissionOwnershipMapping(String parentId, String childId) {
        logger.debug("Registering permission ownership mapping parentId:{} childId:{}", parentId, childId);
        Set<String> parentSet = childToParentMap.get(childId);
        if (parentSet == null) {
            // A copy-on-write set lets can() iterate owners without taking the lock.
            Set<String> newParentSet = new CopyOnWriteArraySet<String>();
            // putIfAbsent keeps whichever set reached the map first.
            Set<String> existingParentSet = childToParentMap.putIfAbsent(childId, newParentSet);
            parentSet = existingParentSet == null ? newParentSet : existingParentSet;
        }
        parentSet.add(parentId);
    }
    
    private synchronized void removePermissionOwnershipMapping(String parentId, String childId) {
        logger.debug("UnRegistering permission ownership mapping parentId:{} childId:{}", parentId, childId);
        Set<String> parentSet = childToParentMap.get(childId);
        if (parentSet != null) {
            parentSet.remove(parentId);
            // Removes the entry only if the set is now empty; if other owners remain, the entry
            // stays.
            childToParentMap.remove(childId, emptyComparisonSet);
        }
        
    }

    /**
     * Matches entries by target equality and callback identity and removes every match. Removing
     * while iterating is allowed because the set is backed by a ConcurrentHashMap. The elapsed
     * time is logged in milliseconds: 2,500,000 ns divided by 1E06 logs 2.5.
     */
    @Override
    public void removePermissionListener(User user, String key, PermissionService.PermissionListener listener,
            LivePermissionTarget target) {
        long start = System.nanoTime();
        Set<Listener> listeners = getKeyListeners(user, key);
        
        for (Listener l : listeners) {
            if (l.getTarget().equals(target) && (l.getListener() == listener)) {
                listeners.remove(l);
            }
        }
        logger.info("It took {}ms to remove one permission listener", (System.nanoTime() - start) / 1E06);
    }

    /**
     * Reruns can() for every registered listener of every user and notifies each, whether or not
     * the result changed; other property names are ignored.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        
        if (event.getPropertyName().equals("permissionsEnabled")) {
            for (Map<String, Set<Listener>> map : listeners.values()) {
                for (Set<Listener> set : map.values()) {
                    for (Listener listener : set) {
                        // Recompute the permission
                        boolean allowed = can(listener.getUser(), listener.getKey(), listener.getTarget());
                        
                        // Notify the listener
                        listener.getListener().permissionModified(listener.getUser(), listener.getKey(), allowed, listener.getTarget());
                    }
                }
            }
            return;
        }
    }
    
    /**
     * Events are told apart by shape. A User value means a user was added or removed, and a User
     * source on the owned collection means ownership changed. Anything else is taken to be a
     * change in the model's permission collection.
     */
    @Override
    public void collectionChange(CollectionChangeEvent event) {

        logger.debug("Collection change event: {}", event);
        if (event.getValue() instanceof User) {
            // User collection was modified
            User user = (User) event.getValue();
            // Any type other than ADD is handled as a removal.
            if (event.getType() == CollectionChangeEvent.Type.ADD) {
                loadUser(user);
            } else {
                unloadUser(user);
            }
            return;
        }
        if ((event.getSource() instanceof User) && 
                event.getCollectionName().equals("com.evleren.panel.user.collection.permission.owned")) {
            // permission user object owned collection modification
            User user = (User) event.getSource();
            // Elements of the owned collection wrap the owned target's permission id as a String.
            String childId = (String) ((ModelObjectWrapper) event.getValue()).getObject();
            
            if (event.getType() == CollectionChangeEvent.Type.ADD) {
                addPermissionOwnershipMapping(user.getPermissionId(), childId);
            } else {
                removePermissionOwnershipMapping(user.getPermissionId(), childId);
            }
            
            // Permission ownership changed, trigger those permission owner denoted objects that
            // have owner exceptions assigned to the user 
            ConcurrentMap<String, Set<Listener>> userListeners = listeners.get(user);
            Set<String> userModified = new HashSet<String>();
            // A definition listing this user's permission id as an exception can affect any user
            // whose target this user owns, through the parent exception in can(). Its key is
            // therefore queued for all users. A definition with the owned marker depends only on
            // the checking user's own ownership, so only this user's listeners for that key are
            // rerun.
            for (LivePermissionDefinition permDef : model.getPermissions()) {
                if (permDef.getExceptions().contains(user.getPermissionId())) {
                    userModified.add(permDef.getKey());
                    continue;
                }
                if (permDef.getExceptions().contains(LivePermissionTarget.OWNED_PERMISSION_ID) && (userListeners != null)) {
                    Set<Listener> listeners = userListeners.get(permDef.getKey());
                    if (listeners != null) {
                        for (Listener listener : listeners) {
                            boolean allowed = can(listener.getUser(), permDef.getKey(), listener.getTarget());
                            // Notify the listener
                            listener.getListener().permissionModified(listener.getUser(), permDef.getKey(), allowed, listener.getTarget());
                        }
                    }
                }
            }
            // Reruns every user's listeners that are registered under a queued key.
            if (!userModified.isEmpty()) {
                // Propagate owner exception change to all listeners
                for (ConcurrentMap<String, Set<Listener>> permissionListeners : listeners.values()) {
                    for (Map.Entry<String, Set<Listener>> entry : permissionListeners.entrySet()) {
                        if (userModified.contains(entry.getKey())) {
                            Set<Listener> listeners = entry.getValue();
                            if (listeners != null) {
                                for (Listener listener : listeners) {
                                    boolean allowed = can(listener.getUser(), entry.getKey(), listener.getTarget());
                                    // Notify the listener
                                    listener.getListener().permissionModified(listener.getUser(), entry.getKey(), allowed, listener.getTarget());
                                }
                            }
                        }
                    }
                }
            }
            return;
        }
        
        // Permission model updated 
        // Fire related permission listeners
        LivePermissionDefinition definition = (LivePermissionDefinition) event.getValue();

        if (model.getUsers().containsIndex("configurationId", definition.getSubjectId())) {
            // User added or removed
            User user = model.getUsers().get("configurationId", definition.getSubjectId());
            firePermissionChangeEvent(user, definition);
        } else if (model.getUserGroups().containsIndex("configurationId", definition.getSubjectId())) {
            // Group added or removed
            UserGroup group = model.getUserGroups().get("configurationId", definition.getSubjectId());
            // Members with their own definition for this key are skipped, since can() ignores
            // group definitions for such users.
            for (User user : group.getUsers()) {
                // Check to see if user already has a permission entered that will override the group 
                IndexedCollection<LivePermissionDefinition> userDefinitions = model.getPermissions()
                        .filter("subjectId", user.getPermissionId())
                        .filter("key", definition.getKey());
                if (userDefinitions.size() == 0) {
                    firePermissionChangeEvent(user, definition);
                }
            }
            // TODO: Also find all users who are not explicitly in the groups but have all users settings
            // and fire the event for them
        } else {
            logger.error("Invalid permission subject id: {}", definition.getSubjectId());
        }
    }
    
    /**
     * Reruns can() for each of the user's listeners on the definition's key. Each callback runs in
     * its own try, so one failure is logged and the remaining listeners are still notified.
     */
    private void firePermissionChangeEvent(User user, LivePermissionDefinition definition) {
        // Fire all listeners for this user and permission key
        for (Listener listener : getKeyListeners(user, definition.getKey())) {
            try {
                // Recompute the permission
                boolean allowed = can(user, definition.getKey(), listener.getTarget());
                logger.debug("Firing permission change event: [u={},key={},allowed={},target={}]",
                        user, definition.getKey(), allowed, listener.getTarget());
                // Notify the listener
                listener.getListener().permissionModified(user, definition.getKey(), allowed, listener.getTarget());
            } catch (Throwable t) {
                logger.error("Exception thrown while firing permission listener: ", t);
            }
        }
    }

    /**
     * Get-or-create: putIfAbsent makes concurrent callers end up with the same set, so a listener
     * added by one caller is not lost. Lookups and removals also go through here, so they leave
     * empty entries behind.
     */
    private Set<Listener> getKeyListeners(User user, String key) {
        ConcurrentMap<String, Set<Listener>> map = getUserMap(user);
        Set<Listener> result = map.get(key);
        if (result == null) {
            Set<Listener> value = Collections.newSetFromMap(new ConcurrentHashMap<Listener, Boolean>());
            result = map.putIfAbsent(key, value);
            if (result == null) {
                result = value;
            }
        }
        return result;
    }
    
    /**
     * The same get-or-create pattern, applied to the per-user map from key to listener set.
     */
    private ConcurrentMap<String, Set<Listener>> getUserMap(User user) {
        ConcurrentMap<String, Set<Listener>> result = listeners.get(user);
        if (result == null) {
            ConcurrentMap<String, Set<Listener>> value = new ConcurrentHashMap<String, Set<Listener>>();
            result = listeners.putIfAbsent(user, value);
            if (result == null) {
                result = value;
            }
        }
        return result;
    }
    
    /**
     * An immutable registration record. equals and hashCode are not overridden, so listener sets
     * compare entries by identity.
     */
    public class Listener {
        
        private final User user;
        private final String key;
        private final PermissionService.PermissionListener listener;
        private final LivePermissionTarget target;
        
        public Listener(User user, String key, PermissionListener listener, LivePermissionTarget target) {
            super();
            this.user = user;
            this.key = key;
            this.listener = listener;
            this.target = target;
        }

        public User getUser() {
            return user;
        }

        public String getKey() {
            return key;
        }

        public PermissionListener getListener() {
            return listener;
        }

        public LivePermissionTarget getTarget() {
            return target;
        }

        @Override
        public String toString() {
            return new StringBuilder("Listener [user=").append(user).append(", key=").append(key)
                    .append(", listener=").append(listener).append(", target=").append(target).append("]")
                    .toString();
        }
    }

}
