/*
 * Converts four queue requests into asterisk-java manager actions wrapped in a
 * ManagerMessageRequest addressed by an Asterisk server hash id: logging an extension into a
 * queue, logging an agent out, pausing an agent and setting an agent's penalty. Each path resolves
 * live PBX objects (extension, queue, agent) from the PBX model. When a requesting user id is
 * given, it checks that user's permissions against those objects. It then maps them to Asterisk
 * objects through the driver's device or queue driver. Lookup failures raise ActionException, and
 * refused permissions raise the unchecked AccessControlException, which is undeclared and so
 * passes any catch that handles ActionException alone.
 */
package com.evleren.panel.server.core.asterisk.action;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionConfiguration;
import com.evleren.panel.lib.asterisk.model.AsteriskQueue;
import com.evleren.panel.lib.asterisk.model.AsteriskQueueMember;
import com.evleren.panel.lib.asterisk.request.ManagerMessageRequest;
import com.evleren.panel.lib.core.model.CoreServerModel;
import com.evleren.panel.lib.core.model.LivePermissionTarget;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.Agent;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.PBXModel;
import com.evleren.panel.lib.pbx.model.Queue;
import com.evleren.panel.lib.pbx.request.ActionException;
import com.evleren.panel.lib.pbx.request.queue.QueueAgentLogoutRequest;
import com.evleren.panel.lib.pbx.request.queue.QueueAgentPauseRequest;
import com.evleren.panel.lib.pbx.request.queue.QueueAgentPenaltyRequest;
import com.evleren.panel.lib.pbx.request.queue.QueueExtensionLoginRequest;
import com.evleren.panel.lib.pbx.request.queue.QueueRequest;
import com.evleren.panel.server.core.api.framework.permission.CoreServerPermissionService;
import com.evleren.panel.server.core.asterisk.driver.AsteriskDriver;

import java.security.AccessControlException;

import org.asteriskjava.manager.action.QueueAddAction;
import org.asteriskjava.manager.action.QueuePauseAction;
import org.asteriskjava.manager.action.QueuePenaltyAction;
import org.asteriskjava.manager.action.QueueRemoveAction;

public class QueueActionHandler {

    /**
     * Passed to the permission check in place of an agent's extension when the agent has none, so
     * the check still runs against a non-null target.
     */
    private static final LivePermissionTarget fauxPermissionTarget = new LivePermissionTarget() {
        @Override
        public String getPermissionId() {
            return "";
        }
    };

    private final AsteriskDriver mainAsteriskDriver;
    private final CoreServerModel coreServerModel;
    private final CoreServerPermissionService permissionService;


    public QueueActionHandler(AsteriskDriver mainAsteriskDriver) {
        this.mainAsteriskDriver = mainAsteriskDriver;
        this.coreServerModel = mainAsteriskDriver.getAsteriskManager().getCoreServerModelService().getCoreServerModel();
        this.permissionService = mainAsteriskDriver.getAsteriskManager().getPermissionEngineService();
    }

    private PBXModel getPbxModel() {
        return mainAsteriskDriver.getAsteriskManager().getPbxModelService().getCoreServerPbxModel();
    }

    /**
     * Returns null for any QueueRequest subtype not listed here; the returned request is only
     * built, not sent.
     */
    public ManagerMessageRequest handle(QueueRequest queueRequest) throws ActionException {
        if (queueRequest instanceof QueueExtensionLoginRequest)
        {
            return handle((QueueExtensionLoginRequest)queueRequest);
        }
        else if (queueRequest instanceof QueueAgentLogoutRequest)
        {
            return handle((QueueAgentLogoutRequest)queueRequest);
        }
        else if (queueRequest instanceof QueueAgentPauseRequest)
        {
            return handle((QueueAgentPauseRequest)queueRequest);
        }
        else if (queueRequest instanceof QueueAgentPenaltyRequest)
        {
            return handle((QueueAgentPenaltyRequest)queueRequest);
        }


        return null;
    }

    private ManagerMessageRequest handle(QueueExtensionLoginRequest queueExtensionLoginRequest) throws ActionException {
        // Order of work for a login: resolve the extension and the queue, check permissions if a
        // user is given, map both to Asterisk objects, then build the QueueAddAction.
        Extension extension = getPbxModel().getExtensions().get("id", queueExtensionLoginRequest.getExtensionId());
        if (extension == null)
            throw new ActionException("Failed to locate extension");

        Queue queue = getPbxModel().getQueues().get("id", queueExtensionLoginRequest.getQueueId());
        if (queue == null)
            throw new ActionException("Failed to locate queue");

        //User is optional. Without one, the permission checks are skipped.
        if (queueExtensionLoginRequest.getRequestingUserId() != null) {
            User requestingUser = coreServerModel.getUsers().get("id", queueExtensionLoginRequest.getRequestingUserId());
            if (requestingUser == null)
                throw new ActionException("Failed to locate user with id " + queueExtensionLoginRequest.getRequestingUserId());

            // Both the extension and the queue must pass the "agentLogin" check; either refusal
            // aborts the login.
            if (!permissionService.can(requestingUser, "agentLogin", extension))
                throw new AccessControlException("You don't have permission to log into a queue from that extension.");

            if (!permissionService.can(requestingUser, "agentLogin", queue))
                throw new AccessControlException("You don't have permission to log into that queue.");
        }

        // The extension's Asterisk configuration supplies the member interface, the state
        // interface and the name, as well as the initial pause state and penalty.
        AsteriskExtensionConfiguration asteriskExtensionConfiguration = mainAsteriskDriver.getDeviceDriver().getAsteriskExtensionConfigurationFromExtension(extension);
        if (asteriskExtensionConfiguration == null)
            throw new ActionException("Failed to locate the asterisk extension configuration");

        AsteriskQueue asteriskQueue = mainAsteriskDriver.getQueueDriver().getAsteriskQueueFromQueue(queue);
        if (asteriskQueue == null)
            throw new ActionException("Failed to locate the relative Asterisk queue");

        //Build the request
        String agentInterface = !asteriskExtensionConfiguration.getAgentLocation().equals("")
                ? asteriskExtensionConfiguration.getAgentLocation() : asteriskExtensionConfiguration.getPeer();
        // An empty value falls back to the peer, just as the interface above does. For example,
        // with agentLocation "", agentInterface "" and a peer P, both the interface and the state
        // interface become P.
        String agentStateInterface = !asteriskExtensionConfiguration.getAgentInterface().equals("")
                ? asteriskExtensionConfiguration.getAgentInterface(): asteriskExtensionConfiguration.getPeer();
        // An empty agent name is turned into null before it is set as the member name.
        String agentName = !asteriskExtensionConfiguration.getAgentName().equals("") ?
                asteriskExtensionConfiguration.getAgentName() : null;

        QueueAddAction queueAddAction = new QueueAddAction();
        queueAddAction.setQueue(asteriskQueue.getName());
        queueAddAction.setInterface(agentInterface);
        queueAddAction.setStateInterface(agentStateInterface);
        queueAddAction.setMemberName(agentName);

        // The initial pause state and penalty come from the extension's configuration, not from
        // the request.
        queueAddAction.setPaused(asteriskExtensionConfiguration.isAgentPaused());
        queueAddAction.setPenalty(asteriskExtensionConfiguration.getAgentPenalty());

        // The action is addressed to the server that hosts the Asterisk queue found above.
        return new ManagerMessageRequest(asteriskQueue.getAsteriskServerHashId(), queueAddAction);
    }

    private ManagerMessageRequest handle(QueueAgentLogoutRequest queueAgentLogoutRequest) throws ActionException {
        Queue queue = getPbxModel().getQueues().get("id", queueAgentLogoutRequest.getQueueId());
        if (queue == null)
            throw new ActionException("Failed to locate queue");

        // The agent is looked up among the agents of that queue only, so an agent id belonging to
        // a different queue fails here.
        Agent agent = queue.getAgents().get("id", queueAgentLogoutRequest.getAgentId());
        if (agent == null)
            throw new ActionException("Failed to locate agent in queue");

        //User is optional. Without one, the permission checks are skipped.
        if (queueAgentLogoutRequest.getRequestingUserId() != null) {
            User requestingUser = coreServerModel.getUsers().get("id", queueAgentLogoutRequest.getRequestingUserId());
            if (requestingUser == null)
                throw new ActionException("Failed to locate user with id " + queueAgentLogoutRequest.getRequestingUserId());

            Extension agentExtension = agent.getExtension();

            // Logout reuses the "agentLogin" permission, checked on the agent's extension or the
            // fallback target and then on the queue.
            if (!permissionService.can(requestingUser, "agentLogin",
                    agentExtension != null ? agentExtension : fauxPermissionTarget))
                throw new AccessControlException("You don't have permission to log out of that queue.");

            if (!permissionService.can(requestingUser, "agentLogin", queue))
                throw new AccessControlException("You don't have permission to log out of that queue.");
        }
        // The queue member supplies the queue name, the interface (its location) and the server
        // hash id for the removal action.
        AsteriskQueueMember asteriskQueueMember = mainAsteriskDriver.getQueueDriver().getAsteriskQueueMemberFromAgent(agent);
        if (asteriskQueueMember == null)
            throw new ActionException("Failed to locate the asterisk queue member");

        QueueRemoveAction queueRemoveAction = new QueueRemoveAction();
        queueRemoveAction.setQueue(asteriskQueueMember.getAsteriskQueue().getName());
        queueRemoveAction.setInterface(asteriskQueueMember.getLocation());
        return new ManagerMessageRequest(asteriskQueueMember.getAsteriskServerHashId(), queueRemoveAction);
    }

    private ManagerMessageRequest handle(QueueAgentPauseRequest queueAgentPauseRequest) throws ActionException {
        Queue queue = getPbxModel().getQueues().get("id", queueAgentPauseRequest.getQueueId());
        if (queue == null)
            throw new ActionException("Failed to locate queue");

        Agent agent = queue.getAgents().get("id", queueAgentPauseRequest.getAgentId());
        if (agent == null)
            throw new ActionException("Failed to locate agent in queue");

        //User is optional. Without one, the permission checks are skipped.
        if (queueAgentPauseRequest.getRequestingUserId() != null) {
            User requestingUser = coreServerModel.getUsers().get("id", queueAgentPauseRequest.getRequestingUserId());
            if (requestingUser == null)
                throw new ActionException("Failed to locate user with id " + queueAgentPauseRequest.getRequestingUserId());

            Extension agentExtension = agent.getExtension();

            // Pausing checks only "agentPause" on the agent's extension or the fallback target; no
            // queue-level permission is checked.
            if (!permissionService.can(requestingUser, "agentPause",
                    agentExtension != null ? agentExtension : fauxPermissionTarget))
                throw new AccessControlException("You don't have permission to pause agents on that extension.");
        }
        AsteriskQueueMember asteriskQueueMember = mainAsteriskDriver.getQueueDriver().getAsteriskQueueMemberFromAgent(agent);
        if (asteriskQueueMember == null)
            throw new ActionException("Failed to locate the asterisk queue member");

        QueuePauseAction queuePauseAction = new QueuePauseAction();
        queuePauseAction.setQueue(asteriskQueueMember.getAsteriskQueue().getName());
        queuePauseAction.setInterface(asteriskQueueMember.getLocation());
        // The pause flag comes from the request, so the same action either pauses or unpauses the
        // member.
        queuePauseAction.setPaused(queueAgentPauseRequest.isPause());
        return new ManagerMessageRequest(asteriskQueueMember.getAsteriskServerHashId(), queuePauseAction);
    }

    private ManagerMessageRequest handle(QueueAgentPenaltyRequest queueAgentPenaltyRequest) throws ActionException {
        Queue queue = getPbxModel().getQueues().get("id", queueAgentPenaltyRequest.getQueueId());
        if (queue == null)
            throw new ActionException("Failed to locate queue");

        Agent agent = queue.getAgents().get("id", queueAgentPenaltyRequest.getAgentId());
        if (agent == null)
            throw new ActionException("Failed to locate agent in queue");

        //User is optional. Without one, the permission checks are skipped.
        if (queueAgentPenaltyRequest.getRequestingUserId() != null) {
            User requestingUser = coreServerModel.getUsers().get("id", queueAgentPenaltyRequest.getRequestingUserId());
            if (requestingUser == null)
                throw new ActionException("Failed to locate user with id " + queueAgentPenaltyRequest.getRequestingUserId());

            Extension agentExtension = agent.getExtension();

            // Setting a penalty checks only "agentSetPenalty" on the agent's extension or the
            // fallback target, with no queue-level check.
            if (!permissionService.can(requestingUser, "agentSetPenalty",
                    agentExtension != null ? agentExtension : fauxPermissionTarget))
                throw new AccessControlException("You don't have permission to set the penalty of that extension.");
        }
        AsteriskQueueMember asteriskQueueMember = mainAsteriskDriver.getQueueDriver().getAsteriskQueueMemberFromAgent(agent);
        if (asteriskQueueMember == null)
            throw new ActionException("Failed to locate the asterisk queue member");

        QueuePenaltyAction queuePenaltyAction = new QueuePenaltyAction();
        queuePenaltyAction.setQueue(asteriskQueueMember.getAsteriskQueue().getName());
        queuePenaltyAction.setInterface(asteriskQueueMember.getLocation());
        // The penalty from the request is passed on unchanged, with no range check here.
        queuePenaltyAction.setPenalty(queueAgentPenaltyRequest.getPenalty());
        // Like logout and pause, this targets the server that owns the queue member rather than
        // one taken from the queue lookup.
        return new ManagerMessageRequest(asteriskQueueMember.getAsteriskServerHashId(), queuePenaltyAction);
    }
}
