/*
 * REST resource for the list of voicemail agent identifiers held in the Asterisk configuration
 * model, which is inherited from BaseAsteriskProvider. GET returns a copy of the current
 * identifiers. POST and DELETE never touch the model directly: each builds a new set from the
 * model's current identifiers, adds or removes one entry, and hands the whole set to the base
 * class's sendAndProcessRequest as an AsteriskVMAgentListEditRequest. The request therefore always
 * carries the full replacement list rather than a single change.
 */
package com.evleren.panel.rest.asterisk.providers.agent;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfigurationModel;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskVMAgentListEditRequest;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.rest.asterisk.providers.BaseAsteriskProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

public class AsteriskCoreServerConfigVMAgentProvider extends BaseAsteriskProvider
{
    public AsteriskCoreServerConfigVMAgentProvider(final CoreServerConfigurationModel coreServerConfigurationModel, 
                                                   final AsteriskConfigurationModel asteriskConfigurationModel,
                                                   final RequestClient requestClient)
    {
        super(coreServerConfigurationModel, asteriskConfigurationModel, requestClient);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ArrayList<String> getAsteriskConfigurationVoiceMailAgentIdentifiers()
    {
        // Copies into a new ArrayList so callers get a separate list; its order follows the source
        // collection's iteration order.
        return new ArrayList<String>(asteriskConfigurationModel.getVoiceMailAgentIdentifiers());
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addNewVoiceMailAgentIdentifier(final @Context UriInfo info, String voiceMailAgentIdentifier)
    {
        // The JSON body for a bare string arrives with its quotes, so "\"vm1\"" becomes vm1; any
        // quote characters inside the value are removed too.
        voiceMailAgentIdentifier = voiceMailAgentIdentifier.replace("\"", "");
        // A HashSet makes adding an identifier that is already present a no-op, but the full list
        // is still sent.
        final Set<String> voicemailAgentIdentifiers = new HashSet<>(asteriskConfigurationModel.getVoiceMailAgentIdentifiers());
        voicemailAgentIdentifiers.add(voiceMailAgentIdentifier);
        editVoicemailAgentIdentifierList(voicemailAgentIdentifiers);
        
        // Answers 201 Created with a Location of the request's absolute path plus the identifier,
        // e.g. .../vm1.
        return Response.created(info.getAbsolutePathBuilder().path(voiceMailAgentIdentifier).build()).build();
    }

    @DELETE
    @Path(value = "{voiceMailAgentIdentifier}")
    public void deleteVoiceMailAgentIdentifier(final @PathParam("voiceMailAgentIdentifier") String voiceMailAgentIdentifier)
    {
        final Set<String> voicemailAgentIdentifiers = new HashSet<>(asteriskConfigurationModel.getVoiceMailAgentIdentifiers());
        // Removing an identifier that is not in the set leaves it unchanged; the unchanged list is
        // still sent.
        voicemailAgentIdentifiers.remove(voiceMailAgentIdentifier);
        editVoicemailAgentIdentifierList(voicemailAgentIdentifiers);
    }
    
    private void editVoicemailAgentIdentifierList(final Set<String> voicemailAgents)
    {
        sendAndProcessRequest(new AsteriskVMAgentListEditRequest(voicemailAgents));
    }
}
