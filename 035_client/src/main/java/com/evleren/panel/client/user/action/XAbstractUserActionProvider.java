/*
 * Base for providers that keep the user actions offered for one user. startup takes the
 * ClientRootUI and the User from the factory properties, checks their types and passes them to
 * init. addUserAction and removeUserAction keep the set, each action's init or destroy call and
 * the collection change events in step. shutdown removes every action through that same path
 * before destroying the provider.
 */
package com.evleren.panel.client.user.action;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.XAbstractUserAccountObject;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.core.model.User;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class XAbstractUserActionProvider extends XAbstractUserAccountObject implements XUserActionProvider {
    
    private static final Logger logger = LoggerFactory.getLogger(XAbstractUserActionProvider.class);
    
    /**
     * Copy-on-write set, so shutdown can remove entries while iterating over a snapshot of it;
     * adding an action already present leaves the set unchanged.
     */
    protected Set<XUserAction> userActions = new CopyOnWriteArraySet<XUserAction>();
    
    public void startup(Map<String, Object> properties) {
        logger.debug("Starting XUserActionProvider");
        Object appObj = properties.get(XUserActionProvider.APPLICATION_FACTORY_KEY);
        // instanceof is also false for null, so a missing entry throws here before init runs.
        if (!(appObj instanceof ClientRootUI)) {
            throw new IllegalArgumentException("No ClientApplication provided.");
        }
        ClientRootUI app = (ClientRootUI)appObj;
        
        Object userObj = properties.get(XUserActionProvider.USER_FACTORY_KEY);
        if (!(userObj instanceof User)) {
            throw new IllegalArgumentException("No User provided.");
        }
        User user = (User)userObj;
        
        logger.debug("Starting XUserActionProvider with application {} and user {}", app, user);
        
        init(app, user);
    }
    
    public void shutdown() {
        for (XUserAction userAction : userActions) {
            removeUserAction(userAction);
        }
        destroy();
    }
    
    @Override
    public Set<XUserAction> getUserActions() {
        return userActions;
    }
    
    protected void addUserAction(XUserAction userAction) {
        logger.debug("Adding user action {}", userAction);
        userActions.add(userAction);
        // The action is initialised before the ADD event fires, so listeners receive a ready
        // action.
        userAction.init(rootUI, user);
        collectionChangeSupport.fireCollectionChange(CollectionChangeEvent.Type.ADD, XUserActionProvider.USER_ACTION_COLLECTION_NAME, userAction);
    }
    
    protected void removeUserAction(XUserAction userAction) {
        logger.debug("Removing user action {}", userAction);
        userActions.remove(userAction);
        // REMOVE fires before destroy, so listeners still get the action before it is torn down.
        collectionChangeSupport.fireCollectionChange(CollectionChangeEvent.Type.REMOVE, XUserActionProvider.USER_ACTION_COLLECTION_NAME, userAction);
        userAction.destroy();
    }
    
}
