/*
 * Drives the hold action: it owns a call-selection presenter, restricted by a permission filter
 * and a bound-segment test, and a HoldPanel that displays that selector's view. init must run
 * first, since it creates the selector and the panel and wires the panel back to this presenter.
 * When the user confirms, hold reads the selected call segment, sends an asynchronous hold-toggle
 * request to the current core server if the segment has a linked segment, and refreshes the
 * selector. destroy releases only the selector.
 */
package com.evleren.panel.client.pbx.action.ui;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.ViewPresenter;
import com.evleren.panel.client.action.ui.ActionPanel;
import com.evleren.panel.client.pbx.action.ui.UserCallSelectionPresenter.BoundCallSegmentDiscriminator;
import com.evleren.panel.client.pbx.action.ui.UserCallSelectionPresenter.CallChangeListener;
import com.evleren.panel.client.pbx.action.ui.UserCallSelectionPresenter.CallSelectionFilter;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.request.transfer.HoldToggleRequest;
import com.evleren.panel.lib.vaadin.request.UIRequest;

import java.util.HashSet;
import java.util.Set;

public class HoldPresenter implements ViewPresenter<ActionPanel, HoldPanel, HoldPresenter> {
	private ClientRootUI rootUI;
	private UserCallSelectionPresenter userCallSelectionPresenter;
	private HoldPanel holdPanel;

	private PermissionsClientModule permissions;
	
	public void init(ClientRootUI rootUI) {
		// rootUI and permissions are assigned before the selector is built because makeHoldFilter
		// reads both.
		this.rootUI = rootUI;
		this.permissions = rootUI.getModule(PermissionsClientModule.class);
		this.userCallSelectionPresenter = new UserCallSelectionPresenter();
		userCallSelectionPresenter.init(rootUI, new HoldBoundCallSegmentDiscriminator(), makeHoldFilter());
		
		this.holdPanel = new HoldPanel(this.rootUI, userCallSelectionPresenter.getView());
		holdPanel.setPresenter(this);
	}

	public void destroy() {
		userCallSelectionPresenter.destroy();
	}

	@Override
	public ActionPanel getView() {
		return holdPanel;
	}
	
	public int getActiveCallCount() {
		return userCallSelectionPresenter.getDisplayedCallCount();
	}

	public void addCallChangeListener(CallChangeListener listener) {
		userCallSelectionPresenter.addCallChangeListener(listener);
	}
	
	public void removeCallChangeListener(CallChangeListener callChangeListener) {
		userCallSelectionPresenter.removeCallChangeListener(callChangeListener);
	}

	public void hold() {
		CallSegment sourceCallSegment = userCallSelectionPresenter.getSelectedCallSegment();
		// With nothing selected the method returns without sending anything or refreshing the
		// view.
		if (sourceCallSegment == null) {
			return;
		}
		
		CallSegment linkedCallSegment = sourceCallSegment.getLinkedCallSegment();
		// A segment bound only by dialingFromCallSegment passes the selector's bound test but
		// sends no request here; the view is still refreshed.
		if (linkedCallSegment != null) {
			final Request request = new HoldToggleRequest(rootUI.getCurrentUser(), sourceCallSegment);
			rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(new UIRequest() {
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
					// The id combines a fixed prefix with the current core server's id, the same
					// form that OriginatePresenter uses.
					return "com.evleren.panel.server.core.pbx.action-" + rootUI.getCurrentCoreServer().getId();
				}

				@Override
				public Request getRequest() {
					return request;
				}

				@Override
				public String getErrorMessage() {
					return "There was a problem placing the call on hold.";
				}
			});
		}
		
		userCallSelectionPresenter.refreshView();
	}

	private CallSelectionFilter makeHoldFilter() {
		// The filter gets both permission names together with the current user and the permissions
		// module.
		Set<String> permissionsToBeActive = new HashSet<String>();
		permissionsToBeActive.add("callHold");
		permissionsToBeActive.add("viewCalls");
		
		return new CallSelectionFilter(rootUI.getCurrentUser(), permissionsToBeActive, permissions);
	}
	
	private class HoldBoundCallSegmentDiscriminator implements BoundCallSegmentDiscriminator {
		private final Set<String> callSegmentPropertyKeys;

		public HoldBoundCallSegmentDiscriminator() {
			this.callSegmentPropertyKeys = new HashSet<String>();
			this.callSegmentPropertyKeys.add("linkedCallSegment");
			this.callSegmentPropertyKeys.add("dialingFromCallSegment");
		}
		
		@Override
		public Set<String> getCallSegmentPropertyKeys() {
			return callSegmentPropertyKeys;
		}

		@Override
		public boolean isBound(CallSegment callSegment) {			
			// A call is bound only when it has a linked call segment or is dialing out.
			if (callSegment.getLinkedCallSegment() == null && callSegment.getDialingFromCallSegment() == null) {
				return false;
			}

			return true;
		}
	}
}
