package com.evleren.panel.client.pbx.action.ui;

import com.vaadin.data.Item;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.ViewPresenter;
import com.evleren.panel.client.action.ui.ActionPanel;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.lib.pbx.PbxUtilities;
import com.evleren.panel.lib.pbx.model.Extension;

import java.beans.PropertyChangeEvent;
import java.util.HashSet;
import java.util.Set;

/**
 * Creates and manages the queue panel.
 * 
 */
public class QueuePresenter implements ViewPresenter<ActionPanel, QueuePanel, QueuePresenter>,
    UserExtensionSelectionPresenter.UserExtensionSelectionListener, UserQueueSelectionPresenter.QueueSelectionListener {
    private ClientRootUI rootUI;
    private UserExtensionSelectionPresenter userExtensionSelectionPresenter;
    private UserQueueSelectionPresenter userQueueSelectionPresenter;
    private QueuePanel queuePanel;
    private Set<QueueExtensionListener> queueExtensionListeners;
    private QueueExtensionDiscriminator queueExtensionDiscriminator;
    private PermissionsClientModule permissions;
    
    /**
     * The discriminator must exist before the extension presenter is initialised with it. The
     * queue presenter starts with all of the current user's extensions. The panel is built last
     * because it takes both presenters' views.
     */
    public void init(final ClientRootUI rootUI) {
        this.rootUI = rootUI;
        permissions = rootUI.getModule(PermissionsClientModule.class);
        queueExtensionListeners = new HashSet<QueueExtensionListener>();
        queueExtensionDiscriminator = new QueueExtensionDiscriminator();
        userExtensionSelectionPresenter = new UserExtensionSelectionPresenter();
        userExtensionSelectionPresenter.init(rootUI, queueExtensionDiscriminator);
        userExtensionSelectionPresenter.addUserExtensionSelectionListener(this);
        userExtensionSelectionPresenter.selectDefaultExtension();
        userQueueSelectionPresenter = new UserQueueSelectionPresenter();
        userQueueSelectionPresenter.init(rootUI, PbxUtilities.getUserExtensions(rootUI.getCurrentUser()).values());
        userQueueSelectionPresenter.addQueueSelectionListener(this);
        queuePanel = new QueuePanel(
            rootUI,
            userExtensionSelectionPresenter.getView(),
            userQueueSelectionPresenter.getView());
        queuePanel.setPresenter(this);
    }

    public void destroy() {
        // Clean up the presenters.
        userExtensionSelectionPresenter.destroy();
        userQueueSelectionPresenter.destroy();
    }
    
    @Override
    public ActionPanel getView() {
        return queuePanel;
    }

    @Override
    public void extensionPropertyChanged(final PropertyChangeEvent event) {
        // Send on the change event if it's an extension.
        if (event.getSource() instanceof Extension) {
            sendExtensionChangeEvent((Extension) event.getSource());
        }
    }
    
    /**
     * Only changes to the three agent permissions the discriminator lists cause a notification.
     */
    @Override
    public void extensionPermissionChanged(final Extension extension, final String permission, final boolean newValue) {      
        // Mark the extension for change if one of the permissions has changed.
        if (queueExtensionDiscriminator.getPermissions().contains(permission)) {
            sendExtensionChangeEvent(extension);
        }
    }
    
    @Override
    public void extensionAdded(final Extension extension) {     
        // Add the extension to the list of queues.
        userQueueSelectionPresenter.addExtension(extension);
        
        // Update the extension.
        sendExtensionChangeEvent(extension);
    }

    /**
     * Removed extensions are still reported to listeners through extensionChanged.
     */
    @Override
    public void extensionRemoved(final Extension extension) {              
        // Remove the extension from the list of queues.
        userQueueSelectionPresenter.removeExtension(extension);
        
        // Update the extension.
        sendExtensionChangeEvent(extension);
    }
    
    /**
     * Add a queue extension listener.
     * 
     * @param queueExtensionListener
     *            The queue extension listener.
     */
    public void addQueueListener(final QueueExtensionListener queueExtensionListener) {
        // Listeners are held in a HashSet, so a listener added twice is notified once.
        queueExtensionListeners.add(queueExtensionListener);
    }
    
    /**
     * Remove a queue extension listener.
     * 
     * @param queueExtensionListener
     *            The queue extension listener.
     */
    public void removeQueueListener(final QueueExtensionListener queueExtensionListener) {
        queueExtensionListeners.remove(queueExtensionListener);
    }
    
    /**
     * Toggles the agent login status.
     */
    public void toggleAgentLoginStatus() {
        userQueueSelectionPresenter.toggleAgentLoginStatus();
    }

    /**
     * Initializes the extension and queue.
     *
     * @param visible
     *            The new visibility.
     */
    public void visibilityChanged(final boolean visible) {
        // The flag is ignored. Showing and hiding both reselect the default extension and refocus
        // the queue list.
        userExtensionSelectionPresenter.selectDefaultExtension();
        userQueueSelectionPresenter.setDefaultFocus();
    }

    /**
     * Send an event to notify on extension events.
     *
     * @param extension
     *            The extension to send the update for.
     */
    private void sendExtensionChangeEvent(final Extension extension) {
        // Send the change event to all extension listeners.
        for (final QueueExtensionListener queueExtensionListener : queueExtensionListeners) {
            queueExtensionListener.extensionChanged(extension);
        }
    }
    
    /**
     * Send an event to notify on queue events.
     */
    private void sendQueueChangeEvent() {
        // Send the change event to all extension listeners.
        for (final QueueExtensionListener queueExtensionListener : queueExtensionListeners) {
            queueExtensionListener.queueChanged();
        }
    }
    
    /**
     * Returns the count of permitted extensions.
     * 
     * @return The number of permitted extensions.
     */
    public int extensionCount() {
        // Extensions are counted against the same three permissions the filter uses.
        return userExtensionSelectionPresenter.extensionCount(queueExtensionDiscriminator.getPermissions());
    }
    
    /**
     * Returns the number of agents queues
     *
     * @return The number of agent queues.
     */
    public int agentCount() {
        return userQueueSelectionPresenter.visibleAgentCount();
    }

    /**
     * Returns the number of logged in agents queues
     *
     * @return The number of logged in agent queues.
     */
    public int getLoggedInAgentCount() {
        return userQueueSelectionPresenter.getLoggedInCount();
    }
    
    @Override
    public void extensionSelected(final Extension extension) {    
        // Set the extension into the queue presenter.
        userQueueSelectionPresenter.setExtension(extension);
        
        // Notify the listeners of the selected extension.
        sendExtensionChangeEvent(extension);
    }
    
    @Override
    public void queueSelectionChange() {    
        // Update the visibility of the buttons based on the state of the selected queues.
        rootUI.access(new Runnable() {
            @Override
            public void run() {
                queuePanel.setLoggedInVisible(userQueueSelectionPresenter.getLoggedInCount() > 0);
                queuePanel.setPausedVisible(userQueueSelectionPresenter.getPausedCount() > 0);
                queuePanel.setUnpausedVisible(userQueueSelectionPresenter.getUnpausedCount() > 0);
            }
        });
        
        // Send the queue change event.
        sendQueueChangeEvent();
    }

    /**
     * Logs out all the agent queues.
     */
    public void logoutAll() {
        userQueueSelectionPresenter.logoutAll();
    }

    /**
     * Pauses all the agent queues.
     */
    public void pauseAll() {
        userQueueSelectionPresenter.setPausedStateAll(true);
    }
    
    /**
     * Unpauses all the agent queues.
     */
    public void unpauseAll() {
        userQueueSelectionPresenter.setPausedStateAll(false);
    }
    
    /**
     * Implements the user selection discriminator for this panel.
     */
    private class QueueExtensionDiscriminator extends UserExtensionSelectionPresenter.UserExtensionDiscriminator {
        private static final long serialVersionUID = 8782941080601155640L;

        /**
         * An extension passes if the current user holds at least one of the three agent
         * permissions on it. itemId must be an Extension, or the cast throws.
         */
        @Override
        public boolean passesFilter(final Object itemId, final Item item) throws UnsupportedOperationException {            
            // Check the permissions and see if the user is permitted.
            if (!permissions.can(rootUI.getCurrentUser(), "agentLogin", (Extension) itemId)
                && !permissions.can(rootUI.getCurrentUser(), "agentPause", (Extension) itemId)
                && !permissions.can(rootUI.getCurrentUser(), "agentSetPenalty", (Extension) itemId)) {
                
                return false;
            }
            
            // Allowed!
            return true;
        }

        /** The permissions the user must have at least one of in order to have access to the extension. */
        @Override
        public Set<String> getPermissions() {
            // A new set is built on every call. Its names must stay in step with the ones checked
            // in passesFilter.
            return new HashSet<String>() {
                {
                    add("agentLogin");
                    add("agentPause");
                    add("agentSetPenalty");
                }
            };
        }
    }
  
    /**
     * Listener for extension and queue changes.
     */
    public interface QueueExtensionListener {
        /**
         * Provides a notification when an extension has been added, removed or changed.
         * 
         * @param extension
         *            The extension which changed.
         */
        public void extensionChanged(Extension extension);
        
        /**
         * Provides a notification when the queue state has changed.
         */
        public void queueChanged();
        
    }
}
