/*
 * Presents the create-conference dialog and turns its input into a UserConferenceCreateRequest
 * sent asynchronously to the core server. init wires a UserSelectionPresenter for invitees, the
 * ConferencePanel built from the PBX model's sorted property descriptors, and a permission
 * listener for the current user's "confRoomCreate" permission. When that permission changes,
 * registered ConferenceListeners are told and the panel's Create button is shown or hidden. init
 * must run before any other method, since every field is set there. destroy removes the permission
 * listener, clears the conference listeners and destroys the user selection presenter.
 */
package com.evleren.panel.client.pbx.action.ui;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.ViewPresenter;
import com.evleren.panel.client.action.ui.ActionPanel;
import com.evleren.panel.client.core.action.ui.UserSelectionPresenter;
import com.evleren.panel.client.pbx.model.PbxModelClientModule;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.core.model.LivePermissionTarget;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.core.service.permissions.PermissionService;
import com.evleren.panel.lib.pbx.model.PropertyDescriptor;
import com.evleren.panel.lib.pbx.request.confroom.UserConferenceCreateRequest;
import com.evleren.panel.lib.vaadin.request.UIRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConferencePresenter implements ViewPresenter<ActionPanel, ConferencePanel, ConferencePresenter>,
PermissionService.PermissionListener {
	
	private static final String CREATE_CONFERENCE_ROOM_PERMISSION = "confRoomCreate";
	private ConferencePanel conferencePanel;
	private ClientRootUI rootUI;
	private UserSelectionPresenter userSelectionPresenter;
	private User currentUser;
	private Set<ConferenceListener> conferenceListeners;
	private PermissionsClientModule permissions;
	
	public void init(final ClientRootUI rootUI) {
		this.rootUI = rootUI;
		conferenceListeners = new HashSet<ConferenceListener>();
		permissions = rootUI.getModule(PermissionsClientModule.class);
		userSelectionPresenter = new UserSelectionPresenter();
		userSelectionPresenter.init(rootUI);
		// The panel is built and given its presenter before the permission listener is added, so
		// later permission callbacks find conferencePanel already set.
		conferencePanel = new ConferencePanel(this.rootUI, userSelectionPresenter.getView(), retrieveConferenceRoomProperties());
		conferencePanel.setPresenter(ConferencePresenter.this);
		currentUser = rootUI.getCurrentUser();
		// Registered last, once conferencePanel exists, because permissionModified goes through
		// allowCreation, which uses the panel.
		permissions.addPermissionListener(currentUser, CREATE_CONFERENCE_ROOM_PERMISSION, this);
	}

	@Override
	public ActionPanel getView() {
		return conferencePanel;
	}
	
	/**
	 * Listeners are kept in a HashSet, so adding the same listener twice keeps one entry, and the
	 * notification order is not defined.
	 */
	public void addConferenceListener(final ConferenceListener conferenceListener) {
		conferenceListeners.add(conferenceListener);
	}
	
	public void removeConferenceListener(final ConferenceListener conferenceListener) {
		conferenceListeners.remove(conferenceListener);
	}

	public void destroy() {
		permissions.removePermissionListener(currentUser, CREATE_CONFERENCE_ROOM_PERMISSION, this);
		conferenceListeners.clear();
		userSelectionPresenter.destroy();
	}
	
	/**
	 * Copies the descriptor values into a list and sorts it by PropertyDescriptor's natural
	 * ordering, so the checkboxes appear in that order rather than in map iteration order. Every
	 * option starts unticked because the wrapper's isSelected always returns false.
	 */
	private List<ConferencePanel.ConferenceRoomProperty> retrieveConferenceRoomProperties() {
		
		final List<PropertyDescriptor> sort = new ArrayList<PropertyDescriptor>(rootUI.getModule(PbxModelClientModule.class).getPbxModel().getConfRoomPropertyDescriptors().values());
		Collections.sort(sort);
		final List<ConferencePanel.ConferenceRoomProperty> conferenceRoomProperties = new ArrayList<ConferencePanel.ConferenceRoomProperty>(sort.size());
		
		for (final PropertyDescriptor propertyDescriptor : sort) {
			conferenceRoomProperties.add(new ProperyDescriptorConferenceRoomProperty(propertyDescriptor));
		}
		
		return conferenceRoomProperties;
	}

	/**
	 * Does nothing when no invitees are selected: no request is sent and the panel stays open.
	 * Otherwise the options become a map from property id to checkbox state, where a repeated id
	 * keeps the last value. The request carries an empty call segment set.
	 */
	public void createRoom(final String conferenceRoomName, final List<ConferencePanel.ConferenceRoomProperty> conferenceRoomProperties) {

		final Set<User> inviteList = userSelectionPresenter.getSelectedUsers();
		
		if (inviteList.size() == 0) {
			return;
		}
		
		final Map<String, Object> properties = new HashMap<String, Object>();
		for (ConferencePanel.ConferenceRoomProperty conferenceRoomProperty : conferenceRoomProperties) {
			properties.put(conferenceRoomProperty.getId(), conferenceRoomProperty.isSelected());
		}
		
		// Copies the selected users into a fresh set, so the request holds its own set rather than
		// the one returned by the selection presenter.
		final Set<User> users = new HashSet<User>();
		for (final User user : inviteList) {
			users.add(user);
		}
		
		final Request request = new UserConferenceCreateRequest(rootUI.getCurrentUser(), conferenceRoomName, new HashSet<CallSegment>(), users, properties);
		
		// Sent without waiting for a reply. Because notifyOnSuccess is false, only failures
		// surface, with the fixed error message.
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
				// Built from a fixed prefix plus the current core server id; this is the same id
				// HangupPresenter uses for its requests.
				return "com.evleren.panel.server.core.pbx.action-" + rootUI.getCurrentCoreServer().getId();
			}

			@Override
			public Request getRequest() {
				return request;
			}

			@Override
			public String getErrorMessage() {
				return "There was a problem creating the conference room.";
			}
		});
		// Closes the panel right after queuing the request, before any result arrives.
		cancel();
	}
	
	public void cancel() {
		// The panel call is routed through rootUI.access rather than made directly.
		rootUI.access(new Runnable() {
			@Override
			public void run() {
				conferencePanel.cancel();
			}
		});
	}

	
	public static interface ConferenceListener {
		void canCreateRoom(final boolean canCreate);
	}
	
	private class ProperyDescriptorConferenceRoomProperty implements ConferencePanel.ConferenceRoomProperty {

		private final PropertyDescriptor propertyDescriptor;
		
		public ProperyDescriptorConferenceRoomProperty(PropertyDescriptor propertyDescriptor) {
			this.propertyDescriptor = propertyDescriptor;
		}
		
		@Override
		public String getName() {
			return propertyDescriptor.getI18nKey() != null ? rootUI.__(propertyDescriptor.getI18nKey()) : propertyDescriptor.getDisplayName();
		}

		@Override
		public Boolean isSelected() {
			return false;
		}

		@Override
		public String getId() {
			return propertyDescriptor.getPropertyId();
		}
	}
	
	public void allowCreation(final boolean canCreate) {
		rootUI.access(new Runnable() {
			@Override
			public void run() {
				conferencePanel.canCreateConferenceRoom(canCreate);
			}
		});
	}
	
	/**
	 * Ignores changes for other users or other permission keys. For a match, listeners are told
	 * first, and then the Create button's visibility follows allowed.
	 */
	public void permissionModified(com.evleren.panel.lib.core.model.User user, String permissionKey, boolean allowed, LivePermissionTarget target) {
		if (currentUser.equals(user) && CREATE_CONFERENCE_ROOM_PERMISSION.equals(permissionKey)) {
			notifyListeners(allowed);
			allowCreation(allowed);
		}
	}

	private void notifyListeners(boolean allowed) {
		for (ConferenceListener listener : conferenceListeners) {
			listener.canCreateRoom(allowed);
		}
	}
}
