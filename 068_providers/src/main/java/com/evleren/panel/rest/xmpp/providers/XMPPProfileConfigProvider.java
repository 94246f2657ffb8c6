/*
 * Serves the XMPP login profiles of one core server's users as a REST child resource, created with
 * that server's configuration model and the request client. Each profile is the value of a user's
 * "com.evleren.panel.chat.xmpp.config.login" parameter. Every read returns a copy whose password
 * has been passed through Utilities.encryptString. Updates merge the editable fields onto a copy
 * of the stored profile and send an edit request to the server, then wait for the reply. Username
 * routes resolve the username to a user configuration id and reuse the id routes.
 */
package com.evleren.panel.rest.xmpp.providers;

import com.evleren.panel.lib.admin.chat.xmpp.model.XMPPProfileConfiguration;
import com.evleren.panel.lib.admin.chat.xmpp.request.XMPPProfileEditRequest;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserConfigurationParameter;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.xmpp.XMPPConstants;
import com.evleren.panel.lib.xmpp.util.Utilities;
import com.evleren.panel.rest.core.BaseCoreServerProvider;
import com.evleren.panel.rest.service.ResourceInternalServerException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handlers read coreServerConfigurationModel, requestClient and REQUEST_TIMEOUT, which are
 * inherited from the base class; this class never changes a stored profile in place.
 */
public class XMPPProfileConfigProvider extends BaseCoreServerProvider {

	private static final Logger logger = 
			LoggerFactory.getLogger(XMPPProfileConfigProvider.class);

	public XMPPProfileConfigProvider(
			CoreServerConfigurationModel coreServerConfigurationModel,
			RequestClient requestClient) {
		// The base class receives both arguments and holds the fields used below.
		super(coreServerConfigurationModel, requestClient);
	}
	
	/**
     * Gets all XMPP profiles.
     * 
     * @return The list of profiles.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public List<XMPPProfileConfiguration> getXMPPProfileConfigurations() {
        List<XMPPProfileConfiguration> profiles = 
        		new ArrayList<XMPPProfileConfiguration>();
    	// Adds one profile per user, in iteration order. A user whose lookup or encryption throws
    	// ResourceInternalServerException is logged and left out, so the list request still
    	// succeeds.
    	for (UserConfiguration user : 
    			coreServerConfigurationModel.getUsers()) {
            try {
                profiles.add(
                		getXMPPProfileConfigurationEncrypted(user.getId()));
            } catch (ResourceInternalServerException e) {
                // The user id fills the placeholder, and SLF4J logs the trailing exception with
                // its stack trace.
                logger.warn("Skipped profile that threw error: {}", user.getId(), e);
            }
        }
        return profiles;
    }
    
    /**
     * Gets XMPP profile for the specified resource.
     * 
     * @param username
     *            The username
     * @return The XMPP profile with an encrypted password.
     */
    @GET
    @Path("getByUsername/{username}")
    @Produces(MediaType.APPLICATION_JSON)
    public XMPPProfileConfiguration getXMPPProfileConfigurationByUsername(
    		@PathParam("username") String username) {
    	// An unknown username gets a 404 before any profile lookup.
    	return getXMPPProfileConfigurationEncrypted(
    			getUserConfigurationId(username));
    }

    /**
     * Gets XMPP profile configuration for the specified resource.
     * 
     * @param userConfigurationId
     *            The user configuration ID
     * @return The XMPP profile configuration with an encrypted password.
     */
    @GET
    @Path("{userConfigurationId}")
    @Produces(MediaType.APPLICATION_JSON)
    public XMPPProfileConfiguration getXMPPProfileConfigurationEncrypted(
    		@PathParam("userConfigurationId") String userConfigurationId) {
    	// The helper throws a 404 when the user is missing and a 500 when the user lacks the XMPP
    	// parameter.
    	XMPPProfileConfiguration unencryptedXMPPProfileConfiguration = 
    			getXMPPProfileConfiguration(userConfigurationId);
    	
    	// Work on a copy so the stored model keeps its unencrypted password.
    	XMPPProfileConfiguration xmppProfileConfiguration = 
    			unencryptedXMPPProfileConfiguration.copy();
    	try {
			// The update path encrypts with the same call and key to detect an unchanged password,
			// so the two must stay the same.
			xmppProfileConfiguration.setPassword(
					Utilities.encryptString(xmppProfileConfiguration.getPassword(), 
							XMPPConstants.PASSWORD_KEY));
		} catch (IOException e) {
			logger.error("Failed to encrypt XMPP password", e);
            // An IOException becomes a 500 without the cause attached.
            throw new ResourceInternalServerException(
            		"Failed to encrypt XMPP password", 
            		Response.Status.INTERNAL_SERVER_ERROR);
		}
    	
    	return xmppProfileConfiguration;
    }

    /**
     * Updates XMPP profile for the specified resource.
     * 
     * @param username
     *            The username
     * @param xmppProfileConfiguration
     *            The XMPP profile
     */
    @PUT
    @Path("getByUsername/{username}")
    @Consumes(MediaType.APPLICATION_JSON)
    public void updateXMPPProfileConfigurationByUsername(
    		@PathParam("username") String username,
    		XMPPProfileConfiguration xmppProfileConfiguration) {
    	updateXMPPProfileConfiguration(
    			getUserConfigurationId(username), xmppProfileConfiguration);
    }
    
    /**
     * Updates XMPP profile for the specified resource.
     * 
     * @param userConfigurationId
     *            The user configuration ID
     * @param xmppProfileConfiguration
     *            The XMPP profile
     */
    @PUT
    @Path("{userConfigurationId}")
    @Consumes(MediaType.APPLICATION_JSON)
    public void updateXMPPProfileConfiguration(
    		@PathParam("userConfigurationId") String userConfigurationId,
    		XMPPProfileConfiguration xmppProfileConfiguration) {
    	// A null username, password, server host, domain or resource gets a 412 before the stored
    	// profile is read.
    	verifyXMPPProfileConfiguration(xmppProfileConfiguration);
    	
    	// Get the existing XMPPProfileConfiguration and merge changes
    	XMPPProfileConfiguration xmppProfileConfigurationCopy = 
    			getXMPPProfileConfiguration(userConfigurationId).copy();
    	
    	// Copy only the editable properties onto the existing profile
    	xmppProfileConfigurationCopy.setUsername(
    			xmppProfileConfiguration.getUsername());
    	
    	// Determine if the password has changed by encrypting the existing
    	// password and comparing with the put request. If they are the same,
    	// the client sent back the encrypted password it was given, so the
    	// stored password is kept.
		try {
			// Example: the stored password is p and its encrypted form is E. A client that sends
			// back the E it received from GET keeps p. A client that sends a new plain q differs
			// from E, so q is stored as sent.
			String encrypted = Utilities.encryptString(
					xmppProfileConfigurationCopy.getPassword(), 
					XMPPConstants.PASSWORD_KEY);
			// A submitted plain password that happens to equal E is treated as unchanged.
			if (!encrypted.equals(xmppProfileConfiguration.getPassword())) {
				// Set the password to the non-encrypted value we received
		    	xmppProfileConfigurationCopy.setPassword(
		    			xmppProfileConfiguration.getPassword());
			}
		} catch (IOException e) {
			logger.error("Failed to encrypt XMPP password", e);
            throw new ResourceInternalServerException(
            		"Failed to encrypt XMPP password", 
            		Response.Status.INTERNAL_SERVER_ERROR);
		}
		
    	// The remaining connection fields are copied as sent; the port is not validated.
    	xmppProfileConfigurationCopy.setServerHost(
    			xmppProfileConfiguration.getServerHost());
    	xmppProfileConfigurationCopy.setServerPort(
    			xmppProfileConfiguration.getServerPort());
    	xmppProfileConfigurationCopy.setDomain(
    			xmppProfileConfiguration.getDomain());
    	xmppProfileConfigurationCopy.setResource(
    			xmppProfileConfiguration.getResource());
    	
    	try {
            XMPPProfileEditRequest request = 
            		new XMPPProfileEditRequest(
            				userConfigurationId, xmppProfileConfigurationCopy);
            // Uses the same request key pattern as the server-level XMPP update, with the server
            // id taken from this resource's core model.
            Future<Reply> future = requestClient.send(
            		"com.evleren.panel.chat.xmpp.config.request-"
            		+ coreServerConfigurationModel.getServerId(
            		), request, null);
        	// A timeout or a reply exception becomes 500.
        	Reply reply = future.get(REQUEST_TIMEOUT, TimeUnit.SECONDS);
            if (reply.getException() != null) {
          		// Rethrowing the remote exception routes it to the catch block, which maps it to a
          		// 500.
          		throw reply.getException();
            }
        }
        catch (Exception e) {
        	logger.error("Failed to update xmpp profile configuration", e);
            throw new ResourceInternalServerException(
            		"Failed to update xmpp profile configuration", 
            		Response.Status.INTERNAL_SERVER_ERROR, e);
        }
    }
    
    /**
     * Checks only for null: empty strings pass, and the port is not checked.
     */
    private void verifyXMPPProfileConfiguration(
    		XMPPProfileConfiguration xmppProfileConfiguration) {
    	if (xmppProfileConfiguration.getUsername() == null) {
    		throw new ResourceInternalServerException(
    				"No username provided", Response.Status.PRECONDITION_FAILED);
    	}
    	if (xmppProfileConfiguration.getPassword() == null) {
    		throw new ResourceInternalServerException(
    				"No password provided", Response.Status.PRECONDITION_FAILED);
    	}
    	if (xmppProfileConfiguration.getServerHost() == null) {
    		throw new ResourceInternalServerException(
    				"No serverHost provided", Response.Status.PRECONDITION_FAILED);
    	}
    	if (xmppProfileConfiguration.getDomain() == null) {
    		throw new ResourceInternalServerException(
    				"No domain provided", Response.Status.PRECONDITION_FAILED);
    	}
    	if (xmppProfileConfiguration.getResource() == null) {
    		throw new ResourceInternalServerException(
    				"No resource provided", Response.Status.PRECONDITION_FAILED);
    	}
    }
    
    private String getUserConfigurationId(String username) {
    	// Matches on the users collection's "username" index; no match becomes a 404.
    	UserConfiguration user = coreServerConfigurationModel.getUsers().get(
                "username", username);
        if (user == null) {
            throw new ResourceInternalServerException(
            		"User with the specified username was not found", 
            		Response.Status.NOT_FOUND);
        }
        return user.getId();
    }
    
    private XMPPProfileConfiguration getXMPPProfileConfiguration(
    		String userConfigurationId) {
        // Matches on the users collection's "id" index.
        UserConfiguration user = this.coreServerConfigurationModel.getUsers().get(
                "id", userConfigurationId);
        if (user == null) {
            throw new ResourceInternalServerException(
            		"Failed to locate the user configuration", Response.Status.NOT_FOUND);
        }
        UserConfigurationParameter param = user.getParameters().get(
                "key", "com.evleren.panel.chat.xmpp.config.login");
        // The user exists but has no XMPP login parameter. This is treated as a server-side 500,
        // not a 404, and is logged with the id.
        if (param == null) {
            logger.error("Failed to locate the XMPP user parameter "
            		+ "userConfigurationId:{}", userConfigurationId);
            throw new ResourceInternalServerException(
            		"Failed to locate the user's XMPP profile parameter",
                    Response.Status.INTERNAL_SERVER_ERROR);
        }
        
        // Returns the stored object itself, so callers copy it before changing the password or
        // other fields.
        return (XMPPProfileConfiguration) param.getValue();
    }

}
