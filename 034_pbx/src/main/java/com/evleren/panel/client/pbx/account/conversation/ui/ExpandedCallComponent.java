/*
 * Shows one party's side of a live call as a panel: the caller-id label and call timer sit on top,
 * and a row of action controls with an extension or number label sits below. The constructor
 * chooses actions into a sorted set based on the party and on the extension's permissions, and
 * resetActionsLayout brings the action row in line with that set. attach adds the timer and
 * listens to the parent extension or phone number; detach reverses both and shuts down the park
 * action. Property events are applied inside rootUI.access, and detectExtendedCallSegment adds or
 * drops the barge status action as the segment changes.
 */
package com.evleren.panel.client.pbx.account.conversation.ui;

import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.conversation.AccountConversation;
import com.evleren.panel.client.account.conversation.AccountConversationAction;
import com.evleren.panel.client.dashboard.DashboardClientModule;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.client.pbx.MultiDialException;
import com.evleren.panel.client.pbx.account.ExtensionAccount;
import com.evleren.panel.client.pbx.account.conversation.PBXAccountCallConversation;
import com.evleren.panel.client.pbx.account.conversation.action.ConversationBargeStatusAction;
import com.evleren.panel.client.pbx.account.conversation.action.ConversationCRMAction;
import com.evleren.panel.client.pbx.account.conversation.action.ConversationHangupAction;
import com.evleren.panel.client.pbx.account.conversation.action.ConversationHoldAction;
import com.evleren.panel.client.pbx.account.conversation.action.ConversationParkAction;
import com.evleren.panel.client.pbx.account.conversation.action.ConversationRecordAction;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;
import com.evleren.panel.lib.contact.model.PhoneNumber;
import com.evleren.panel.lib.pbx.model.BargerCallSegment;
import com.evleren.panel.lib.pbx.model.ExtendedCallSegment;
import com.evleren.panel.lib.pbx.model.Extension;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class ExpandedCallComponent extends CallComponent
		implements PropertyChangeListener {
	private static final long serialVersionUID = -2442101799666635033L;

	private final AccountConversation.Party party;

	private final VerticalLayout mainLayout = new VerticalLayout();
	private final HorizontalLayout topLayout = new HorizontalLayout();
	private final HorizontalLayout bottomLayout = new HorizontalLayout();
	private final HorizontalLayout actionsLayout =
			new HorizontalLayout();
	private final Label extLabel;
	/**
	 * A TreeSet keeps the action row ordered by the actions' own ordering rather than the order
	 * they were added, and it silently drops an action that compares equal to one already present.
	 */
	private final SortedSet<AccountConversationAction> actions =
			new TreeSet<>();
	/**
	 * Non-null only while a barger extended segment is shown for the FIRST party; the field lets
	 * the action be removed again when the segment goes away.
	 */
	private ConversationBargeStatusAction bargeStatusAction;
	/**
	 * Set only for the FIRST party and null otherwise, which is why detach checks it before
	 * calling shutdown.
	 */
	private ConversationParkAction parkAction;

	public ExpandedCallComponent(
			ClientRootUI rootUI,
			ModelObject parent,
			PBXAccountCallConversation conversation,
			AccountConversation.Party party) {
		super(rootUI, parent, conversation);
		this.party = party;

		mainLayout.setSizeFull();
		mainLayout.setMargin(true);
		mainLayout.addStyleName("extended-call-component");
		setCompositionRoot(mainLayout);

		topLayout.setWidth("100%");
		topLayout.setSpacing(true);
		mainLayout.addComponent(topLayout);

		topLayout.addComponent(cidLabel);
		topLayout.setExpandRatio(cidLabel, 1.0f);

		bottomLayout.setWidth("100%");
		bottomLayout.setHeight("18px");
		mainLayout.addComponent(bottomLayout);

		// A null width lets the action row shrink to its buttons, while the expand ratio below
		// pushes extLabel to the right edge.
		actionsLayout.setWidth(null);
		actionsLayout.setHeight("20px");
		actionsLayout.setSpacing(false);
		actionsLayout.addStyleName("actions");
		bottomLayout.addComponent(actionsLayout);
		bottomLayout.setExpandRatio(actionsLayout, 1.0f);

		// Stays null when the account is not an ExtensionAccount, and each permission check below
		// then passes, so every gated action is offered.
		Extension extension = null;
		if (conversation.getAccount() instanceof ExtensionAccount) {
			extension = ((ExtensionAccount) conversation.getAccount())
					.getExtension();
		}

		if (extension == null || rootUI.
				<PermissionsClientModule>getModule(PermissionsClientModule.class)
				.can("callRecord", extension)) {
			actions.add(new ConversationRecordAction(rootUI, conversation));
		}

		// Hangup, hold, park and CRM are offered only to the FIRST party; record is the only
		// action the other party can get.
		if (party == AccountConversation.Party.FIRST) {
			if (extension == null || rootUI.
					<PermissionsClientModule>getModule(PermissionsClientModule.class)
					.can("callHangup", extension)) {
				actions.add(
						new ConversationHangupAction(rootUI, conversation));
			}

			if (extension == null || rootUI.
					<PermissionsClientModule>getModule(PermissionsClientModule.class)
					.can("callHold", extension)) {
				actions.add(
						new ConversationHoldAction(rootUI, conversation));
			}

			actions.add(parkAction =
					new ConversationParkAction(rootUI, conversation));

			// CRM is offered only when the dashboard has the CRM popup widget and a bound call
			// segment exists; a MultiDialException from the lookup simply leaves it out.
			try {
				if (!rootUI.
						<DashboardClientModule>getModule(DashboardClientModule.class)
						.getWidgetsByName("com.evleren.panel.client.pbx.dashboard.CRMPopupWidget")
						.isEmpty() && ClientPbxUtilities.getBoundCallSegment(
						callSegment) != null) {
					actions.add(
							new ConversationCRMAction(rootUI, conversation));
				}
			} catch (MultiDialException e) {
				// no CRM action is offered then
			}
		}

		extLabel = new Label();
		extLabel.setWidth(null);
		extLabel.addStyleName("ext-number");
		bottomLayout.addComponent(extLabel);

		// Runs last so that every action chosen above is placed in the row once.
		resetActionsLayout();
	}

	/**
	 * Takes a snapshot of the row's current children, appends each action's component in set order
	 * and strikes it from the snapshot, then removes whatever is left, so only components whose
	 * action has left the set are dropped.
	 */
	private void resetActionsLayout() {
		Set<Component> oldComponents = new HashSet<>();
		Iterator<Component> it = actionsLayout.iterator();
		while(it.hasNext()) {
			oldComponents.add(it.next());
		}

		for (AccountConversationAction action : actions) {
			actionsLayout.addComponent(action.getComponent());
			oldComponents.remove(action.getComponent());
		}

		for(Component c : oldComponents) {
			actionsLayout.removeComponent(c);
		}
	}

	@Override
	public void attach() {
		super.attach();

		// Inserts the timer directly after cidLabel rather than at the end; detach removes it
		// again so the next attach can insert it afresh.
		topLayout.
				addComponent(callTimer,
						topLayout.getComponentIndex(cidLabel) + 1);

		if (parent instanceof Extension) {
			Extension ext = (Extension) parent;
			extLabel.setValue(ext.getDisplayName());
			ext.addPropertyChangeListener("displayName", this);
		} else if (parent instanceof PhoneNumber) {
			PhoneNumber pn = (PhoneNumber) parent;
			extLabel.setValue(pn.getNumber());
			pn.addPropertyChangeListener("number", this);
		}

		// Checking here catches a barge that was already in progress before the component was
		// shown.
		detectExtendedCallSegment();
	}

	@Override
	public void detach() {
		super.detach();

		topLayout.removeComponent(callTimer);

		if (parent instanceof Extension) {
			Extension ext = (Extension) parent;
			ext.removePropertyChangeListener("displayName", this);
		} else if (parent instanceof PhoneNumber) {
			PhoneNumber pn = (PhoneNumber) parent;
			pn.removePropertyChangeListener("number", this);
		}

		if (parkAction != null)
			parkAction.shutdown();
	}

	@Override
	public void propertyChange(final PropertyChangeEvent event) {
		// Events from the parent only refresh extLabel and return early, so super.propertyChange
		// never sees them. The update runs through rootUI.access so it changes the UI under the
		// session lock.
		if (event.getSource().equals(parent)) {
			rootUI.access(new Runnable() {
				@Override
				public void run() {
					if (parent instanceof Extension) {
						Extension ext = (Extension) parent;
						extLabel.setValue(ext.getDisplayName());
					} else if (parent instanceof PhoneNumber) {
						PhoneNumber pn = (PhoneNumber) parent;
						extLabel.setValue(pn.getNumber());
					}
				}
			});
			return;
		}

		// Only the extendedCallSegment property of this call segment triggers re-detection; every
		// other event falls through to the superclass.
		if (event.getSource() == callSegment && event.
				getPropertyName().equals("extendedCallSegment")) {
			rootUI.access(new Runnable() {
				@Override
				public void run() {
					detectExtendedCallSegment();
				}
			});
		}

		super.propertyChange(event);
	}

	private void detectExtendedCallSegment() {
		ExtendedCallSegment extendedCallSegment =
				callSegment.getExtendedCallSegment();
		// The barge status action is added only for the FIRST party; any other extended segment,
		// or none, removes a previously added one.
		if (extendedCallSegment instanceof BargerCallSegment) {
			if (party == AccountConversation.Party.FIRST) {
				bargeStatusAction =
						new ConversationBargeStatusAction(rootUI, conversation);
				actions.add(bargeStatusAction);
				resetActionsLayout();
			}
		} else if (bargeStatusAction != null) {
			actions.remove(bargeStatusAction);
			bargeStatusAction = null;
			resetActionsLayout();
		}
	}
}
