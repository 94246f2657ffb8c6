/*
 * Toggles call recording for one call segment as a conversation action. init subscribes to the
 * segment's "recording" property and syncs the icon and tooltip, and every later change re-runs
 * updateState. A click sends a toggle request to the core server asynchronously. The icon and
 * tooltip shown are cached in fields, so the getters return whatever updateState last announced.
 * destroy removes the listener that init added, so init must run first.
 */
package com.evleren.panel.client.pbx.account.conversation.action;

import com.vaadin.event.MouseEvents;
import com.vaadin.server.Resource;
import com.vaadin.server.ThemeResource;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.conversation.XAbstractAccountConversationAction;
import com.evleren.panel.client.account.conversation.XAccountConversation;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.request.callsegment.ToggleRecordRequest;
import com.evleren.panel.lib.vaadin.request.UIRequest;
import com.evleren.panel.vaadin.ui.UserComponent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XConversationRecordAction extends XAbstractAccountConversationAction implements PropertyChangeListener {

	private static final String TOGGLE_RECORDING_ON_LABEL = "com.evleren.panel.client.pbx.account.conversation.action_XConversationRecordAction_ToggleRecordingOnLabel";
	private static final String TOGGLE_RECORDING_OFF_LABEL = "com.evleren.panel.client.pbx.account.conversation.action_XConversationRecordAction_ToggleRecordingOffLabel";

	private static final Logger logger = LoggerFactory.getLogger(XConversationRecordAction.class);

	private CallSegment callSegment;
	private ThemeResource recordOffIcon = new ThemeResource("images/record_off.png");
	private ThemeResource recordOnIcon = new ThemeResource("images/record_on.png");
	/**
	 * Starts as the off icon, so the first updateState announces a change from off to the
	 * segment's actual state.
	 */
	private ThemeResource currentIcon = recordOffIcon;
	private String currentToolTip = "";

	public XConversationRecordAction(XAccountConversation accountConversation, CallSegment callSegment) {
		super(accountConversation);
		this.callSegment = callSegment;
	}

	@Override
	public void init(ClientRootUI app, User user) {
		super.init(app, user);
		callSegment.addPropertyChangeListener("recording", this);
		// Sync at once, because the segment may already be recording before any change event
		// arrives.
		updateState();
	}

	@Override
	public void destroy() {
		callSegment.removePropertyChangeListener("recording", this);
	}

	private void updateState() {
		logger.debug("Updating state");
		// Java evaluates arguments left to right, so the event receives the previous icon first
		// and then the newly assigned one. While the segment is recording, the on icon is chosen.
		fireIconUpdateEvent(currentIcon, currentIcon = (callSegment.isRecording()) ? recordOnIcon : recordOffIcon);
		// The tooltip names what a click would do: while recording it shows the turn-off label,
		// otherwise the turn-on label, translated through rootUI.
		fireToolTipUpdateEvent(currentToolTip, currentToolTip = rootUI.__((callSegment.isRecording()) ? TOGGLE_RECORDING_OFF_LABEL : TOGGLE_RECORDING_ON_LABEL));
	}

	@Override
	public Resource getIcon() {
		return currentIcon;
	}

	@Override
	public String getToolTip() {
		return currentToolTip;
	}

	@Override
	public int getSortOrder() {
		return 60;
	}

	@Override
	public void onDrop(UserComponent.ObjectDropEvent event) {

	}

	@Override
	public void onClick(MouseEvents.ClickEvent event) {
		logger.debug("Handling click event");
		// The request carries no target state, so a click only toggles. The icon changes only when
		// the recording property event comes back through propertyChange.
		final Request request = new ToggleRecordRequest(rootUI.getCurrentUser(), callSegment);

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
				// The id is the shared prefix plus the current core server's id, read when asked
				// for. BargeMenu's requests build the same id.
				return new StringBuilder("com.evleren.panel.server.core.pbx.action-").append(rootUI.getCurrentCoreServer().getId()).toString();
			}

			@Override
			public Request getRequest() {
				return request;
			}

			@Override
			public String getErrorMessage() {
				return "There was a problem starting/stopping recording on the call.";
			}
		});
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		updateState();
	}

}
