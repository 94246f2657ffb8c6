/*
 * Builds the right-click menu for one extension, with up to three submenus: logging into or out of
 * queues, pausing or unpausing agents, and setting agent penalties. The constructor walks every
 * queue of the PBX model and every agent of the extension. It creates each submenu's parent item
 * only when the first child passes its permission checks, so a submenu with no children never
 * appears. Each child item is recorded in one of three maps keyed by the item, and the menu is its
 * own click listener, which uses those maps to pick the action. Login, logout and pause are sent
 * as asynchronous requests through the core server request module, and the penalty item opens a
 * dialog.
 */
package com.evleren.panel.client.pbx.account.action.ui;

import com.vaadin.server.ThemeResource;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.pbx.dashboard.ui.AgentPenaltyDialog;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.pbx.model.Agent;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.IntegerStatistic;
import com.evleren.panel.lib.pbx.model.PBXModel;
import com.evleren.panel.lib.pbx.model.Queue;
import com.evleren.panel.lib.pbx.request.queue.QueueAgentLogoutRequest;
import com.evleren.panel.lib.pbx.request.queue.QueueAgentPauseRequest;
import com.evleren.panel.lib.pbx.request.queue.QueueExtensionLoginRequest;
import com.evleren.panel.lib.vaadin.request.UIRequest;

import java.util.HashMap;
import java.util.Map;

import org.vaadin.contextmenu.ContextMenu;

/**
 * A menu for all options for an agent, for instance logging the agent in and out.
 */
public class AgentMenu extends ContextMenu implements ContextMenu.ContextMenuItemClickListener {
    private static final long serialVersionUID = -2455420883061403794L;
    private final Extension extension;
    /**
     * Maps each queue child item to its queue; on click, the queue decides whether the extension
     * is logged in or out.
     */
    private final Map<ContextMenuItem, Queue> queueMenuItems;
    /**
     * Maps each pause child item to its agent, so a click can toggle that agent's paused flag.
     */
    private final Map<ContextMenuItem, Agent> agentPauseMenuItems;
    /**
     * Maps each penalty child item to its agent, for opening the penalty dialog.
     */
    private final Map<ContextMenuItem, Agent> agentPenaltyItems;
    /**
     * Parent items are created on first use and stay null if no child passes its checks.
     */
    private ContextMenuItem queuesMenuItem;
    private ContextMenuItem pauseMenuItem;
    private ContextMenuItem penaltyMenuItem;
    /**
     * Supplies the permissions module, translated labels, the current user and the current core
     * server.
     */
    private final ClientRootUI rootUI;
    
    /**
     * Items, icons and enabled flags are set only here, from the model state at construction.
     */
    public AgentMenu(ClientRootUI app, PBXModel pbxModel, final Extension extension) {
        this.extension = extension;
        this.rootUI = app;
        this.queueMenuItems = new HashMap<>();
        this.agentPauseMenuItems = new HashMap<>();
        this.agentPenaltyItems = new HashMap<>();
        
        addItemClickListener(this);
        
        for (Queue queue: pbxModel.getQueues()) {
           addQueue(queue);
        }
        for (Agent agent: extension.getAgents()) {
            addAgent(agent);
        }
    }

    /**
     * A queue is skipped when it is disabled or when agentLogin is denied for either the queue or
     * the extension; all three checks must pass.
     */
    private void addQueue(Queue queue) {
        if (!queue.isEnabled()) {
            return;
        }
        if (!rootUI.getModule(PermissionsClientModule.class)
            .can("agentLogin", queue)) {
            return;
        }
        if (!rootUI.getModule(PermissionsClientModule.class)
            .can("agentLogin", extension)) {
            return;
        }
        if (queuesMenuItem == null) {
            queuesMenuItem = addItem(rootUI.__("com_evleren_panel_client_pbx_user_action_UserAgentAction_QueuesLabel"));
        }
        ContextMenuItem queueItem = queuesMenuItem.addItem(queue.getDisplayName());
        
        // A non-null agent means this extension is already a member of the queue. It gets the
        // check icon, and the item stays enabled only for a dynamic agent.
        Agent agent = queue.getAgents().get("extension", extension, true);
        if (agent != null) {
            queueItem.setIcon(new ThemeResource("images/check.png"));
            queueItem.setEnabled(agent.isDynamic());
        }
        queueMenuItems.put(queueItem, queue);
    }

    /**
     * Pause and penalty permissions are checked separately, so one agent can get a pause item, a
     * penalty item, both or neither.
     */
    private void addAgent(Agent agent) {
        if (rootUI.getModule(PermissionsClientModule.class)
                .can("agentPause", extension)) {
            if (pauseMenuItem == null) {
                pauseMenuItem = addItem(rootUI.__("com_evleren_panel_client_pbx_user_action_UserAgentAction_PauseLabel"));
            }

            // The label reads "(queue name) extension name", which tells apart one extension's
            // agents in different queues.
            ContextMenuItem agentPauseItem = pauseMenuItem.addItem("("
                    + agent.getQueue().getDisplayName() + ") "
                    + agent.getExtension().getDisplayName());

            // The check icon marks an agent paused at build time; clicking sends the opposite
            // state.
            if (agent.isPaused()) {
                agentPauseItem.setIcon(new ThemeResource("images/check.png"));
            }
            agentPauseMenuItems.put(agentPauseItem, agent);
        }
        if (rootUI.getModule(PermissionsClientModule.class)
            .can("agentSetPenalty", extension)) {
            if (penaltyMenuItem == null) {
                penaltyMenuItem = addItem(rootUI.__("com_evleren_panel_client_pbx_user_action_UserAgentAction_PenaltyLabel"));
            }

            // The current penalty is appended in brackets, e.g. "(Sales) 201 [2]" for a penalty of
            // 2.
            IntegerStatistic penaltyStat = (IntegerStatistic) agent.getStatistics().get("name", "penalty");
            ContextMenuItem penaltyItem = penaltyMenuItem.addItem("("
                    + agent.getQueue().getDisplayName() + ") "
                    + agent.getExtension().getDisplayName() + " [" + penaltyStat.getValue() + "]");
            agentPenaltyItems.put(penaltyItem, agent);
        }
    }

    @Override
    public void hide() {
        super.hide();
    }

    @Override
    public void contextMenuItemClicked(ContextMenuItemClickEvent event) {
        // The maps are searched in order: queue, pause, penalty. Parent items and unmapped items
        // match none of them, and the click does nothing.
        ContextMenuItem item = (ContextMenuItem) event.getSource();

        Queue queue = queueMenuItems.get(item);
        if (queue != null) {
            // Membership is looked up again at click time, so login or logout follows the current
            // model state rather than the icon.
            Agent queueAgent = queue.getAgents().get("extension", extension, true);
            if (queueAgent != null) {
                logout(queueAgent);
            } else {
                login(queue, extension);
            }
            return;
        }
        Agent agent = agentPauseMenuItems.get(item);
        if (agent != null) {
            // Sends the inverse of the paused flag at the moment of the click.
            pause(agent, !agent.isPaused());
            return;
        }
        agent = agentPenaltyItems.get(item);
        if (agent != null) {
            // A penalty is not sent from here; the dialog is opened for the agent's own queue.
            rootUI.addWindow(new AgentPenaltyDialog(rootUI, agent.getQueue(), agent));
            return;
        }
    }
    
    /**
     * Sends a login request for the extension into the queue, made as the current user.
     */
    private void login(final Queue queue, final Extension extension) {
        final Request request = new QueueExtensionLoginRequest(rootUI.getCurrentUser(), queue, extension);
        rootUI.getModule(CoreServerRequestClientModule.class)
                .asyncRequest(new UIRequest() {
            @Override
            public boolean notifyOnSuccess() {
                // Success is not announced; only the error message below is given for a failure.
                return false;
            }

            @Override
            public String getSuccessMessage() {
                return null;
            }

            @Override
            public String getRequestId() {
                // All three actions build the same request id from the current core server's id.
                return "com.evleren.panel.server.core.pbx.action-" + rootUI.getCurrentCoreServer().getId();
            }

            @Override
            public Request getRequest() {
                return request;
            }

            @Override
            public String getErrorMessage() {
                return "There was a problem logging the agent into the queue.";
            }
            
        });
    }
    
    /**
     * Sends a logout request for the agent from its own queue.
     */
    private void logout(final Agent agent) {
        final Request request = new QueueAgentLogoutRequest(rootUI.getCurrentUser(), agent.getQueue(), agent);
        rootUI.getModule(CoreServerRequestClientModule.class)
                .asyncRequest(new UIRequest() {
            @Override
            public boolean notifyOnSuccess() {
                return false;
            }

            @Override
            public String getSuccessMessage() {
                return null;
            }

            @Override
            public String getRequestId() {
                return "com.evleren.panel.server.core.pbx.action-" + rootUI.getCurrentCoreServer().getId();
            }

            @Override
            public Request getRequest() {
                return request;
            }

            @Override
            public String getErrorMessage() {
                return "There was a problem logging the agent out of the queue.";
            }
            
        });
    }
    
    /**
     * Sends a request that pauses the agent when pause is true and unpauses it when false.
     */
    private void pause(final Agent agent, final boolean pause) {
        final Request request = new QueueAgentPauseRequest(rootUI.getCurrentUser(), agent.getQueue(), agent, pause);
        rootUI.getModule(CoreServerRequestClientModule.class)
                .asyncRequest(new UIRequest() {
            @Override
            public boolean notifyOnSuccess() {
                return false;
            }

            @Override
            public String getSuccessMessage() {
                return null;
            }

            @Override
            public String getRequestId() {
                return "com.evleren.panel.server.core.pbx.action-" + rootUI.getCurrentCoreServer().getId();
            }

            @Override
            public Request getRequest() {
                return request;
            }

            @Override
            public String getErrorMessage() {
                return "There was a problem pausing/unpausing the agent.";
            }
            
        });
    }


}
