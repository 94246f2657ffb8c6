/*
 * A chat entry among a user's actions. Its icon and tooltip show whether the current user is
 * connected to chat and, if so, the target user's tracked presence. The connection state, the
 * target's chat profile and the roster tracker all come from the provider passed in. updateStatus
 * recomputes the icon and tooltip and fires change events carrying the old and new values. onClick
 * asks the chat view to focus the target and starts a server session only when none exists for
 * that chat id.
 */
package com.evleren.panel.client.chat.account.user.action;

import com.vaadin.event.MouseEvents;
import com.vaadin.server.Resource;
import com.vaadin.server.ThemeResource;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.chat.module.ChatViewFocusClientModule;
import com.evleren.panel.client.chat.util.RosterItemTracker;
import com.evleren.panel.client.chat.util.Utilities;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.client.user.action.XAbstractUserAction;
import com.evleren.panel.lib.chat.model.ChatRosterItem;
import com.evleren.panel.lib.chat.model.ChatSession;
import com.evleren.panel.lib.chat.model.UserChatProfile;
import com.evleren.panel.lib.chat.request.ChatSessionStartRequest;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.vaadin.request.UIRequest;
import com.evleren.panel.vaadin.ui.UserComponent;

public class XUserChatAction extends XAbstractUserAction {

	private static final String I18N_KEY_CHAT_DESCRIPTION_LABEL = "com_evleren_panel_client_chat_account_user_action_chat_description";
	private static final String I18N_KEY_UNKNOWN_LABEL = "com.evleren.panel.client.chat.account.status.unknown";
	private static final String I18N_KEY_UNAVIALABLE_LABEL = "com.evleren.panel.client.chat.account.status.unavailable";
	private static final String I18N_KEY_DISCONNECTED_LABEL = "com.evleren.panel.client.chat.account.status.disconnected";
	private static final String I18N_KEY_DISCONNECTED_DESCRIPTION = "com.evleren.panel.client.chat.account.status.disconnected.description";
	private static final String I18N_KEY_DISCONNECTED_NOTIFICATION_LABEL = "com.evleren.panel.client.chat.account.status.disconnected.notification.start";

	private XUserChatActionProvider userChatActionProvider;
	
	/**
	 * These hold the last values sent out by updateStatus; both start null, so the first update
	 * reports null as the old value.
	 */
	private Resource currentIcon;
	private String currentToolTip;
	
	public XUserChatAction(XUserChatActionProvider userChatActionProvider) {
		this.userChatActionProvider = userChatActionProvider;
	}

	@Override
	public void init(ClientRootUI app, User user) {
		super.init(app, user);
		
		updateStatus();
	}

	public void destroy() {
		// Nothing to clean up here
	}

	void updateStatus() {
		// Java evaluates arguments left to right, so the old field value is passed first, then the
		// assignment stores the new value and passes it as well.
		fireIconUpdateEvent(currentIcon, (currentIcon = getIcon()));
		fireToolTipUpdateEvent(currentToolTip, (currentToolTip = getToolTip()));
	}

	/**
	 * Checks in order: no profile or not connected gives the disconnected icon, no tracker or
	 * nothing tracked gives unknown, and an UNAVAILABLE availability wins over any presence.
	 */
	public Resource getIcon() {

		// First check to see if we are connected to chat service yet
		UserChatProfile currentUserChatProfile = userChatActionProvider.getCurrentUserChatProfile();
		if (currentUserChatProfile != null && currentUserChatProfile.isConnected()) {

			// Second, check to see that we are tracking the user of current action yet
			RosterItemTracker rosterItemTracker = userChatActionProvider.getRosterItemTracker();
			ChatRosterItem chatRosterItem = null;
			if (rosterItemTracker != null && (chatRosterItem = rosterItemTracker.getTrackedRosterItem()) != null) {

				// an unavailable contact gets its own icon, whatever its presence
				if (chatRosterItem.getAvailabilityType() == ChatRosterItem.AvailabilityType.UNAVAILABLE) {

					return new ThemeResource("images/chat_unavailable.png");
				}
				else {

					// AVAILABLE and CHAT map to the available icon, AWAY, XA and DND to the away
					// icon, and any other presence to unknown.
					switch (chatRosterItem.getPresenceType()) {
						case AVAILABLE:
						case CHAT:
							return new ThemeResource("images/chat_available.png");
						case AWAY:
						case XA:
						case DND:
							return new ThemeResource("images/chat_away.png");
						default:
							return new ThemeResource("images/chat_unknown.png");
					}
				}

			}
			else {

				// not tracking the user yet
				return new ThemeResource("images/chat_unknown.png");
			}
		}
		else {

			// not connected to chat service yet.
			return new ThemeResource("images/chat_disconnected.png");
		}
	}

	public String getToolTip() {
		// First check to see if we are connected to chat service yet
		UserChatProfile currentUserChatProfile = userChatActionProvider.getCurrentUserChatProfile();

		// A null profile counts as offline, the same as in getIcon and onClick.
		if (currentUserChatProfile == null || !currentUserChatProfile.isConnected()) {

			// We are offline
			String error = null;

			if (currentUserChatProfile != null && currentUserChatProfile.getConnectionErrorMessage() != null && !currentUserChatProfile.getConnectionErrorMessage().isEmpty()) {

				error = currentUserChatProfile.getConnectionErrorMessage();
			}

			// The error message is treated as an i18n key; when the lookup answers with the
			// missing-translation text, the raw message is shown instead.
			String errorValue = error != null ? rootUI.__(error) : "";
			if (error != null && errorValue.startsWith("i18n No translation value found:")) errorValue = error;

			String note = rootUI.__(I18N_KEY_DISCONNECTED_DESCRIPTION);
			// For example, an untranslated error key conn.fail gives the description followed by
			// two line breaks and conn.fail; with no error, the description stands alone.
			note += !errorValue.isEmpty() ? ":<br /><br />" + errorValue : "";

			return Utilities.generateChatPresenceToolTip(rootUI, "disconnected", rootUI.__(I18N_KEY_DISCONNECTED_LABEL), note, -1L, null);
		}
		else {
			// Second, check to see that we are tracking the user of current action yet
			RosterItemTracker tracker = userChatActionProvider.getRosterItemTracker();

			ChatRosterItem chatRosterItem = null;
			if (tracker != null && tracker.getTrackedRosterItem() != null) {

				// tracker exists and has a tracked user, should we give some details?
				chatRosterItem = tracker.getTrackedRosterItem();

				String iconType = "unavailable", status = I18N_KEY_UNAVIALABLE_LABEL;
				// Only AVAILABLE contacts show their own presence and status; for example,
				// presence AWAY becomes icon type away. Any other availability keeps the
				// unavailable icon type and label key.
				if (chatRosterItem.getAvailabilityType() == ChatRosterItem.AvailabilityType.AVAILABLE) {

					iconType = chatRosterItem.getPresenceType().toString().toLowerCase();
					status = chatRosterItem.getStatus();
				}

				// A null status becomes empty, and as with errors, a status with no translation is
				// shown as it is.
				status = status == null ? "" : status;
				String statusValue = rootUI.__(status);
				if (statusValue.startsWith("i18n No translation value found:")) statusValue = status;

				return Utilities.generateChatPresenceToolTip(rootUI, iconType, statusValue, chatRosterItem.getNote(), chatRosterItem.getReturnTime(), rootUI.__(I18N_KEY_CHAT_DESCRIPTION_LABEL));
			}
			else {

				// not tracking the user yet
				return Utilities.generateChatPresenceToolTip(rootUI, "unknown", rootUI.__(I18N_KEY_UNKNOWN_LABEL), null, -1L, rootUI.__(I18N_KEY_CHAT_DESCRIPTION_LABEL));
			}

		}
	}

	public int getSortOrder() {

		return 20;
	}

	public void onClick(MouseEvents.ClickEvent event) {
		// First check to see if we are connected to chat service yet
		UserChatProfile currentUserChatProfile = userChatActionProvider.getCurrentUserChatProfile();
		// A disconnected user only gets a notification; no view or session change happens.
		if (currentUserChatProfile == null || !currentUserChatProfile.isConnected()) {

			rootUI.openNotification(rootUI.__(I18N_KEY_DISCONNECTED_NOTIFICATION_LABEL));
		}
		else {

			UserChatProfile userChatProfile = userChatActionProvider.getUserChatProfile();
			// Falls back to an empty id when the target has no chat profile or id, and that value
			// is still used below.
			String chatUserId = "";
			if (userChatProfile != null && userChatProfile.getChatUserId() != null) {
				chatUserId = userChatProfile.getChatUserId();
			}

			ChatViewFocusClientModule module = rootUI.getModule(ChatViewFocusClientModule.class);
			// View listeners are fired on every connected click, whether or not a session already
			// exists.
			module.fireViewListeners(chatUserId);

			IndexedCollection<ChatSession> chatSessions = rootUI.getCurrentUser().getCollection("com.evleren.panel.chat.user.param.chatsessioncollection", ChatSession.class);

			// A session starts only when the current user's session collection has no entry
			// indexed by this destination id, so repeat clicks on an open chat send no request.
			if (!chatSessions.containsIndex("destinationId", chatUserId)) {
				// The destination id is registered with the focus module before the start request
				// is sent.
				module.registerChatSessionDestId(chatUserId);

				final ChatSessionStartRequest request = new ChatSessionStartRequest(rootUI.getCurrentUser(), user);
				
				rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(new UIRequest() {
					
					public boolean notifyOnSuccess() {
						return false;
					}
					
					public String getSuccessMessage() {
						return null;
					}
					
					public String getRequestId() {
						// Uses the same id format as the dismiss request in the expanded session
						// view.
						return "com.evleren.panel.server.core.chat.request-" + rootUI.getCurrentCoreServer().getId() + "-" + rootUI.getCurrentUser().getConfigurationId();
					}
					
					public Request getRequest() {
						return request;
					}
					
					public String getErrorMessage() {
						return "There was a problem opening the chat session";
					}
				});
			}
		}
	}

	public void onDrop(UserComponent.ObjectDropEvent event) {
		// Nothing to do here for chat action
	}
}
