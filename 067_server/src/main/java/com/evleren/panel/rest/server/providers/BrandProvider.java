/*
 * Returns the branding object from Branding.getInstance as JSON on GET, with no model or request
 * client involved.
 */
package com.evleren.panel.rest.server.providers;

import com.evleren.panel.branding.Branding;
import com.evleren.panel.branding.BrandingObject;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

public class BrandProvider
{
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public BrandingObject getBrand()
    {
        return Branding.getInstance();
    }
}
