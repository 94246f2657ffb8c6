package com.evleren.panel.client.pbx.account.conversation;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.XUserAccount;
import com.evleren.panel.client.account.conversation.XAbstractAccountConversation;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.client.pbx.account.XExtensionAccount;
import com.evleren.panel.client.pbx.account.conversation.action.XConversationBargeAction;
import com.evleren.panel.client.pbx.account.conversation.action.XConversationRecordAction;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.core.model.LivePermissionTarget;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.service.permissions.PermissionService;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.CallerId;
import com.evleren.panel.lib.pbx.model.Extension;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows one call segment of an account as a conversation. It follows its linked, dialing-from and
 * dialing-to segments and their caller IDs, and refreshes style, weight, start time and display
 * name on changes. Listeners are attached only between init and destroy.
 */
public class XPBXAccountCallConversation extends XAbstractAccountConversation implements PropertyChangeListener, CollectionChangeListener, PermissionService.PermissionListener {
	
	private static final Logger logger = LoggerFactory.getLogger(XPBXAccountCallConversation.class);
	
	private final CallSegment callSegment;

	private String currentDisplayName = "";
	/**
	 * -1 means no start time yet; the first real value comes from updateConversationStartTime
	 * during init.
	 */
	private long currentConversationStartTime = -1;
	private int currentWeight = 0;

	private CallSegment linkedCallSegment;

	private CallSegment dialingFromCallSegment;
	/**
	 * Iteration in destroy works on a snapshot, so segments added or removed by callbacks during
	 * that loop do not disturb it.
	 */
	private final Set<CallSegment> dialingToCallSegments = new CopyOnWriteArraySet<CallSegment>();
	
	private String currentStyle = "user-status-color-none";
	
	private XConversationBargeAction bargeAction;
	private XConversationRecordAction recordAction;
	
	/**
	 * Guards the segment setters. They do nothing before init and after destroy, so no listener is
	 * attached to a conversation that is not live.
	 */
	private boolean running = false;
	
	private PermissionsClientModule permissions;
	
	/**
	 * Constructs a new XPBXAccountCallConversation from a given account with an initial call state.
	 * @param userAccount the owning user account
	 * @param callSegment the starting call state
	 */
	public XPBXAccountCallConversation(XUserAccount userAccount, CallSegment callSegment) {
		// Only stores the segment; listeners and display state are set up in init.
		super(userAccount);
		logger.debug("Initializing new XPBXAccountCallConversation");
		this.callSegment = callSegment;
	}
	
	/**
	 * Initializes the call conversation state.
	 */
	@Override
	public synchronized void init(ClientRootUI app, User user) {
		super.init(app, user);
		// Kept for destroy, which must unregister the same permission listeners.
		this.permissions  = app.getModule(PermissionsClientModule.class);
		// the segment setters below only act while running
		this.running = true;
		
		// set local values for linked, dialingfrom and dialingto
		if(callSegment.getLinkedCallSegment() != null)
			setLinkedCallSegment(this.callSegment.getLinkedCallSegment());
		// Each setter refreshes state, start time and display name, so init may fire several
		// update events in a row.
		if(callSegment.getDialingFromCallSegment() != null)
			setDialingFromCallSegment(this.callSegment.getDialingFromCallSegment());
		for(CallSegment dialingToCallSegment : this.callSegment.getDialingToCallSegments())
			addDialingToCallSegment(dialingToCallSegment);
		
		// update the button visibility
		this.updateButtonVisibility();
		
		// add listeners
		this.callSegment.addPropertyChangeListener(this);
		// Only this collection is watched; collectionChange treats every event as a dialing-to
		// change.
		this.callSegment.addCollectionChangeListener("dialingToCallSegment", this);
		
		// Only extension accounts get record/barge actions, so only they need live permission
		// updates; permissionModified rechecks both.
		if(this.userAccount instanceof XExtensionAccount) {
			Extension extension = ((XExtensionAccount) this.userAccount).getExtension();
			this.permissions.addPermissionListener(app.getCurrentUser(), "callRecord", this, extension);
			this.permissions.addPermissionListener(app.getCurrentUser(), "callBarge", this, extension);
		}
		
		// update display state
		this.updateDisplayName();
		// Runs after all listeners and related segments are in place, so the first events reflect
		// the full current state.
		this.updateConversationStartTime();
		this.updateState();
	}

	/**
	 * Destroys the call conversation state.
	 */
	@Override
	public synchronized void destroy() {
		// The parent cleanup always runs, even on a repeated call. The running flag makes the rest
		// of this method run at most once.
		super.destroy();
		if(!this.running)
			return;
		this.running = false;

		if(this.userAccount instanceof XExtensionAccount) {
			Extension extension = ((XExtensionAccount) this.userAccount).getExtension();
			// Same user, permission names and extension as registered in init, so the matching
			// listeners are removed.
			this.permissions.removePermissionListener(this.rootUI.getCurrentUser(), "callRecord", this, extension);
			this.permissions.removePermissionListener(this.rootUI.getCurrentUser(), "callBarge", this, extension);
		}
		
		// remove listeners
		this.callSegment.removePropertyChangeListener(this);
		this.callSegment.removeCollectionChangeListener("dialingToCallSegment", this);

		// remove the linked segment listeners
		if(this.linkedCallSegment != null) {
			// The setters register both the segment and its caller ID, so both must be removed.
			this.linkedCallSegment.removePropertyChangeListener(this);
			this.linkedCallSegment.getCallerId().removePropertyChangeListener(this);
		}
		
		// remove the dialingfrom segment listeners
		if(this.dialingFromCallSegment != null) {
			this.dialingFromCallSegment.removePropertyChangeListener(this);
			this.dialingFromCallSegment.getCallerId().removePropertyChangeListener(this);
		}
		
		// remove all dialingto segments
		for(CallSegment dialingToCallSegment : this.dialingToCallSegments) {
			dialingToCallSegment.removePropertyChangeListener(this);
			dialingToCallSegment.getCallerId().removePropertyChangeListener(this);
		}
	}
	
	/**
	 * Gets the display name for this {@link XPBXAccountCallConversation}.
	 * This is derived from the caller ID of the call.
	 * @return the display name 
	 */
	public String getDisplayName() {
		return this.currentDisplayName;
	}

	/**
	 * Gets the start time in milliseconds for this {@link XPBXAccountCallConversation}.
	 * This is the last timer event time of the call segment.
	 * @return the conversation start time
	 */
	public long getConversationStartTime() {
		return this.currentConversationStartTime;
	}

	/**
	 * Gets the weight for this {@link XPBXAccountCallConversation}.
	 * This is derived from the most active state of the call segment.
	 * @return the conversation weight
	 */
	public int getWeight() {
		return this.currentWeight;
	}

	/**
	 * Gets a drag object for this {@link XPBXAccountCallConversation}, which is the call segment.
	 * @return the drag object
	 */
	public Object getDragObject() {
		return this.callSegment;
	}

	/**
	 * Called on any update to the call state.
	 * This method determines the state of the call and updates the style.
	 */
	private void updateState() {
		logger.debug("Updating state");
		
		// The style comes from the most active state of the own segment; the related segments are
		// passed through only by the utility call.
		String newStyle = ClientPbxUtilities.getStyleName(ClientPbxUtilities.getMostActiveState(callSegment));
		
		// Swap the style only on change, so an unchanged state does not remove and re-add the same
		// style.
		if(!newStyle.equals(this.currentStyle)) {
			this.removeStyle(this.currentStyle);
			this.addStyle(newStyle);
			this.currentStyle = newStyle;
		}

		// Arguments are evaluated left to right, so the first is the old weight and the second the
		// newly assigned one. For example, 2 then 5 fires (2, 5).
		this.fireWeightUpdateEvent(this.currentWeight, this.currentWeight = ClientPbxUtilities.getConversationWeight(ClientPbxUtilities.getMostActiveState(callSegment)));
	}
	
	/**
	 * Called on any update to the call state.
	 * This method determines the proper caller ID of the call and updates the display name.
	 */
	private void updateDisplayName() {
		logger.debug("Update display name: {}", ClientPbxUtilities.getCallerIdText(callSegment));
		
		String callerId = ClientPbxUtilities.getCallerIdText(this.callSegment);
		
		if (this.userAccount instanceof XExtensionAccount) {
			XExtensionAccount account = (XExtensionAccount) this.userAccount;
			PermissionsClientModule permissions = this.rootUI.getModule(PermissionsClientModule.class);
			// No listener exists for this permission, so a grant or revoke shows only on the next
			// call update.
			if (!permissions.can("extensionViewCallerId", account.getExtension())) {
				// Shown instead of the real caller ID when the viewer lacks permission for this
				// extension.
				callerId = "XXXX «XXX-XXX-XXXX»";
			}
		}
		
		// Keep the old name for the event before overwriting it. The event fires even when the
		// name is unchanged.
		String currentDisplayName = this.currentDisplayName;
		this.currentDisplayName = callerId;
		this.fireDisplayNameUpdateEvent(currentDisplayName, callerId);
	}
	
	/**
	 * Called on any update to the call state.
	 * This method uses the last timer event time of the call segment as the start time and updates the internal start time.
	 */
	private void updateConversationStartTime() {
		logger.debug("Update conversation start time");
		
		// Same left-to-right trick as the weight: old start time first, then the segment's last
		// timer event time.
		this.fireStartTimeUpdateEvent(this.currentConversationStartTime, this.currentConversationStartTime = this.callSegment.getLastTimerEventTime());
	}
	
	/**
	 * This method sets the linked call segment and listens to its changes.
	 * @param linkedCallSegment the linked call segment
	 */
	private synchronized void setLinkedCallSegment(CallSegment linkedCallSegment) {
		if(!this.running)
			return;
		
		logger.debug(new StringBuilder("Setting linked call segment {}").append(linkedCallSegment).toString());
		
		// Detach from the previous segment before switching. A null argument therefore just
		// detaches and clears the link.
		if(this.linkedCallSegment != null) {
			this.linkedCallSegment.removePropertyChangeListener(this);
			this.linkedCallSegment.getCallerId().removePropertyChangeListener(this);
		}
		
		this.linkedCallSegment = linkedCallSegment;

		if(this.linkedCallSegment != null) {
			this.linkedCallSegment.addPropertyChangeListener(this);
			this.linkedCallSegment.getCallerId().addPropertyChangeListener(this);
		}
		
		this.updateState();
		this.updateConversationStartTime();
		this.updateDisplayName();
	}
	
	/**
	 * This method sets the dialing from call segment and listens to its changes.
	 * @param dialingFromCallSegment the dialing from call segment
	 */
	private synchronized void setDialingFromCallSegment(CallSegment dialingFromCallSegment) {
		if(!this.running)
			return;
		
		logger.debug(new StringBuilder("Setting dialing from segment {}").append(dialingFromCallSegment).toString());
		
		if(this.dialingFromCallSegment != null) {
			this.dialingFromCallSegment.removePropertyChangeListener(this);
			this.dialingFromCallSegment.getCallerId().removePropertyChangeListener(this);
		}
		
		this.dialingFromCallSegment = dialingFromCallSegment;
		
		if(this.dialingFromCallSegment != null) {
			this.dialingFromCallSegment.addPropertyChangeListener(this);
			this.dialingFromCallSegment.getCallerId().addPropertyChangeListener(this);
		}
		
		this.updateState();
		this.updateConversationStartTime();
		this.updateDisplayName();
	}
	
	/**
	 * This method adds a dialingto call segment and listens to its changes.
	 * @param dialingToCallSegment a dialingto call segment
	 */
	private synchronized void addDialingToCallSegment(CallSegment dialingToCallSegment) {
		if(!this.running)
			return;
		
		// Prevents registering listeners twice for a segment that is already tracked, for example
		// when init and an ADD event report the same one.
		if(this.dialingToCallSegments.contains(dialingToCallSegment))
			return;
		
		logger.debug(new StringBuilder("Adding dialing to segment {}").append(dialingToCallSegment).toString());
		
		dialingToCallSegment.addPropertyChangeListener(this);
		dialingToCallSegment.getCallerId().addPropertyChangeListener(this);
		this.dialingToCallSegments.add(dialingToCallSegment);
		
		this.updateState();
		this.updateConversationStartTime();
		this.updateDisplayName();
	}
	
	/**
	 * Removes a dialingto call segment and stops listening to its changes.
	 * @param dialingToCallSegment a dialingto call segment
	 */
	private synchronized void removeDialingToCallSegment(CallSegment dialingToCallSegment) {
		if(!this.running)
			return;
		
		logger.debug(new StringBuilder("Removing dialing to segment {}").append(dialingToCallSegment).toString());
		
		// No membership check. Removing an untracked segment only removes listeners and refreshes
		// the display.
		dialingToCallSegment.removePropertyChangeListener(this);
		dialingToCallSegment.getCallerId().removePropertyChangeListener(this);
		this.dialingToCallSegments.remove(dialingToCallSegment);
		
		this.updateState();
		this.updateConversationStartTime();
		this.updateDisplayName();
	}
	
	/**
	 * Adds each action at most once while its permission holds and drops it when the permission is
	 * lost. A null field means the action is not shown. Non-extension accounts never get actions.
	 */
	private void updateButtonVisibility() {
		if(!(this.userAccount instanceof XExtensionAccount))
			return;
		
		XExtensionAccount extensionAccount = (XExtensionAccount) this.userAccount;
		Extension extension = extensionAccount.getExtension();
		PermissionsClientModule permissions = this.rootUI.getModule(PermissionsClientModule.class);
		
		// add or remove the record action
		if(permissions.can("callRecord", extension)) {
			if(this.recordAction == null) {
				this.recordAction = new XConversationRecordAction(this, this.callSegment);
				this.addAccountConversationAction(this.recordAction);
			}
		} else {
			if(this.recordAction != null) {
				this.removeAccountConversationAction(this.recordAction);
				this.recordAction = null;
			}
		}
		
		// add or remove the barge action
		if(permissions.can("callBarge", extension)) {
			if(this.bargeAction == null) {
				this.bargeAction = new XConversationBargeAction(this, this.callSegment);
				this.addAccountConversationAction(this.bargeAction);
			}
		} else {
			if(this.bargeAction != null) {
				this.removeAccountConversationAction(this.bargeAction);
				this.bargeAction = null;
			}
		}
	}
	
	/**
	 * Callback for call segment property modifications.
	 * This is also called when a linked call segment's caller ID is modified.
	 * The following actions are taken:
	 * <ul><li>
	 * If the source is the local call segment and the property is "linkedCallSegment", update the linked call segment.
	 * </li><li>
	 * If the source is the local call segment and the property is "dialingFromCallSegment", update the dialing from call segment.
	 * </li><li>
	 * If the source is a caller ID, update the call conversation display name.
	 * </li><li>
	 * If the property is "onHold" and the local call segment is not the source, update the call conversation state and the conversation start time.
	 * </li><li>
	 * If the property is "extendedCallSegment", update the state, display name and conversation start time.
	 * </li></ul>
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		logger.debug("PropertyChangeEvent: {}", event);
		
		// Non-null only when the event comes from this conversation's own segment, so link changes
		// reported by related segments are ignored.
		CallSegment callSegment = event.getSource() == this.callSegment ? (CallSegment) event.getSource() : null;
		
		// linked
		if(callSegment != null && event.getPropertyName().equals("linkedCallSegment")) {
			// call segment is linked
			this.setLinkedCallSegment((CallSegment) event.getNewValue());
		// dialfrom
		} else if(callSegment != null && event.getPropertyName().equals("dialingFromCallSegment")) {
			// call segment is ringing another
			this.setDialingFromCallSegment((CallSegment) event.getNewValue());
		// caller id
		} else if(event.getSource() instanceof CallerId) {
			// Any caller ID change from the linked, dialing-from or dialing-to segments updates
			// the name.
			this.updateDisplayName();
		} else if(event.getPropertyName().equals("onHold") && !this.callSegment.equals(event.getSource())) {
			// hold/resume
			this.updateState();
			this.updateConversationStartTime();
		// extended
		} else if(event.getPropertyName().equals("extendedCallSegment")) {
			// extended call segment status has changed
			this.updateState();
			this.updateDisplayName();
			this.updateConversationStartTime();
		}
	}

	/**
	 * Callback for "dialingToCallSegment" collection modifications.
	 * The following actions are taken:
	 * <ul><li>
	 * On a collection add, add the dialingto call segment.
	 * </li><li>
	 * Otherwise, remove the dialingto call segment.
	 * </li></ul>
	 */
	@Override
	public void collectionChange(CollectionChangeEvent event) {
		// Every non-ADD type is handled as a removal.
		if(event.getType() == CollectionChangeEvent.Type.ADD) {
			// connected
			this.addDialingToCallSegment((CallSegment) event.getValue());
		} else {
			// disconnected
			this.removeDialingToCallSegment((CallSegment) event.getValue());
		}
	}

	@Override
	public void permissionModified(User user, String permission, boolean allowed, LivePermissionTarget target) {
		// The arguments are ignored; both permissions are rechecked from scratch.
		this.updateButtonVisibility();
	}
}
