/*
 * Serves the users of one core server and each user's contact names over REST. Reads call
 * ContactUtils.loadUserContact for the user on every request. Writes build a new Contact and send
 * it in an UpdateUserContactRequest through updateUserContact. The phone-number and email
 * subresources also reach that method through their parent reference. Users are found by "id" in
 * the server model's user collection, and an unknown id gives 404.
 */
package com.evleren.panel.rest.contact.providers.user;

import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.contact.ContactUtils;
import com.evleren.panel.lib.contact.model.Contact;
import com.evleren.panel.lib.contact.model.UserContactWrapper;
import com.evleren.panel.lib.contact.request.UpdateUserContactRequest;
import com.evleren.panel.rest.core.BaseCoreServerProvider;
import com.evleren.panel.rest.service.ResourceInternalServerException;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactUserConfigProvider extends BaseCoreServerProvider {

    private static final Logger logger = LoggerFactory.getLogger(ContactUserConfigProvider.class);

    public ContactUserConfigProvider(CoreServerConfigurationModel coreServerConfigurationModel, RequestClient requestClient) {
        super(coreServerConfigurationModel, requestClient);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ArrayList<UserContactWrapper> getUserContactWrappers() {
        ArrayList<UserContactWrapper> models = new ArrayList<>();
        // Users without a stored contact are left out of the list, while the single-user GET
        // returns an empty contact for them instead.
        for(UserConfiguration userConfiguration:coreServerConfigurationModel.getUsers()) {
            Contact contact = ContactUtils.loadUserContact(userConfiguration);
            if(contact != null) {
                models.add(new UserContactWrapper(userConfiguration,contact));
            }
        }

        return models;
    }

    @GET
    @javax.ws.rs.Path("{userConfigurationId}")
    @Produces(MediaType.APPLICATION_JSON)
    public UserContactWrapper getUserContactWrapper(@PathParam("userConfigurationId")String userConfigurationId) {
        UserConfiguration userConfiguration = coreServerConfigurationModel.getUsers().get("id", userConfigurationId);
        if(userConfiguration == null) {
            throw new ResourceInternalServerException("User does not exist", Response.Status.NOT_FOUND);
        }

        Contact contact = ContactUtils.loadUserContact(userConfiguration);
        // With no stored contact the response still carries a contact, with empty first and last
        // names.
        if (contact == null) {
            contact = new Contact();
            contact.setFirstName("");
            contact.setLastName("");
        }

        return new UserContactWrapper(userConfiguration,contact);
    }

    @PUT
    @javax.ws.rs.Path("{userConfigurationId}")
    @Consumes(MediaType.APPLICATION_JSON)
    public void updateContactConfiguration(@PathParam("userConfigurationId")String userConfigurationId, UserContactWrapper toUpdate) {
        // The user is checked before the contact is loaded, so an unknown user gives 404 before
        // any request is sent.
        UserConfiguration userConfiguration = coreServerConfigurationModel.getUsers().get("id", userConfigurationId);
        if(userConfiguration == null) {
            throw new ResourceInternalServerException("User does not exist with the given id", Response.Status.NOT_FOUND);
        }

        Contact contact = ContactUtils.loadUserContact(userConfiguration);
        // When a contact exists, only the first and last names come from the request. Phone
        // numbers and email addresses are kept from the stored copy; for example, a body with new
        // names and no phone numbers leaves the stored numbers in place.
        final Contact copy;
        if(contact == null) {
            // No stored contact yet: the submitted wrapper becomes the new contact
            copy = toUpdate;
        } else {
            copy = contact.copy();
            copy.setFirstName(toUpdate.getFirstName());
            copy.setLastName(toUpdate.getLastName());
        }

        // Blocks until the core server replies or the timeout passes; failures surface as
        // ResourceInternalServerException.
        updateUserContact(userConfiguration, copy);
    }

    @javax.ws.rs.Path("{userConfigurationId}/phoneNumbers")
    public ContactUserPhoneNumberConfigProvider getContactUserPhoneNumberConfigProvider(@PathParam("userConfigurationId")String userConfigurationId) {
        UserConfiguration userConfiguration = coreServerConfigurationModel.getUsers().get("id", userConfigurationId);
        if(userConfiguration == null) {
            throw new ResourceInternalServerException("User does not exist", Response.Status.NOT_FOUND);
        }

        // The subresource gets this provider as parent, so its writes go through updateUserContact
        // for the same server.
        return new ContactUserPhoneNumberConfigProvider(userConfiguration, this);
    }

    @javax.ws.rs.Path("{userConfigurationId}/emailAddresses")
    public ContactUserEmailAddressConfigProvider getContactUserEmailAddressConfigProvider(@PathParam("userConfigurationId")String userConfigurationId) {
        UserConfiguration userConfiguration = coreServerConfigurationModel.getUsers().get("id", userConfigurationId);
        if(userConfiguration == null) {
            throw new ResourceInternalServerException("User does not exist", Response.Status.NOT_FOUND);
        }

        return new ContactUserEmailAddressConfigProvider(userConfiguration, this);
    }

    /**
     * Sends on a channel named by prefix plus server id, so server "s1" gives "...request-s1". It
     * waits up to the inherited REQUEST_TIMEOUT in seconds for the reply.
     */
    public void updateUserContact(UserConfiguration userConfiguration, Contact contact) {
        try{
            UpdateUserContactRequest updateUserContactRequest = new UpdateUserContactRequest(userConfiguration, contact);

            Reply reply = requestClient.send("com.evleren.panel.server.core.contact.request-" + coreServerConfigurationModel.getServerId(), updateUserContactRequest, null)
                    .get(REQUEST_TIMEOUT, TimeUnit.SECONDS);
            // An exception carried in the reply is thrown here, so it is handled by the catch
            // blocks below like a local failure.
            if (reply.getException() != null){
                throw reply.getException();
            }
        }catch (ResourceInternalServerException e) {
            throw e;
        }catch (Exception e) {
            logger.error("Failed to update user contact", e);
            throw new ResourceInternalServerException("Failed to update user contact", Response.Status.INTERNAL_SERVER_ERROR, e);
        }
    }
}
