/*
 * An abstract JAX-RS resource that fixes the paths, verbs and media types of the extension
 * endpoints and leaves listing, lookup, creation and deletion to subclasses. Its own concrete
 * parts are the managingUser sub-resource locator and a default PUT that rejects every update with
 * status 405 unless a subclass overrides it.
 */
package com.evleren.panel.rest.asterisk.providers.extension;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfigurationModel;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionConfiguration;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.rest.asterisk.providers.BaseAsteriskProvider;
import com.evleren.panel.rest.service.ResourceInternalServerException;

import java.util.ArrayList;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

public abstract class BaseAsteriskExtensionProvider extends BaseAsteriskProvider
{

    public BaseAsteriskExtensionProvider(CoreServerConfigurationModel coreServerConfigurationModel, AsteriskConfigurationModel confModel, RequestClient client)
    {
        super(coreServerConfigurationModel, confModel, client);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public abstract ArrayList<AsteriskExtensionConfiguration> getAsteriskExtensionConfigurations();

    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public abstract AsteriskExtensionConfiguration getAsteriskExtensionConfiguration(@PathParam("id") String extensionId);

    /**
     * Resolves the extension through the subclass's getAsteriskExtensionConfiguration before
     * building the sub-resource, so an unknown id fails there and no AsteriskExtensionUserProvider
     * is created for it.
     */
    @Path("{id}/managingUser")
    @Consumes(MediaType.APPLICATION_JSON)
    public AsteriskExtensionUserProvider getAsteriskExtensionUserProvider(@PathParam("id") String extenId)
    {
        return new AsteriskExtensionUserProvider(coreServerConfigurationModel, asteriskConfigurationModel, getAsteriskExtensionConfiguration(extenId), requestClient);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public abstract Response addNewExtensionConfiguration(@Context UriInfo uri, AsteriskExtensionConfiguration aExtension);

    /**
     * Subclasses that allow editing override this method. Any that don't will reject every PUT
     * with an empty message and the raw code 405, passed as an int rather than a Response.Status
     * constant.
     */
    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    public void updateAsteriskExtensionConfiguration(@PathParam("id") String extenId, AsteriskExtensionConfiguration aExtension)
    {
        // 405 Method Not Allowed
        throw new ResourceInternalServerException("", 405);
    }

    @DELETE
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    public abstract void deleteAsteriskExtensionConfiguration(@PathParam("id") String extenId);
}
