package com.evleren.panel.client.pbx.action.ui;

import com.vaadin.ui.CustomComponent;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.ViewPresenter;
import com.evleren.panel.client.pbx.model.PbxModelClientModule;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.core.model.LivePermissionTarget;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.service.permissions.PermissionService;
import com.evleren.panel.lib.pbx.model.PBXModel;
import com.evleren.panel.lib.pbx.model.ParkingLot;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps one selection item per parking lot in the PBX model and mirrors additions and removals in
 * the model's "parkingLot" collection into the panel. Display change listeners receive the number
 * of lots the current user may see.
 */
public class ParkingLotSelectionPresenter implements ViewPresenter<CustomComponent, ParkingLotSelectionPanel, ParkingLotSelectionPresenter>,
        CollectionChangeListener {
    /**
     * A lot counts as visible only when the user holds both this permission and
     * TRANSFER_TO_PERMISSION.
     */
    private static final String VIEW_PERMISSION = "parkingLotView";

    private static final String TRANSFER_TO_PERMISSION = "parkingLotTransferTo";

    /** The parking lot selection view panel */
    private ParkingLotSelectionPanel parkingLotSelectionPanel;

    /** The client root user interface instance */
    private ClientRootUI rootUI;

    /** The currently logged on user */
    private User currentUser;

    /** The cached PBX model instance */
    private PBXModel cachedPbxModel;

    /** The list of parking lot selection items */
    private final Set<ParkingLotSelectionPanel.ParkingLotSelectionItem> parkingLotSelectionItems = new HashSet<ParkingLotSelectionPanel.ParkingLotSelectionItem>();

    /** The list of parking lot display change listeners */
    private final Set<ParkingLotDisplayChangeListener> parkingLotDisplayChangedListeners = new CopyOnWriteArraySet<ParkingLotDisplayChangeListener>();

    /**
     * Inits this presenter
     *
     * @param rootUI The client root user interface class instance
     */
    public synchronized void init(final ClientRootUI rootUI) {
        // rootUI and currentUser must be set before loadData, because each item's constructor
        // reads the permissions module from rootUI and registers permission listeners for
        // currentUser.
        this.rootUI = rootUI;
        this.cachedPbxModel = rootUI.getModule(PbxModelClientModule.class).getPbxModel();
        this.currentUser = rootUI.getCurrentUser();

        // Create the parking lot selection panel itself
        parkingLotSelectionPanel = new ParkingLotSelectionPanel(this.rootUI);

        // Load the data from the PBX model
        loadData(cachedPbxModel);

        // Listen to changes of the parking lot collection
        addListeners();

        // Populate the view
        setDataIntoView();

        // Notify immediately
        notifyParkingLotDisplayChangeListeners();
    }

    /**
     * Destroys this presenter
     */
    public void destroy() {
        // Remove any listeners added by this panel
        removeListeners();

        // Destroy all items
        synchronized (parkingLotSelectionItems) {
            // Each item detaches its own display name and permission listeners before the set is
            // emptied. The model listener was removed just above, before this loop.
            for (ParkingLotSelectionPanel.ParkingLotSelectionItem parkingLotSelectionItem : parkingLotSelectionItems) {
                parkingLotSelectionItem.destroy();
            }
            parkingLotSelectionItems.clear();
        }
    }

    /**
     * Returns the view owned by this presenter
     *
     * @return The parking lot selection panel
     */
    @Override
    public CustomComponent getView() {
        return parkingLotSelectionPanel;
    }

    /**
     * Refreshes the parking lots list
     */
    public void refreshView() {
        // Panel changes are run through rootUI.access so they happen under the UI lock.
        // Collection, property and permission callbacks can arrive outside a UI request.
        rootUI.access(new Runnable() {
            @Override
            public void run() {
                parkingLotSelectionPanel.refresh();
            }
        });
    }

    /**
     * Returns the current selection
     */
    public ParkingLot getCurrentSelection() {
        ParkingLotSelectionPanel.ParkingLotSelectionItem item = parkingLotSelectionPanel.getCurrentValue();
        // Returns null when nothing is selected.
        return (item != null ? item.getParkingLot() : null);
    }

    /**
     * Adds a parking lot display change listener to the list of listeners
     */
    public void addParkingLotDisplayChangeListener(final ParkingLotDisplayChangeListener parkingLotDisplayChangeListener) {
        // The set is a CopyOnWriteArraySet, so any listener may be added. Two listeners that are
        // equal are kept only once.
        parkingLotDisplayChangedListeners.add(parkingLotDisplayChangeListener);
    }

    /**
     * Removes a parking lot display change listener from the list of listeners
     */
    public void removeParkingLotDisplayChangeListener(final ParkingLotDisplayChangeListener parkingLotDisplayChangeListener) {
        parkingLotDisplayChangedListeners.remove(parkingLotDisplayChangeListener);
    }

    /**
     * Sends an event to all listeners.
     */
    private void notifyParkingLotDisplayChangeListeners() {
        // The count is recomputed for each listener, so each receives the value at the moment of
        // its own call.
        for (final ParkingLotDisplayChangeListener parkingLotDisplayChangeListener : parkingLotDisplayChangedListeners) {
            parkingLotDisplayChangeListener.parkingLotDisplayChanged(getVisibleParkingLotCount());
        }
    }

    /**
     * Counts the items whose canView is true, and returns 0 when there are none. canView does not
     * depend on the lot, so the result is either every item or none. For example, with 3 lots and
     * both permissions granted the result is 3; with either permission missing it is 0.
     */
    public int getVisibleParkingLotCount() {
        int i = 0;

        synchronized (parkingLotSelectionItems) {
            for (final ParkingLotSelectionPanel.ParkingLotSelectionItem parkingLotSelectionItem : parkingLotSelectionItems) {
                if (parkingLotSelectionItem.canView()) {
                    i++;
                }
            }
        }

        return i;
    }

    /** Implementation of CollectionChangeListener. */
    @Override
    public void collectionChange(final CollectionChangeEvent event) {
        // Only changes to the PBX model's "parkingLot" collection are handled.
        if (!(event.getSource() instanceof PBXModel) || !event.getCollectionName().equals("parkingLot")) {
            // Not the event you are looking for
            return;
        }

        // Every event type other than ADD is treated as a removal. Removing a lot with no matching
        // item does nothing.
        final ParkingLot parkingLot = (ParkingLot) event.getValue();
        if (event.getType().equals(CollectionChangeEvent.Type.ADD)) {
            addParkingLot(parkingLot);
        } else {
            removeParkingLot(parkingLot);
        }

        // Refresh the view
        refreshView();

        // Notify the parking lot display change listeners
        notifyParkingLotDisplayChangeListeners();
    }

    public void setDefaultFocus() {
        rootUI.access(new Runnable() {
            @Override
            public void run() {
                // Refresh the view
                parkingLotSelectionPanel.refresh();

                // Select all text in the filter text field (if there is any)
                parkingLotSelectionPanel.selectAllFilterText();
            }
        });
    }

    /**
     * Sets initial presenter data into the view
     */
    private void setDataIntoView() {
        rootUI.access(new Runnable() {
            @Override
            public void run() {
                parkingLotSelectionPanel.setParkingLotSelectionData(parkingLotSelectionItems);
            }
        });
    }

    /**
     * Loads the list of parking lots from the PBX model
     *
     * @param pbxModel The PBX model to load the parking lots from
     */
    private synchronized void loadData(final PBXModel pbxModel) {
        // Items compare equal by parking lot, so a lot that appears twice yields one set entry.
        for (final ParkingLot parkingLot : pbxModel.getParkingLots()) {
            parkingLotSelectionItems.add(new DefaultParkingLotSelectionItem(parkingLot));
        }
    }

    /**
     * Adds a parking lot from the server.
     *
     * @param parkingLot The parking lot to be added
     */
    private void addParkingLot(final ParkingLot parkingLot) {
        // Add the new item to the list
        final ParkingLotSelectionPanel.ParkingLotSelectionItem parkingLotSelectionItem = new DefaultParkingLotSelectionItem(parkingLot);

        // The item registers its listeners in its constructor, before it joins the set.
        synchronized (parkingLotSelectionItems) {
            parkingLotSelectionItems.add(parkingLotSelectionItem);
        }

        rootUI.access(new Runnable() {
            @Override
            public void run() {
                parkingLotSelectionPanel.addParkingLotSelectionItem(parkingLotSelectionItem);
            }
        });
    }

    /**
     * Removes a parking lot.
     *
     * @param parkingLot The parking lot to be removed
     */
    private synchronized void removeParkingLot(final ParkingLot parkingLot) {
        // The item is destroyed, which detaches its listeners, before it is dropped from the set
        // and the view.
        final ParkingLotSelectionPanel.ParkingLotSelectionItem itemToRemove = findParkingLotSelectionItem(parkingLot);
        if (itemToRemove != null) {
            // Destroy the existing item
            itemToRemove.destroy();

            // Remove the item from the set
            synchronized (parkingLotSelectionItems) {
                parkingLotSelectionItems.remove(itemToRemove);
            }

            // Remove the item from the view
            rootUI.access(new Runnable() {
                @Override
                public void run() {
                    parkingLotSelectionPanel.removeParkingLotSelectionItem(itemToRemove);
                }
            });
        }
    }

    /**
     * Finds a parking lot selection item
     *
     * @param destination The destination to be found
     *
     * @return The parking lot selection item or null if not existing
     */
    private synchronized ParkingLotSelectionPanel.ParkingLotSelectionItem findParkingLotSelectionItem(final ParkingLot destination) {
        // Linear search that matches on the parking lot's equals. Returns null when no item holds
        // the lot.
        synchronized (parkingLotSelectionItems) {
            for (final ParkingLotSelectionPanel.ParkingLotSelectionItem parkingLotItem : parkingLotSelectionItems) {
                if (parkingLotItem.getParkingLot().equals(destination)) {
                    return parkingLotItem;
                }
            }
        }
        return null;
    }

    /**
     * Attaches listeners to the parking lots
     */
    private void addListeners() {
        // The collection name must match the one used in removeListeners, or the presenter stays
        // registered.
        cachedPbxModel.addCollectionChangeListener("parkingLot", this);
    }

    /**
     * Removes the listeners from the parking lot
     */
    private void removeListeners() {
        cachedPbxModel.removeCollectionChangeListener("parkingLot", this);
    }

    /**
     * Default parking lot selection item implementation
     *
     */
    private class DefaultParkingLotSelectionItem implements ParkingLotSelectionPanel.ParkingLotSelectionItem, PropertyChangeListener,
            PermissionService.PermissionListener {
        /** The parking lot instance */
        private final ParkingLot parkingLot;

        private final PermissionsClientModule permissions;

        /**
         * Class constructor
         *
         * @param parkingLot The parking lot instance
         */
        public DefaultParkingLotSelectionItem(final ParkingLot parkingLot) {
            this.parkingLot = parkingLot;
            this.permissions = rootUI.getModule(PermissionsClientModule.class);
            addListeners();
        }

        /**
         * Checks the two permissions for the user in general, not for this lot, so every item
         * gives the same answer.
         */
        @Override
        public boolean canView() {
            boolean result = false;

            if (permissions.can(VIEW_PERMISSION) && permissions.can(TRANSFER_TO_PERMISSION)) {
                return true;

            }

            return result;
        }

        /**
         * Returns the display name of the parking lot
         *
         * @return The display name
         */
        @Override
        public String getName() {
            return parkingLot.getDisplayName();
        }

        /**
         * Destroys the item
         */
        @Override
        public void destroy() {
            removeListeners();
        }

        /**
         * Returns the parking lot instance related to this item
         *
         * @return The parking lot instance
         */
        @Override
        public ParkingLot getParkingLot() {
            return parkingLot;
        }

        private void addListeners() {
            // Add a property change listener for the parking lot
            parkingLot.addPropertyChangeListener("displayName", this);

            // removeListeners must use exactly these user, permission and lot arguments to undo
            // these registrations.
            permissions.addPermissionListener(currentUser, VIEW_PERMISSION, this, parkingLot);
            permissions.addPermissionListener(currentUser, TRANSFER_TO_PERMISSION, this, parkingLot);
        }

        private void removeListeners() {
            parkingLot.removePropertyChangeListener("displayName", this);

            permissions.removePermissionListener(currentUser, VIEW_PERMISSION, this, parkingLot);
            permissions.removePermissionListener(currentUser, TRANSFER_TO_PERMISSION, this, parkingLot);
        }

        /**
         * hashCode and equals delegate to the parking lot, so the item set holds at most one item
         * per lot. A new item for the same lot also finds the stored one.
         */
        @Override
        public int hashCode() {
            return parkingLot.hashCode();
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == null || !(obj instanceof DefaultParkingLotSelectionItem)) {
                return false;
            }

            // The cast is safe because the instanceof check above has already passed.
            return parkingLot.equals(((ParkingLotSelectionPanel.ParkingLotSelectionItem) obj).getParkingLot());
        }

        /**
         * Any permission change for this lot triggers a refresh and a recount, whichever
         * permission or user it concerns.
         */
        @Override
        public void permissionModified(final User user, final String permission, final boolean allowed, final LivePermissionTarget source) {
            // Refresh the view
            refreshView();

            // Notify the parking lot display change listeners
            notifyParkingLotDisplayChangeListeners();
        }

        /**
         * Listens to changes to the parking lot instance's display name
         */
        @Override
        public void propertyChange(final PropertyChangeEvent event) {
            // Only display name changes from a ParkingLot are acted on.
            if (event.getSource() instanceof ParkingLot && event.getPropertyName().equals("displayName")) {
                // Refresh the view
                refreshView();

                // Notify the parking lot display change listeners
                notifyParkingLotDisplayChangeListeners();
            }
        }
    }

    /**
     * Listener interface to listen to parking lot display change events.
     *
     */
    public interface ParkingLotDisplayChangeListener {
        /**
         * Executed when the number of parking lots displayed changes.
         *
         * @param numParkingLotsDisplayed The number of parking lots displayed.
         */
        public void parkingLotDisplayChanged(int numParkingLotsDisplayed);
    }
}
