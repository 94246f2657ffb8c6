/*
 * Serves JAX-RS endpoints for the administrators of a parent object, which is either the
 * ConfigurationModel (read, create, update, delete) or a CoreServerInstance (its managing
 * administrators, read only). Reads come straight from the parent's indexed collections. Writes
 * first check the body locally, then send an admin request to "com.evleren.panel.server" through
 * the request client and block up to REQUEST_TIMEOUT seconds for the reply. A failure inside that
 * send step, whether a reply exception or a timeout, is logged and turned into a 500 response. Any
 * other parent type is rejected.
 */
package com.evleren.panel.rest.server.providers;

import com.evleren.panel.lib.admin.model.Administrator;
import com.evleren.panel.lib.admin.model.ConfigurationModel;
import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.admin.request.admin.AdminAddNoHashRequest;
import com.evleren.panel.lib.admin.request.admin.AdminAddRequest;
import com.evleren.panel.lib.admin.request.admin.AdminDeleteRequest;
import com.evleren.panel.lib.admin.request.admin.AdminEditNoHashRequest;
import com.evleren.panel.lib.admin.request.admin.AdminEditRequest;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.rest.service.ResourceInternalServerException;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdministratorProvider
{
    private static final Logger logger = LoggerFactory.getLogger(AdministratorProvider.class);

    /**
     * Seconds each send waits for its reply; if it runs out, get throws and the request is
     * answered with 500.
     */
    private static final int REQUEST_TIMEOUT = 5;

    private final RequestClient requestClient;
    /**
     * Held as Object and tested with instanceof in every method; only a ConfigurationModel parent
     * allows writes, and any unrecognised type gives an error.
     */
    private final Object parent;

    public AdministratorProvider(RequestClient requestClient, Object parent)
    {
        this.requestClient = requestClient;
        this.parent = parent;
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public ArrayList<Administrator> getAdministrators()
    {
        // The values are placed in a new list, which is what gets serialised, rather than
        // returning the collection itself.
        if (parent instanceof ConfigurationModel)
            return new ArrayList<Administrator>(((ConfigurationModel)parent).getAdministrators().values());
        else if (parent instanceof CoreServerInstance)
            return new ArrayList<Administrator>(((CoreServerInstance)parent).getManagingAdministrators().values());
        else
            throw new ResourceInternalServerException("No recognizable parent", Response.Status.INTERNAL_SERVER_ERROR);
    }

    @GET
    @Path("{id}")
    @Produces({MediaType.APPLICATION_JSON})
    public Administrator getAdministrator(@PathParam("id") String id)
    {
        // Looks up by the "id" index and returns null when nothing matches.
        if (parent instanceof ConfigurationModel)
            return ((ConfigurationModel)parent).getAdministrators().get("id", id);
        else if (parent instanceof CoreServerInstance)
            return ((CoreServerInstance)parent).getManagingAdministrators().get("id", id);
        else
            throw new ResourceInternalServerException("No recognizable parent", Response.Status.INTERNAL_SERVER_ERROR);
    }

    @Path("{id}/managedCoreServers")
    public CoreServerInstanceProvider getManagedCoreServers(@PathParam("id") String id)
    {
        // Reuses the lookup above, so this works for both parent kinds. An unknown id returns
        // null, so no sub-resource handles the rest of the path.
        Administrator administrator = getAdministrator(id);
        if (administrator == null)
            return null;

        // The administrator becomes the parent of the nested core server provider.
        return new CoreServerInstanceProvider(requestClient, administrator);
    }

    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    public Response createNewAdministrator(@Context UriInfo uriInfo, Administrator administrator)
    {
        try
        {
            // Only checks that the id parses as a UUID. A null id raises NullPointerException and
            // a malformed one such as "abc" raises IllegalArgumentException; both become 422.
            UUID.fromString(administrator.getId());
        }
        catch (IllegalArgumentException | NullPointerException exception)
        {
            throw new WebApplicationException("Object id is not a valid UUID", 422);
        }

        // false selects AdminAddRequest in handleAddAdministrator.
        return handleAddAdministrator(uriInfo, administrator, false);
    }

    @POST
    @Path("noHash")
    @Consumes({MediaType.APPLICATION_JSON})
    public Response createNewAdministratorNoHash(@Context UriInfo uriInfo, Administrator administrator)
    {
        try
        {
            // Same id check as the plain create, then the no-hash request type is used.
            UUID.fromString(administrator.getId());
        }
        catch (IllegalArgumentException | NullPointerException exception)
        {
            throw new WebApplicationException("Object id is not a valid UUID", 422);
        }

        return handleAddAdministrator(uriInfo, administrator, true);
    }

    @DELETE
    @Path("{id}")
    public void removeAdministrator(@PathParam("id") String id)
    {
        if (parent instanceof ConfigurationModel)
        {
            ConfigurationModel configurationModel = (ConfigurationModel) parent;
            // The administrator must exist in the model before anything is sent; otherwise the
            // response is 404.
            Administrator administrator = configurationModel.getAdministrators().get("id", id);
            if (administrator == null)
                throw new ResourceInternalServerException("An administrator with the given id does not exist", Response.Status.NOT_FOUND);

            try
            {
                // AdminDeleteRequest takes a set, so a single administrator is wrapped in a
                // one-element set.
                Set<Administrator> administratorSet = new HashSet<Administrator>();
                administratorSet.add(administrator);

                AdminDeleteRequest request = new AdminDeleteRequest(administratorSet);
                Reply reply = requestClient.send("com.evleren.panel.server", request, null).get(REQUEST_TIMEOUT, TimeUnit.SECONDS);
                // Rethrowing the remote exception sends it through the same catch as timeouts, so
                // both end as a 500 that carries the cause.
                if (reply.getException() != null)
                    throw reply.getException();
            }
            catch (Exception exception)
            {
                logger.error("Failed to remove administrator", exception);
                throw new ResourceInternalServerException("Failed to remove administrator", Response.Status.INTERNAL_SERVER_ERROR, exception);
            }
        }
        else
            throw new ResourceInternalServerException("Cannot remove administrators from this element", 405);
    }

    @PUT
    @Path("{id}")
    @Consumes({MediaType.APPLICATION_JSON})
    public void updateAdministrator(@PathParam("id") String id, Administrator administrator)
    {
        // The path id chooses which administrator changes; the body supplies only the new values.
        handleUpdateAdministrator(id, administrator, false);
    }

    @PUT
    @Path("noHash/{id}")
    @Consumes({MediaType.APPLICATION_JSON})
    public void updateAdministratorNoHash(@PathParam("id") String id, Administrator administrator)
    {
        handleUpdateAdministrator(id, administrator, true);
    }

    /**
     * Requires a non-null, non-empty userName and password, otherwise 412. The id is not checked
     * here.
     */
    private void verifyAdministrator(Administrator administrator)
    {
        if (administrator.getUserName() == null || administrator.getUserName().equals(""))
            throw new ResourceInternalServerException("No userName provided", Response.Status.PRECONDITION_FAILED);
        if (administrator.getPassword() == null || administrator.getPassword().equals(""))
            throw new ResourceInternalServerException("No password provided", Response.Status.PRECONDITION_FAILED);
    }

    private Response handleAddAdministrator(UriInfo uriInfo, Administrator administrator, boolean noHash)
    {
        if (parent instanceof ConfigurationModel)
        {
            ConfigurationModel configurationModel = (ConfigurationModel) parent;

            verifyAdministrator(administrator);

            // Both the id and the userName must be unused in the model, checked in that order,
            // otherwise 409. The checks run after verifyAdministrator, so a missing name gives 412
            // first.
            if (configurationModel.getAdministrators().containsIndex("id", administrator.getId()))
                throw new ResourceInternalServerException("An administrator with the given id already exists", Response.Status.CONFLICT);
            if (configurationModel.getAdministrators().containsIndex("userName", administrator.getUserName()))
                throw new ResourceInternalServerException("An administrator with the given username already exists", Response.Status.CONFLICT);

            try
            {
                Request request = null;
                // The flag only chooses which request class carries the same administrator object.
                if (noHash)
                    request = new AdminAddNoHashRequest(administrator);
                else
                    request = new AdminAddRequest(administrator);

                Reply reply = requestClient.send("com.evleren.panel.server", request, null).get(REQUEST_TIMEOUT, TimeUnit.SECONDS);
                if (reply.getException() != null)
                    throw reply.getException();

                // The Location header appends the new id to the absolute path of the POST request.
                URI uri = uriInfo.getAbsolutePathBuilder().path(administrator.getId()).build();
                return Response.created(uri).build();
            }
            catch (Exception exception)
            {
                logger.error("Failed to create administrator", exception);
                throw new ResourceInternalServerException("Failed to create administrator", Response.Status.INTERNAL_SERVER_ERROR, exception);
            }
        }
        else
            throw new ResourceInternalServerException("Cannot add administrators to this element", 405);
    }

    private void handleUpdateAdministrator(String id, Administrator administrator, boolean noHash)
    {
        if (parent instanceof ConfigurationModel)
        {
            ConfigurationModel configurationModel = (ConfigurationModel) parent;

            verifyAdministrator(administrator);

            // The stored administrator is found by the path id, not by the body's id. The edits
            // below go to the object returned by copy(), not to the one held in the collection.
            Administrator localAdministrator = configurationModel.getAdministrators().get("id", id);
            if (localAdministrator == null)
                throw new ResourceInternalServerException("An administrator with the given id does not exist", Response.Status.NOT_FOUND);
            localAdministrator = (Administrator)localAdministrator.copy();

            Administrator checkAdministrator = configurationModel.getAdministrators().get("userName", administrator.getUserName());
            // A name clash is allowed only with the same administrator. For example, admin A
            // keeping its own name passes, while taking admin B's name gives 409.
            if (checkAdministrator != null && !checkAdministrator.getId().equals(localAdministrator.getId()))
                throw new ResourceInternalServerException("An administrator with the given username already exists", Response.Status.CONFLICT);

            // Only superUser, userName and password come from the body; any other body fields,
            // including its id, are ignored.
            localAdministrator.setSuperUser(administrator.isSuperUser());
            localAdministrator.setUserName(administrator.getUserName());
            localAdministrator.setPassword(administrator.getPassword());

            try
            {
                Request request = null;
                if (noHash)
                    request = new AdminEditNoHashRequest(localAdministrator);
                else
                    request = new AdminEditRequest(localAdministrator);

                Reply reply = requestClient.send("com.evleren.panel.server", request, null).get(REQUEST_TIMEOUT, TimeUnit.SECONDS);
                if (reply.getException() != null)
                    throw reply.getException();
            }
            catch (Exception exception)
            {
                logger.error("Failed to update administrator", exception);
                throw new ResourceInternalServerException("Failed to update administrator", Response.Status.INTERNAL_SERVER_ERROR, exception);
            }
        }
        else
            throw new ResourceInternalServerException("Cannot update administrators on this element", 405);
    }
}
