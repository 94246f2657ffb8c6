/*
 * Shows one call segment of a PBX account conversation as a full-width, draggable call widget with
 * action buttons, and keeps it current. attach loads the PBX model, builds the buttons, binds to
 * the segment that ClientPbxUtilities resolves for this call, and registers listeners on the call
 * segment, on the extension or phone number, and on permissions; detach removes the same
 * listeners. Every listener callback runs its work through rootUI.access and maps each change to
 * one refresh method. A change to the linked, dialing-from or extended segment rebuilds every
 * button. Hangup, record and hold clicks send asynchronous core-server requests; park, barge-mode
 * and CRM clicks open a context menu, or act at once when there is a single choice.
 */
package com.evleren.panel.client.pbx.account.conversation.ui;

import com.vaadin.event.MouseEvents.ClickEvent;
import com.vaadin.server.ThemeResource;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.dashboard.DashboardClientModule;
import com.evleren.panel.client.dashboard.DashboardWidget;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.client.pbx.MultiDialException;
import com.evleren.panel.client.pbx.account.ExtensionAccount;
import com.evleren.panel.client.pbx.account.PhoneNumberAccount;
import com.evleren.panel.client.pbx.account.conversation.PBXAccountCallConversation;
import com.evleren.panel.client.pbx.dashboard.CRMPopupWidget;
import com.evleren.panel.client.pbx.model.PbxModelClientModule;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.contact.model.PhoneNumber;
import com.evleren.panel.lib.core.model.LivePermissionTarget;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.service.permissions.PermissionService.PermissionListener;
import com.evleren.panel.lib.pbx.model.BargerCallSegment;
import com.evleren.panel.lib.pbx.model.BargerCallSegment.Type;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.CallerId;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.PBXModel;
import com.evleren.panel.lib.pbx.model.ParkingLot;
import com.evleren.panel.lib.pbx.request.callsegment.HangupRequest;
import com.evleren.panel.lib.pbx.request.callsegment.ToggleRecordRequest;
import com.evleren.panel.lib.pbx.request.transfer.HoldToggleRequest;
import com.evleren.panel.lib.pbx.request.transfer.SetBargeTalkTypeRequest;
import com.evleren.panel.lib.pbx.request.transfer.TransferToParkingLotRequest;
import com.evleren.panel.lib.vaadin.request.UIRequest;
import com.evleren.panel.vaadin.shared.ui.CallButtonItem;
import com.evleren.panel.vaadin.ui.CallComponent;
import com.evleren.panel.vaadin.ui.CallComponent.CallButtonItemClickEvent;
import com.evleren.panel.vaadin.ui.CallComponent.CallButtonItemClickListener;
import com.evleren.panel.vaadin.ui.CallComponent.DragMode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.contextmenu.ContextMenu;
import org.vaadin.contextmenu.ContextMenu.ContextMenuItem;
import org.vaadin.contextmenu.ContextMenu.ContextMenuItemClickEvent;
import org.vaadin.contextmenu.ContextMenu.ContextMenuItemClickListener;

public class CustomCallComponent extends CallComponent
		implements PropertyChangeListener, CollectionChangeListener, PermissionListener, ModelClient.ModelListener, CallButtonItemClickListener {
	private static final long serialVersionUID = -5532861235185170882L;
	
	/**
	 * Sorts CRM widgets by display name, treating a null or empty name as "<unknown>".
	 * String.compareTo compares character codes, so "<unknown>" sorts before "Sales" ('<' is below
	 * 'S'), and "Zeta" sorts before "alpha".
	 */
	private class CRMPopupComparator implements Comparator<CRMPopupWidget> {
		@Override
		public int compare(CRMPopupWidget o1, CRMPopupWidget o2) {
			String s1 = "<unknown>";
			
			if(o1.getDisplayName() != null && !o1.getDisplayName().isEmpty()) {
				s1 = o1.getDisplayName();
			}
			
			String s2 = "<unknown>";
			
			if(o2.getDisplayName() != null && !o2.getDisplayName().isEmpty()) {
				s2 = o2.getDisplayName();
			}
			
			return s1.compareTo(s2);
		}
	}
	
	/**
	 * Orders parking lots by display name with String.compareTo, so the order is case-sensitive:
	 * "B" sorts before "a".
	 */
	private class ParkingLotComparitor implements Comparator<ParkingLot> {

		@Override
		public int compare(ParkingLot o1, ParkingLot o2) {
			return o1.getDisplayName().compareTo(o2.getDisplayName());
		}
	}
	
	private static final Logger logger = LoggerFactory.getLogger(CustomCallComponent.class);

	private final ClientRootUI rootUI;
	private final User currentUser;
	private final CallSegment callSegment;
	/**
	 * Segment returned by ClientPbxUtilities.getBoundCallSegment for callSegment. It is listened
	 * to for "onHold" and for caller-id changes, and it is replaced, with its listeners moved
	 * over, by updateBoundCallSegment. It is null when nothing resolves or a MultiDialException is
	 * thrown.
	 */
	private CallSegment boundCallSegment;
	/**
	 * Only one of extension and phoneNumber is set, chosen by the account type. Both stay null for
	 * any other account type.
	 */
	private Extension extension;
	private PhoneNumber phoneNumber;

	/**
	 * Each button field is null while its button is not shown. click matches the clicked item
	 * against these fields, so a null field simply never matches.
	 */
	private CallButtonItem hangupButton;
	private CallButtonItem recordButton;
	private CallButtonItem holdButton;
	private CallButtonItem parkButton;
	private CallButtonItem bargeModeButton;
	private CallButtonItem crmButton;
	/**
	 * Menu attached by the latest park, barge-mode or CRM click. setClickMenu removes it before
	 * attaching the next one.
	 */
	private ContextMenu clickMenu;
	
	private final PermissionsClientModule permissions;
	/**
	 * Set and cleared by the ModelListener callbacks. It is null until the PBX model module
	 * delivers a model.
	 */
	private PBXModel pbxModel;
	
	public CustomCallComponent(ClientRootUI rootUI, PBXAccountCallConversation conversation) {
		this.rootUI = rootUI;
		currentUser = rootUI.getCurrentUser();
		callSegment = conversation.getCallSegment();
		permissions = rootUI.getModule(PermissionsClientModule.class);

		setWidth("100%");

		// Hangup, record and hold need an extension account. With a phone-number account only the
		// number text, park, barge and CRM features can apply.
		if(conversation.getAccount() instanceof ExtensionAccount) {
			extension = ((ExtensionAccount)conversation.getAccount()).getExtension();
		} else if(conversation.getAccount() instanceof PhoneNumberAccount) {
			phoneNumber = ((PhoneNumberAccount)conversation.getAccount()).getNumber();
		}

		// Drag mode makes the widget draggable, with the call segment as the drag payload.
		setDragMode(DragMode.DRAG);
		setCallDragObject(callSegment);
		addCallButtonItemClickListener(this);
	}

	@Override
	public void attach() {
		super.attach();

		// Registers this component as a ModelListener. addParkButton, run just below, reads
		// pbxModel, so the park button only appears if the model has already arrived.
		// modelAvailable does not rebuild the buttons itself.
		rootUI.getModule(PbxModelClientModule.class).loadPbxModel(this);

		// The buttons are built before binding. addCrmButton resolves the bound segment on its
		// own, so it does not depend on the field.
		updateButtons();
		updateBoundCallSegment();
		updateExtension();
		updateTimer();

		// Permission listeners are only needed when an extension exists, because only
		// extension-scoped permissions gate the buttons. detach mirrors this branch.
		if(extension != null) {
			permissions.addPermissionListener(currentUser, "callHangup", this, extension);
			permissions.addPermissionListener(currentUser, "callRecord", this, extension);
			permissions.addPermissionListener(currentUser, "callHold", this, extension);
			extension.addPropertyChangeListener("displayName", this);
		} else if(phoneNumber != null) {
			phoneNumber.addPropertyChangeListener("number", this);
		}

		// "dialingToCallSegment" is a collection, so it gets a CollectionChangeListener. The other
		// segment links are plain properties.
		callSegment.addCollectionChangeListener("dialingToCallSegment", this);
		callSegment.addPropertyChangeListener("linkedCallSegment", this);
		callSegment.addPropertyChangeListener("dialingFromCallSegment", this);
		callSegment.addPropertyChangeListener("extendedCallSegment", this);
		callSegment.addPropertyChangeListener("lastTimerEventTime", this);
		callSegment.addPropertyChangeListener("recording", this);
	}

	@Override
	public void detach() {
		super.detach();

		if(extension != null) {
			permissions.removePermissionListener(currentUser, "callHangup", this, extension);
			permissions.removePermissionListener(currentUser, "callRecord", this, extension);
			permissions.removePermissionListener(currentUser, "callHold", this, extension);
			extension.removePropertyChangeListener("displayName", this);
		} else if(phoneNumber != null) {
			phoneNumber.removePropertyChangeListener("number", this);
		}

		callSegment.removeCollectionChangeListener("dialingToCallSegment", this);
		callSegment.removePropertyChangeListener("linkedCallSegment", this);
		callSegment.removePropertyChangeListener("dialingFromCallSegment", this);
		callSegment.removePropertyChangeListener("extendedCallSegment", this);
		callSegment.removePropertyChangeListener("lastTimerEventTime", this);
		callSegment.removePropertyChangeListener("recording", this);

		// Drops the bound segment's listeners and clears the field. A later attach then starts
		// binding afresh through updateBoundCallSegment.
		if(boundCallSegment != null) {
			boundCallSegment.removePropertyChangeListener("onHold", this);
			boundCallSegment.getCallerId().removePropertyChangeListener(this);
			boundCallSegment = null;
		}

		rootUI.getModule(PbxModelClientModule.class).unloadPbxModel(this);
	}

	private void addHangupButton() {
		// The null check keeps repeated calls from adding a second button. The permission is
		// checked against the extension, so a phone-number account never gets this button.
		if(hangupButton == null && extension != null && rootUI.getModule(PermissionsClientModule.class).can("callHangup", extension)) {
			hangupButton = addCallButtonItem(new ThemeResource("images/hangup.png"));

			setButtonItemToolTip(hangupButton, rootUI.__("com_evleren_panel_client_pbx_account_conversation_action_ConversationHangupAction_HangupDescriptionLabel"));
		}
	}

	private void addRecordButton() {
		if(recordButton == null && extension != null && rootUI.getModule(PermissionsClientModule.class).can("callRecord", extension)) {
			recordButton = addCallButtonItem(new ThemeResource("images/record_off.png"));

			setButtonItemToolTip(recordButton, rootUI.__("com_evleren_panel_client_pbx_account_conversation_action_ConversationRecordAction_RecordDescriptionLabel"));
		}
	}

	private void addHoldButton() {
		// Hold also requires a linked call segment, so there is no hold button before the call is
		// connected to another segment.
		if(holdButton == null && callSegment.getLinkedCallSegment() != null && extension != null && rootUI.getModule(PermissionsClientModule.class).can("callHold", extension)) {
			holdButton = addCallButtonItem(new ThemeResource("images/hold.png"));

			setButtonItemToolTip(holdButton, rootUI.__("com_evleren_panel_client_pbx_account_conversation_action_ConversationHoldAction_HoldDescriptionLabel"));
		}
	}

	private void addParkButton() {
		// The field is copied to a local because modelUnavailable can clear it between the null
		// check and the loop.
		PBXModel pbxModel = this.pbxModel;
		
		if(pbxModel == null) {
			logger.warn("No PBX model available, not adding park button.");
			return;
		}
		
		// One park button stands for all lots. It is added as soon as any lot grants
		// "parkingLotTransferTo" and a linked segment exists, and the break stops the search. No
		// lots, or no permitted lot, means no button.
		for(ParkingLot lot : pbxModel.getParkingLots().values()) {
			if(parkButton == null && callSegment.getLinkedCallSegment() != null && rootUI.getModule(PermissionsClientModule.class).can("parkingLotTransferTo", lot)) {
				parkButton = addCallButtonItem(new ThemeResource("images/park.png"));

				setButtonItemToolTip(parkButton, rootUI.__("com_evleren_panel_client_pbx_account_conversation_action_ConversationParkAction_ParkDescriptionLabel"));

				break;
			}
		}
	}

	/**
	 * Shows the CRM button only when at least one CRMPopupWidget on the dashboard is forcible and
	 * the call resolves to a bound segment.
	 */
	private void addCrmButton() {
		boolean forcibleCRMWidgetFound = false;

		Set<DashboardWidget> crmWidgets = rootUI.getModule(DashboardClientModule.class).getWidgetsByName(CRMPopupWidget.class.getCanonicalName());

		for(DashboardWidget dashboardWidget : crmWidgets) {
			if(dashboardWidget instanceof CRMPopupWidget
					&& ((CRMPopupWidget)dashboardWidget).isForcible()) {
				forcibleCRMWidgetFound = true;
				break;
			}
		}

		// A MultiDialException from resolving the bound segment is swallowed, which just leaves
		// the CRM button out.
		try {
			if(crmButton == null && forcibleCRMWidgetFound && ClientPbxUtilities.getBoundCallSegment(callSegment) != null) {
				crmButton = addCallButtonItem(new ThemeResource("images/crm.png"));

				setButtonItemToolTip(crmButton, rootUI.__("com.evleren.panel.client.pbx.account.conversation.action.ConversationCRMAction.crm.description"));
			}
		} catch(MultiDialException e) {
			// do nothing
		}
	}

	private void addBargeModeButton() {
		// The barge-mode button appears only while the extended segment is a BargerCallSegment,
		// meaning this call is a barge.
		if(bargeModeButton == null && callSegment.getExtendedCallSegment() instanceof BargerCallSegment) {
			bargeModeButton = addCallButtonItem(new ThemeResource("images/mute.png"));

			setButtonItemToolTip(bargeModeButton, rootUI.__("com_evleren_panel_client_pbx_account_conversation_action_ConversationBargeStatusAction_MuteDescriptionLabel"));
		}
	}

	/**
	 * Shows the record icon matching the segment's recording flag. For example, isRecording() true
	 * gives "images/record_on.png". Nothing happens when there is no record button.
	 */
	private void updateRecordButton() {
		if(recordButton != null) {
			setButtonItemIcon(recordButton, new ThemeResource("images/record_" + (callSegment.isRecording() ? "on" : "off") + ".png"));
		}
	}

	/**
	 * Rebuilds all buttons from scratch rather than patching them. Every button is removed first
	 * and then re-added in a fixed order (hangup, record, hold, park, barge, crm), each under its
	 * own conditions.
	 */
	private void updateButtons() {
		if(hangupButton != null) {
			removeCallButtonItem(hangupButton);
			hangupButton = null;
		}

		if(recordButton != null) {
			removeCallButtonItem(recordButton);
			recordButton = null;
		}

		if(holdButton != null) {
			removeCallButtonItem(holdButton);
			holdButton = null;
		}

		if(parkButton != null) {
			removeCallButtonItem(parkButton);
			parkButton = null;
		}

		if(bargeModeButton != null) {
			removeCallButtonItem(bargeModeButton);
			bargeModeButton = null;
		}

		if(crmButton != null) {
			removeCallButtonItem(crmButton);
			crmButton = null;
		}

		addHangupButton();
		addRecordButton();
		addHoldButton();
		addParkButton();
		addBargeModeButton();
		addCrmButton();

		// A new record button always starts with the "off" icon, so the real recording state is
		// applied after it is rebuilt.
		updateRecordButton();
	}

	private void updateStyle() {
		// The style names follow the most active state of the call segment chain, as computed by
		// ClientPbxUtilities.
		ClientPbxUtilities.updateStyleNames(this, ClientPbxUtilities.getMostActiveState(callSegment));
	}

	private void updateTimer() {
		setStartTime(callSegment.getLastTimerEventTime());
	}

	private void updateCallerId() {
		setCallerId(ClientPbxUtilities.getCallerIdText(callSegment));
	}

	/**
	 * Shows the extension's display name, or the phone number for a phone-number account. The text
	 * is left unchanged when neither is set.
	 */
	private void updateExtension() {
		if(extension != null) {
			setExtension(extension.getDisplayName());
		} else if(phoneNumber != null) {
			setExtension(phoneNumber.getNumber());
		}
	}

	/**
	 * Listeners are removed from the previous bound segment before the field is replaced.
	 * Otherwise caller-id and "onHold" events from a segment no longer shown would keep updating
	 * this component.
	 */
	private void updateBoundCallSegment() {
		if(boundCallSegment != null) {
			boundCallSegment.getCallerId().removePropertyChangeListener(this);
			boundCallSegment.removePropertyChangeListener("onHold", this);
			boundCallSegment = null;
		}

		// A MultiDialException leaves boundCallSegment null, so the caller id and style below are
		// still refreshed, just without a bound segment.
		try {
			boundCallSegment = ClientPbxUtilities.getBoundCallSegment(callSegment);
		} catch(MultiDialException e) {
			// do nothing
		}

		if(boundCallSegment != null) {
			boundCallSegment.getCallerId().addPropertyChangeListener(this);
			boundCallSegment.addPropertyChangeListener("onHold", this);
		}

		updateCallerId();
		updateStyle();
	}

	/**
	 * Sends a hangup for callSegment through the core-server request module. The request object is
	 * built once and captured as final for the anonymous UIRequest. The UIRequest reports nothing
	 * on success and gives an error message for failures. Its request id joins a fixed prefix with
	 * the current core server's id, and the other action methods below use the same id.
	 */
	private void hangup() {
		final Request request = new HangupRequest(currentUser, callSegment);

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
				return "There was a problem haning up the call.";
			}
		});
	}

	/**
	 * Sends a toggle, so whether recording starts or stops depends on the server's current state,
	 * not on this component. The icon changes only when the "recording" property event arrives.
	 */
	private void record() {
		final Request request = new ToggleRecordRequest(currentUser, callSegment);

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
				return "There was a problem starting/stopping recording on the call.";
			}
		});
	}

	/**
	 * Also a toggle. The widget's style changes when the bound segment's "onHold" property event
	 * arrives.
	 */
	private void hold() {
		final Request request = new HoldToggleRequest(currentUser, callSegment);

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
				return "There was a problem placing the call on hold.";
			}
		});
	}

	/**
	 * Asks the server to set how this barging user talks on the call. The menu in
	 * openBargeModeMenu supplies the type.
	 */
	private void setBargeMode(BargerCallSegment.Type type) {
		final Request request = new SetBargeTalkTypeRequest(currentUser, callSegment, type);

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
				return "There was a problem changing your talk status on the call.";
			}
		});
	}

	/**
	 * Transfers callSegment to the given lot, reached either straight from openParkMenu or from
	 * one of its menu items.
	 */
	private void park(ParkingLot parkingLot) {
		final Request request = new TransferToParkingLotRequest(currentUser, callSegment, parkingLot);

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
				return "There was a problem parking the call.";
			}
		});
	}

	/**
	 * The extended segment is checked again at click time, since it may have changed after the
	 * button was built.
	 */
	private void openBargeModeMenu(ClickEvent event) {
		if(!(callSegment.getExtendedCallSegment() instanceof BargerCallSegment)) {
			return;
		}

		final BargerCallSegment bargerCallSegment = (BargerCallSegment)callSegment.getExtendedCallSegment();

		ContextMenu bargeModeMenu = new ContextMenu();

		// Mute is always offered. A check icon marks whichever of the three modes the barger
		// currently uses.
		final ContextMenuItem muteItem = bargeModeMenu.addItem(rootUI.__("com_evleren_panel_client_pbx_account_conversation_action_ConversationBargeStatusAction_MuteLabel"));

		if(bargerCallSegment.getType() == Type.MUTE) {
			muteItem.setIcon(new ThemeResource("images/check.png"));
		}

		ContextMenuItem agentItem = null;

		// With no extension (a phone-number account) the agent-only and unmute options are offered
		// without a permission check.
		if(extension == null || rootUI.getModule(PermissionsClientModule.class).can("callBargeAgentOnly", extension)) {
			agentItem = bargeModeMenu.addItem(rootUI.__("com_evleren_panel_client_pbx_account_conversation_action_ConversationBargeStatusAction_AgentOnlyLabel"));

			if(bargerCallSegment.getType() == Type.WHISPER) {
				agentItem.setIcon(new ThemeResource("images/check.png"));
			}
		}

		ContextMenuItem allItem = null;

		if(extension == null || rootUI.getModule(PermissionsClientModule.class).can("callBargeUnmute", extension)) {
			allItem = bargeModeMenu.addItem(rootUI.__("com_evleren_panel_client_pbx_account_conversation_action_ConversationBargeStatusAction_UnmuteLabel"));

			if(bargerCallSegment.getType() == Type.BROADCAST) {
				allItem.setIcon(new ThemeResource("images/check.png"));
			}
		}

		// Final copies let the anonymous listener read the items. An option that was not added
		// stays null, so the selected item can never match it.
		final ContextMenuItem fagentItem = agentItem;
		final ContextMenuItem fallItem = allItem;

		bargeModeMenu.addItemClickListener(new ContextMenuItemClickListener() {
			@Override
			public void contextMenuItemClicked(ContextMenuItemClickEvent event) {
				ContextMenuItem selected = (ContextMenuItem)event.getSource();

				if(selected == muteItem) {
					setBargeMode(Type.MUTE);
				} else if(selected == fagentItem) {
					setBargeMode(Type.WHISPER);
				} else if(selected == fallItem) {
					setBargeMode(Type.BROADCAST);
				}
			};
		});

		setClickMenu(bargeModeMenu);

		bargeModeMenu.open(event.getClientX(), event.getClientY());
	}

	/**
	 * Collects the lots this user may transfer to. None does nothing, exactly one parks straight
	 * away without a menu, and two or more open a menu sorted by display name.
	 */
	private void openParkMenu(ClickEvent event) {
		PBXModel pbxModel = this.pbxModel;

		if(pbxModel == null) {
			logger.warn("No PBX model available, not adding park button.");
			return;
		}
		
		List<ParkingLot> availableLots = new ArrayList<>();

		for(final ParkingLot lot : pbxModel.getParkingLots().values()) {
			if(rootUI.getModule(PermissionsClientModule.class).can("parkingLotTransferTo", lot)) {
				availableLots.add(lot);
			}
		}

		if(availableLots.isEmpty()) {
			return;
		} else if(availableLots.size() == 1) {
			park(availableLots.iterator().next());
			return;
		}

		Collections.sort(availableLots, new ParkingLotComparitor());

		ContextMenu contextMenu = new ContextMenu();

		for(final ParkingLot lot : availableLots) {
			ContextMenuItem item = contextMenu.addItem(lot.getDisplayName());

			item.addItemClickListener(new ContextMenuItemClickListener() {
				@Override
				public void contextMenuItemClicked(ContextMenuItemClickEvent event) {
					park(lot);
				}
			});
		}

		setClickMenu(contextMenu);

		contextMenu.open(event.getClientX(), event.getClientY());
	}

	/**
	 * The bound segment is resolved again at click time. A MultiDialException or a null result
	 * ends the click without a menu.
	 */
	private void openCrmMenu(ClickEvent event) {
		CallSegment boundCallSegment = null;

		try {
			boundCallSegment = ClientPbxUtilities.getBoundCallSegment(callSegment);
		} catch(MultiDialException e) {
			return;
		}

		// popCallSegment serves only the null check here. openCrm reads the boundCallSegment field
		// kept up to date by updateBoundCallSegment.
		final CallSegment popCallSegment = boundCallSegment;

		if(popCallSegment == null) {
			return;
		}

		// Only forcible CRM widgets are offered, the same test addCrmButton uses to show the
		// button. None does nothing, one opens directly, and several give a menu sorted by
		// CRMPopupComparator.
		Set<DashboardWidget> crmWidgets = rootUI.getModule(DashboardClientModule.class).getWidgetsByName(CRMPopupWidget.class.getCanonicalName());

		List<CRMPopupWidget> widgets = new ArrayList<>();

		for(DashboardWidget widget : crmWidgets) {
			if(widget instanceof CRMPopupWidget && ((CRMPopupWidget)widget).isForcible()) {
				widgets.add((CRMPopupWidget)widget);
			}
		}

		Collections.sort(widgets, new CRMPopupComparator());

		if(widgets.isEmpty()) {
			return;
		} else if(widgets.size() == 1) {
			openCrm(widgets.get(0));
			return;
		}

		ContextMenu menu = new ContextMenu();

		for(final CRMPopupWidget widget : widgets) {
			// Uses the same "<unknown>" fallback as the comparator, so menu labels match the sort
			// order.
			String name = "<unknown>";

			if(widget.getDisplayName() != null && !widget.getDisplayName().isEmpty()) {
				name = widget.getDisplayName();
			}

			ContextMenuItem item = menu.addItem(name);

			item.addItemClickListener(new ContextMenuItemClickListener() {
				@Override
				public void contextMenuItemClicked(ContextMenuItemClickEvent event) {
					openCrm(widget);
				}
			});
		}

		setClickMenu(menu);
		menu.open(event.getClientX(), event.getClientY());
	}

	/**
	 * Attaches a menu opened by a click, removing the one attached by the previous click.
	 */
	private void setClickMenu(ContextMenu menu) {
		if(clickMenu != null) {
			clickMenu.remove();
		}
		clickMenu = menu;
		menu.setAsContextMenuOf(this);
	}

	/**
	 * Opens the CRM for the bound segment and does nothing while that field is null. When the
	 * widget does not open in a new window, its portal dashboard is opened in this UI.
	 */
	private void openCrm(CRMPopupWidget widget) {
		if(boundCallSegment != null) {
			widget.openCRM(boundCallSegment, true);

			if(!widget.isOpenInNewWindow()) {
				rootUI.getModule(DashboardClientModule.class).openDashboard(widget.getPortalDashboard());
			}
		}
	}

	@Override
	public void click(ClickEvent event) {
		// The cast assumes that every click delivered here comes from a call button item, since
		// the constructor registers this component as its own CallButtonItemClickListener.
		CallButtonItemClickEvent itemClickEvent = (CallButtonItemClickEvent)event;

		CallButtonItem item = itemClickEvent.getItem();

		// equals against a null button field returns false, so only buttons currently shown can
		// match.
		if(item.equals(hangupButton)) {
			hangup();
		} else if(item.equals(recordButton)) {
			record();
		} else if(item.equals(holdButton)) {
			hold();
		} else if(item.equals(parkButton)) {
			openParkMenu(event);
		} else if(item.equals(bargeModeButton)) {
			openBargeModeMenu(event);
		} else if(item.equals(crmButton)) {
			openCrmMenu(event);
		}
	}

	/**
	 * Ignores which permission changed and rebuilds every button. rootUI.access runs the update
	 * with the Vaadin session locked, because these notifications may come from outside a request
	 * thread.
	 */
	@Override
	public void permissionModified(User user, String key, boolean allowed, LivePermissionTarget target) {
		rootUI.access(new Runnable() {
			@Override
			public void run() {
				updateButtons();
			}
		});
	}

	@Override
	public void collectionChange(CollectionChangeEvent event) {
		rootUI.access(new Runnable() {
			@Override
			public void run() {
				// Only the "dialingToCallSegment" collection is registered, and a change to it
				// re-resolves the bound segment, which refreshes the caller id and style.
				if(event.getCollectionName().equals("dialingToCallSegment")) {
					updateBoundCallSegment();
				}
			}
		});
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		rootUI.access(new Runnable() {
			@Override
			public void run() {
				// Changes to segment links can change which segment is bound and which buttons
				// apply (hold and park need a linked segment, barge needs a BargerCallSegment), so
				// both are refreshed.
				if(event.getPropertyName().equals("dialingToCallSegment")
						|| event.getPropertyName().equals("dialingFromCallSegment")
						|| event.getPropertyName().equals("linkedCallSegment")
						|| event.getPropertyName().equals("extendedCallSegment")) {
					updateBoundCallSegment();
					updateButtons();
				} else if(event.getPropertyName().equals("lastTimerEventTime")) {
					updateTimer();
				} else if(event.getPropertyName().equals("displayName") || event.getPropertyName().equals("number")) {
					updateExtension();
				} else if(event.getPropertyName().equals("recording")) {
					updateRecordButton();
				} else if(event.getPropertyName().equals("onHold")) {
					updateStyle();
				} else if(event.getSource() instanceof CallerId) {
					updateCallerId();
				}
			}
		});
	}

	@Override
	public void modelAvailable(String key, Model model) {
		// The PBX model module delivers this model. The cast assumes it is always a PBXModel.
		pbxModel = (PBXModel)model;
	}

	@Override
	public void modelUnavailable(String key, Model model) {
		// After this, addParkButton and openParkMenu log a warning and do nothing until a model is
		// available again.
		pbxModel = null;
	}
}
