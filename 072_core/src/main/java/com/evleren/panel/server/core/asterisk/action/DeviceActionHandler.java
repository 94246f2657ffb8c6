package com.evleren.panel.server.core.asterisk.action;

import com.evleren.panel.lib.asterisk.model.AsteriskPeer;
import com.evleren.panel.lib.asterisk.request.ManagerMessageRequest;
import com.evleren.panel.lib.core.model.CoreServerModel;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.Device;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.request.ActionException;
import com.evleren.panel.lib.pbx.request.device.DeviceDNDRequest;
import com.evleren.panel.lib.pbx.request.device.DeviceRequest;
import com.evleren.panel.server.core.api.framework.permission.CoreServerPermissionService;
import com.evleren.panel.server.core.asterisk.driver.AsteriskDriver;

import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.List;

import org.asteriskjava.manager.action.CommandAction;

/**
 * Action Handler for device initiated ActionRequests.
 */
public class DeviceActionHandler {

    // Parent Driver
    private final AsteriskDriver mainAsteriskDriver;

    private final CoreServerModel coreServerModel;

    private final CoreServerPermissionService permissionService;

    /**
     * Constructor
     * @param mainAsteriskDriver The parent Asterisk Driver instance
     */
    public DeviceActionHandler(AsteriskDriver mainAsteriskDriver) {
        this.mainAsteriskDriver = mainAsteriskDriver;
        this.coreServerModel = mainAsteriskDriver.getAsteriskManager().getCoreServerModelService().getCoreServerModel();
        this.permissionService = mainAsteriskDriver.getAsteriskManager().getPermissionEngineService();
    }

    /**
     * Early check on the provided request. Must be a device based request.
     * @param request The incoming request.
     * @return An appropriate request to be handled by Asterisk, null if no messages need to be passed to Asterisk.
     */
    public List<ManagerMessageRequest> handle(DeviceRequest request) throws ActionException {
        if (request instanceof DeviceDNDRequest) {
            return handle((DeviceDNDRequest)request);
        }
        return null;
    }

    /**
     * Do the actual heavy lifting for the device DND Request.
     * @param request The DND Request
     */
    private List<ManagerMessageRequest> handle(DeviceDNDRequest request) throws ActionException {

        Device device = mainAsteriskDriver.getAsteriskManager().getPbxModelService().getCoreServerPbxModel().getDevices().get("id", request.getDeviceId());
        if (device == null) {
            throw new ActionException("Failed to locate device.");
        }

        AsteriskPeer asteriskPeer = mainAsteriskDriver.getDeviceDriver().getAsteriskPeerFromDevice(device);
        if (asteriskPeer == null) {
            throw new ActionException("Failed to locate peer for device.");
        }

        Extension extension = device.getExtension();
        if (extension == null) {
            throw new ActionException("Device has no extension.");
        }

        // validate that the requesting user has permission to perform the requested operation.
        if (request.getRequestingUserId() != null) {
            User requestingUser = coreServerModel.getUsers().get("id", request.getRequestingUserId());
            if (requestingUser == null) {
                throw new ActionException("Failed to locate user with id " + request.getRequestingUserId());
            }

            // check the permission
            if (!permissionService.can(requestingUser, "extensionSetDnd", extension)) {
                throw new AccessControlException("You don't have permission to set DND on that extension.");
            }
        }

        List<ManagerMessageRequest> result = new ArrayList<ManagerMessageRequest>(3);
        String devState = request.isDndOn() ? "BUSY" : "NOT_INUSE";
        result.add(new ManagerMessageRequest(asteriskPeer.getAsteriskServerHashId(), new CommandAction("devstate change Custom:DEVDND" + asteriskPeer.getObjectName() + " " + devState)));
        result.add(new ManagerMessageRequest(asteriskPeer.getAsteriskServerHashId(), new CommandAction("devstate change Custom:DND" + asteriskPeer.getObjectName() + " " + devState)));

        String databaseCommand = String.format("database %s DND %s %s", (request.isDndOn() ? "put" : "del"), asteriskPeer.getObjectName(), (request.isDndOn() ? "YES" : ""));
        result.add(new ManagerMessageRequest(asteriskPeer.getAsteriskServerHashId(), new CommandAction(databaseCommand)));
        return result;
    }
}
