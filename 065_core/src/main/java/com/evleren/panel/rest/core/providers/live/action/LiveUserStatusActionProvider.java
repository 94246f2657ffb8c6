/*
 * Handles a JSON POST whose path name is "set": it validates the status parameters, builds a new
 * UserStatus with a random id and sends a SetCustomUserStatusRequest to the core server's action
 * target. It depends on sub-resource properties set earlier in the path: the CoreServerModel and
 * core id from LiveCoreServerProvider and the user from LiveUserProvider.
 */
package com.evleren.panel.rest.core.providers.live.action;

import com.evleren.panel.lib.core.model.CoreServerModel;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserStatus;
import com.evleren.panel.lib.core.request.SetCustomUserStatusRequest;
import com.evleren.panel.rest.service.DefaultRestActionProvider;

import java.util.Map;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class LiveUserStatusActionProvider extends DefaultRestActionProvider
{
    @POST
    @Consumes("application/json")
    public void execute(Map<String, Object> actionParameters)
    {
        // Only "set" is handled; every other path name gives a 404 response.
        String pathName = getPathName();

        if (pathName.equals("set"))
        {
            handleSet(actionParameters);
        }
        else
        {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
    }

    private void handleSet(Map<String, Object> actionParameters)
    {
        // Get status name
        String statusName = (String) actionParameters.get("name");

        // Missing and empty names are both rejected with status 422.
        if (statusName == null || statusName.isEmpty())
        {
            throw new WebApplicationException("No status name given", 422);
        }

        // Get status type
        String statusType = (String) actionParameters.get("type");

        if (statusType == null || statusType.isEmpty())
        {
            throw new WebApplicationException("No status type given", 422);
        }

        // Verify status type
        CoreServerModel coreServerModel = (CoreServerModel) getSubResourceProperties()
                .get("com.evleren.panel.core.model");

        // The type must match the "identifier" of one of the core server's user status type
        // descriptors.
        if (!coreServerModel.getUserStatusTypeDescriptors().containsIndex("identifier", statusType))
        {
            throw new WebApplicationException("Status type not recognized", 422);
        }

        // Get note
        String statusNote = (String) actionParameters.get("note");

        // The note is optional and becomes an empty string when absent.
        if (statusNote == null)
        {
            statusNote = "";
        }

        // Get return time
        long returnTime = -1;
        // Left at -1 when the parameter is absent.
        Object returnTimeObj = actionParameters.get("returnTime");

        if (returnTimeObj != null)
        {
            // Long values are used as they are and Integer values are widened, so 3600 becomes
            // 3600L; any other type, such as a Double or a String, is rejected with 422.
            if (returnTimeObj instanceof Long)
            {
                returnTime = (long) returnTimeObj;
            }
            else if (returnTimeObj instanceof Integer)
            {
                returnTime = (long) ((int) returnTimeObj);
            }
            else
            {
                throw new WebApplicationException("Return time is not an integer or is too large", 422);
            }
        }

        // Create status and request
        UserStatus userStatus = new UserStatus(UUID.randomUUID().toString(), statusName, statusType, statusNote,
                returnTime, true);

        // The user comes from the property LiveUserProvider stored when it resolved the user in
        // the path.
        SetCustomUserStatusRequest request = new SetCustomUserStatusRequest(null,
                (User) getSubResourceProperties().get("com.evleren.panel.core.user"), userStatus);

        // Target is suffixed with the core id, e.g. id "c1" gives
        // "com.evleren.panel.server.core.action-c1".
        sendRequest("com.evleren.panel.server.core.action-"
                + getSubResourceProperties().get("com.evleren.panel.core.id"), request);
    }
}
