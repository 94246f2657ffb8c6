/*
 * Keeps a panel of queue-membership items for a set of extensions, with one item for each pair of
 * extension and PBX queue, and turns user actions on those items into asynchronous pause, login,
 * logout and penalty requests. init builds the panel and asks the PBX module for the model. When
 * modelAvailable delivers it, the presenter collects the model's queues, builds items for every
 * extension passed to init, and subscribes to queue additions and removals. From then on it
 * answers queue and agent collection events, property changes on queues, extensions and agents,
 * and permission changes. It does so by rebuilding items or adjusting the visible, logged-in,
 * paused and unpaused counters and refreshing the view. Only the items of currentExtension are
 * pushed into the panel, and QueueSelectionListeners are told when the shown data or selection
 * changes.
 */
package com.evleren.panel.client.pbx.action.ui;

import com.vaadin.ui.Panel;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.ViewPresenter;
import com.evleren.panel.client.pbx.action.ui.UserQueueSelectionPanel.QueueSelectionItem;
import com.evleren.panel.client.pbx.model.PbxModelClientModule;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.core.model.LivePermissionTarget;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.service.permissions.PermissionService;
import com.evleren.panel.lib.pbx.model.Agent;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.PBXModel;
import com.evleren.panel.lib.pbx.model.Queue;
import com.evleren.panel.lib.pbx.model.Statistic;
import com.evleren.panel.lib.pbx.request.queue.QueueAgentLogoutRequest;
import com.evleren.panel.lib.pbx.request.queue.QueueAgentPauseRequest;
import com.evleren.panel.lib.pbx.request.queue.QueueAgentPenaltyRequest;
import com.evleren.panel.lib.pbx.request.queue.QueueExtensionLoginRequest;
import com.evleren.panel.lib.vaadin.request.UIRequest;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Registers itself on the model's queue collection, on each queue's agent collection, for property
 * changes on queues and extensions, and for permission changes, so all of those events end up in
 * collectionChange, propertyChange or permissionModified.
 */
public class UserQueueSelectionPresenter 
    implements ViewPresenter<Panel, UserQueueSelectionPanel, UserQueueSelectionPresenter>, CollectionChangeListener, PropertyChangeListener, PermissionService.PermissionListener, ModelClient.ModelListener { 
   
    /*
     * Will be used as the key to the property names from the mtl.
     */
    private static final String AGENT_PAUSED_PROPERTY = "paused";
    private ClientRootUI rootUI;
    private User currentUser;
    private PermissionsClientModule permissions;
    private UserQueueSelectionPanel userQueueSelectionPanel;
    /**
     * For each extension, one item per known queue; rebuilt by loadExtensionData and kept in step
     * by addQueue, removeQueue, addExtension and removeExtension.
     */
    private Map<Extension, Set<QueueSelectionItem>> queueSelectionItems;
    /**
     * The extensions handed to init, held until modelAvailable can build their items.
     */
    private Collection<Extension> extensions;
    /**
     * The model's queues; created only in modelAvailable, so the methods that walk it expect the
     * model to have been delivered.
     */
    private Set<Queue> queues;
    private Set<QueueSelectionListener> queueSelectionListeners;
    /**
     * Set by modelAvailable and cleared by modelUnavailable; its queue collection is the only
     * model-level subscription.
     */
    private PBXModel cachedPBXModel;
    /**
     * loggedInCount, pausedCount and unpausedCount are recomputed by resetCounters and nudged up
     * or down in between by the agent event handlers.
     */
    private int loggedInCount;
    private int unpausedCount;
    private int pausedCount;
    /**
     * The extension whose items the panel currently shows; null until setExtension is called.
     */
    private Extension currentExtension;

    /**
     * The total number of agents this user can view.
     */
    private int visibleAgentCount; 
    
    /**
     * Called after the shown extension changes, after every refreshView, and when a removal leaves
     * no visible item; listeners read the counters and the current selection back from the
     * presenter.
     */
    public interface QueueSelectionListener {
        public void queueSelectionChange();
    }
    
    /**
     * Must run first, since it creates the map and listener set the other methods use. The queues
     * are not known yet; loadPbxModel leads to modelAvailable, which does the rest of the setup.
     */
    public void init(ClientRootUI rootUI, Collection<Extension> extensions) {
        this.rootUI = rootUI;
        this.permissions = rootUI.getModule(PermissionsClientModule.class);
        this.queueSelectionItems = new HashMap<Extension, Set<QueueSelectionItem>>();
        this.queueSelectionListeners = new HashSet<UserQueueSelectionPresenter.QueueSelectionListener>();
        this.extensions = extensions;
        this.currentUser = rootUI.getCurrentUser();
        this.userQueueSelectionPanel = new UserQueueSelectionPanel(rootUI);
        this.userQueueSelectionPanel.setSizeFull();
        this.userQueueSelectionPanel.addStyleName("queue-selector");
        this.userQueueSelectionPanel.setPresenter(this);
        PbxModelClientModule pbxModule = rootUI.getModule(PbxModelClientModule.class);
        pbxModule.loadPbxModel(this);
    }
    
    /**
     * Releases the model and detaches model, queue and extension listeners; the per-item agent
     * listeners are detached in modelUnavailable.
     */
    public void destroy() {
        PbxModelClientModule pbxModule = rootUI.getModule(PbxModelClientModule.class);
        pbxModule.unloadPbxModel(this);
        removeListeners();
    }

    @Override
    public Panel getView() {
        return this.userQueueSelectionPanel;
    }
    
    /**
     * Wrapped in rootUI.access like the other panel updates in this class; only reading the
     * panel's current selection is done directly.
     */
    public void setDefaultFocus() {
        this.rootUI.access(new Runnable() {
            public void run() {
                userQueueSelectionPanel.focus();
                userQueueSelectionPanel.selectAllFilterText();
            }
        });
    }

    /**
     * Used to bind the extension data for the extensions into the view. This will 
     * overwrite anything that was already connected via extensions. 
     */
    public synchronized void loadExtensionData(Collection<Extension> extensions) {
        // Locks the map as well as the presenter, because modelUnavailable takes only the map's
        // lock while destroying items. A null collection leaves the map empty. Each public
        // addExtension call already recounts, and the final resetCounters also zeroes the counts
        // when the collection is empty.
        synchronized (this.queueSelectionItems) {
            this.queueSelectionItems.clear();
            if (extensions == null)
                return;
            for (Extension extension : extensions) {
                addExtension(extension);
            }
            resetCounters();
        }
    }
    
    /**
     * A null extension is ignored and the panel keeps what it shows. An extension with no entry in
     * the map makes the panel receive null as its data.
     */
    public void setExtension(Extension extension) {
        if (extension == null) 
            return; 
        synchronized (this) {
            this.currentExtension = extension;
            setQueueDataIntoView(this.queueSelectionItems.get(currentExtension));
            notifyQueueSelectionListeners();
        }
    }
    
    /**
     * Register a new extension to be shown along side queues in this view.
     * @param extension
     */
    public void addExtension(Extension extension) {
        addExtension(extension, true);
    }
    
    /**
     * Puts a new empty set for the extension into the map, then fills it with one item per queue
     * in this.queues; each item looks up its own agent when it is built.
     */
    private synchronized void addExtension(Extension extension, boolean resetCounters) {
        if (extension == null)
            return; 
        addExtensionListeners(extension);
        Set<QueueSelectionItem> queueItems = new HashSet<QueueSelectionItem>();
        this.queueSelectionItems.put(extension, queueItems);
        
        for (Queue queue : this.queues) {
            addQueueSelectionItem(queue, extension);
        }
        
        // Re-pushes the current extension's items, which may be this extension's, and notifies
        // listeners through setExtension.
        if (this.currentExtension != null) {
            setExtension(this.currentExtension);
        }
        
        if (resetCounters) 
            resetCounters();
    }

    /**
     * Items are destroyed before the extension's set is dropped, so their agent listeners come off
     * too.
     */
    public synchronized void removeExtension(Extension extension) {
        if (extension == null)
            return;
        
        for (Queue queue : this.queues) {
            removeQueueSelectionItem(queue, extension);
        }
        
        removeExtensionListeners(extension);
        this.queueSelectionItems.remove(extension);
        resetCounters();
        
        // if this was the only visible agent, do the right thing
        if (this.visibleAgentCount == 0) {
            // currentExtension is left unchanged in this case, even when it was the extension just
            // removed.
            notifyQueueSelectionListeners();
            return; 
        }
        
        // if there are others, see if we can continue on with the currently 
        // selected agent
        if (extension.equals(this.currentExtension)) {
            // not so lucky, must pick another
            for (Extension itemExtension : this.queueSelectionItems.keySet()) {
                // The loop takes only the first key, so HashMap iteration order decides which
                // remaining extension is shown.
                this.currentExtension = itemExtension;
                break;
            }
        }
        
        // setExtension also notifies listeners, so this path ends with a notification just as the
        // zero-visible path does.
        if (this.currentExtension != null) {
            setExtension(this.currentExtension);
        }
    }
    
    /**
     * The panel refresh goes through rootUI.access, while listeners are notified on the calling
     * thread, outside that call.
     */
    public void refreshView() {
        this.rootUI.access(new Runnable() {
            public void run() {
                userQueueSelectionPanel.refresh();
            }
        });
        notifyQueueSelectionListeners();
    }

    public Queue getCurrentSelection() {
        QueueSelectionItem selection = this.userQueueSelectionPanel.getCurrentSelection();
        // Unwraps the queue of the panel's selected item; null when nothing is selected.
        return (selection == null) ? null : ((AgentQueueSelectionItem)selection).queue;
    }
    
    public synchronized int getLoggedInCount() {
        return loggedInCount;
    }

    public int getPausedCount() {
        return pausedCount;
    }

    public int getUnpausedCount() {
        return unpausedCount;
    }
    
    public int visibleAgentCount() {
        return this.visibleAgentCount;
    }
    
    /**
     * Flips the selected item: a logged-in item gets a logout request, any other a login request.
     * Nothing happens without a selection, and the counters change only when the resulting agent
     * event arrives.
     */
    public synchronized void toggleAgentLoginStatus() {
        QueueSelectionItem queueSelectionItem = this.userQueueSelectionPanel.getCurrentSelection();
        if (queueSelectionItem != null)
            loginStatusChangeRequested(queueSelectionItem, !queueSelectionItem.isLoggedIn());
    }

    /**
     * Counts only items the user can view. Example: one extension in three enabled queues with
     * every permission granted, dynamic agents, logged into two of them with one paused:
     * visibleAgentCount 3, loggedInCount 2, pausedCount 1, unpausedCount 1. A static agent still
     * counts as visible but not as logged in, since canLogin is false for it.
     */
    private synchronized void resetCounters() {
        this.visibleAgentCount = 0; 
        this.loggedInCount = 0;
        this.pausedCount = 0;
        this.unpausedCount = 0;
        for (Map.Entry<Extension, Set<QueueSelectionItem>> entry : this.queueSelectionItems.entrySet()) {
            for (QueueSelectionItem queueSelectionItem : entry.getValue()) {
                if (queueSelectionItem.canView()) {
                    visibleAgentCount++;
                    if (queueSelectionItem.isLoggedIn()) {
                        if (queueSelectionItem.canLogin())
                            loggedInCount++;
                        if (queueSelectionItem.canPause()) {
                            if (queueSelectionItem.isPaused())
                                pausedCount++;
                            else
                                unpausedCount++;
                        }
                    }
                }
            }
        }
    }

    public void addQueueSelectionListener(QueueSelectionListener queueSelectionListener) {
        this.queueSelectionListeners.add(queueSelectionListener);
    }

    public void removeQueueSelectionListener(QueueSelectionListener queueSelectionListener) {
        this.queueSelectionListeners.remove(queueSelectionListener);
    }

    /**
     * Sends one asynchronous pause request per logged-in item across every extension, without
     * checking canPause; the counters move only when the agents' paused events come back.
     */
    public synchronized void setPausedStateAll(boolean isPaused) {
        for (Map.Entry<Extension, Set<QueueSelectionItem>> entry : this.queueSelectionItems.entrySet()) {
            for (QueueSelectionItem queueSelectionItem : entry.getValue()) {
                if (queueSelectionItem.isLoggedIn()) {
                    pauseStatusChangeRequested(queueSelectionItem, isPaused);
                }
            }
        }
    }

    /**
     * Sends one logout request per logged-in item across every extension; each item leaves the
     * counts when its agent's REMOVE event arrives.
     */
    public synchronized void logoutAll() {
        for (Map.Entry<Extension, Set<QueueSelectionItem>> entry : this.queueSelectionItems.entrySet()) {
            for (QueueSelectionItem queueSelectionItem : entry.getValue()) {
                if (queueSelectionItem.isLoggedIn()) {
                    loginStatusChangeRequested(queueSelectionItem, false);
                }
            }
        }
    }

    /**
     * Takes queue events from the model's queue collection and agent events from each queue's
     * agent collection, telling them apart by the type of the value. Event types other than ADD
     * and REMOVE fall through the switches without effect.
     */
    public synchronized void collectionChange(CollectionChangeEvent event) {
        if (event.getValue() instanceof Queue) {
            Queue eventQueue = (Queue)event.getValue();
            switch (event.getType()) {
                case ADD:
                    addQueue(eventQueue);
                    break;
                case REMOVE:
                    removeQueue(eventQueue);
                    break;
            }     
            // Re-pushes the current extension's items, since adding or removing a queue changes
            // which items that extension holds.
            setQueueDataIntoView(this.queueSelectionItems.get(currentExtension));
        } else if (event.getValue() instanceof Agent) {
            Agent eventAgent = (Agent)event.getValue();
            if (eventAgent == null)
                return; 
            // Agents are matched to items by their extension and queue; agents of extensions this
            // presenter does not hold are ignored.
            AgentQueueSelectionItem item = findQueueSelectionItem(eventAgent.getExtension(), eventAgent.getQueue());
            if (item == null)
                return; 
            switch (event.getType()) {
                case ADD:
                    // login re-reads the agent from the queue and throws if it is absent; the
                    // counters are then bumped one step rather than recounted.
                    item.login();
                    agentLoggedIn(eventAgent);
                    break;
                case REMOVE:
                    item.logout();
                    agentLoggedOut(eventAgent);
                    break;
            }
        }
    }

    /**
     * While modelAvailable runs for the first time the map is still empty, so no items are created
     * here; loadExtensionData builds them afterwards for every queue.
     */
    private void addQueue(Queue queue) {
        this.queues.add(queue);
        addQueueListeners(queue);
        for (Extension extension : this.queueSelectionItems.keySet()) {
            addQueueSelectionItem(queue, extension);
        }
        resetCounters();
    }
    
    /**
     * Items go first so their agent listeners are detached, then the queue's own listeners, then
     * the queue itself.
     */
    private void removeQueue(Queue queue) {
        for (Extension extension : this.queueSelectionItems.keySet()) {
            removeQueueSelectionItem(queue, extension);
        }
        
        removeQueueListeners(queue);
        this.queues.remove(queue);
        resetCounters(); 
        
        // if this was the only visible agent, do the right thing
        if (this.visibleAgentCount == 0) {
            notifyQueueSelectionListeners();
            return; 
        }
    }
    
    /**
     * Returns null for a null argument, for an extension not in the map, or when the extension has
     * no item for that queue; items are matched by queue only.
     */
    private AgentQueueSelectionItem findQueueSelectionItem(Extension extension, Queue queue) {
        if (extension == null || queue == null)
            return null; 
        Set<QueueSelectionItem> queueItems = this.queueSelectionItems.get(extension);
        if (queueItems == null)
            return null; 
        
        for (QueueSelectionItem queueSelectionItem : queueItems) {
            if (((AgentQueueSelectionItem)queueSelectionItem).queue.equals(queue))
                return (AgentQueueSelectionItem)queueSelectionItem;
        }
        
        return null;
    }
    
    /**
     * Any permission change can alter canView, canLogin, canPause or canSetPenalty, so the counts
     * are rebuilt from the items rather than adjusted.
     */
    @Override
    public void permissionModified(User user, String permission, boolean canPermit, LivePermissionTarget target) {
        resetCounters();
        refreshView();
    }

    /**
     * Receives the displayName and enabled changes of queues and the displayName and
     * extensionNumber changes of extensions; an enabled change alters canView, so all counts are
     * rebuilt.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        resetCounters();
        refreshView();
    }
    
    /**
     * The agent collection feeds login and logout events to collectionChange. Every registration
     * here has a matching removal in removeQueueListeners, which must stay in step with it.
     */
    private void addQueueListeners(Queue queue) {
        queue.addPropertyChangeListener("displayName", this);
        queue.addPropertyChangeListener("enabled", this);
        this.permissions.addPermissionListener(this.currentUser, "queueView", this, queue);
        this.permissions.addPermissionListener(this.currentUser, "agentLogin", this, queue);
        queue.addCollectionChangeListener("agent", this);
    }
    
    private void removeQueueListeners(Queue queue) {
        queue.removePropertyChangeListener("displayName", this);
        queue.removePropertyChangeListener("enabled", this);
        this.permissions.removePermissionListener(this.currentUser, "queueView", this, queue);
        this.permissions.removePermissionListener(this.currentUser, "agentLogin", this, queue);
        queue.removeCollectionChangeListener("agent", this);
    }
    
    /**
     * Watches the three extension permissions that canLogin, canPause and canSetPenalty check.
     */
    private void addExtensionListeners(Extension extension) {
        extension.addPropertyChangeListener("displayName", this);
        extension.addPropertyChangeListener("extensionNumber", this);
        this.permissions.addPermissionListener(this.currentUser, "agentLogin", this, extension);
        this.permissions.addPermissionListener(this.currentUser, "agentSetPenalty", this, extension);
        this.permissions.addPermissionListener(this.currentUser, "agentPause", this, extension);
    }
    
    private void removeExtensionListeners(Extension extension) {
        extension.removePropertyChangeListener("displayName", this);
        extension.removePropertyChangeListener("extensionNumber", this);
        this.permissions.removePermissionListener(this.currentUser, "agentLogin", this, extension);
        this.permissions.removePermissionListener(this.currentUser, "agentSetPenalty", this, extension);
        this.permissions.removePermissionListener(this.currentUser, "agentPause", this, extension);
    }
    
    /**
     * Adjusts the counts one step without rechecking canView, canLogin or canPause; the next
     * resetCounters recomputes them from the items.
     */
    private synchronized void agentLoggedIn(Agent agent) {
        this.loggedInCount++;
        if (agent.isPaused())
            this.pausedCount++;
        else
            this.unpausedCount++;
        refreshView();
    }
    
    /**
     * The agent's paused flag at logout decides which counter drops; refreshView runs after the
     * lock is released.
     */
    private void agentLoggedOut(Agent agent) {
        synchronized (this) {
            this.loggedInCount--;
            if (agent.isPaused())
                this.pausedCount--;
            else
                this.unpausedCount--;
        }
        refreshView();
    }
    
    /**
     * Decrements are clamped at zero. Example: with pausedCount 0 and unpausedCount 0, a paused
     * value of true gives pausedCount 1 and unpausedCount 0, not -1. The agent argument is only
     * checked for null.
     */
    private void agentPausedStateToggled(Agent agent, boolean pausedState) {
        if (agent == null) 
            return; // paranoid
        synchronized (this) {
            if (pausedState) {
                this.pausedCount++;
                this.unpausedCount = (this.unpausedCount == 0) ? 0 : this.unpausedCount - 1;
            } else {
                this.unpausedCount++;
                this.pausedCount = (this.pausedCount == 0) ? 0 : this.pausedCount - 1;
            }
        }
        
        refreshView();
    }

    /**
     * Runs listeners on the caller's thread in HashSet order, without taking the presenter's lock.
     */
    private void notifyQueueSelectionListeners() {
        for (QueueSelectionListener queueSelectionListener : this.queueSelectionListeners) {
            queueSelectionListener.queueSelectionChange();
        }
    }
    
    /**
     * Only the model's queue collection is watched here; queue and extension listeners are
     * attached as each one is added.
     */
    private void addListeners() {
        this.cachedPBXModel.addCollectionChangeListener("queue", this);
    }
    
    private void removeListeners() {
        this.cachedPBXModel.removeCollectionChangeListener("queue", this);
        for (Extension extension : this.queueSelectionItems.keySet()) {
            removeExtensionListeners(extension);
        }
        for (Queue queue : this.queues) {
            removeQueueListeners(queue);
        }
    }
    
    /**
     * Expects the extension's set to be in the map already; addExtension puts it there before
     * calling this.
     */
    private synchronized void addQueueSelectionItem(Queue queue, Extension extension) {
        QueueSelectionItem item = new AgentQueueSelectionItem(queue, extension);
        this.queueSelectionItems.get(extension).add(item);
    }
    
    /**
     * Finds the item by queue. Removing the found instance still works after login or logout,
     * because hashCode ignores the agent and equals returns true for the same instance.
     */
    private synchronized void removeQueueSelectionItem(Queue queue, Extension extension) {
        QueueSelectionItem itemToRemove = null; 
        Set<QueueSelectionItem> queueItems = this.queueSelectionItems.get(extension);
        for (QueueSelectionItem item : queueItems) {
            if (((AgentQueueSelectionItem)item).queue.equals(queue)) {
                itemToRemove = item;
                break;
            }
        }
        
        if (itemToRemove == null)
            return; 
        
        itemToRemove.destroy();
        queueItems.remove(itemToRemove);
    }
    
    /**
     * Hands the panel the set the presenter itself keeps, under rootUI.access; null is passed on
     * when currentExtension is null or has no entry in the map.
     */
    private void setQueueDataIntoView(final Set<QueueSelectionItem> queueItems) {
        this.rootUI.access(new Runnable() {
            public void run() {
                userQueueSelectionPanel.resetData(queueItems);
            }
        });
    }
    
    /**
     * Items of any other type are rejected with a RuntimeException. The request carries the item's
     * current agent, which is null for an item that is not logged in.
     */
    public void pauseStatusChangeRequested(QueueSelectionItem queueSelectionItem, boolean pauseStatusRequested) {
        if (!(queueSelectionItem instanceof AgentQueueSelectionItem))
            throw new RuntimeException("Unable to handle queue selection items of type: " + queueSelectionItem);
        AgentQueueSelectionItem item = (AgentQueueSelectionItem)queueSelectionItem;
        final QueueAgentPauseRequest request = new QueueAgentPauseRequest(this.currentUser, item.queue, item.agent, pauseStatusRequested);
        String errMessage = "There was a problem pausing you in the queue.";
        performRequest(request, errMessage);
    }
    
    /**
     * A login names the extension, since no agent exists yet, and a logout names the agent. The
     * outcome comes back later as agent collection events, not from this call.
     */
    public void loginStatusChangeRequested(QueueSelectionItem queueSelectionItem, boolean loginRequested) {
        if (!(queueSelectionItem instanceof AgentQueueSelectionItem))
            throw new RuntimeException("Unable to handle queue selection items of type: " + queueSelectionItem);
        AgentQueueSelectionItem item = (AgentQueueSelectionItem)queueSelectionItem;
        final Request request;
        String errString = null; 
        if (loginRequested) {
            request = new QueueExtensionLoginRequest(this.currentUser, item.queue, item.extension);
            errString = "There was a problem logging you into the queue.";
        } else {
            request = new QueueAgentLogoutRequest(this.currentUser, item.queue, item.agent);
            errString = "There was a problem logging you out of the queue.";
        }
        performRequest(request, errString);
    }
    
    /**
     * Carries the item's agent, like the pause request; the new value reaches the view through the
     * penalty statistic's property change.
     */
    public void penaltyChangeRequested(QueueSelectionItem queueSelectionItem, int penaltyRequested) {
        if (!(queueSelectionItem instanceof AgentQueueSelectionItem))
            throw new RuntimeException("Unable to handle queue selection items of type: " + queueSelectionItem);
        AgentQueueSelectionItem item = (AgentQueueSelectionItem)queueSelectionItem;
        final QueueAgentPenaltyRequest request = new QueueAgentPenaltyRequest(this.currentUser, item.queue, item.agent, penaltyRequested);
        String errMessage = "There was a problem setting your penalty in the queue."; 
        performRequest(request, errMessage);
    }
    
    /**
     * Wraps the request for the core-server module, with no success notice and the given error
     * message. The request id is built on each call from the current core server's id, so every
     * action from this presenter to one server uses the same id.
     */
    private void performRequest(final Request request, final String errMessage) {
        CoreServerRequestClientModule module = rootUI.getModule(CoreServerRequestClientModule.class);
        module.asyncRequest(new UIRequest() {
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
                return errMessage;
            }
        });
    }
    
    /**
     * One entry per queue and extension pair. agent is that extension's agent in the queue, or
     * null when the extension is not logged into it, and login and logout swap it as agent events
     * arrive.
     */
    public class AgentQueueSelectionItem implements QueueSelectionItem, PropertyChangeListener {
        private final Queue queue;
        private final Extension extension;
        private Agent agent;
        
        public AgentQueueSelectionItem(Queue queue, Extension extension) {
            this.queue = queue;
            this.extension = extension;
            // Reads the agent present at creation time, so an item built while the extension is
            // logged in starts out logged in.
            this.agent = this.queue.getAgents().get("extension", this.extension, true);
            addAgentListeners();
        }

        @Override
        public boolean isPaused() {
            return (this.agent == null) ? false : this.agent.isPaused();
        }

        @Override
        public boolean isLoggedIn() {
            return agent != null;
        }

        @Override
        public int getPenalty() {
            // Reads the value of the agent's penalty statistic and unboxes it as an Integer; 0
            // when not logged in.
            if (isLoggedIn())
                return (Integer) this.agent.getStatistics().get("name", "penalty").getValue();
            return 0;
        }

        @Override
        public String getName() {
            return this.queue.getDisplayName();
        }

        @Override
        public boolean canLogin() {
            // statically configured agents cannot be logged in or out from here
            if (this.agent != null && !this.agent.isDynamic())
                return false; 
            // Otherwise both the queue and the extension need agentLogin. Example: with no agent
            // yet, agentLogin on the queue but not on the extension gives false.
            if (permissions.can("agentLogin", this.queue) && permissions.can("agentLogin", this.extension)) { 
                return true;
            }
            return false;
        }

        @Override
        public boolean canPause() {
            // Pausing needs a logged-in agent and agentPause on the extension; the queue's
            // permissions are not checked.
            if (this.agent == null)
                return false;
            return permissions.can("agentPause", this.extension);
        }

        @Override
        public boolean canSetPenalty() {
            if (this.agent == null)
                return false;
            return permissions.can("agentSetPenalty", this.extension);
        }

        @Override
        public boolean canView() {
            // Visibility depends on the queue being enabled and on agentLogin for the queue; the
            // extension's permissions are not consulted.
            if (this.queue.isEnabled() && permissions.can("agentLogin", this.queue))
                return true;
            return false;
        }

        @Override
        public void destroy() {
            // The presenter calls this before it drops the item, so the agent stops reporting to
            // it.
            removeAgentListeners();
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getOuterType().hashCode();
            // The agent is part of equality but not the hash, since login and logout change it.
            result = prime * result + ((extension == null) ? 0 : extension.hashCode());
            result = prime * result + ((queue == null) ? 0 : queue.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            // Unlike hashCode, equality includes the agent, so two items for the same pair are
            // unequal while one is logged in and the other is not.
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            AgentQueueSelectionItem other = (AgentQueueSelectionItem) obj;
            if (!getOuterType().equals(other.getOuterType()))
                return false;
            if (agent == null) {
                if (other.agent != null)
                    return false;
            } else if (!agent.equals(other.agent))
                return false;
            if (extension == null) {
                if (other.extension != null)
                    return false;
            } else if (!extension.equals(other.extension))
                return false;
            if (queue == null) {
                if (other.queue != null)
                    return false;
            } else if (!queue.equals(other.queue))
                return false;
            return true;
        }

        private UserQueueSelectionPresenter getOuterType() {
            return UserQueueSelectionPresenter.this;
        }

        @Override
        public int compareTo(QueueSelectionItem otherSelectionItem) {
            // anything logged in goes first
            if (this.isLoggedIn() && !otherSelectionItem.isLoggedIn())
                return -1; 
            if (!this.isLoggedIn() && otherSelectionItem.isLoggedIn())
                return 1;
            // When login states match, items are ordered by queue display name ignoring case:
            // "billing" sorts before "Support", and names that differ only in case give 0.
            return this.getName().compareToIgnoreCase(otherSelectionItem.getName());
        }

        
        private void addAgentListeners() {
            // A null agent means not logged in and nothing to watch; otherwise the paused property
            // and the value of the agent's penalty statistic are watched.
            if (this.agent == null)
                return; 
            this.agent.addPropertyChangeListener(AGENT_PAUSED_PROPERTY, this);
            Statistic<?> penaltyStatistic = this.agent.getStatistics().get("name", "penalty");
            penaltyStatistic.addPropertyChangeListener("value", this);
        }
        
        private void removeAgentListeners() {
            if (this.agent == null)
                return; 
            this.agent.removePropertyChangeListener(AGENT_PAUSED_PROPERTY, this);
            Statistic<?> penaltyStatistic = this.agent.getStatistics().get("name", "penalty");
            penaltyStatistic.removePropertyChangeListener("value", this);
        }
        
        private void logout() {
            // Listeners come off before the reference is cleared, since removeAgentListeners needs
            // the agent to reach them.
            removeAgentListeners();
            this.agent = null;
        }
        
        private void login() {
            // Takes the agent from the queue rather than from the event, and throws if the queue
            // has no agent for this extension.
            this.agent = queue.getAgents().get("extension", extension, true);
            if (this.agent == null)
                throw new RuntimeException("Received agent login event, but agent not logged into queue.");
            addAgentListeners();
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // A paused change updates the counters from the event's new value; a penalty change
            // only refreshes the view, since penalties are not counted.
            if (evt.getSource() instanceof Agent) {
                if (AGENT_PAUSED_PROPERTY.equals(evt.getPropertyName())) 
                    agentPausedStateToggled(this.agent, (Boolean)evt.getNewValue());
            } else if (evt.getSource() instanceof Statistic) {
                Statistic<?> statistic = (Statistic<?>)evt.getSource();
                if (statistic.getName().equals("penalty"))
                    refreshView();
            }
        }
    }

    @Override
    public void modelAvailable(String modelKey, Model model) {
        // Caches the model, then under the lock builds the queue set and attaches each queue's
        // listeners. Extension items are built after that by loadExtensionData, and the model's
        // queue collection is subscribed to last.
        this.cachedPBXModel = (PBXModel)model;
        
        // we are good to populate the view with our queue data
        synchronized (this) {
            this.queues = new HashSet<Queue>();
            Iterator<Queue> queueIterator = this.cachedPBXModel.getQueues().values().iterator();
            while (queueIterator.hasNext()) {
                Queue queue = queueIterator.next();
                addQueue(queue);
            }
        }
        
        loadExtensionData(extensions);
        addListeners();
    }

    @Override
    public void modelUnavailable(String modelKey, Model model) {
        // Detaches listeners, then each item's agent listeners under the map's lock, and drops the
        // model; the map and the queue set keep their entries.
        removeListeners();
        synchronized (this.queueSelectionItems) {
            for (Map.Entry<Extension, Set<QueueSelectionItem>> entry : this.queueSelectionItems.entrySet()) {
                for (QueueSelectionItem queueSelectionItem : entry.getValue()) {
                    queueSelectionItem.destroy();
                }
            }
        }
        this.cachedPBXModel = null;
    }
}
