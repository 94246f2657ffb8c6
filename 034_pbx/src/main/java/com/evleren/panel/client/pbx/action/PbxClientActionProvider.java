/*
 * Supplies pbx actions to client action listeners. startup reads the client application from the
 * properties and looks up the pbx session. Each listener that registers then gets its own set of
 * action modules fetched from the application, and each action is announced to it through
 * clientActionRegistered. The per-listener sets are kept in a map so that unregistering can
 * announce the same actions as removed. startup must run before any listener registers, because
 * logging and buildActions both use the application field.
 */
package com.evleren.panel.client.pbx.action;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.action.ClientAction;
import com.evleren.panel.client.action.ClientActionListener;
import com.evleren.panel.client.action.ClientActionProvider;
import com.evleren.panel.client.pbx.FactoriedPbxClientSession;
import com.evleren.panel.client.session.SessionNotAvailableException;
import com.evleren.panel.lib.util.BPConcurrentHashMap;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides pbx actions to client action listeners.
 */
public class PbxClientActionProvider implements ClientActionProvider {

    private static final Logger logger = LoggerFactory.getLogger(PbxClientActionProvider.class);

    /**
     * The client application.
     */
    private ClientRootUI app;

    /**
     * The pbx session.
     */
    private FactoriedPbxClientSession session;

    /**
     * The actions registered per listener.
     */
    private final Map<ClientActionListener, Set<ClientAction>> actions = new BPConcurrentHashMap<ClientActionListener, Set<ClientAction>>();

    @Override
    public void startup(Map<String, Object> properties) {
        // The client application -------------------------------------------------
        Object appObj = properties.get("app");
        // instanceof is also false for null, so a missing "app" key fails here with the same
        // message.
        if (!(appObj instanceof ClientRootUI)) {
            throw new IllegalArgumentException("No ClientApplication provided.");
        }
        this.app = (ClientRootUI) appObj;

        // The main client pbx session --------------------------------------
        try {
            // The session is looked up once; the actions themselves are made per UI by their
            // component factory.
            this.session = (FactoriedPbxClientSession) app.getSessionManager().getSession("com.evleren.panel.client.pbx.session");
        } catch (SessionNotAvailableException e) {
            // The checked lookup failure is rethrown unchecked with its cause, so startup fails
            // outright instead of leaving the session unset.
            throw new IllegalStateException("PbxClientSession not available.", e);
        }

        logger.debug("{}: Starting up PbxClientActionProvider", app.hashCode());
    }

    @Override
    public void registerClientActionListener(ClientActionListener listener) {
        logger.debug("{}: Registering ClientActionListener: {}", app.hashCode(), listener);
        // Build
        final Set<ClientAction> actions = buildActions();
        // put replaces any set already stored for this listener, and the replaced actions are not
        // announced as unregistered.
        this.actions.put(listener, actions);

        // Register
        for (ClientAction action : actions) {
            listener.clientActionRegistered(action);
        }
    }

    @Override
    public void unregisterClientActionListener(ClientActionListener listener) {
        logger.debug("{}: Unregistering ClientActionListener: {}", app.hashCode(), listener);
        // The null check covers a listener that has no stored set, so only actions announced at
        // registration are announced as removed.
        Set<ClientAction> actions = this.actions.remove(listener);
        if (actions != null) {
            for (ClientAction action : actions) {
                listener.clientActionUnregistered(action);
            }
        }
    }

    /**
     * Builds a set of default client actions.
     * 
     * @return The set of this UI's client actions, as their component factory started them.
     */
    private Set<ClientAction> buildActions() {
        // CopyOnWriteArraySet keeps insertion order and drops entries equal to ones already
        // present, so listeners see these actions in the order they are added below.
        Set<ClientAction> actions = new CopyOnWriteArraySet<ClientAction>();

        actions.add(app.getModule(ClientOriginateAction.class));
        actions.add(app.getModule(ClientTransferAction.class));
        actions.add(app.getModule(ClientHoldAction.class));
        actions.add(app.getModule(ClientHangupAction.class));
        actions.add(app.getModule(ClientParkAction.class));
        actions.add(app.getModule(ClientConferenceAction.class));
        actions.add(app.getModule(ClientQueueAction.class));

        return actions;
    }

}
