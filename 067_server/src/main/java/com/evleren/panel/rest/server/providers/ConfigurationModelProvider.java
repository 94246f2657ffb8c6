/*
 * Serves the configuration model as the root of the server REST resource: a GET returns the model
 * as JSON. The sub-paths administrators, coreServers and brand return a new provider object on
 * each call. The administrator and core-server providers receive this model as their parent along
 * with the shared request client, so their writes are sent through that client.
 */
package com.evleren.panel.rest.server.providers;

import com.evleren.panel.lib.admin.model.ConfigurationModel;
import com.evleren.panel.lib.communication.request.RequestClient;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

public class ConfigurationModelProvider
{
    private final ConfigurationModel configurationModel;
    private final RequestClient requestClient;

    public ConfigurationModelProvider(ConfigurationModel configurationModel, RequestClient requestClient)
    {
        this.configurationModel = configurationModel;
        this.requestClient = requestClient;
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public ConfigurationModel getConfigurationModel()
    {
        return configurationModel;
    }

    @Path("administrators")
    public AdministratorProvider getAdministratorProvider()
    {
        return new AdministratorProvider(requestClient, configurationModel);
    }

    @Path("coreServers")
    public CoreServerInstanceProvider getCoreServerInstanceProvider()
    {
        return new CoreServerInstanceProvider(requestClient, configurationModel);
    }

    @Path("brand")
    public BrandProvider getBrandProvider()
    {
        return new BrandProvider();
    }
}
