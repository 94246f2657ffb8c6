/*
 * Base view for a call in a conversation. It shows caller-id text in a marquee and a call timer,
 * and keeps both, plus the style names, in step with the call model. attach creates the timer and
 * subscribes to the segment, its caller id, its linked and dialing-from segments, and each
 * dialing-to segment; detach removes the same listeners. Events are applied inside rootUI.access,
 * which runs the update with the UI's session locked. Subclasses supply the layout.
 */
package com.evleren.panel.client.pbx.account.conversation.ui;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.client.pbx.account.conversation.PBXAccountCallConversation;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.CallerId;
import com.evleren.panel.vaadin.ui.DragAndDropComponent;
import com.evleren.panel.vaadin.ui.HorizontalMarquee;
import com.evleren.panel.vaadin.ui.TimerLabel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public abstract class CallComponent extends DragAndDropComponent implements PropertyChangeListener, CollectionChangeListener {

	private static final long serialVersionUID = -3437415839242369192L;

	protected final ClientRootUI rootUI;
	protected final PBXAccountCallConversation conversation;
	protected final ModelObject parent;
	protected final CallSegment callSegment;

	/**
	 * Built in the constructor so subclasses can place it in their layout before attach.
	 */
	protected final HorizontalMarquee cidLabel;
	/**
	 * Not final, because a new timer is created on each attach from the segment's last timer event
	 * time.
	 */
	protected TimerLabel callTimer;

	protected CallComponent(ClientRootUI app, ModelObject parent, PBXAccountCallConversation conversation) {
		super(new Class[] {}, conversation.getCallSegment());
		this.parent = parent;
		this.rootUI = app;
		this.conversation = conversation;
		this.callSegment = conversation.getCallSegment();
		cidLabel = new HorizontalMarquee();
		cidLabel.setWidth("100%");
		cidLabel.setHeight("18px");
		addStyleName("call");
	}

	@Override
	public void attach() {
		super.attach();

		callTimer = new TimerLabel(conversation.getCallSegment().getLastTimerEventTime());
		callTimer.setWidth("50px");
		callTimer.addStyleName("call-timer");
		cidLabel.setText(ClientPbxUtilities.getCallerIdText(conversation.getCallSegment()));
		// Style names follow the most active state derived from the segment. They are recomputed
		// on segment replacement and on hold changes.
		ClientPbxUtilities.updateStyleNames(this, ClientPbxUtilities.getMostActiveState(conversation.getCallSegment()));
		
		// This listener covers every property of the segment, including the segment-reference
		// swaps handled in propertyChange.
		callSegment.addPropertyChangeListener(this);
		callSegment.getCallerId().addPropertyChangeListener(this);
		callSegment.addCollectionChangeListener("dialingToCallSegment", this);
		
		// Linked and dialing-from segments are optional, so listeners go on them only if they
		// exist at attach time. Later swaps are tracked through the segment's own property events.
		if (callSegment.getLinkedCallSegment() != null) {
			callSegment.getLinkedCallSegment().addPropertyChangeListener(this);
			callSegment.getLinkedCallSegment().getCallerId().addPropertyChangeListener(this);
		}
		
		if (callSegment.getDialingFromCallSegment() != null) {
			callSegment.getDialingFromCallSegment().addPropertyChangeListener(this);
			callSegment.getDialingFromCallSegment().getCallerId().addPropertyChangeListener(this);
		}
		
		// Dialing-to segments already present get listeners here. Later additions and removals
		// arrive through collectionChange.
		for(CallSegment dialingToCallSegment : callSegment.getDialingToCallSegments()) {
			addDialingToCallSegment(dialingToCallSegment);
		}
	}
	
	private void addDialingToCallSegment(CallSegment dialingToCallSegment) {
		dialingToCallSegment.addPropertyChangeListener(this);
		dialingToCallSegment.getCallerId().addPropertyChangeListener(this);
	}
	
	private void removeDialingToCallSegment(CallSegment dialingToCallSegment) {
		dialingToCallSegment.removePropertyChangeListener(this);
		dialingToCallSegment.getCallerId().removePropertyChangeListener(this);
	}

	@Override
	public void detach() {
		super.detach();

		// Removal mirrors attach and reads the linked and dialing-from segments as they are now.
		// propertyChange moves the listeners whenever those references change.
		callSegment.removePropertyChangeListener(this);
		callSegment.removeCollectionChangeListener("dialingToCallSegment", this);
		callSegment.getCallerId().removePropertyChangeListener(this);
		
		if (callSegment.getLinkedCallSegment() != null) { 
			callSegment.getLinkedCallSegment().removePropertyChangeListener(this);
			callSegment.getLinkedCallSegment().getCallerId().removePropertyChangeListener(this);
		}
		
		if (callSegment.getDialingFromCallSegment() != null) {
			callSegment.getDialingFromCallSegment().removePropertyChangeListener(this);
			callSegment.getDialingFromCallSegment().getCallerId().removePropertyChangeListener(this);
		}
		
		for(CallSegment dialingToCallSegment : callSegment.getDialingToCallSegments()) {
			removeDialingToCallSegment(dialingToCallSegment);
		}
		
	}

	@Override
	public void propertyChange(final PropertyChangeEvent event) {
		rootUI.access(new Runnable() {

			@Override
			public void run() {
				// A caller-id change refreshes the label only when that caller id belongs to
				// another segment, such as a linked or dialing one.
				if (event.getSource() instanceof CallerId) {
					final CallerId callerId = (CallerId) event.getSource();
					if (!callerId.getParent().equals(callSegment)) {
						cidLabel.setText(ClientPbxUtilities.getCallerIdText(callSegment));
					}
				} else if (event.getSource().equals(callSegment) && (event.getOldValue() instanceof CallSegment || event.getNewValue() instanceof CallSegment)) {

					if (event.getOldValue() != null) {
						// This local shadows the field. After the two blocks, callSegment again
						// means this component's own segment.
						final CallSegment callSegment = (CallSegment) event.getOldValue();
						callSegment.removePropertyChangeListener(CallComponent.this);
						callSegment.getCallerId().removePropertyChangeListener(CallComponent.this);
					}

					if (event.getNewValue() != null) {
						final CallSegment callSegment = (CallSegment) event.getNewValue();
						callSegment.addPropertyChangeListener(CallComponent.this);
						callSegment.getCallerId().addPropertyChangeListener(CallComponent.this);
					}

					cidLabel.setText(ClientPbxUtilities.getCallerIdText(callSegment));
					ClientPbxUtilities.updateStyleNames(CallComponent.this, ClientPbxUtilities.getMostActiveState(callSegment));
				} else if (event.getSource() instanceof CallSegment && !event.getSource().equals(callSegment) && event.getPropertyName().equals("onHold")) {
					ClientPbxUtilities.updateStyleNames(CallComponent.this, ClientPbxUtilities.getMostActiveState(callSegment));
				}
			}

		});

	}

	@Override
	public void collectionChange(final CollectionChangeEvent event) {
		rootUI.access(new Runnable() {

			@Override
			public void run() {
				// Any event type other than ADD is treated as removal of the given segment.
				if (event.getType() == CollectionChangeEvent.Type.ADD) {
					addDialingToCallSegment((CallSegment) event.getValue());
					// The label is rebuilt from the event source, which is the segment whose
					// dialing-to collection changed.
					cidLabel.setText(ClientPbxUtilities.getCallerIdText((CallSegment)event.getSource()));
				} else {
					removeDialingToCallSegment((CallSegment) event.getValue());
					cidLabel.setText(ClientPbxUtilities.getCallerIdText((CallSegment)event.getSource()));
				}
			}

		});

	}

}
