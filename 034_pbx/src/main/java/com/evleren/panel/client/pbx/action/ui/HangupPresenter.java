/*
 * Drives the hang up dialog through a UserCallSelectionPresenter, which is given a
 * CallSelectionFilter and a call segment discriminator. The filter is built from the current user,
 * the permissions module and the keys "callHangup" and "extensionView". hangup sends a
 * HangupRequest for the selected segment to the core server asynchronously and then refreshes the
 * list. The presenter also registers through ClientPbxUtilities.listenForExtensions and refreshes
 * the list on each collection change, until destroy unregisters it.
 */
package com.evleren.panel.client.pbx.action.ui;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.ViewPresenter;
import com.evleren.panel.client.action.ui.ActionPanel;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.request.callsegment.HangupRequest;
import com.evleren.panel.lib.vaadin.request.UIRequest;

import java.util.HashSet;
import java.util.Set;

public class HangupPresenter implements ViewPresenter<ActionPanel, HangupPanel, HangupPresenter>, CollectionChangeListener {

	private ClientRootUI rootUI;
	private User currentUser;
	private UserCallSelectionPresenter userCallSelectionPresenter;
	private HangupPanel hangupPanel;
	private PermissionsClientModule permissions;

	public void init(ClientRootUI rootUI) {
		this.rootUI = rootUI;
		permissions = rootUI.getModule(PermissionsClientModule.class);
		currentUser = rootUI.getCurrentUser();
		userCallSelectionPresenter = new UserCallSelectionPresenter();
		userCallSelectionPresenter.init(this.rootUI, new HangupBoundCallSegmentDiscriminator(), makeHangupFilter());
		hangupPanel = new HangupPanel(rootUI, userCallSelectionPresenter.getView());
		hangupPanel.setPresenter(HangupPresenter.this);
		addListeners();
	}
	
	/**
	 * Treats a segment as bound when any of its linked, dialing-from or extended segments is set,
	 * or its dialing-to collection is non-empty. For example, a segment whose only link is one
	 * dialing-to segment is bound, while one with all three null and a null or empty dialing-to
	 * set is not. The four property keys are handed to the selection presenter along with it.
	 */
	private class HangupBoundCallSegmentDiscriminator implements UserCallSelectionPresenter.BoundCallSegmentDiscriminator {

		private final Set<String> callSegmentPropertyKeys = new HashSet<String>();
		
		public HangupBoundCallSegmentDiscriminator() {
			callSegmentPropertyKeys.add("linkedCallSegment");
			callSegmentPropertyKeys.add("extendedCallSegment");
			callSegmentPropertyKeys.add("dialingFromCallSegment");
			callSegmentPropertyKeys.add("dialingToCallSegment");
		}
		
		@Override
		public Set<String> getCallSegmentPropertyKeys() {
			return callSegmentPropertyKeys;
		}

		@Override
		public boolean isBound(CallSegment callSegment) {
			return !(callSegment.getLinkedCallSegment() == null && callSegment.getDialingFromCallSegment() == null && callSegment.getExtendedCallSegment() == null && (callSegment.getDialingToCallSegments() == null || callSegment.getDialingToCallSegments().size() <= 0));
		}
	}
	
	private void addListeners() {
		ClientPbxUtilities.listenForExtensions(currentUser, this);
	}
	
	public void destroy() {
		userCallSelectionPresenter.destroy();
		ClientPbxUtilities.unlistenForExtensions(currentUser, this);
	}

	@Override
	public ActionPanel getView() {
		return hangupPanel;
	}
	
	/**
	 * Delegates to the selection presenter's count of calls currently displayed.
	 */
	public int getActiveCallCount() {
		return userCallSelectionPresenter.getDisplayedCallCount();
	}

	public void addCallChangeListener(UserCallSelectionPresenter.CallChangeListener listener) {
		userCallSelectionPresenter.addCallChangeListener(listener);
	}
	
	public void removeCallChangeListener(UserCallSelectionPresenter.CallChangeListener listener) {
		userCallSelectionPresenter.removeCallChangeListener(listener);
	}

	/**
	 * Called by HangupPanel each time it is shown: a default call is selected first, and then the
	 * selection view takes focus.
	 */
	public void setDefaultFocus() {
		userCallSelectionPresenter.setDefaultSelection();
		userCallSelectionPresenter.getView().focus();
	}

	/**
	 * With no call selected, returns without sending anything. Otherwise the request is queued and
	 * the list refreshed at once, without waiting for the server. The panel stays open, unlike
	 * ConferencePresenter's create.
	 */
	public void hangup() {
		
		final CallSegment sourceCallSegment = userCallSelectionPresenter.getSelectedCallSegment();
		
		if (sourceCallSegment == null) {
			return;
		}
		
		final Request request = new HangupRequest(currentUser, sourceCallSegment);
		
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
				return "com.evleren.panel.server.core.pbx.action-" + rootUI.getCurrentCoreServer().getId();
			}

			@Override
			public Request getRequest() {
				return request;
			}

			@Override
			public String getErrorMessage() {
				// Only failures are reported, since notifyOnSuccess is false.
				return "There was a problem hanging up the call.";
			}
		});
		
		userCallSelectionPresenter.refreshView();
	}

	private UserCallSelectionPresenter.CallSelectionFilter makeHangupFilter() {
		Set<String> permissionsToBeActive = new HashSet<String>();
		permissionsToBeActive.add("callHangup");
		permissionsToBeActive.add("extensionView");
		return new UserCallSelectionPresenter.CallSelectionFilter(currentUser, permissionsToBeActive, permissions);
	}

	@Override
	public void collectionChange(CollectionChangeEvent event) {
		userCallSelectionPresenter.refreshView();
	}
}
