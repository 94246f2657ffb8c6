/*
 * Translates conference room requests into Asterisk manager messages that the caller sends. Mute
 * and kick requests each become one message, and a user conference create request registers a new
 * room configuration and then yields one originate message per invitee. Mute and kick share the
 * same lookup chain, from call segment to Asterisk conference room user to conference room, and
 * check the requesting user's permission when an id is given. Each branch picks the ConfBridge or
 * MeetMe form of the action, and each mute or kick message is addressed by the conference user's
 * Asterisk server hash id.
 */
package com.evleren.panel.server.core.asterisk.action;

import com.google.common.collect.HashMultimap;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskUserConfRoomConfiguration;
import com.evleren.panel.lib.asterisk.model.AsteriskConferenceRoomUser;
import com.evleren.panel.lib.asterisk.request.ManagerMessageRequest;
import com.evleren.panel.lib.core.model.CoreServerModel;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserParameter;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.ConferenceRoom;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.PBXModel;
import com.evleren.panel.lib.pbx.request.ActionException;
import com.evleren.panel.lib.pbx.request.confroom.ConferenceRoomKickRequest;
import com.evleren.panel.lib.pbx.request.confroom.ConferenceRoomMuteRequest;
import com.evleren.panel.lib.pbx.request.confroom.ConferenceRoomRequest;
import com.evleren.panel.lib.pbx.request.confroom.UserConferenceCreateRequest;
import com.evleren.panel.server.core.api.framework.permission.CoreServerPermissionService;
import com.evleren.panel.server.core.asterisk.driver.AsteriskDriver;

import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.asteriskjava.manager.action.AbstractMeetMeMuteAction;
import org.asteriskjava.manager.action.CommandAction;
import org.asteriskjava.manager.action.ConfbridgeKickAction;
import org.asteriskjava.manager.action.ConfbridgeMuteAction;
import org.asteriskjava.manager.action.ConfbridgeUnmuteAction;
import org.asteriskjava.manager.action.ManagerAction;
import org.asteriskjava.manager.action.MeetMeMuteAction;
import org.asteriskjava.manager.action.MeetMeUnmuteAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action Handler for Conference Room initiated ActionRequests.
 */
public class ConferenceRoomActionHandler {

    // Parent Driver
    private final AsteriskDriver mainAsteriskDriver;

    /**
     * Taken once from the core server model service at construction and used to resolve requesting
     * users by id.
     */
    private final CoreServerModel coreServerModel;

    private final CoreServerPermissionService permissionService;

    private static Logger logger = LoggerFactory.getLogger(ConferenceRoomActionHandler.class);

    /**
     * Constructor for the Conference Room Action Handler
     *
     * @param mainAsteriskDriver The parent Asterisk Driver
     */
    public ConferenceRoomActionHandler(AsteriskDriver mainAsteriskDriver) {
        this.mainAsteriskDriver = mainAsteriskDriver;
        this.coreServerModel = mainAsteriskDriver.getAsteriskManager().getCoreServerModelService().getCoreServerModel();
        this.permissionService = mainAsteriskDriver.getAsteriskManager().getPermissionEngineService();
    }

    /**
     * Convenience method to return the PBX Model
     *
     * @return The PBX Model
     */
    private PBXModel getPbxModel() {
        // Unlike the core model, the PBX model is fetched from its service on every call, so each
        // request sees the service's current model.
        return mainAsteriskDriver.getAsteriskManager().getPbxModelService().getCoreServerPbxModel();
    }

    /**
     * Dispatch the incoming conference room request to the matching handler.
     *
     * @param request The yet to be handled action request
     * @return The manager messages to send, null if the request type is not supported
     */
    public List<ManagerMessageRequest> handle(ConferenceRoomRequest request) throws ActionException {
        // The casts select the matching private overload at compile time.
        if (request instanceof ConferenceRoomMuteRequest) {
            return handle((ConferenceRoomMuteRequest) request);
        } else if (request instanceof ConferenceRoomKickRequest) {
            return handle((ConferenceRoomKickRequest) request);
        } else if (request instanceof UserConferenceCreateRequest) {
            return handle((UserConferenceCreateRequest) request);
        }
        // Callers must handle null for request types not listed above.
        return null;
    }

    /**
     * Handle conference room mute requests. Works with both ConfBridge and MeetMe.
     *
     * @param request The mute request
     * @throws ActionException
     */
    private List<ManagerMessageRequest> handle(ConferenceRoomMuteRequest request) throws ActionException {
        // Each missing link in the chain from call segment to conference room fails the request
        // with an ActionException before any permission check or message is built.
        CallSegment callSegment = getPbxModel().getCallSegments().get("id", request.getCallSegmentId());
        if (callSegment == null) {
            throw new ActionException("Failed to locate the call segment");
        }

        AsteriskConferenceRoomUser asteriskConferenceRoomUser = mainAsteriskDriver.getConferenceRoomDriver().getAsteriskConferenceRoomUserFromCallSegment(callSegment);
        if (asteriskConferenceRoomUser == null) {
            throw new ActionException("Failed to locate the asterisk conference room user");
        }

        ConferenceRoom conferenceRoom = mainAsteriskDriver.getConferenceRoomDriver().getConferenceRoomFromAsteriskConferenceRoom(asteriskConferenceRoomUser.getAsteriskConferenceRoom());
        if (conferenceRoom == null) {
            throw new ActionException("Failed to locate the conference room");
        }

        // validate that the requesting user has permission to perform the requested operation.
        if (request.getRequestingUserId() != null) {
            User requestingUser = coreServerModel.getUsers().get("id", request.getRequestingUserId());
            if (requestingUser == null) {
                throw new ActionException("Failed to locate user with id " + request.getRequestingUserId());
            }

            if (!permissionService.can(requestingUser, "confRoomMuteUser", conferenceRoom)) {
                // AccessControlException is unchecked, so it reaches the caller outside the
                // declared ActionException.
                throw new AccessControlException("You don't have permission to mute members of this conference room.");
            }
        }

        ManagerAction muteAction = null;
        // check if we're dealing with ConfBridge or MeetMe
        if (asteriskConferenceRoomUser.getAsteriskConferenceRoom().isConfBridge()) {
            // ConfBridge
            if (request.isMute()) {
                // ConfBridge actions address the member by room name and the user id string as
                // given.
                muteAction = new ConfbridgeMuteAction(asteriskConferenceRoomUser.getAsteriskConferenceRoom().getName(), asteriskConferenceRoomUser.getUserId());
            } else {
                muteAction = new ConfbridgeUnmuteAction(asteriskConferenceRoomUser.getAsteriskConferenceRoom().getName(), asteriskConferenceRoomUser.getUserId());
            }
            // FIXME should probably listen for the manager response to determine if the action was successful before
            // updating the model object
            asteriskConferenceRoomUser.setMuted(request.isMute());

        } else {
            // MeetMe
            if (request.isMute()) {
                muteAction = new MeetMeMuteAction();
            } else {
                muteAction = new MeetMeUnmuteAction();
            }
            ((AbstractMeetMeMuteAction) muteAction).setMeetMe(asteriskConferenceRoomUser.getAsteriskConferenceRoom().getName());
            ((AbstractMeetMeMuteAction) muteAction).setUserNum(Integer.parseInt(asteriskConferenceRoomUser.getUserId()));
        }

        List<ManagerMessageRequest> result = new ArrayList<ManagerMessageRequest>(1);
        // The message is tagged with the hash id of the Asterisk server that hosts this conference
        // user.
        result.add(new ManagerMessageRequest(asteriskConferenceRoomUser.getAsteriskServerHashId(), muteAction));
        return result;
    }

    /**
     * Handle conference room kick requests. Works with both ConfBridge and MeetMe.
     *
     * @param request The kick request
     * @throws ActionException
     */
    private List<ManagerMessageRequest> handle(ConferenceRoomKickRequest request) throws ActionException {
        CallSegment callSegment = getPbxModel().getCallSegments().get("id", request.getCallSegmentId());
        if (callSegment == null) {
            throw new ActionException("Failed to locate the call segment");
        }

        AsteriskConferenceRoomUser asteriskConferenceRoomUser = mainAsteriskDriver.getConferenceRoomDriver().getAsteriskConferenceRoomUserFromCallSegment(callSegment);
        if (asteriskConferenceRoomUser == null) {
            throw new ActionException("Failed to locate the asterisk conference room user");
        }

        ConferenceRoom conferenceRoom = mainAsteriskDriver.getConferenceRoomDriver().getConferenceRoomFromAsteriskConferenceRoom(asteriskConferenceRoomUser.getAsteriskConferenceRoom());
        if (conferenceRoom == null) {
            throw new ActionException("Failed to locate the conference room");
        }

        // validate that the requesting user has permission to perform the requested operation.
        if (request.getRequestingUserId() != null) {
            User requestingUser = coreServerModel.getUsers().get("id", request.getRequestingUserId());
            if (requestingUser == null) {
                throw new ActionException("Failed to locate user with id " + request.getRequestingUserId());
            }

            // Same permission rule as mute, with the kick permission key and the conference room
            // as the checked object.
            if (!permissionService.can(requestingUser, "confRoomKickUser", conferenceRoom)) {
                throw new AccessControlException("You don't have permission to kick members of this conference room.");
            }
        }

        ManagerAction kickAction = null;
        // check if we're dealing with ConfBridge or MeetMe
        if (asteriskConferenceRoomUser.getAsteriskConferenceRoom().isConfBridge()) {
            kickAction = new ConfbridgeKickAction(asteriskConferenceRoomUser.getAsteriskConferenceRoom().getName(), asteriskConferenceRoomUser.getUserId());
        } else {
            // MeetMe kick is sent as a CLI command string; for room 600 and user 3 the command is
            // MeetMe kick 600 3.
            CommandAction cliCommandAction = new CommandAction();
            cliCommandAction.setCommand("MeetMe kick " + asteriskConferenceRoomUser.getAsteriskConferenceRoom().getName() + " " + asteriskConferenceRoomUser.getUserId());
            kickAction = cliCommandAction;
        }

        List<ManagerMessageRequest> result = new ArrayList<ManagerMessageRequest>(1);
        result.add(new ManagerMessageRequest(asteriskConferenceRoomUser.getAsteriskServerHashId(), kickAction));
        return result;
    }

    /**
     * Handle user conference create calls.
     * @param request The incoming request
     * @return A list of manager messages to be handled
     * @throws ActionException If there's problems adding the user-created conference room.
     */
    private List<ManagerMessageRequest> handle(UserConferenceCreateRequest request) throws ActionException {
        // validate that the requesting user has permission to perform the requested operation.
        User requestingUser = coreServerModel.getUsers().get("id", request.getRequestingUserId());
        if (requestingUser == null) {
            throw new ActionException("Failed to locate user with id " + request.getRequestingUserId());
        }

        // Looks the user up again by the id just found, this time through the model service rather
        // than the cached field.
        User localUser = mainAsteriskDriver.getAsteriskManager().getCoreServerModelService().getCoreServerModel().getUsers().get("id", requestingUser.getId());
        if (localUser == null) {
            throw new ActionException("Failed to locate user");
        }

        // The create permission is checked with no target object, since the room does not exist
        // yet.
        if (!permissionService.can(localUser, "confRoomCreate")) {
            throw new AccessControlException("You don't have permission to create conference rooms.");
        }

        // The room number is drawn from 0 to 99999 by a generator seeded with the current time;
        // for example, a draw of 4217 becomes the string 4217 in the configuration below.
        int confRoomNumber = new Random(System.currentTimeMillis()).nextInt(100000);

        // The configuration gets a random UUID as its identifier, the requested name and the room
        // number.
        AsteriskUserConfRoomConfiguration config = new AsteriskUserConfRoomConfiguration(UUID.randomUUID().toString(), request.getName(), String.valueOf(confRoomNumber));
        // The destination context follows the configuration model's ConfBridge flag, mirroring the
        // ConfBridge or MeetMe split used for mute and kick.
        config.setDestinationContext((mainAsteriskDriver.getAsteriskManager().getAsteriskConfigurationModel().getConfBridge() ? "c-x-3-operator-panel-confbridge" : "c-x-3-operator-panel-meetme"));
        config.setDestinationExtension("432113");
        // Each room option is read from the request properties by key and cast to Boolean; a value
        // of another type throws ClassCastException.
        config.setAnnounceUserCount((Boolean) request.getProperties().get("announceUserCount"));
        config.setAnnounceUserJoin((Boolean) request.getProperties().get("announceUserJoin"));
        config.setDisableJoinNotification((Boolean) request.getProperties().get("disableJoinNotification"));
        config.setExitRoomViaPoundKey((Boolean) request.getProperties().get("exitRoomViaPoundKey"));
        config.setMusicOnHold((Boolean) request.getProperties().get("musicOnHold"));
        config.setPresentMenuViaStarKey((Boolean) request.getProperties().get("presentMenuViaStarKey"));
        config.setRecord((Boolean) request.getProperties().get("record"));

        try {
            // The room is registered before any invitations are built, so a later failure in the
            // loop leaves the room configured; driver exceptions are wrapped as ActionException.
            mainAsteriskDriver.getConferenceRoomDriver().addAsteriskUserConfRoomConfiguration(config);
        } catch (Exception e) {
            throw new ActionException(e);
        }

        // Sized for one message per invited user, though skipped or failed invitations make the
        // list shorter.
        List<ManagerMessageRequest> result = new ArrayList<ManagerMessageRequest>(request.getUserIds().size());

        OriginateActionHandler originateActionHandler = mainAsteriskDriver.getAsteriskManager().getActionHandler().getOriginateActionHandler();
        // build and send the requests to their appropriate servers
        for (String userId: request.getUserIds()) {

            User user = mainAsteriskDriver.getAsteriskManager().getCoreServerModelService().getCoreServerModel().getUsers().get("id", userId);
            if (user == null) {
                // An unknown invitee aborts the whole request and discards messages built for
                // earlier invitees.
                throw new ActionException("User does not exist.");
            }

            UserParameter userExtenisonParameter = user.getParameters().get("key", "com.evleren.panel.pbx.user.param.default_ext");
            if (userExtenisonParameter == null) {
                logger.warn("Cannot invite user {} to conference room as they do not have a default extension set.", userId);
                // A user without a default extension parameter is skipped with a warning rather
                // than failing the request.
                continue;
            }

            Extension extension = (Extension)userExtenisonParameter.getValue();

            HashMultimap<String, String> variables = HashMultimap.create();
            // These variables carry the room's UUID identifier and its options string with the
            // originated call.
            variables.put("XMLNamespaceMeetMeRoomNumber", config.getIdentifier());
            variables.put("XMLNamespaceMeetMeRoomOptions", config.getRoomOptionsString());

            try {
                result.add(originateActionHandler.originateToDestination(extension, config.getDestinationContext(), config.getDestinationExtension(), false, variables));
            } catch (Exception e) {
                // A failed originate is logged and that invitee is skipped; the remaining
                // invitations continue.
                logger.error("Failed to originate call form extension {} to user conference room {}", new Object[] { extension, config}, e);
            }
        }

        // The list may be empty if no invitee has a default extension or every originate failed.
        return result;
    }
}
