/*
 * Builds the park action by pairing a call picker with a parking-lot picker inside a ParkPanel,
 * then sending a request that moves the chosen call into the chosen lot. init must run first,
 * since it sets every field the other methods use; destroy tears down the two child presenters.
 * The listener, count and focus methods pass straight through to those children, and transfer
 * reads the current selection from both before sending.
 */
package com.evleren.panel.client.pbx.action.ui;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.ViewPresenter;
import com.evleren.panel.client.action.ui.ActionPanel;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.ParkingLot;
import com.evleren.panel.lib.pbx.request.transfer.TransferToParkingLotRequest;
import com.evleren.panel.lib.vaadin.request.UIRequest;

import java.util.HashSet;
import java.util.Set;

public class ParkPresenter implements ViewPresenter<ActionPanel, ParkPanel, ParkPresenter> {

    private ParkPanel parkPanel;
    private ClientRootUI rootUI;
    private UserCallSelectionPresenter userCallSelectionPresenter;
    private ParkingLotSelectionPresenter parkingLotSelectionPresenter;
    private PermissionsClientModule permissions;

    public void init(ClientRootUI rootUI) {
        this.rootUI = rootUI;

        // rootUI and permissions must be set before makeTransferFilter runs on the next lines,
        // because that method reads both.
        permissions = rootUI.getModule(PermissionsClientModule.class);

        userCallSelectionPresenter = new UserCallSelectionPresenter();
        // The discriminator decides which call segments count as bound, and the filter limits the
        // calls offered by the current user's permissions.
        userCallSelectionPresenter.init(rootUI, new ParkBoundCallSegmentDiscriminator(), makeTransferFilter());

        parkingLotSelectionPresenter = new ParkingLotSelectionPresenter();
        parkingLotSelectionPresenter.init(rootUI);

        // The panel is built last, because it embeds the views that the two child presenters
        // created above.
        parkPanel = new ParkPanel(rootUI, userCallSelectionPresenter.getView(), parkingLotSelectionPresenter.getView());
        parkPanel.setPresenter(this);
    }

    public void destroy() {
        userCallSelectionPresenter.destroy();
        parkingLotSelectionPresenter.destroy();
    }

    @Override
    public ActionPanel getView() {
        return parkPanel;
    }

    public void addCallChangeListener(UserCallSelectionPresenter.CallChangeListener listener) {
        userCallSelectionPresenter.addCallChangeListener(listener);
    }

    public void removeCallChangeListener(UserCallSelectionPresenter.CallChangeListener listener) {
        userCallSelectionPresenter.removeCallChangeListener(listener);
    }

    public void addParkingLotDisplayChangeListener(ParkingLotSelectionPresenter.ParkingLotDisplayChangeListener parkingLotDisplayChangeListener) {
        parkingLotSelectionPresenter.addParkingLotDisplayChangeListener(parkingLotDisplayChangeListener);
    }

    public void removeParkingLotDisplayChangeListener(ParkingLotSelectionPresenter.ParkingLotDisplayChangeListener parkingLotDisplayChangeListener) {
        parkingLotSelectionPresenter.removeParkingLotDisplayChangeListener(parkingLotDisplayChangeListener);
    }

    public int getActiveCallCount() {
        return userCallSelectionPresenter.getDisplayedCallCount();
    }

    public int getParkingLotCount() {
        return parkingLotSelectionPresenter.getVisibleParkingLotCount();
    }

    public void setDefaultFocus() {
        parkingLotSelectionPresenter.setDefaultFocus();
    }

    /**
     * Transfer the selected call of user to the selected parking lot.
     *
     */
    public void transfer() {
        CallSegment sourceCallSegment = userCallSelectionPresenter.getSelectedCallSegment();
        ParkingLot parkingLot = parkingLotSelectionPresenter.getCurrentSelection();

        // With no call or no lot chosen, nothing is sent and the call list is not refreshed.
        if (sourceCallSegment == null || parkingLot == null) {
            return;
        }

        final Request request = new TransferToParkingLotRequest(rootUI.getCurrentUser(), sourceCallSegment, parkingLot);

        // The request id is rebuilt on each call from the current core server's id.
        // notifyOnSuccess returns false and no success message is given, while an error message is
        // supplied.
        rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(new UIRequest() {

            public boolean notifyOnSuccess() {
                return false;
            }

            public String getSuccessMessage() {
                return null;
            }

            public String getRequestId() {
                return "com.evleren.panel.server.core.pbx.action-" + rootUI.getCurrentCoreServer().getId();
            }

            public Request getRequest() {
                return request;
            }

            public String getErrorMessage() {
                return "There was a problem parking the call.";
            }
        });

        // This runs as soon as the request is handed to asyncRequest, not in a callback when the
        // request finishes.
        userCallSelectionPresenter.refreshView();
    }

    /**
     * The filter gets the two permission names, the current user and the permissions module.
     */
    private UserCallSelectionPresenter.CallSelectionFilter makeTransferFilter() {
        Set<String> permissionsToBeActive = new HashSet<String>();
        permissionsToBeActive.add("extensionTransferFrom");
        permissionsToBeActive.add("extensionView");
        return new UserCallSelectionPresenter.CallSelectionFilter(rootUI.getCurrentUser(), permissionsToBeActive, permissions);
    }

    private class ParkBoundCallSegmentDiscriminator implements UserCallSelectionPresenter.BoundCallSegmentDiscriminator {

        /**
         * These keys name the same two properties whose getters isBound checks.
         */
        private final Set<String> callSegmentPropertyKeys;

        public ParkBoundCallSegmentDiscriminator() {
            callSegmentPropertyKeys = new HashSet<String>();
            callSegmentPropertyKeys.add("linkedCallSegment");
            callSegmentPropertyKeys.add("dialingFromCallSegment");
        }

        @Override
        public Set<String> getCallSegmentPropertyKeys() {
            return callSegmentPropertyKeys;
        }

        @Override
        public boolean isBound(CallSegment callSegment) {
            // A segment with neither a linked nor a dialing-from segment is unbound (false);
            // either one set makes it bound (true).
            if (callSegment.getLinkedCallSegment() == null && callSegment.getDialingFromCallSegment() == null) {
                return false;
            } else {
                return true;
            }
        }
    }
}
