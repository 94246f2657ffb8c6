/*
 * Wires a call selector and a destination selector into a TransferPanel and turns the chosen call
 * and destination into a transfer request sent to the core server. The presenter listens for
 * destination changes to show or enable the attended-transfer checkbox. On transfer it reads the
 * selected call segment, resolves the destination (a User becomes its default extension, or typed
 * text becomes a number), decides attended from the user's call settings, and sends the matching
 * request asynchronously. init must run before any other method, since every collaborator field is
 * assigned there.
 */
package com.evleren.panel.client.pbx.action.ui;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.ViewPresenter;
import com.evleren.panel.client.action.ui.ActionPanel;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.client.pbx.action.ui.DestinationSelectionPresenter.DestinationChangeListener;
import com.evleren.panel.client.pbx.action.ui.DestinationSelectionPresenter.TemporaryDial;
import com.evleren.panel.client.pbx.action.ui.UserCallSelectionPresenter.BoundCallSegmentDiscriminator;
import com.evleren.panel.client.pbx.action.ui.UserCallSelectionPresenter.CallChangeListener;
import com.evleren.panel.client.pbx.action.ui.UserCallSelectionPresenter.CallSelectionFilter;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.contact.model.PhoneNumber;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.ConferenceRoom;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.Queue;
import com.evleren.panel.lib.pbx.model.UserCallSettings;
import com.evleren.panel.lib.pbx.model.UserCallSettings.TransferType;
import com.evleren.panel.lib.pbx.request.transfer.TransferToConferenceRoomRequest;
import com.evleren.panel.lib.pbx.request.transfer.TransferToExtensionRequest;
import com.evleren.panel.lib.pbx.request.transfer.TransferToNumberRequest;
import com.evleren.panel.lib.pbx.request.transfer.TransferToQueueRequest;
import com.evleren.panel.lib.vaadin.request.UIRequest;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransferPresenter
	implements ViewPresenter<ActionPanel, TransferPanel, TransferPresenter>,
	DestinationChangeListener{
	private static final Logger logger = LoggerFactory.getLogger(TransferPresenter.class);
	private ClientRootUI rootUI;
	private UserCallSelectionPresenter userCallSelectionPresenter;
	private TransferPanel transferPanel;
	private DestinationSelectionPresenter destinationSelectionPresenter;
	private PermissionsClientModule permissions;
	
	/**
	 * Order matters: the permissions module is fetched before makeTransferFilter needs it, and
	 * both selectors must exist before the panel is built from their views and linked back with
	 * setPresenter.
	 */
	public void init(ClientRootUI rootUI) {
		this.rootUI = rootUI;
		permissions = rootUI.getModule(PermissionsClientModule.class);

		userCallSelectionPresenter = new UserCallSelectionPresenter();
		
		userCallSelectionPresenter.init(rootUI, new TransferBoundCallSegmentDiscriminator(), makeTransferFilter());
		
		destinationSelectionPresenter = new DestinationSelectionPresenter();
		destinationSelectionPresenter.setPermissionSuffix("TransferTo");
		destinationSelectionPresenter.init(rootUI);
		destinationSelectionPresenter.addDestinationChangeListener(this);		
		
		transferPanel = new TransferPanel(rootUI, userCallSelectionPresenter.getView(), destinationSelectionPresenter.getView());
		
		transferPanel.setPresenter(this);
	}

	/**
	 * Calls are filtered for the current user against the two permissions named here.
	 */
	private CallSelectionFilter makeTransferFilter() {
		Set<String> permissionsToBeActive = new HashSet<String>();
		
		permissionsToBeActive.add("extensionTransferFrom");
		permissionsToBeActive.add("extensionView");
		
		return new UserCallSelectionPresenter.CallSelectionFilter(rootUI.getCurrentUser(), permissionsToBeActive, permissions);
	}

	public void destroy() {
		userCallSelectionPresenter.destroy();
		destinationSelectionPresenter.destroy();
	}
	
	@Override
	public ActionPanel getView() {
		return transferPanel;
	}
	
	public int getActiveCallCount() {
		return userCallSelectionPresenter.getDisplayedCallCount();
	}
	
	public void addCallChangeListener(CallChangeListener listener) {
		userCallSelectionPresenter.addCallChangeListener(listener);
	}
	
	public void removeCallChangeListener(CallChangeListener listener) {
		userCallSelectionPresenter.removeCallChangeListener(listener);
	}
	
	public void transfer() {
		CallSegment sourceCallSegment = userCallSelectionPresenter.getSelectedCallSegment();
		Object destination = destinationSelectionPresenter.getSelectedDestination();
		
		// A User is swapped for its default extension so it follows the Extension branch below.
		if (destination instanceof User)
			destination = ClientPbxUtilities.findDefaultExtension((User) destination);

		// Without a selected call nothing is sent.
		if (sourceCallSegment == null) {
			return;
		}
		
		UserCallSettings userCallSettings = ClientPbxUtilities.getUserCallSettings(rootUI.getCurrentUser());
		
		// ATTENDED forces an attended transfer, ASK takes the checkbox value, and any other
		// setting yields unattended.
		boolean attended = userCallSettings.getTransferType() == TransferType.ATTENDED;
		
		if (userCallSettings.getTransferType() == TransferType.ASK) {
			attended = transferPanel.isAttended();
		}
		
		Request request = null;
		
		// Extension, phone number and dial-string requests carry the attended flag; queue and
		// conference room requests do not.
		if (destination != null) {
			if (destination instanceof Extension) {
				request = new TransferToExtensionRequest(rootUI.getCurrentUser(), sourceCallSegment, (Extension) destination, attended);
			} else if (destination instanceof Queue) {
				request = new TransferToQueueRequest(rootUI.getCurrentUser(), sourceCallSegment, (Queue) destination);
			} else if (destination instanceof ConferenceRoom) {
				request = new TransferToConferenceRoomRequest(rootUI.getCurrentUser(), sourceCallSegment, (ConferenceRoom) destination);
			} else if (destination instanceof PhoneNumber) {
				request = new TransferToNumberRequest(rootUI.getCurrentUser(), sourceCallSegment, ((PhoneNumber) destination).getNumber(), attended);
			} else if (destination instanceof TemporaryDial) {
				request = new TransferToNumberRequest(rootUI.getCurrentUser(), sourceCallSegment, ((TemporaryDial) destination).getDialString(), attended);
			} else {
				logger.error("Destination type is unknown");
				return;
			}
		} else if (destinationSelectionPresenter.getFilterValue() != null) {
			String filterValue = destinationSelectionPresenter.getFilterValue();
			
			filterValue = filterValue.replaceAll("[^0-9\\*#]", "");
			
			if (filterValue.equals("")) {
				logger.warn("No transfer possible because no destination and no phone number.");
				return;
			}
			
			request = new TransferToNumberRequest(rootUI.getCurrentUser(), sourceCallSegment, filterValue, attended);
		}
		
		// Reached when no destination is selected and the filter text is null.
		if (request == null) {
			logger.warn("No transfer possible because no destination and no phone number.");
			return;
		}
		
		final Request transferRequest = request;
		
		// Sent asynchronously with no success notice; the request id is the fixed prefix followed
		// by the current core server's id, and getErrorMessage supplies the text used for
		// failures.
		rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(new UIRequest() {
			
			public boolean notifyOnSuccess() {
				return false;
			}
			
			public String getSuccessMessage() {
				return null;
			}
			
			public String getRequestId() {
				return new StringBuilder("com.evleren.panel.server.core.pbx.action-")
					.append(rootUI.getCurrentCoreServer().getId()).toString();
			}
			
			public Request getRequest() {
				return transferRequest;
			}
			
			public String getErrorMessage() {
				return "There was a problem transferring your call.";
			}
		});
		
		// The call list is refreshed right after dispatch, not when the request completes.
		userCallSelectionPresenter.refreshView();
	}
	
	/**
	 * Runs through rootUI.access so the components are changed under Vaadin's session lock. The
	 * checkbox is shown only for the ASK transfer type. It is enabled when nothing is selected or
	 * the destination is an Extension or User, and disabled for queues, rooms, numbers and dial
	 * strings.
	 */
	private void updateAttendedTransferCheckBoxState() {
		rootUI.access(new Runnable() {
			
			@Override
			public void run() {
				UserCallSettings userCallSettings = ClientPbxUtilities.getUserCallSettings(rootUI.getCurrentUser());
				
				transferPanel.setUnattendedVisible(userCallSettings.getTransferType() == TransferType.ASK);
				
				Object value = TransferPresenter.this.destinationSelectionPresenter.getSelectedDestination();
				
				if (value == null) {
					transferPanel.setUnattendedEnabled(true);
					return;
				}
				
				boolean isAttendedAvailable = value instanceof Extension ||
					value instanceof User ||
					value == null;
				
				transferPanel.setUnattendedEnabled(isAttendedAvailable);
			}
		});
	}

	@Override
	public void destinationChanged() {
		updateAttendedTransferCheckBoxState();
	}

	public void setDefaultFocus() {
		destinationSelectionPresenter.setDefaultFocus();
	}
	
	/**
	 * Treats a call segment as bound when it has a linked segment or is dialing from another
	 * segment; the key set names exactly those two properties.
	 */
	private class TransferBoundCallSegmentDiscriminator
		implements BoundCallSegmentDiscriminator {
		private final Set<String> callSegmentPropertyKeys;
		
		public TransferBoundCallSegmentDiscriminator() {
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
			if (callSegment.getLinkedCallSegment() != null || callSegment.getDialingFromCallSegment() != null)
				return true;
			else
				return false;
		}
	}
}
