/*
 * Provides call-related actions for one user. startup takes that user from its properties, and
 * each listener that registers gets its own new set of six actions, recorded against it.
 * unregister takes that recorded set back out, so the listener is told of the removal of exactly
 * the same action instances it was given.
 */
package com.evleren.panel.client.pbx.user.action;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.user.action.UserAction;
import com.evleren.panel.client.user.action.UserActionListener;
import com.evleren.panel.client.user.action.UserActionProvider;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.util.BPConcurrentHashMap;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PbxUserActionProvider implements UserActionProvider {

    private static final Logger logger = LoggerFactory.getLogger(PbxUserActionProvider.class);
    private User user;
    
    private final Map<UserActionListener,Set<UserAction>> listenerToActions =
            new BPConcurrentHashMap<UserActionListener,Set<UserAction>>();
    
    public PbxUserActionProvider() {
        super();
    }

    /**
     * Must run before any listener registers; without it the actions are built with a null user.
     */
    public void startup(Map<String, Object> properties) {
        Object userObj = properties.get("user");
        if (!(userObj instanceof User)) {
            throw new IllegalArgumentException("No User provided.");
        }
        this.user = (User) userObj;
        logger.debug("Starting up PbxUserActionProvider [user={}]", user);
    }

    public void registerUserActionListener(UserActionListener listener) {
        logger.debug("Registering UserActionListener: [user={},listener={}]", user, listener);
        final ClientRootUI rootUI = listener.getApp();

        // A new set for each listener, so no action instance is shared between listeners.
        final Set<UserAction> actions = new CopyOnWriteArraySet<UserAction>();
        
        actions.add(new UserAgentAction(rootUI, listener));
        actions.add(new UserEmailAction(rootUI, user));
        actions.add(new UserOriginateAction(listener, user));
        actions.add(new UserDndAction(rootUI, listener));
        actions.add(new UserVoicemailAction(rootUI, listener, user));
        actions.add(new PbxUserActionDrop(listener, rootUI));
        
        // The set is stored before any callback runs, so a listener that unregisters from inside
        // userActionAdded still finds its actions recorded.
        listenerToActions.put(listener, actions);
        for (UserAction action : actions) {
            listener.userActionAdded(action);
        }
    }

    public void unregisterUserActionListener(UserActionListener listener) {
        logger.debug("Unregistering UserActionListener: [user={},listener={}]", user, listener);
        Set<UserAction> actions  = listenerToActions.remove(listener);
        // the listener may not be registered (or was already unregistered)
        if (actions == null) {
            return;
        }
        for (UserAction action : actions) {
            listener.userActionRemoved(action);
        }
    }
}
