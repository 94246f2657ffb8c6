/*
 * Serves REST create, read, update and delete for extension configurations. It implements the
 * abstract endpoints of BaseAsteriskExtensionProvider and overrides that class's default PUT,
 * which only throws 405. Reads come straight from the model's extension collection. Writes are
 * validated by verifyExtensionConfig, checked for clashes against the collection's "id",
 * "extension" and "peer" indexes, and then handed to sendAndProcessRequest as create, edit or
 * delete request objects. The inherited managingUser sub-resource locates its extension through
 * getAsteriskExtensionConfiguration here.
 */
package com.evleren.panel.rest.asterisk.providers.extension;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfigurationModel;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionConfiguration;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionConfigurationCreateRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionConfigurationDeleteRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionConfigurationEditRequest;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.rest.service.ResourceInternalServerException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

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

public class AsteriskExtensionConfigProvider extends BaseAsteriskExtensionProvider
{
    public AsteriskExtensionConfigProvider(CoreServerConfigurationModel coreServerConfigurationModel, AsteriskConfigurationModel confModel, RequestClient client)
    {
        super(coreServerConfigurationModel, confModel, client);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Override
    public ArrayList<AsteriskExtensionConfiguration> getAsteriskExtensionConfigurations()
    {
        // The extension objects are put into a new list for the response; the list is new, but the
        // elements are the objects the model holds.
        return new ArrayList<AsteriskExtensionConfiguration>(asteriskConfigurationModel.getExtensions().values());

    }

    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @Override
    public AsteriskExtensionConfiguration getAsteriskExtensionConfiguration(@PathParam("id") String extensionId)
    {
        // Looks the extension up through the "id" index and turns a miss into NOT_FOUND. Update,
        // delete and the inherited managingUser locator all go through this method, so they share
        // that 404.
        AsteriskExtensionConfiguration exten = asteriskConfigurationModel.getExtensions().get("id", extensionId);
        if (exten == null)
        {
            throw new ResourceInternalServerException("An extension with the given id does not exist", Response.Status.NOT_FOUND);
        }
        return exten;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Override
    public Response addNewExtensionConfiguration(@Context UriInfo uri, AsteriskExtensionConfiguration aExtension)
    {
        // The uniqueness checks below run in the order id, extension number, peer, so when a body
        // clashes on several of them only the first is reported.
        this.verifyExtensionConfig(aExtension);
        // check if id already exists
        if (asteriskConfigurationModel.getExtensions().containsIndex("id", aExtension.getId()))
        {
            throw new ResourceInternalServerException("An extension with the given id already exists", Response.Status.CONFLICT);
        }

        if (asteriskConfigurationModel.getExtensions().containsIndex("extension", aExtension.getExtension()))
        {
            throw new ResourceInternalServerException("An extension with the given extension number already exists", Response.Status.CONFLICT);
        }

        if (asteriskConfigurationModel.getExtensions().containsIndex("peer", aExtension.getPeer()))
        {
            throw new ResourceInternalServerException("An extension with the given peer already exists", Response.Status.CONFLICT);
        }

        AsteriskExtensionConfigurationCreateRequest req = new AsteriskExtensionConfigurationCreateRequest(aExtension);

        // Expects status 201, with a location URI formed by appending the new id as one segment to
        // the absolute request path.
        return sendAndProcessRequest(req, Response.Status.CREATED.getStatusCode(), uri.getAbsolutePathBuilder().path(aExtension.getId()).build());
    }

    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Override
    public void updateAsteriskExtensionConfiguration(@PathParam("id") String extenId, AsteriskExtensionConfiguration aExtension)
    {
        verifyExtensionConfig(aExtension);
        // The extension number may already belong to the record being edited. If record "a" holds
        // extension "200", a PUT to a with "200" passes, while a PUT to b with "200" fails with
        // CONFLICT. Both conflict checks come before the existence lookup, so an unknown id
        // combined with a taken number reports CONFLICT, not NOT_FOUND.
        AsteriskExtensionConfiguration exten = asteriskConfigurationModel.getExtensions().get("extension", aExtension.getExtension());
        if (exten != null && !exten.getId().equals(extenId))
        {
            throw new ResourceInternalServerException("An extension with the given extension number already exists", Response.Status.CONFLICT);
        }

        // The variable is reused, and the peer index gets the same rule: a match is allowed only
        // when it is the record named by extenId.
        exten = asteriskConfigurationModel.getExtensions().get("peer", aExtension.getPeer());
        if (exten != null && !exten.getId().equals(extenId))
        {
            throw new ResourceInternalServerException("An extension with the given peer already exists", Response.Status.CONFLICT);
        }

        AsteriskExtensionConfiguration origExten = getAsteriskExtensionConfiguration(extenId);
        // Fifteen fields are copied from the body onto the result of copy(). The id and any field
        // not set below keep their stored values, so a new editable property needs its own setter
        // call here.
        AsteriskExtensionConfiguration target = (AsteriskExtensionConfiguration) origExten.copy();
        target.setDisplayName(aExtension.getDisplayName());
        target.setExtension(aExtension.getExtension());
        target.setPeer(aExtension.getPeer());
        // autoAnswer, agentPenalty, agentPaused and originateTimeoutOverride are not checked by
        // verifyExtensionConfig, so whatever values the body holds for them are applied.
        target.setAutoAnswer(aExtension.isAutoAnswer());
        target.setAltOriginationMethod(aExtension.getAltOriginationMethod());
        target.setAgentName(aExtension.getAgentName());
        target.setAgentLocation(aExtension.getAgentLocation());
        target.setAgentInterface(aExtension.getAgentInterface());
        target.setAgentPenalty(aExtension.getAgentPenalty());
        target.setAgentPaused(aExtension.isAgentPaused());
        target.setOriginatingContextOverride(aExtension.getOriginatingContextOverride());
        target.setRedirectingContextOverride(aExtension.getRedirectingContextOverride());
        target.setOriginateTimeoutOverride(aExtension.getOriginateTimeoutOverride());
        target.setVoiceMailContext(aExtension.getVoiceMailContext());
        target.setVoiceMailBox(aExtension.getVoiceMailBox());
        AsteriskExtensionConfigurationEditRequest req = new AsteriskExtensionConfigurationEditRequest(target);
        sendAndProcessRequest(req);
    }

    @DELETE
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Override
    public void deleteAsteriskExtensionConfiguration(@PathParam("id") String extenId)
    {
        AsteriskExtensionConfiguration asteriskExtensionConfiguration = this.getAsteriskExtensionConfiguration(extenId);
        // The delete request takes a set, so the single resolved extension is wrapped in a
        // one-element set.
        Set<AsteriskExtensionConfiguration> aExtensions = new HashSet<AsteriskExtensionConfiguration>();
        aExtensions.add(asteriskExtensionConfiguration);
        AsteriskExtensionConfigurationDeleteRequest req = new AsteriskExtensionConfigurationDeleteRequest(aExtensions);
        sendAndProcessRequest(req);
    }

    /**
     * Extension, displayName and peer must be non-null and not equal to the empty string. The
     * other eight fields only need to be non-null, so voiceMailBox "" passes while a null
     * voiceMailBox fails. Checks run in the order written, and the first failure is thrown with
     * PRECONDITION_FAILED.
     */
    private void verifyExtensionConfig(AsteriskExtensionConfiguration extension)
    {
        if (null == extension.getExtension() || extension.getExtension().equals(""))
        {
            throw new ResourceInternalServerException("No extension provided", Response.Status.PRECONDITION_FAILED);
        }
        if (null == extension.getDisplayName() || extension.getDisplayName().equals(""))
        {
            throw new ResourceInternalServerException("No displayName provided", Response.Status.PRECONDITION_FAILED);
        }
        if (null == extension.getPeer() || extension.getPeer().equals(""))
        {
            throw new ResourceInternalServerException("No peer provided", Response.Status.PRECONDITION_FAILED);
        }
        if (null == extension.getAltOriginationMethod())
        {
            throw new ResourceInternalServerException("No altOriginationMethod provided", Response.Status.PRECONDITION_FAILED);
        }
        if (null == extension.getAgentLocation())
        {
            throw new ResourceInternalServerException("No agentLocation provided", Response.Status.PRECONDITION_FAILED);
        }
        if (null == extension.getAgentInterface())
        {
            throw new ResourceInternalServerException("No agentInterface provided", Response.Status.PRECONDITION_FAILED);
        }
        if (null == extension.getAgentName())
        {
            throw new ResourceInternalServerException("No agentName provided", Response.Status.PRECONDITION_FAILED);
        }
        if (null == extension.getOriginatingContextOverride())
        {
            throw new ResourceInternalServerException("No originatingContextOverride provided", Response.Status.PRECONDITION_FAILED);
        }
        if (null == extension.getRedirectingContextOverride())
        {
            throw new ResourceInternalServerException("No redirectingContextOverride provided", Response.Status.PRECONDITION_FAILED);
        }
        if (null == extension.getVoiceMailBox())
        {
            throw new ResourceInternalServerException("No voiceMailBox provided", Response.Status.PRECONDITION_FAILED);
        }
        if (null == extension.getVoiceMailContext())
        {
            throw new ResourceInternalServerException("No voiceMailContext provided", Response.Status.PRECONDITION_FAILED);
        }
    }
}
